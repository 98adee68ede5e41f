// Stand-in for the Baidu map SDK: moves a MapView's centre.
package com.baidu.mapapi;

public class MapController {
	private MapView mMapView;

	MapController(MapView mapView) {
		mMapView = mapView;
	}

	/** Centres the map on p at once (no animation). */
	public void animateTo(GeoPoint p) {
		mMapView.setMapCenter(p);
	}
}

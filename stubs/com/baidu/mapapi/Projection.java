// Stand-in for the Baidu map SDK: converts between points and the MapView's pixels with a plain
// equirectangular projection around the view's centre.
package com.baidu.mapapi;

import android.graphics.Point;

public class Projection {
	private MapView mMapView;

	Projection(MapView mapView) {
		mMapView = mapView;
	}

	/** Pixels per degree at the map's zoom level. */
	private double scale() {
		return 256.0 * Math.pow(2, mMapView.getZoomLevel()) / 360.0;
	}

	public Point toPixels(GeoPoint in, Point out) {
		if (out == null) {
			out = new Point();
		}
		GeoPoint c = mMapView.getMapCenter();
		double s = scale() / 1e6;
		out.x = mMapView.getWidth() / 2
				+ (int) Math.round((in.getLongitudeE6() - c.getLongitudeE6()) * s);
		out.y = mMapView.getHeight() / 2
				- (int) Math.round((in.getLatitudeE6() - c.getLatitudeE6()) * s);
		return out;
	}

	public GeoPoint fromPixels(int x, int y) {
		GeoPoint c = mMapView.getMapCenter();
		double s = scale() / 1e6;
		return new GeoPoint(
				c.getLatitudeE6() - (int) Math.round((y - mMapView.getHeight() / 2) / s),
				c.getLongitudeE6() + (int) Math.round((x - mMapView.getWidth() / 2) / s));
	}
}

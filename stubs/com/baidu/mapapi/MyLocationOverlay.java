// Stand-in for the Baidu map SDK: draws a dot at this phone's newest last known location
// (LocationManager) once enabled.
package com.baidu.mapapi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;

public class MyLocationOverlay extends Overlay {
	private Context mContext;
	private boolean mEnabled;

	public MyLocationOverlay(Context context, MapView mapView) {
		mContext = context;
	}

	public boolean enableMyLocation() {
		mEnabled = true;
		return true;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (!mEnabled) {
			return;
		}
		LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		Location newest = null;
		for (String provider : lm.getAllProviders()) {
			Location l = lm.getLastKnownLocation(provider);
			if (l != null && (newest == null || l.getTime() > newest.getTime())) {
				newest = l;
			}
		}
		if (newest == null) {
			return;
		}
		Point pt = mapView.getProjection().toPixels(new GeoPoint(
				(int) (newest.getLatitude() * 1E6), (int) (newest.getLongitude() * 1E6)), null);
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		p.setColor(Color.WHITE);
		canvas.drawCircle(pt.x, pt.y, 10, p);
		p.setColor(Color.BLUE);
		canvas.drawCircle(pt.x, pt.y, 7, p);
	}
}

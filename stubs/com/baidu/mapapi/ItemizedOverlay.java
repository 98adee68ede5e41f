// Stand-in for the Baidu map SDK: an overlay of markers, all drawn with one drawable; a tap on a
// marker calls onTap(index).
package com.baidu.mapapi;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
	private Drawable mMarker;
	private List<Item> mItems = new ArrayList<Item>();
	private MapView mMapView;

	public ItemizedOverlay(Drawable defaultMarker) {
		mMarker = defaultMarker;
	}

	/** Sets the bounds so that the bottom centre of the drawable is at the item's point. */
	protected static Drawable boundCenterBottom(Drawable drawable) {
		int w = drawable.getIntrinsicWidth();
		int h = drawable.getIntrinsicHeight();
		drawable.setBounds(-w / 2, -h, w - w / 2, 0);
		return drawable;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	/** Reads the items again through size() and createItem(i). */
	protected final void populate() {
		List<Item> items = new ArrayList<Item>();
		for (int i = 0; i < size(); i++) {
			items.add(createItem(i));
		}
		mItems = items;
		if (mMapView != null) {
			mMapView.postInvalidate();
		}
	}

	protected boolean onTap(int index) {
		return false;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		mMapView = mapView;
		for (Item item : mItems) {
			Point pt = mapView.getProjection().toPixels(item.getPoint(), null);
			canvas.save();
			canvas.translate(pt.x, pt.y);
			mMarker.draw(canvas);
			canvas.restore();
		}
	}

	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		mMapView = mapView;
		Point tap = mapView.getProjection().toPixels(p, null);
		// the last drawn marker lies on top
		for (int i = mItems.size() - 1; i >= 0; i--) {
			Point pt = mapView.getProjection().toPixels(mItems.get(i).getPoint(), null);
			if (mMarker.getBounds().contains(tap.x - pt.x, tap.y - pt.y)) {
				return onTap(i);
			}
		}
		return false;
	}
}

/*
 * Keeps map markers in GeoList and calls populate() after every change so the overlay is rebuilt
 * from the list. A tapped marker moves into the StuinfoOverlay passed to setOverlay, which must be
 * set before onTap or Infoclear. The marker shown there before returns to the list.
 */
package com.belmeza.pst.mainframe;

import android.graphics.drawable.Drawable;

import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.ItemizedOverlay;
import com.baidu.mapapi.OverlayItem;

import java.util.ArrayList;
import java.util.List;

class MyOverItem extends ItemizedOverlay<OverlayItem> {

	private List<OverlayItem> GeoList = new ArrayList<OverlayItem>();
	StuinfoOverlay stuinfooverlay;

	public MyOverItem(Drawable marker) {
		super(boundCenterBottom(marker));
		populate();
	}

	public boolean Delete(int index) {
		boolean flag = false;
		if (index >= 0 && index < GeoList.size()) {
			GeoList.remove(index);
			populate();
			flag = true;
		}
		return flag;
	}

	public void clear() {
		GeoList.clear();
		populate();
	}

	public void setOverlay(StuinfoOverlay overlay) {
		this.stuinfooverlay = overlay;
	}

	public void add(GeoPoint Geo, String title, String snippet) {
		GeoList.add(new OverlayItem(Geo, title, snippet));
		populate();
	}

	@Override
	protected OverlayItem createItem(int i) {
		return GeoList.get(i);
	}

	@Override
	public int size() {
		return GeoList.size();
	}

	public void Infoclear() {
		if (!stuinfooverlay.IsEmpty()) {
			this.GeoList.add(stuinfooverlay.getItem());
		}
		stuinfooverlay.clear();
		populate();
	}

	@Override
	protected boolean onTap(int i) {
		// The returned marker is appended at the end, so index i still names the tapped one. With
		// A shown and list [B], tapping 0 gives [B, A], shows B and leaves [A].
		if (!stuinfooverlay.IsEmpty()) {
			this.GeoList.add(stuinfooverlay.getItem());
		}
		stuinfooverlay.add(GeoList.get(i).getPoint(), GeoList.get(i).getTitle());// 学生的信息
		GeoList.remove(i);
		populate();
		return true;

	}

}

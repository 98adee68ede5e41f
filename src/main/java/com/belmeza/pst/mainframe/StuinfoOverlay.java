/*
 * Draws a single info bubble on a Baidu map, placed relative to one geographic point: a background
 * image, the person's icon and their name in yellow. add sets the point and the name, and loads
 * the icon from the user's relationships; clear drops all three. draw and IsEmpty both depend on
 * whether geoPoint is null.
 */
package com.belmeza.pst.mainframe;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.Overlay;
import com.baidu.mapapi.OverlayItem;
import com.belmeza.baseobjects.PackedImage;
import com.belmeza.pst.PSTApplication;
import com.belmeza.pst.R;
import com.belmeza.pstobjects.PSTRelationship;

class StuinfoOverlay extends Overlay {
	GeoPoint geoPoint;
	String Name;
	Bitmap bitmap;
	Bitmap Bg;
	Context m_context;

	public StuinfoOverlay(Context context) {
		m_context = context;
		Bg = BitmapFactory.decodeResource(m_context.getResources(),
				R.drawable.map_stu_info);
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (geoPoint != null) {
			Point picktedPoint = mapView.getProjection().toPixels(geoPoint,
					null);
			// Offsets are screen pixels from the projected point. For a point at (500, 400) the
			// background fills (370, 280)-(570, 400), the icon fills (385, 290)-(470, 375) and the
			// name starts at (480, 340).
			Rect to = new Rect(picktedPoint.x - 130, picktedPoint.y - 120,
					picktedPoint.x + 70, picktedPoint.y);
			canvas.drawBitmap(Bg, new Rect(0, 0, Bg.getWidth(), Bg.getHeight()),
					to, null);
			canvas.drawBitmap(bitmap,
					new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()),
					new Rect(picktedPoint.x - 115, picktedPoint.y - 110,
							picktedPoint.x - 30, picktedPoint.y - 25), null);
			Paint p = new Paint();
			p.setColor(Color.YELLOW);
			p.setTextSize(24);
			canvas.drawText(Name, picktedPoint.x - 20, picktedPoint.y - 60, p);
		}
	}

	public void clear() {
		geoPoint = null;
		bitmap = null;
		Name = "";
	}

	public void add(GeoPoint Geo, String name) {
		// An empty name is ignored and the overlay keeps what it held; any other name must match a
		// relationship, whose icon is used, or a default picture when it has none.
		if (!name.equals("")) {
			geoPoint = Geo;
			PSTRelationship r = PSTApplication.User.findRelationship(name);
			PackedImage img = r.getPerson().getIcon();
			if (img == null) {

				bitmap = BitmapFactory.decodeResource(
						m_context.getResources(), R.drawable.icon_my_defpic);
			} else {
				bitmap = (Bitmap) img.GetBitmap(0, 0);
			}
			Name = name;
		}
	}

	public boolean IsEmpty() {
		return geoPoint == null;
	}

	public OverlayItem getItem() {
		PSTRelationship r = PSTApplication.User.findRelationship(Name);
		// The OverlayItem gets the name as its title and the person's phone number as its snippet.
		return new OverlayItem(geoPoint, Name, r.getPerson().getPhoneNum());
	}
}

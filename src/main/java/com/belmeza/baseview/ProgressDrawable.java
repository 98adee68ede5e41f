/*
 * Fills the left part of the clip bounds in proportion to mProgress over mMax, in a color
 * interpolated per channel from the start RGB constants to the end ones.
 */
package com.belmeza.baseview;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;

public class ProgressDrawable extends ColorDrawable{
	/**
	 * Shared by every instance; its color is set just before each drawRect.
	 */
	static final Paint Paint = new Paint();
	static final int StartRed = 255;
	static final int StartGreen = 255;
	static final int StartBlue = 0;
	
	static final int EndRed = 0;
	static final int EndGreen = 255;
	static final int EndBlue = 0;
	
	int mMax = 100;
	public int getMax() {return mMax;}
	public void setMax(final int max) {this.mMax = max;}
	
	int mProgress = 80;
	public int getProgress() {return mProgress;}
	public void setProgress(final int progress) {this.mProgress = progress;}
	
	@Override
	public void draw (Canvas canvas){
		final Rect r = canvas.getClipBounds();
		int w = r.width();
		
		// Example: progress 80 of 100 gives ratio 0.8, red 255 - 255*0.8 = 51, green 255 and blue
		// 0, and a 200-pixel-wide clip is filled to left + 160.
		final float ratio = (float)mProgress / (float)mMax;
		final int red = (int)(StartRed + (EndRed - StartRed) * ratio);
		final int green = (int)(StartGreen + (EndGreen - StartGreen) * ratio);
		final int blue = (int)(StartBlue + (EndBlue - StartBlue) * ratio);
		final int color = 0xFF000000 | (red << 16) | (green << 8) | (blue);
		
		Paint.setColor(color);
		
		r.right = (int)(r.left + w * ratio);
		canvas.drawRect(r, Paint);
	}
}

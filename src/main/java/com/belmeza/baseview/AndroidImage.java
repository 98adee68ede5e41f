/*
 * PackedImage backed by an Android Drawable. It encodes the image to bytes in mFormat, PNG by
 * default, and decodes bytes back to a Drawable. It can also render the image to a Bitmap or
 * Drawable of a requested size. WriteEntity and ReadEntity share one layout: the packed time as a
 * long, the byte length as an int, then the encoded bytes. A length of 0 means there is no image.
 */
package com.belmeza.baseview;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.belmeza.baseobjects.PackedImage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Date;

public class AndroidImage extends PackedImage {

	/**
	 * Used only when encoding; decoding in the byte-array constructor and ReadEntity takes
	 * whatever format the bytes hold.
	 */
	private Bitmap.CompressFormat mFormat = Bitmap.CompressFormat.PNG;
	
	private Drawable mDrawable = null;
	
	public AndroidImage() {}
	
	public AndroidImage(Bitmap Src) {
		mDrawable = new BitmapDrawable(Src);
	}
	
	@SuppressWarnings("deprecation")
	public AndroidImage(Drawable Src) {
		mDrawable = Src;
	}
	/**
	 * A null array leaves the image empty, so IsEmpty reports true.
	 */
	public AndroidImage(byte[] ByteArray) {
		if(ByteArray == null) {
			return;
		}
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(ByteArray));
		mDrawable = BitmapDrawable.createFromStream(dis, null);
	}

	public Bitmap.CompressFormat getFormat() {
		return mFormat;
	}

	public void setFormat(Bitmap.CompressFormat format) 
	{
		mFormat = format;
	}
	
	/**
	 * <p> byte[] toByteArray() </p>
	 * <p>将获取到的图片按当前格式压缩并转换成数组。</p>
	 */
	@Override
	public byte[] toByteArray()
	{
		if(mDrawable == null) {
			return null;
		}
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Non-bitmap drawables are first drawn at their intrinsic size via GetBitmap(0,0); quality
		// 100 has no effect for PNG.
		if(mDrawable instanceof BitmapDrawable) {
			((BitmapDrawable)mDrawable).getBitmap().compress(mFormat, 100, baos);
		}
		else {
			((Bitmap)GetBitmap(0,0)).compress(mFormat, 100, baos);
		}
		return baos.toByteArray();
	}
	
	@Override
	public boolean IsEmpty() {
		return mDrawable == null;
	}

	@SuppressWarnings("deprecation")
	@Override
	public void ReadEntity(DataInputStream dis) throws Exception 
	{
		PackedTime = new Date(dis.readLong());
		int EntitySize = dis.readInt();
		if(EntitySize == 0)
		{
			mDrawable = null;
		}
		else
		{
			byte[] Buffer = new byte[EntitySize];
			dis.read(Buffer);
			DataInputStream dis2 = new DataInputStream(new ByteArrayInputStream(Buffer));
			mDrawable = BitmapDrawable.createFromStream(dis2, null);
		}
	}

	@Override
	public void WriteEntity(DataOutputStream dos) throws Exception 
	{
		// PackedTime must be set before writing; a missing image is written as length 0 so
		// ReadEntity restores it as empty.
		dos.writeLong(PackedTime.getTime());
		byte[] ByteArray = toByteArray();
		if(ByteArray == null)
		{
			dos.writeInt(0);
		}
		else
		{
			dos.writeInt(ByteArray.length);
			dos.write(ByteArray);
		}
	}

	/**
	 * A zero width or height returns the held drawable unscaled; otherwise a new w×h bitmap is
	 * wrapped in a fresh drawable.
	 */
	@Override
	public Object GetDrawable(int w, int h) {
		if(mDrawable == null) {
			return null;
		}
		if(w == 0 || h == 0) {
			return mDrawable;
		}
		Bitmap ResultImage = (Bitmap)GetBitmap(w, h);
		return new BitmapDrawable(ResultImage);
	}

	@Override
	public Object GetBufferedImage(int w, int h) {
		// Android没有BufferedImage
		return null;
	}
	
	/**
	 * A zero dimension takes the intrinsic size, so GetBitmap(0, 50) on a 200×100 drawable yields
	 * 200×50. setBounds leaves the drawable's bounds changed afterwards.
	 */
	@Override
	public Object GetBitmap(int w, int h) {
		if(mDrawable == null) {
			return null;
		}
		if(w == 0) {
			w = mDrawable.getIntrinsicWidth();
		}
		if(h == 0) {
			h = mDrawable.getIntrinsicHeight();
		}
		Bitmap ResultImage = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888); 
		Canvas cv = new Canvas(ResultImage); 
		mDrawable.setBounds(0, 0, w, h);
		mDrawable.draw(cv);
		return ResultImage;
	}	
}

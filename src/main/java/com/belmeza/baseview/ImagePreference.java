/*
 * Preference that adds an image view to its row each time it is bound, showing the drawable given
 * to setImageDrawable or a default icon. In photo mode the image gets a frame, and tapping it
 * opens it through WidgetFunctions.ShowImage. The drawable is kept in mDrawable because every bind
 * creates a new ImageView.
 */
package com.belmeza.baseview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.preference.Preference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.belmeza.pst.R;

public class ImagePreference extends Preference
{
	Drawable mDrawable = null;
	boolean mShowPhoto;
	ImageView mImageView = null;
	private View.OnClickListener mImageClicker = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			WidgetFunctions.ShowImage(getContext(), mImageView.getDrawable());
		}
	};
	
	public ImagePreference(Context context, boolean ShowPhoto)
	{
		super(context);
		mShowPhoto = ShowPhoto;
	}
	
	@Override
	protected void onBindView(View view)
	{
		super.onBindView(view);
		mImageView = new ImageView(getContext());
		mImageView.setPadding(8, 8, 8, 8);
		mImageView.setMaxHeight(40);
		mImageView.setMaxWidth(40);
		if(mShowPhoto)
		{
			mImageView.setBackgroundResource(android.R.drawable.picture_frame);
			mImageView.setOnClickListener(mImageClicker);
		}
		mImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		((ViewGroup)view).addView(mImageView);
		if(mDrawable != null)
			mImageView.setImageDrawable(mDrawable);
		else
			mImageView.setImageResource(R.drawable.icon_my_defpic);
	}
	
	/**
	 * Reads from the view, so it needs onBindView to have run first; before that mImageView is
	 * null.
	 */
	public Drawable getImageDrawable()
	{
		return mImageView.getDrawable();
	}
	
	public void setImageDrawable(Drawable drawable)
	{
		mDrawable = drawable;
		if(mImageView != null)
			mImageView.setImageDrawable(drawable);
	}

}

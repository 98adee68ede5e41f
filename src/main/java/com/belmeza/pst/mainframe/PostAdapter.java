/*
 * Adapts one AODeliver to a list: row i shows the name, image, date and string at index i of its
 * four parallel lists, and the recycled row view is reused when one is passed in. setPost swaps
 * the source and notifies the list so it redraws.
 */
package com.belmeza.pst.mainframe;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belmeza.baseobjects.AODeliver;
import com.belmeza.baseobjects.PackedImage;
import com.belmeza.baseview.DateFunctions;
import com.belmeza.pst.PSTApplication;
import com.belmeza.pst.R;

import java.util.Date;

class PostAdapter extends BaseAdapter {

	Context mContext;
	AODeliver mPost;

	public PostAdapter(Context context, AODeliver aPost) {
		super();
		this.mContext = context;
		this.mPost = aPost;
	}

	public void setPost(AODeliver aPost) {
		this.mPost = aPost;
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// The row count comes from getStrings alone, so getNames, getImages and getDates must each
		// hold at least as many entries.
		return mPost.getStrings().size();
	}

	@Override
	public Object getItem(int position) {
		// Rows carry no item object or ID; rows are addressed only by position.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v;
		if (convertView == null) {
			v = View.inflate(mContext, R.layout.list_item_normal, null);
		} else
			v = convertView;

		TextView tv = (TextView) v.findViewById(android.R.id.title);
		tv.setText((CharSequence) mPost.getNames().get(position));
		
		ImageView img = (ImageView) v.findViewById(android.R.id.icon);
		PackedImage packedImage = mPost.getImages().get(position);
		// A row without a picture shows icon_my_defpic.
		if (packedImage.IsEmpty())
			img.setImageResource(R.drawable.icon_my_defpic);
		else
			img.setImageDrawable((Drawable)packedImage.GetDrawable(0, 0));

		tv = (TextView) v.findViewById(android.R.id.extractArea);
		// Shows the entry's age as a time-difference string followed by 前 rather than an absolute
		// date.
		tv.setText(DateFunctions.getTimeDiffString(mPost.getDates().get(
				position))
				+ "前");
		
		tv = (TextView) v.findViewById(android.R.id.content);
		tv.setTextSize(PSTApplication.listTextSize);
		tv.setText((CharSequence) mPost.getStrings().get(position));

		return v;
	}
}

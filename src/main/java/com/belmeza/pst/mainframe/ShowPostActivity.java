/*
 * Shows one forum post with its follow-ups and lets the user add a follow-up. The post comes from
 * ForumActivity.SelectedPost, which must be set before this activity starts. A text view added to
 * the category bar opens a reply dialog. A successful "PostFollow" request returns the updated
 * post, which replaces mPost and is handed to the adapter.
 */
package com.belmeza.pst.mainframe;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belmeza.baseobjects.AODeliver;
import com.belmeza.baseobjects.AOList;
import com.belmeza.baseview.AndroidImage;
import com.belmeza.baseview.GeneralApplication;
import com.belmeza.baseview.WidgetFunctions;
import com.belmeza.pst.PSTApplication;
import com.belmeza.pst.R;

public class ShowPostActivity extends Activity {
	PostAdapter mAdapter;
	AODeliver mPost;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_listview);
		mPost = ForumActivity.SelectedPost;

		TextView textView = WidgetFunctions.createTextView(this, "跟帖", 16, 16, Gravity.CENTER);
		textView.setOnClickListener(mPoster);
		((ViewGroup) findViewById(R.id.linearLayoutListCategory)).addView(
				textView, GeneralApplication.FillLayout);

		mAdapter = new PostAdapter(this, mPost);
		ListView listView = (ListView) findViewById(android.R.id.list);
		listView.setAdapter(mAdapter);
	}

	private View.OnClickListener mPoster = new View.OnClickListener() {
		EditText mEditText = null;
		AlertDialog mDialog = null;

		@Override
		public void onClick(View v) {
			// The editor and the dialog are built on the first tap and reused after that; the text
			// is cleared on every tap, so each new reply starts empty.
			if (mEditText == null) {
				mEditText = new EditText(ShowPostActivity.this);
				mEditText.setHeight(200);
				mEditText.setHint("在这里输入帖子内容，请注意文明用语");
			}
			mEditText.setText("");
			if (mDialog == null) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						ShowPostActivity.this);
				builder.setTitle("写跟帖").setIcon(android.R.drawable.ic_menu_edit)
						.setView(mEditText).setNegativeButton("取消", null);
				builder.setPositiveButton("发送", mPostClicker);
				mDialog = builder.create();
			}
			mDialog.show();
		}

		DialogInterface.OnClickListener mPostClicker = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String msg = mEditText.getText().toString();
				AODeliver deliver = new AODeliver();
				// The request carries the post id, the forum role name, the user's name, the
				// user's icon (scaled to 48 by 48 and sent as JPEG, only when the user has one)
				// and then the reply text.
				deliver.setID(mPost.getID());
				deliver.setName(ForumActivity.RoleName);
				deliver.AddName(PSTApplication.User.getName());
				AndroidImage image = (AndroidImage) PSTApplication.User.getIcon();
				if (image != null) {
					AndroidImage image1=new AndroidImage((Drawable)image.GetDrawable(48,48));
					image1.setFormat(Bitmap.CompressFormat.JPEG);
					deliver.AddImage(image1);
				}
				deliver.AddString(msg);
				AOList Result = new AOList();
				if (GeneralApplication.Request("PostFollow", deliver, Result)) {
					mPost = (AODeliver) Result.get(0);
					mAdapter.setPost(mPost);
				}
			}
		};
	};

	@Override
	protected void onResume() {
		// Topshow is held true only while this activity is between onResume and onPause.
		WidgetFunctions.Topshow = true;
		super.onResume();
	};

	@Override
	protected void onPause() {
		WidgetFunctions.Topshow = false;
		super.onPause();
	};
}

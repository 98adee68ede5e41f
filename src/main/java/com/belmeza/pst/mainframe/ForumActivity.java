/*
 * Shows a list of forum posts from the server in a list screen that is hosted inside
 * MainActivity's tabs. mRefresher fetches posts for RoleName, which onCreate derives from the
 * user, and copies them into mPostList, the list the ObjectListAdapter also draws from. This
 * activity acts as the adapter's view inflater: CreateViewOf gives each row its layout and
 * UpdateView fills it from the AODeliver in the row's tag. Writing a post goes through a reused
 * dialog and inserts the server's reply at the top of the list. Tapping a row publishes the post
 * through the static SelectedPost before ShowPostActivity starts.
 */
package com.belmeza.pst.mainframe;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belmeza.baseobjects.AODeliver;
import com.belmeza.baseobjects.AOList;
import com.belmeza.baseobjects.AutomaticObject;
import com.belmeza.baseobjects.PackedImage;
import com.belmeza.baseview.AndroidImage;
import com.belmeza.baseview.GeneralApplication;
import com.belmeza.baseview.ObjectListAdapter;
import com.belmeza.baseview.WidgetFunctions;
import com.belmeza.pst.PSTApplication;
import com.belmeza.pst.R;
import com.belmeza.pstobjects.PSTClass;
import com.belmeza.pstobjects.PSTStudent;

/**
 * 广场
 */
public class ForumActivity extends Activity implements ObjectListAdapter.AdapterViewInflater {

	/**
	 * Set in onCreate and sent as the name of both the RequestPosts and PostNew requests; being
	 * static, the last created instance decides its value.
	 */
	public static String RoleName;

	/**
	 * Handoff to ShowPostActivity: it is assigned before startActivity, so the opened screen can
	 * read the tapped post from here.
	 */
	public static AODeliver SelectedPost;

	ObjectListAdapter mAdapter;
	/**
	 * Backing list shared by the refresher, the post sender and the adapter; onResume loads data
	 * only while it is empty.
	 */
	AOList mPostList = new AOList();
	//回退到主界面的按钮
	private View.OnClickListener mBackClicker = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
			ForumActivity.this.onBackPressed();
		}
	};

	// 刷新按钮作用，刷新广场内容
	private View.OnClickListener mRefreshClicker = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
			// The progress dialog is given mRefresher as the work to run while it shows the
			// message.
			WidgetFunctions.ShowProgress("正在刷新广场数据...", mRefresher, null);
		}
	};

	//刷新的具体操作，从服务器获取数据，更新到适配器上
	private Runnable mRefresher = new Runnable() {

		@Override
		public void run() {
			//构造参数
			AODeliver Request = new AODeliver();
			Request.setName(RoleName);
			Request.AddInteger(0);
			Request.AddInteger(20);
			AOList Result = new AOList();
			//通过网络请求数据
			if (GeneralApplication.Request("RequestPosts", Request, Result)) {
				//清空列表
				mPostList.clear();
				//为列表添加获取的数据
				mPostList.addAll(Result);
				//更新适配器
				mAdapter.setObjects(mPostList);
			}

		}
	};

	//点写新帖按钮做的操作
	private View.OnClickListener mPoster = new View.OnClickListener() {
		//定义输入文本框
		EditText mEditText = null;
		//输入提示对话框
		AlertDialog mDialog = null;
		//发送的响应事件，发送消息到服务器
		DialogInterface.OnClickListener mPostClicker = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int arg1) {
				// mEditText is never null here, because onClick creates it before the dialog that
				// owns this listener is built.
				String msg = mEditText.getText().toString();
				final AODeliver deliver = new AODeliver();
				deliver.setName(RoleName);
				//留名，签名
				deliver.AddName(PSTApplication.User.getName());
				AndroidImage image = (AndroidImage) PSTApplication.User
						.getIcon();
				//附上用户头像
				if (image != null) {
					// The user's icon is scaled to 48x48 and sent as JPEG; without an icon no
					// image is added to the post.
					AndroidImage image1 = new AndroidImage((Drawable) image
							.GetDrawable(48, 48));
					image1.setFormat(Bitmap.CompressFormat.JPEG);
					deliver.AddImage(image1);
				}
				//增加文本
				deliver.AddString(msg);
				// Declared final so the background runnable and the UI runnable below can both
				// read the server's reply.
				final AOList Result = new AOList();
				//在后台线程中请求服务器新增数据，成功后在主线程中加入列表
				WidgetFunctions.ShowProgress("正在发送新帖...", new Runnable() {

					@Override
					public void run() {
						if (GeneralApplication.Request("PostNew", deliver, Result)) {
							// The list and adapter are changed on the UI thread, not on the thread
							// that ran the request.
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									// The first object of the reply is inserted at index 0, so the
									// new post appears at the top without a full refresh.
									mPostList.add(0, Result.get(0));
									mAdapter.setObjects(mPostList);
								}
							});
						}
					}
				}, null);
			}
		};

		@Override
		public void onClick(View arg0) {
			// The text field and dialog are created once on first click and reused; only the text
			// is cleared each time.
			if (mEditText == null) {
				mEditText = new EditText(ForumActivity.this);
				mEditText.setHeight(200);
				mEditText.setHint("在这里输入帖子内容，请注意文明用语");
			}
			mEditText.setText("");
			if (mDialog == null) {
				// The dialog is built on the parent activity, the MainActivity that hosts this
				// screen as a tab.
				AlertDialog.Builder builder = new AlertDialog.Builder(
						ForumActivity.this.getParent());
				builder.setTitle("写新帖")
						.setIcon(android.R.drawable.ic_menu_edit)
						.setView(mEditText).setNegativeButton("取消", null);
				builder.setPositiveButton("发送", mPostClicker);
				mDialog = builder.create();
			}
			mDialog.show();
		}

	};

	private AdapterView.OnItemClickListener mItemClicker = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The row's tag holds the same AODeliver that UpdateView reads to fill the row.
			SelectedPost = (AODeliver) view.getTag();
			Intent intent = new Intent(ForumActivity.this,
					ShowPostActivity.class);
			startActivity(intent);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_listview);
		// A student's role is the educate stage of the first class, so the student must have at
		// least one class; other users use their own role name.
		if (PSTApplication.User instanceof PSTStudent) {
			PSTStudent student = (PSTStudent) PSTApplication.User;
			PSTClass class1 = (PSTClass) student.getClasses().get(0);
			RoleName = class1.getEducateStage();
		} else {
			RoleName = PSTApplication.User.getRoleName();
		}

		// A back button goes to the left of the header and a refresh button to the right, both
		// built in code rather than in the layout.
		ImageButton backButton = new ImageButton(this);
		backButton.setBackgroundResource(android.R.drawable.ic_menu_revert);
		backButton.setPadding(12, 0, 12, 0);
		backButton.setOnClickListener(mBackClicker);
		((ViewGroup) findViewById(R.id.LinearListHeadLeft)).addView(backButton);
		ImageButton refreshButton = new ImageButton(this);
		refreshButton.setBackgroundResource(android.R.drawable.ic_menu_rotate);
		refreshButton.setPadding(12, 0, 12, 0);
		refreshButton.setOnClickListener(mRefreshClicker);
		((ViewGroup) findViewById(R.id.LinearListHeadRight))
				.addView(refreshButton);

		// 设置布局
		TextView textView = WidgetFunctions.createTextView(this, "发新帖", 16f, 16,
				Gravity.CENTER);
		textView.setOnClickListener(mPoster);
		((ViewGroup) findViewById(R.id.linearLayoutListCategory)).addView(
				textView, GeneralApplication.FillLayout);

		// 设置列表
		ListView listView = (ListView) findViewById(android.R.id.list);
		// The adapter is given mPostList, and each later change is pushed to it again with
		// setObjects.
		mAdapter = new ObjectListAdapter(this, mPostList);
		mAdapter.setViewInflater(this);
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(mItemClicker);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Data loads only on the first resume or while the last load left the list empty; later
		// updates need the refresh button.
		if (mPostList.isEmpty()) {
			WidgetFunctions.ShowProgress("正在加载数据...", mRefresher, null);
		}
	}

	@Override
	public void onBackPressed() {
		//返回上一个标签页，没有则返回第一个
		if (MainActivity.lastTabName != null) {
			((MainActivity) getParent()).tabHost
					.setCurrentTabByTag(MainActivity.lastTabName);
		} else {
			((MainActivity) getParent()).tabHost.setCurrentTab(0);
		}
	}

	//创建列表项视图
	@Override
	public View CreateViewOf(Object pObject) {
		// Every post uses the same row layout, whatever the object is.
		return View.inflate(this, R.layout.list_item_normal, null);
	}

	/**
	 * 从object中读取数据编辑到view中
	 */
	@Override
	public void UpdateView(View view) {
		AODeliver deliver = (AODeliver) view.getTag();
		// 更新姓名
		TextView textView = (TextView) view.findViewById(android.R.id.title);
		// Name 0 is the author, matching the AddName call made when posting.
		textView.setText((CharSequence) deliver.getNames().get(0));
		// 刷新图标
		ImageView imageView = (ImageView) view.findViewById(android.R.id.icon);
		// Image 0 is the author's icon; an empty image falls back to the default picture.
		PackedImage image = deliver.getImages().get(0);
		//当图标为空的时候，设置为默认图标
		if (image.IsEmpty())
			imageView.setImageResource(R.drawable.icon_my_defpic);
		else
			imageView.setImageDrawable((Drawable) image.GetDrawable(0, 0));
		//设置内容
		TextView textView1 = (TextView) view
				.findViewById(android.R.id.extractArea);
		// String 0 is the post text and the rest count as replies, so a post holding 4 strings
		// shows "回帖：3".
		textView1.setText("回帖：" + (deliver.getStrings().size() - 1));
		TextView textView2 = (TextView) view.findViewById(android.R.id.content);
		textView2.setTextSize(PSTApplication.listTextSize);
		textView2.setText((CharSequence) deliver.getStrings().get(0));
	}
}

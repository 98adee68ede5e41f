/*
 * Lists notifications categorised by source: the user's own and, for a parent, those of every
 * class of each linked student. Each onResume runs a DynamicObjectsRefresher built with mCollecter
 * over the user's refresh list. mCollecter rebuilds mAllNotifications and mMap from scratch, sorts
 * them with NotificationTimeComparator and hands the list to the adapter. The adapter calls back
 * into this class as view inflater and category filter, and both callbacks read the source name
 * from mMap.
 */
package com.belmeza.pst.mainframe;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belmeza.baseobjects.AOList;
import com.belmeza.baseobjects.AutomaticObject;
import com.belmeza.baseview.DateFunctions;
import com.belmeza.baseview.DynamicObjectsRefresher;
import com.belmeza.baseview.ObjectListAdapter;
import com.belmeza.baseview.WidgetFunctions;
import com.belmeza.pst.PSTApplication;
import com.belmeza.pst.R;
import com.belmeza.pstobjects.PSTClass;
import com.belmeza.pstobjects.PSTNotification;
import com.belmeza.pstobjects.PSTParent;
import com.belmeza.pstobjects.PSTRelationship;
import com.belmeza.pstobjects.PSTStudent;

import java.util.Collections;
import java.util.HashMap;

public class NotificationActivity extends Activity 
	implements ObjectListAdapter.AdapterViewInflater, ObjectListAdapter.CategoryFilter {
	ObjectListAdapter mNotificationAdapter;
	AOList mAllNotifications = new AOList();
	/**
	 * Maps each collected notification to the object it came from, either the user or a PSTClass;
	 * that object's name becomes the row title and category. The map also serves as the set used
	 * to skip repeats.
	 */
	HashMap<PSTNotification, AutomaticObject> mMap = new HashMap<PSTNotification, AutomaticObject>();

	Runnable mCollecter = new Runnable() {

		void CollectFromStudent(PSTStudent student) {
			AOList allClasses = student.getClasses();
			for (AutomaticObject ao2 : allClasses) {
				PSTClass pclass = (PSTClass) ao2;
				AOList allNotifications = pclass.getNotifications();
				for (AutomaticObject ao3 : allNotifications) {
					// a class shared by two students is listed once
					if (mMap.containsKey(ao3))
						continue;
					mAllNotifications.add(ao3);
					mMap.put((PSTNotification)ao3, pclass);
				}
			}
		}
		
		@Override
		public void run() {
			// Both are cleared together so a refresh never keeps entries or sources from the
			// previous run.
			mAllNotifications.clear();
			mMap.clear();
			
			// The user's own notifications go in first without a duplicate check. A class
			// notification equal to one of them is then skipped and stays labelled with the user.
			AOList aList = PSTApplication.User.getNotifications();
			for (AutomaticObject ao : aList) {
				mAllNotifications.add(ao);
				mMap.put((PSTNotification)ao, PSTApplication.User);
			}

			if (PSTApplication.User instanceof PSTParent) {
				AOList relationships = PSTApplication.User.getRelationships();
				AOList aStudents = relationships
						.getFilteredList(PSTRelationship.studentFilter);
				for (AutomaticObject ao1 : aStudents) {
					PSTStudent stu = (PSTStudent) ao1;
					CollectFromStudent(stu);						
				}
			}

			Collections.sort(mAllNotifications, PSTNotification.NotificationTimeComparator);
			mNotificationAdapter.setObjects(mAllNotifications);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_listview);
		ListView lv = (ListView) findViewById(android.R.id.list);
		mNotificationAdapter = new ObjectListAdapter(this, null);
		mNotificationAdapter.setViewInflater(this);
		mNotificationAdapter.setCategoryFilter(this);
		lv.setAdapter(mNotificationAdapter);
	}

	@Override
	protected void onResume() {
		super.onResume();

		AOList refreshList = PSTApplication.fillRefreshList(null,
				PSTApplication.User);

		DynamicObjectsRefresher refresher = new DynamicObjectsRefresher(
				mCollecter);
		refresher.add(refreshList);
		// An empty list, whether on first show or when nothing was found, waits behind a progress
		// dialog. Otherwise the current rows stay visible while startThread refreshes them.
		if (mAllNotifications.isEmpty())
			WidgetFunctions.ShowProgress("请稍候...", refresher, null);
		else
			refresher.startThread();
	}
	
	@Override
	public View CreateViewOf(Object datum) {
		return View.inflate(this, R.layout.list_item_normal, null);
	}

	@Override
	public void UpdateView(View v) {
		// The notification is read back from the view's tag. One missing from mMap is titled 未知,
		// the same fallback getCategory uses.
		PSTNotification not = (PSTNotification) v.getTag();
		AutomaticObject ao = mMap.get(not);

		TextView tv = (TextView) v.findViewById(android.R.id.title);
		if (ao != null)
			tv.setText(ao.getName());
		else
			tv.setText("未知");

		// The icon is drawn from the publish date, which also fills the extract area at minute
		// precision.
		Drawable icon = WidgetFunctions.CreateDateIcon(not.getPublishDate());
		
		ImageView iconView = (ImageView) v.findViewById(android.R.id.icon);
		iconView.setImageDrawable(icon);
		tv = (TextView) v.findViewById(android.R.id.extractArea);
		tv.setText(DateFunctions.CHSDateMinuteFormatter.format(not.getPublishDate()));
		
		tv = (TextView) v.findViewById(android.R.id.content);
		tv.setTextSize(PSTApplication.listTextSize);
		tv.setText(not.getContent());
	}

	@Override
	public String getCategory(Object datum) {
		PSTNotification not = (PSTNotification) datum;
		AutomaticObject ao = mMap.get(not);
		if (ao != null)
			return ao.getName();
		else
			return "未知";
	}

	@Override
	public ViewGroup getCategoryContainer() {
		return (ViewGroup)findViewById(R.id.linearLayoutListCategory);
	}

	@Override
	public View getCategoryView(String category) {
		return WidgetFunctions.CreateCategoryView(this, category);
	}
}

/*
 * Shows the apps known for one student's phone as a categorized checklist, lets the user change
 * each app's checked state, and sends the result back. On every resume, RequestAppItemStates asks
 * for the student's list with "RequestBlackList" and fills mAppMap from the reply. It then
 * rebuilds mAppItems from the map's keys and hands that list to the adapter. Row taps and the
 * select-all image change only mAppMap and then redraw the list. The apply button sends every map
 * entry with "UploadBlackList" on a new thread and reports the outcome in a toast.
 */
package com.belmeza.pst.student;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belmeza.baseobjects.AODeliver;
import com.belmeza.baseobjects.AOFactory;
import com.belmeza.baseobjects.AOList;
import com.belmeza.baseobjects.AutomaticObject;
import com.belmeza.baseview.GeneralApplication;
import com.belmeza.baseview.ObjectListAdapter;
import com.belmeza.baseview.WidgetFunctions;
import com.belmeza.pst.R;
import com.belmeza.pstobjects.PSTAppItem;
import com.belmeza.pstobjects.PSTStudent;

import java.util.HashMap;
import java.util.Map;

import org.bson.types.ObjectId;

public class AppManagerActivity extends Activity implements ObjectListAdapter.AdapterViewInflater,
        ObjectListAdapter.CategoryFilter {
	
	ListView mListApps;
	Button mButtonApply;
	ImageView mImageSelectAll;
	
	ObjectListAdapter mAdapter;
	
	PSTStudent mStudent;

	/**
	 * Each app's checked state; row images, select-all and the upload all read this map, and put()
	 * replaces the state of a key already present.
	 */
	HashMap<PSTAppItem, Boolean> mAppMap = new HashMap<PSTAppItem, Boolean>();

	/**
	 * The list given to the adapter, rebuilt from the map's keys, so its order follows HashMap
	 * iteration rather than the order of the reply.
	 */
	AOList mAppItems = new AOList();
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_listview);
        
    	// Without the StudentID extra, the activity must be hosted in a StudentActivity, since
    	// getParent() is cast to that type.
    	String studentID = getIntent().getStringExtra("StudentID");
    	if (studentID != null){
        	mStudent = (PSTStudent)AOFactory.Finder.Find(AutomaticObject.GetAOID(PSTStudent.class), new ObjectId(studentID));
    	}else{
    		mStudent = ((StudentActivity)getParent()).student;
    	}        
        
        
        Button applyButton = new Button(this);
        applyButton.setBackgroundResource(android.R.drawable.btn_default_small);
        applyButton.setText("应用");
        applyButton.setPadding(12, 0, 12, 0);
        applyButton.setOnClickListener(mApplyClicker);
        ((ViewGroup)findViewById(R.id.LinearListHeadLeft)).addView(applyButton);
        
        mImageSelectAll = new ImageView(this);
        mImageSelectAll.setImageResource(R.drawable.checkbox_normal);
        mImageSelectAll.setOnClickListener(mSelectAllClicker);
        ((ViewGroup)findViewById(R.id.LinearListHeadRight)).addView(mImageSelectAll);
        
        // The adapter starts with no objects and is filled later by setObjects; this class
        // supplies its row views and category grouping.
        mAdapter = new ObjectListAdapter(this, null);
        mAdapter.setViewInflater(this);
        mAdapter.setCategoryFilter(this);
        
        mListApps = (ListView)findViewById(android.R.id.list);
        TextView headView = WidgetFunctions.createTextView(this, 
        		"设置不允许运行的应用，并在学生设置界面中开启监控，以防止" + mStudent.getName() + "沉迷游戏！",
				16, 16, Gravity.CENTER);
        headView.setTextColor(Color.WHITE);
        headView.setBackgroundColor(Color.DKGRAY);
		// The header is added before setAdapter because older ListView versions reject
		// addHeaderView once an adapter is set.
		mListApps.addHeaderView(headView);
        mListApps.setAdapter(mAdapter);
        
        mListApps.setOnItemClickListener(mListItemClicker);
    }
    
	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so states changed elsewhere are fetched again when the screen
		// returns.
		WidgetFunctions.ShowProgress("正在获取" + mStudent.getName() + "手机上的应用监控状态", RequestAppItemStates, null);
	}

    @Override
    public View CreateViewOf(Object object) {
    	return View.inflate(this, R.layout.list_item_app, null);
    }

    @Override
    public void UpdateView(View v) {
    	// Relies on the row view's tag holding the PSTAppItem it shows.
    	PSTAppItem item = (PSTAppItem)v.getTag();
    	
        TextView view;
        view = (TextView)v.findViewById(R.id.textViewAppName);
        view.setText(item.getAppName());
        view = (TextView)v.findViewById(R.id.textViewAppPackageName);
        view.setText(item.getAppPackageName());
        
        ImageView img = (ImageView)v.findViewById(R.id.imageViewAppPhoto);
        if (item.getIcon() != null){
        	img.setImageBitmap((Bitmap)item.getIcon().GetBitmap(0, 0));
        }else{
        	img.setImageResource(android.R.drawable.sym_def_app_icon);
        }
        
        img = (ImageView)v.findViewById(R.id.imageViewAppCheck);
        Boolean runnable = mAppMap.get(item);
        // A stored value of true shows the checked image; false shows the plain one.
        img.setImageResource(runnable ? R.drawable.checkbox_checked : R.drawable.checkbox_normal);
    }

    @Override
    public String getCategory(Object obj) {
    	PSTAppItem item = (PSTAppItem)obj;
    	// A null or empty category falls back to a fixed label, so such apps share one group.
    	return (item.getCategory() != null && item.getCategory().length() > 0 ? item.getCategory() : "无分类");
    }

	@Override
    public ViewGroup getCategoryContainer() {
        return (ViewGroup)findViewById(R.id.linearLayoutListCategory);
    }

    @Override
    public View getCategoryView(String category) {
        return WidgetFunctions.CreateCategoryView(this, category);
    }
    
    AdapterView.OnItemClickListener mListItemClicker = new AdapterView.OnItemClickListener() {
    	@Override
    	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    		// Rows whose tag holds no item are ignored.
    		PSTAppItem item = (PSTAppItem)view.getTag();
    		if (item != null){
    			Boolean runable = mAppMap.get(item);
    			mAppMap.put(item, !runable);
    			// Invalidating makes the adapter build the rows again, so UpdateView redraws the
    			// check images from mAppMap.
    			mAdapter.notifyDataSetInvalidated();
    		}
		}
    };

    View.OnClickListener mSelectAllClicker = new View.OnClickListener() {
    	// Belongs to the listener, not to the rows, so the first tap checks every app and the next
    	// unchecks all, whatever single rows were set to.
    	boolean mSelected = false;
		@Override
		public void onClick(View v) {
			mSelected = !mSelected;
			for (Map.Entry<PSTAppItem, Boolean> entry : mAppMap.entrySet()) {
				entry.setValue(mSelected);
			}
	        mImageSelectAll.setImageResource(mSelected ? R.drawable.checkbox_checked : R.drawable.checkbox_normal);
	        mAdapter.notifyDataSetInvalidated();
		}
	};
    
	View.OnClickListener mApplyClicker = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
	    	// Carries the student ID plus three parallel lists filled in the same loop, so ID,
	    	// package name and state share one index per app.
	    	final AODeliver Request = new AODeliver();
	    	Request.setID(mStudent.getID());
	    	for (Map.Entry<PSTAppItem, Boolean> entry : mAppMap.entrySet()) {
		    	Request.AddID(entry.getKey().getID());
		    	Request.AddString(entry.getKey().getAppPackageName());
		    	Request.AddState(entry.getValue());
			}
	    	// The upload runs on its own thread and its toast back on the main thread.
	    	new Thread() {
	    		@Override
	    		public void run() {
			    	final boolean done = GeneralApplication.Request("UploadBlackList", Request, new AOList());
			    	GeneralApplication.Handler.post(new Runnable() {
			    		@Override
			    		public void run() {
					    	if (done){
					        	Toast.makeText(AppManagerActivity.this, "修改学生手机应用运行策略成功~", Toast.LENGTH_SHORT).show();
					    	}else{
					        	Toast.makeText(AppManagerActivity.this, "修改学生手机应用运行策略失败！请重试~", Toast.LENGTH_SHORT).show();
					    	}
			    		}
			    	});
	    		}
	    	}.start();
		}
	};	
	
	Runnable RequestAppItemStates = new Runnable() {
		@Override
		public void run() {
	    	AODeliver Request = new AODeliver();
	    	Request.setID(mStudent.getID());
	    	AOList Result = new AOList();
	    	
	    	if (GeneralApplication.Request("RequestBlackList", Request, Result)){
	    		// The first result is an AODeliver whose IDs and States lists are paired by index.
	    		Request = (AODeliver)Result.get(0);
	    		
	    		short AOID = AutomaticObject.GetAOID(PSTAppItem.class);
	    		for (int i = 0; i < Request.getIDs().size(); i++) {
	    			ObjectId itemID = Request.getIDs().get(i);
					PSTAppItem item = (PSTAppItem) AOFactory.Finder.Find(AOID, itemID);
					// An item not yet known locally is created from its ID and passed to
					// Finder.Request, so it still gets a row.
					if (item == null){
						item = new PSTAppItem(itemID);
						AOFactory.Finder.Request(item, false);
					}
					mAppMap.put(item, Request.getStates().get(i));
				}
	    		
	    		// Runs after every missing item has been passed to Finder.Request and before the
	    		// adapter gets the list.
	    		WidgetFunctions.WaitForRequestQueue.run();
	    		
				// Clearing first keeps the list equal to the map's keys, with no duplicates from
				// an earlier resume.
				mAppItems.clear();
				mAppItems.addAll(mAppMap.keySet());
				mAdapter.setObjects(mAppItems);
	    	}
		}
	};
}

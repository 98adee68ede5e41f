/*
 * Shows a Baidu map with the device's own position, a marker overlay for students and an info
 * overlay that the markers fill. Each resume centres the map on PSTService.Location and
 * reverse-geocodes it, and the search listener toasts the address or the error code. For a parent
 * user, RefreshState starts a StudentStateUpdater, whose callback UpdateOverItem redraws one
 * marker per student with a known state and posts RefreshState again 10 seconds later. onPause
 * clears mResumed and removes the pending round, onResume starts it again, and the back key and
 * onDestroy also remove it. A short tap on the map or the back key closes an open info bubble
 * before anything else.
 */
package com.belmeza.pst.mainframe;

import android.location.Location;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MKAddrInfo;
import com.baidu.mapapi.MKBusLineResult;
import com.baidu.mapapi.MKDrivingRouteResult;
import com.baidu.mapapi.MKPoiResult;
import com.baidu.mapapi.MKSearch;
import com.baidu.mapapi.MKSearchListener;
import com.baidu.mapapi.MKSuggestionResult;
import com.baidu.mapapi.MKTransitRouteResult;
import com.baidu.mapapi.MKWalkingRouteResult;
import com.baidu.mapapi.MapActivity;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.MyLocationOverlay;
import com.belmeza.baseobjects.AOList;
import com.belmeza.baseobjects.AutomaticObject;
import com.belmeza.baseview.GeneralApplication;
import com.belmeza.pst.PSTApplication;
import com.belmeza.pst.PSTService;
import com.belmeza.pst.R;
import com.belmeza.pst.student.StudentActivity;
import com.belmeza.pstobjects.PSTParent;
import com.belmeza.pstobjects.PSTRelationship;
import com.belmeza.pstobjects.PSTStudent;

public class LocationActivity extends MapActivity {
	MapView mapView = null;
	MyLocationOverlay myLocation;
	BMapManager mBMapMan;
	StuinfoOverlay stuinfoOverlay;
	MKSearch mSearch;
	MyOverItem overItem = null;
	/**
	 * Down time of the last touch, in milliseconds, used to measure tap length.
	 */
	long time = 0;
	/**
	 * Tells UpdateOverItem whether the screen is showing, so a late update does not redraw markers
	 * or start a new round.
	 */
	boolean mResumed = false;

	View.OnTouchListener touchListener = new View.OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				time = event.getDownTime();
			}
			if (event.getAction() == MotionEvent.ACTION_UP) {
				if (!stuinfoOverlay.IsEmpty()) {
					// Example: down at 1000 and up at 1300 gives 300 < 500, so the bubble closes
					// and the touch is consumed; longer presses and touches with no bubble go on
					// to the map.
					if ((event.getEventTime() - time) < 500) {
						overItem.Infoclear();
						mapView.invalidate();
						return true;
					}
				}
			}
			return false;
		}
	};

	/**
	 * 从父级 StudentActivity 获取学生对象
	 */
	PSTStudent getStudent() {
		// The hosting activity is cast to StudentActivity, so this works only when this screen is
		// embedded in one.
		return ((StudentActivity) getParent()).student;
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.locationmap);
		// True while the map is in use; onPause and onDestroy set it back to false.
		PSTApplication.HoldMapManager = true;
		PSTApplication.initBaiduMapManager();
		mBMapMan = PSTApplication.BaiduMapManager;
		super.initMapActivity(mBMapMan);
		mapView = (MapView) findViewById(R.id.bmapView);
		mSearch = new MKSearch();
		mSearch.init(mBMapMan, new MKSearchListener() {

			@Override
			public void onGetWalkingRouteResult(MKWalkingRouteResult arg0,
					int arg1) {

			}

			@Override
			public void onGetTransitRouteResult(MKTransitRouteResult arg0,
					int arg1) {

			}

			@Override
			public void onGetSuggestionResult(MKSuggestionResult arg0, int arg1) {

			}

			@Override
			public void onGetPoiResult(MKPoiResult arg0, int arg1, int arg2) {

			}

			@Override
			public void onGetDrivingRouteResult(MKDrivingRouteResult arg0,
					int arg1) {

			}

			@Override
			public void onGetBusDetailResult(MKBusLineResult arg0, int arg1) {

			}

			@Override
			public void onGetAddrResult(MKAddrInfo res, int error) {
				// A non-zero error shows only its number and stops here, so no address is read
				// from the result.
				if (error != 0) {
					String str = String
							.format("错误号：%d", error);
					Toast.makeText(LocationActivity.this, str, Toast.LENGTH_LONG)
							.show();
					return;
				}
				Toast.makeText(LocationActivity.this, "现在位置：" + res.strAddr,
						Toast.LENGTH_LONG).show();
			}
		});
		myLocation = new MyLocationOverlay(this, mapView);
		myLocation.enableMyLocation();
		stuinfoOverlay = new StuinfoOverlay(this);
		mapView.setBuiltInZoomControls(true); // 设置启用内置的缩放控件
		overItem = new MyOverItem(getResources().getDrawable(R.drawable.map_mark));
		mapView.removeViewAt(1);
		mapView.getOverlays().add(myLocation);
		mapView.getOverlays().add(overItem);
		mapView.getOverlays().add(stuinfoOverlay);
		// The touch and back handlers test stuinfoOverlay.IsEmpty() and then close the bubble
		// through overItem.Infoclear().
		overItem.setOverlay(stuinfoOverlay);
		mBMapMan.start();
		
		ImageButton MyLoc = (ImageButton)findViewById(R.id.imageButtonMyLoc);
		MyLoc.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				Location MyOwnLocation = PSTService.Location;
				if (MyOwnLocation != null) {
					// Degrees become integer millionths: a latitude of 39.915 gives 39915000.
					GeoPoint geoPoint = new GeoPoint(
							(int) (MyOwnLocation.getLatitude() * 1E6),
							(int) (MyOwnLocation.getLongitude() * 1E6));
					mapView.getController().animateTo(geoPoint);
					mSearch.reverseGeocode(geoPoint);
				} else {
					Toast.makeText(LocationActivity.this, "请稍后，正在为您定位中...",
							Toast.LENGTH_SHORT).show();
				}
			}
		});
		mapView.setOnTouchListener(touchListener);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {

			// With a bubble open, back only closes it and is consumed; otherwise the refresh round
			// is removed and the key gets its default handling.
			if (!stuinfoOverlay.IsEmpty()) {
				overItem.Infoclear();
				mapView.invalidate();
			} else {
				GeneralApplication.Handler.removeCallbacks(RefreshState);
				return super.dispatchKeyEvent(event);
			}
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	protected void onDestroy() {
		if (PSTApplication.User instanceof PSTParent) {
			AOList students = PSTApplication.User.getRelationships()
					.getFilteredList(PSTRelationship.studentFilter);
			// For a parent, one more updater starts for the same students, with 120 where
			// RefreshState passes 10, and no callback, so nothing touches this map afterwards.
			new PSTService.StudentStateUpdater(students, 120, null).start();
		}
		GeneralApplication.Handler.removeCallbacks(RefreshState);
		PSTApplication.HoldMapManager = false;
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		PSTApplication.HoldMapManager = false;
		mResumed = false;
		// An updater already running still calls UpdateOverItem when it finishes, which returns at
		// once because mResumed is false.
		GeneralApplication.Handler.removeCallbacks(RefreshState);
		super.onPause();
	}

	@Override
	protected void onResume() {

		PSTApplication.HoldMapManager = true;
		mResumed = true;
		PSTApplication.initBaiduMapManager();
		mBMapMan = PSTApplication.BaiduMapManager;
		// Posting RefreshState now starts the first round at once instead of waiting 10 seconds.
		GeneralApplication.Handler.post(RefreshState);
		Location MyOwnLocation = PSTService.Location;
		if (MyOwnLocation != null) {
			GeoPoint geoPoint = new GeoPoint(
					(int) (MyOwnLocation.getLatitude() * 1E6),
					(int) (MyOwnLocation.getLongitude() * 1E6));
			mapView.getController().animateTo(geoPoint);
			mSearch.reverseGeocode(geoPoint);
		} else {
			Toast.makeText(this, "请稍后，正在为您定位中...", Toast.LENGTH_SHORT).show();
		}
		super.onResume();
	}

	Runnable RefreshState = new Runnable() {

		// Set by run and read by UpdateOverItem, so each redraw uses the students of the same
		// round.
		AOList mStudents;

		Runnable UpdateOverItem = new Runnable() {

			@Override
			public void run() {
				// an update that ends after onPause touches no overlay and starts no new round;
				// onResume starts them again
				if (!mResumed)
					return;
				// All markers are removed and rebuilt, so students who no longer have a state
				// disappear from the map.
				overItem.clear();
				for (AutomaticObject ao : mStudents) {
					PSTStudent student = (PSTStudent) ao;
					PSTApplication.StudentState state = PSTApplication.StudentStates
							.get(student);
					if (state != null) {
						// state.x is used as the latitude and state.y as the longitude, both
						// turned into millionths of a degree.
						overItem.add(new GeoPoint((int) (state.x * 1e6),
								(int) (state.y * 1e6)), student.getName(),
								student.getPhoneNum());
					}
				}
				// Closes the loop RefreshState, then the updater, then UpdateOverItem, then
				// RefreshState again after 10 seconds.
				GeneralApplication.Handler.postDelayed(RefreshState, 10000);
			}
		};

		@SuppressWarnings("unchecked")
		@Override
		public void run() {
			// For users who are not parents no updater starts, so no markers appear and the loop
			// ends after this run.
			if (PSTApplication.User instanceof PSTParent) {
				mStudents = PSTApplication.User.getRelationships()
						.getFilteredList(PSTRelationship.studentFilter);
				new PSTService.StudentStateUpdater(mStudents, 10,
						UpdateOverItem).start();
			}
		}
	};
}

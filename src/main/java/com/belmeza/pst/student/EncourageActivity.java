/*
 * Lists the encouragements a student has received, grouped by the sender's relationship to the
 * student, and lets a parent user post a new one with a star rating and a message. The student
 * comes from the hosting StudentActivity. onResume refreshes the student's objects, with
 * mCollecter handing the encouragement list to the adapter. A new encouragement is uploaded on a
 * worker thread; when the request succeeds it is inserted into the student's list on the main
 * thread before the adapter is notified.
 */
package com.belmeza.pst.student;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.belmeza.baseobjects.AODeliver;
import com.belmeza.baseobjects.AOList;
import com.belmeza.baseview.DynamicObjectsRefresher;
import com.belmeza.baseview.GeneralApplication;
import com.belmeza.baseview.ObjectListAdapter;
import com.belmeza.baseview.WidgetFunctions;
import com.belmeza.pst.PSTApplication;
import com.belmeza.pst.R;
import com.belmeza.pstobjects.PSTEncourage;
import com.belmeza.pstobjects.PSTParent;
import com.belmeza.pstobjects.PSTRelationship;
import com.belmeza.pstobjects.PSTStudent;

import java.util.Collections;

public class EncourageActivity extends Activity implements ObjectListAdapter.AdapterViewInflater, ObjectListAdapter.CategoryFilter{
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_listview);
		
		// getParent() must be a StudentActivity; any other host, or none, makes this cast or field
		// access fail.
		mStudent = ((StudentActivity)getParent()).student;
		
		ListView lv = (ListView)findViewById(android.R.id.list);
		
		// Only parent users get the clickable header; others see just the list.
		if (PSTApplication.User instanceof PSTParent)
		{
			// header that opens the encourage dialog
			TextView textView = WidgetFunctions.createTextView(this, 
					"点击这里给" + mStudent.getName() + "说些鼓励的话吧！", 16, 16, Gravity.CENTER);
			textView.setTextColor(Color.WHITE);
			textView.setBackgroundColor(Color.DKGRAY);
			
			textView.setOnClickListener(headClicker);
			
			lv.addHeaderView(textView);
		}

		
		mEncourageAdapter = new ObjectListAdapter(this,null);
		mEncourageAdapter.setViewInflater(this);
		mEncourageAdapter.setCategoryFilter(this);
		
		// bind adapter to list-view
        lv.setAdapter(mEncourageAdapter);
        
	}

    
    Runnable mCollecter = new Runnable(){

		@Override
		public void run() 
		{		
			mEncourageAdapter.setObjects(mStudent.getEncouragesIn());
		}
    };
		
	@Override
	protected void onResume() {
		super.onResume();
		// With nothing loaded yet the refresh runs behind a progress indicator; otherwise it runs
		// as a background thread while the existing list stays visible.
		if (mStudent.getEncouragesIn().isEmpty())
			WidgetFunctions.ShowProgress("请稍候...", new DynamicObjectsRefresher(mStudent, mCollecter)
				, null);
		else
			new DynamicObjectsRefresher(mStudent, mCollecter).startThread();

	}
	
    View.OnClickListener headClicker = new View.OnClickListener(){

    	// Keeps the inflated dialog layout so mEncourageClicker can read the text and rating from
    	// that same view after the button is pressed.
    	View mDialogView;
		@Override
		public void onClick(View v) 
		{
			mDialogView = View.inflate(getParent(), R.layout.dialog_encourage, null);
			AlertDialog.Builder b = new AlertDialog.Builder(getParent());
			b.setTitle("给" + mStudent.getName() + "说点什么");
			b.setMessage("还可以在这里对" + mStudent.getName() + "最近的表现评个分：");
			b.setView(mDialogView);
			
			b.setPositiveButton("好了，就说这些吧！", mEncourageClicker);
			b.setNeutralButton("算了，以后再说...", null);
			b.show();
		}
    	
		DialogInterface.OnClickListener mEncourageClicker 
			= new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) 
			{			
				EditText contentText = (EditText)mDialogView.findViewById(R.id.editTextDialogEncourage);
				RatingBar ratingBar = (RatingBar)mDialogView.findViewById(R.id.ratingBarDialogEncourage);
				
				// upload encourage
				final AODeliver Request = new AODeliver();
				// The request carries the student's ID, then the current user's AOID, the rating
				// as a double and the message text, in that order.
				Request.setID(mStudent.getID());
				Request.AddInteger(PSTApplication.User.GetAOID());
				Request.AddDouble((double)ratingBar.getRating());
				Request.AddString(contentText.getText().toString());
				final AOList Result = new AOList();

				// The upload runs on its own thread; the list is changed back on the main thread.
				new Thread() {
					@Override
					public void run() {
						if (GeneralApplication.Request("UploadEncourage", Request, Result))
						{
							GeneralApplication.Handler.post(new Runnable() {
								@Override
								public void run() {
									// The new item goes in at the front and the list is then
									// sorted with the time comparator, so its final place is set
									// by the comparator.
									mStudent.getEncouragesIn().add(0, Result.get(0));

									Collections.sort(mStudent.getEncouragesIn(), PSTEncourage.EncourageTimeComparator);

									mEncourageAdapter.notifyDataSetChanged();
								}
							});
						}
					}
				}.start();
			}	
		};
    };
    

    
	//+++++++Object View Inflator Implement
	@Override
	public View CreateViewOf(Object item){
		// A new view is inflated on every call and the item is unused; UpdateView fills the view
		// from its tag.
		return View.inflate(this, R.layout.list_item_encourage, null);
	}

	// update view according to the content object with its tag
	@Override
	public void UpdateView(View destView){
		
		PSTEncourage encourage = (PSTEncourage)destView.getTag();
		
		TextView textView = (TextView)destView.findViewById(R.id.textViewListItemEncouragePerson);
		// The relationship is looked up by the sender's name; without a match the line shows only
		// the name before "说：".
		PSTRelationship relationship = mStudent.findRelationship(encourage.getPerson().getName());
		textView.setText(""+(relationship != null ? relationship.getName() : "") + encourage.getPerson().getName() + "说：");
		
		textView = (TextView)destView.findViewById(R.id.textViewListItemEncourageContent);
		textView.setTextSize(PSTApplication.listTextSize);
		textView.setText(encourage.getContent());
		
		ImageView imageview = (ImageView)destView.findViewById(R.id.imageViewListItemEncourage);
		imageview.setImageDrawable(WidgetFunctions.CreateDateIcon(encourage.getWhen()));
		
		RatingBar rateBar = (RatingBar)destView.findViewById(R.id.ratingBarListItemEncourage);
		rateBar.setRating((float)encourage.getStar());
	}


	ObjectListAdapter mEncourageAdapter;
	// Student
	PSTStudent mStudent;
	
	boolean mDownloadAgain = true;
	@Override
	public String getCategory(Object object) {
		PSTEncourage encourage = (PSTEncourage)object;
		PSTRelationship relationship = mStudent.findRelationship(encourage.getPerson().getName());
		
		// Senders with no relationship to the student share the "其他" category.
		return relationship != null ? relationship.getName() : "其他";
	}

	@Override
	public ViewGroup getCategoryContainer() {
		return (ViewGroup)findViewById(R.id.linearLayoutListCategory);
	}

	@Override
	public View getCategoryView(String category) 
	{
		return WidgetFunctions.CreateCategoryView(this, category);
	}

}

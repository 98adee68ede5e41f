/*
 * Lists a student's study plans grouped by subject in an ObjectListAdapter. This activity supplies
 * the row views and the grouping through the adapter's callback interfaces. A tap opens a plan in
 * PlanCheckActivity. A long press asks to delete the plan on the server and then drops it from the
 * local list. The header, shown only when there are no plans, opens CreatePlanActivity. mCollecter
 * is the single point that pushes mStudent.getPlans() into the adapter. onResume and the delete
 * path both run it, so it must run on the main thread.
 */
package com.belmeza.pst.student;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belmeza.baseobjects.AODeliver;
import com.belmeza.baseobjects.AOList;
import com.belmeza.baseview.DateFunctions;
import com.belmeza.baseview.DynamicObjectsRefresher;
import com.belmeza.baseview.GeneralApplication;
import com.belmeza.baseview.ObjectListAdapter;
import com.belmeza.baseview.ObjectListAdapter.AdapterViewInflater;
import com.belmeza.baseview.ObjectListAdapter.CategoryFilter;
import com.belmeza.baseview.ProgressDrawable;
import com.belmeza.baseview.WidgetFunctions;
import com.belmeza.pst.PSTApplication;
import com.belmeza.pst.R;
import com.belmeza.pstobjects.PSTPlan;
import com.belmeza.pstobjects.PSTStudent;

/**
 * Passed to the adapter as both its view inflater and its category filter, so the adapter calls
 * CreateViewOf, UpdateView and the category methods here.
 */
public class PlanActivity extends Activity implements AdapterViewInflater, CategoryFilter
{
	PSTStudent mStudent;
	ObjectListAdapter mAdapter;

	private OnClickListener headClicker = new OnClickListener() {

		@Override
		public void onClick(View v)
		{
			Intent intent = new Intent(PlanActivity.this, CreatePlanActivity.class);
			intent.putExtra("StudentID", mStudent.getID().toString());
			startActivity(intent);
		}

	};

	private OnItemClickListener mItemClicker = new OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			// The row's tag holds its PSTPlan, the same object UpdateView reads. Both IDs go to
			// the next activity as strings.
			PSTPlan plan = (PSTPlan) view.getTag();
			Intent intent = new Intent(PlanActivity.this, PlanCheckActivity.class);
			intent.putExtra("StudentID", mStudent.getID().toString());
			intent.putExtra("PlanID", plan.getID().toString());
			startActivity(intent);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_listview);

		// The student is taken from the enclosing StudentActivity, so this activity works only
		// when embedded under one.
		mStudent = ((StudentActivity) getParent()).student;

		ListView listview = (ListView) findViewById(android.R.id.list);

		// This is decided once, in onCreate. The header appears only if the list is empty at
		// creation time.
		if (mStudent.getPlans().isEmpty())
		{
			TextView Head = WidgetFunctions.createTextView(this, "点击这里创建" + mStudent.getName() + "的学习计划！", 16, 16, Gravity.CENTER);
			Head.setTextColor(Color.WHITE);
			Head.setBackgroundColor(Color.DKGRAY);
			Head.setOnClickListener(headClicker);
			listview.addHeaderView(Head);
		}

		// The adapter starts with no objects. mCollecter fills it once a refresh has run.
		mAdapter = new ObjectListAdapter(this, null);
		mAdapter.setViewInflater(this);
		mAdapter.setCategoryFilter(this);
		listview.setAdapter(mAdapter);
		listview.setOnItemClickListener(mItemClicker);
		listview.setOnItemLongClickListener(mLongItemClicker);
	}

	Thread mDoRefreshThread = null;
	private OnItemLongClickListener mLongItemClicker = new OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
		{
			PSTPlan plan = (PSTPlan) view.getTag();

			// The dialog is built on the parent activity, the one that owns the window of this
			// embedded activity.
			AlertDialog.Builder builder = new AlertDialog.Builder(PlanActivity.this.getParent());
			
			builder.setTitle("警告");  
			builder.setMessage("确认删除该条学习计划吗？");
			builder.setPositiveButton("删除", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					final AODeliver deliver = new AODeliver();
					deliver.setID(mStudent.getID());
					// The request carries the student's ID and the ID of the plan being deleted.
					deliver.AddID(plan.getID());

					final AOList result = new AOList();
					// The plan is removed locally only after the server confirms the deletion.
					// mCollecter then pushes the updated list to the adapter. The request runs on
					// its own thread, the list and toast back on the main thread.
					new Thread()
					{
						@Override
						public void run()
						{
							if (GeneralApplication.Request("DeletePlan", deliver, result))
							{
								GeneralApplication.Handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										mStudent.getPlans().remove(plan);
										mCollecter.run();
										Toast.makeText(PlanActivity.this, "删除学习计划成功！", Toast.LENGTH_SHORT).show();
									}
								});
							}
						}
					}.start();
				}
			});
			builder.setNegativeButton("取消", null);
			builder.show();
			// Returning true consumes the long click, so no item click follows it.
			return true;
		}
	};

	Runnable mCollecter = new Runnable()
	{
		@Override
		public void run()
		{
			// Hands the adapter the student's current plan list. It runs on the main thread both
			// here and when posted from the delete thread.
			mAdapter.setObjects(mStudent.getPlans());
		}
	};

	@Override
	protected void onResume()
	{
		super.onResume();
		// With no plans cached, a progress dialog covers the refresh. Otherwise the current plans
		// stay visible while the refresh runs on a background thread.
		if (mStudent.getPlans().isEmpty())
			WidgetFunctions.ShowProgress("请稍候...", new DynamicObjectsRefresher(mCollecter), null);
		else
			new DynamicObjectsRefresher(mCollecter).startThread();
	}

	@Override
	public String getCategory(Object o)
	{
		PSTPlan plan = (PSTPlan) o;
		// The subject is the category key, so plans with the same subject are grouped under one
		// header.
		return plan.getSubject();
	}

	@Override
	public ViewGroup getCategoryContainer()
	{
		// Category headers go into this container of the list layout.
		return ((ViewGroup) findViewById(R.id.linearLayoutListCategory));
	}

	@Override
	public View getCategoryView(String category)
	{
		return WidgetFunctions.CreateCategoryView(this, category);
	}

	@Override
	public View CreateViewOf(Object o)
	{
		View view = View.inflate(this, R.layout.list_item_normal, null);
		TextView textView = ((TextView) view.findViewById(android.R.id.title));
		// UpdateView later casts this background back to ProgressDrawable. Replacing the title's
		// background elsewhere would make that cast fail.
		textView.setBackgroundDrawable(new ProgressDrawable());
		return view;
	}

	@Override
	public void UpdateView(View v)
	{
		PSTPlan plan = (PSTPlan) v.getTag();

		// One value drives both the text and the bar. For example, 40 gives the subject followed
		// by a 40% completed suffix, and setProgress(40).
		int percent = plan.getPercent();
		
		TextView textView = ((TextView)v.findViewById(android.R.id.title));
		textView.setText(plan.getSubject() + "(已完成" + percent + "%)");
		ProgressDrawable pd = (ProgressDrawable) textView.getBackground();
		pd.setProgress(percent);

		// The icon is drawn from the start date, and the extra area shows the end date.
		Drawable iconDrawable = WidgetFunctions.CreateDateIcon(plan.getStartDate());
		ImageView icon = (ImageView) v.findViewById(android.R.id.icon);
		icon.setImageDrawable(iconDrawable);

		TextView extract = (TextView) v.findViewById(android.R.id.extractArea);
		extract.setText(DateFunctions.CHSDateFormatter.format(plan.getEndDate()));

		TextView content = (TextView) v.findViewById(android.R.id.content);
		// The description's text size follows the app-wide list text setting.
		content.setTextSize(PSTApplication.listTextSize);
		content.setText(plan.getDescription());
	}
}

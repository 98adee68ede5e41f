/*
 * List adapter that shows a current list and, when a CategoryFilter is set, sorts the bound items
 * into category views inside a container, next to an "All" view that holds every item. setObjects
 * posts a filter pass to the main Handler. That pass tags each category view with its item list,
 * rebuilds the container and reapplies the current category, which posts an update that clicks the
 * matching view. The click handler shows the clicked view's list and marks only that view
 * selected. DropRefresher starts a refresh when a scroll that began at the top ends after a hold.
 */
package com.belmeza.baseview;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ObjectListAdapter extends BaseAdapter
{
	/**
	 * CreateViewOf builds a row only when there is no view to reuse; UpdateView runs on every
	 * bind, after the item is set as the view's tag.
	 */
	public static interface AdapterViewInflater
	{
		public View CreateViewOf(Object data);
		public void UpdateView(View convertView);
	}
	
	/**
	 * Supplies the container for category views, each item's category key, and the view for a key;
	 * a null view for "All" turns per-category filtering off.
	 */
	public static interface CategoryFilter
	{
		public ViewGroup getCategoryContainer();
		public String getCategory(Object data);
		public View getCategoryView(String category);
	}
	
	private static final String CATEGORY_ALL = "全部";
	private HashMap<String, View> mCategoryMap = new HashMap<String, View>();
	private Context mContext;
	private AdapterViewInflater mViewInflater;
	private CategoryFilter mCategoryFilter;
	private String mCurrentCategory = CATEGORY_ALL;
	private List<?> mBindingList;
	/**
	 * mBindingList is what setObjects gave; mCurrentList is what is shown, either the whole list
	 * or one category's list.
	 */
	private List<?> mCurrentList;
	private View mAllView;
	private boolean mDoFilter = true;
	
	public ObjectListAdapter(Context context, List<?> collection)
	{
		super();
		mContext = context;
		mCurrentList = collection;
	}
	
	public void setObjects(List<?> collection)
	{
		mBindingList = collection;
		// Posting keeps the filter pass and its view changes on the main thread; it needs
		// GeneralApplication.onCreate to have created the Handler.
		GeneralApplication.Handler.post(mFilterCategory);
	}
	
	public CategoryFilter getCategoryFilter()
	{
		return mCategoryFilter;
	}
	
	public void setCategoryFilter(CategoryFilter categoryFilter)
	{
		mCategoryFilter = categoryFilter;
	}
	
	public String getCurrentCategory()
	{
		return mCurrentCategory;
	}
	
	public void setCurrentCategory(String newCategory)
	{
		View categoryView = mCategoryMap.get(newCategory);
		// Unknown categories, and ones left with no items by the last filter pass, fall back to
		// "All", which must already exist in the map, or this line throws.
		if(categoryView == null || categoryView.getTag() == null)
		{
			mCurrentCategory = CATEGORY_ALL;
			mCurrentList = (List<?>)mCategoryMap.get(CATEGORY_ALL).getTag();
		}
		else
			mCurrentCategory = newCategory;
		GeneralApplication.Handler.post(mUpdateCategoryView);
	}
	
	@Override
	public int getCount()
	{
		return (mCurrentList == null ? 0 : mCurrentList.size());
	}
	
	@Override
	public Object getItem(int position)
	{
		return mCurrentList.get(position);
	}
	
	@Override
	public long getItemId(int position)
	{
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		Object item = mCurrentList.get(position);
		if((convertView == null) && (mViewInflater != null))
			convertView = mViewInflater.CreateViewOf(item);
		if(convertView == null)
		{
			TextView txtView = new TextView(mContext);
			txtView.setText(mCurrentList.get(position).toString());
			txtView.setPadding(8, 8, 8, 8);
			txtView.setGravity(Gravity.CENTER_VERTICAL);
			convertView = txtView;
		}
		else if(mViewInflater == null && convertView instanceof TextView)
			((TextView)convertView).setText(item.toString());
		// The tag carries the item, so the inflater's UpdateView can read it.
		convertView.setTag(item);
		if(mViewInflater != null)
			mViewInflater.UpdateView(convertView);
		return convertView;
	}
	
	public AdapterViewInflater getViewInflater()
	{
		return mViewInflater;
	}
	
	public void setViewInflater(AdapterViewInflater viewInflater)
	{
		mViewInflater = viewInflater;
	}
	
	private View.OnClickListener mCategoryClicker = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// Each category view's tag is its item list; a null tag means that category had no
			// items in the last filter pass.
			mCurrentList = (List<?>)v.getTag();
			if(mCurrentList != null)
			{
				for(Map.Entry<String, View> entry : mCategoryMap.entrySet())
				{
					View view = entry.getValue();
					view.setSelected(view == v);
				}
				ObjectListAdapter.this.notifyDataSetChanged();
			}
		}
	};
	
	private Runnable mFilterCategory = new Runnable()
	{
		@Override
		@SuppressWarnings("unchecked")
		public void run()
		{
			if(mCategoryFilter == null)
			{
				mCurrentList = mBindingList;
				ObjectListAdapter.this.notifyDataSetChanged();
			}
			else
			{
				// Clearing every tag marks categories that are absent from this pass; their views
				// stay in the map for reuse.
				for(Map.Entry<String, View> entry : mCategoryMap.entrySet())
					entry.getValue().setTag(null);
				mAllView = mCategoryMap.get(CATEGORY_ALL);
				if(mAllView == null)
				{
					mAllView = mCategoryFilter.getCategoryView(CATEGORY_ALL);
					if(mAllView == null)
					{
						mAllView = new TextView(mContext);
						// Without an "All" view from the filter, a bare TextView stands in and
						// filtering stays off for later passes too.
						mDoFilter = false;
					}
					mAllView.setSelected(true);
					mAllView.setOnClickListener(mCategoryClicker);
					mCategoryMap.put(CATEGORY_ALL, mAllView);
				}
				mAllView.setTag(mBindingList);
				ViewGroup categoryContainer = mCategoryFilter.getCategoryContainer();
				categoryContainer.removeAllViews();
				categoryContainer.addView(mAllView);
				if(mDoFilter)
					for(Object data : mBindingList)
					{
						String category = mCategoryFilter.getCategory(data);
						View categoryView = mCategoryMap.get(category);
						List<Object> list = null;
						// Example: items in categories A, B, A. A's view gets a new list and joins
						// the container, then B's does; the third item appends to A's list, giving
						// All 3 items, A 2 and B 1. A view kept from an earlier pass still has a
						// null tag here, so it also gets a new list.
						if(categoryView == null)
						{
							categoryView = mCategoryFilter.getCategoryView(category);
							categoryView.setOnClickListener(mCategoryClicker);
							mCategoryMap.put(category, categoryView);
						}
						else
							list = (List<Object>)categoryView.getTag();
						if(list == null)
						{
							list = new ArrayList<Object>();
							categoryView.setTag(list);
							categoryContainer.addView(categoryView);
						}
						list.add(data);
					}
				// Reapplying falls back to "All" if the current category has no items now.
				setCurrentCategory(mCurrentCategory);
			}
		}
	};
	
	private Runnable mUpdateCategoryView = new Runnable()
	{
		@Override
		public void run()
		{
			View categoryView = mCategoryMap.get(mCurrentCategory);
			if(categoryView == null)
				categoryView = mCategoryFilter.getCategoryView(CATEGORY_ALL);
			mCategoryClicker.onClick(categoryView);
		}
	};
	
	/**
	 * onScroll records the first visible row. A touch scroll that starts at the top records a
	 * time; if the list goes idle more than 500 ms later, while still at the top and online, the
	 * refresh and a new filter pass go to ShowProgress. Scrolling away from the top resets the
	 * timer.
	 */
	class DropRefresher implements AbsListView.OnScrollListener
	{
		Runnable mDoRefresh;
		int mFirstVisible;
		long mHoldTime = 0;
		
		public DropRefresher(Runnable doRefresh)
		{
			super();
			mDoRefresh = doRefresh;
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState)
		{
			if(mFirstVisible != 0)
				mHoldTime = 0;
			else
			{
				if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL && mHoldTime == 0)
					mHoldTime = new Date().getTime();
				if(mHoldTime != 0 && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && WidgetFunctions.isConnectingToInternet() && (new Date().getTime() - mHoldTime) > 500)
				{
					mHoldTime = 0;
					WidgetFunctions.ShowProgress("正在更新数据...", mDoRefresh, mFilterCategory);
				}
			}
		}
		
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
		{
			mFirstVisible = firstVisibleItem;
		}
		
	}
	
	/**
	 * Binds this adapter to the list; the scroll listener is added only when a refresh action is
	 * given.
	 */
	public void setDropRefresh(ListView listView, Runnable doRefresh)
	{
		listView.setAdapter(this);
		if(doRefresh != null)
			listView.setOnScrollListener(new DropRefresher(doRefresh));
	}
}

/*
 * Collects automatic objects and follow-up actions, then on run() marks each object empty and
 * passes it to AOFactory.Finder.Request so it is fetched again. Each object is refreshed at most
 * once per 30 seconds, using a timestamp map shared by all instances. When nothing was queued,
 * run() instead takes every cached object whose type id lies in the dynamic range. After queuing,
 * it runs WidgetFunctions.WaitForRequestQueue, then each after-action, and clears both lists so
 * the instance can be reused. startThread runs the whole pass on a new thread.
 */
package com.belmeza.baseview;

import com.belmeza.baseobjects.AOFactory;
import com.belmeza.baseobjects.AOList;
import com.belmeza.baseobjects.AOMap;
import com.belmeza.baseobjects.AutomaticObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class DynamicObjectsRefresher implements Runnable
{
	/**
	 * Static and keyed by object, so two refreshers running close together still refresh a given
	 * object at most once in the same 30 s window.
	 */
	static HashMap<AutomaticObject, Long> LastRefreshTime = new HashMap<AutomaticObject, Long>();
	
	AOList mRefreshList = new AOList();
	ArrayList<Runnable> mAfterRefreshs = new ArrayList<Runnable>();
	public DynamicObjectsRefresher()
	{
		super();
	}
	
	public DynamicObjectsRefresher(AOList refreshList)
	{
		super();
		mRefreshList.addAll(refreshList);
	}
	
	public DynamicObjectsRefresher(AOList refreshList, Runnable... afterRefreshs)
	{
		super();
		mRefreshList.addAll(refreshList);
		for(Runnable r : afterRefreshs)
			mAfterRefreshs.add(r);
	}
	
	public DynamicObjectsRefresher(AutomaticObject ao)
	{
		super();
		if(ao != null)
			mRefreshList.add(ao);
	}
	
	public DynamicObjectsRefresher(AutomaticObject ao, Runnable... afterRefreshs)
	{
		super();
		if(ao != null)
			mRefreshList.add(ao);
		for(Runnable r : afterRefreshs)
			mAfterRefreshs.add(r);
	}
	
	public DynamicObjectsRefresher(Runnable... afterRefreshs)
	{
		super();
		for(Runnable r : afterRefreshs)
			mAfterRefreshs.add(r);
	}
	
	public void add(AutomaticObject ao)
	{
		if(ao != null)
			mRefreshList.add(ao);
	}
	
	public void add(AOList refreshList)
	{
		mRefreshList.addAll(refreshList);
	}
	
	public void addAction(Runnable... afterRefreshs)
	{
		for(Runnable r : afterRefreshs)
			mAfterRefreshs.add(r);
	}
	
	@Override
	public void run()
	{
		long currentTime = new Date().getTime();
		
		// with nothing queued, refresh every cached object in the dynamic id range
		if(mRefreshList.isEmpty())
			for(Map.Entry<Short,AOMap> entry : GeneralApplication.CachedObjects.entrySet())
				if(entry.getKey() >= AOFactory.DynamicAOID && entry.getKey() <= AOFactory.DynamicAOIDMax)
					mRefreshList.addAll(entry.getValue().values());
		for(AutomaticObject ao : mRefreshList)
		{
			Long lastTime = LastRefreshTime.get(ao);
			// Example: last refresh at 10,000 ms and now 35,000 gives 25,000, under 30,000, so the
			// object is skipped; at 40,000 it is refreshed.
			if(lastTime == null || (currentTime - lastTime) >= 30000)
			{
				// The finder set up in GeneralApplication only queues objects that are empty, so
				// without this reset a loaded object would never be fetched again.
				ao.setEmpty();
				AOFactory.Finder.Request(ao, false);
				LastRefreshTime.put(ao, currentTime);
			}
		}
		// Clearing means the next run falls back to the dynamic-range scan unless new objects are
		// added first.
		mRefreshList.clear();
		WidgetFunctions.WaitForRequestQueue.run();
		for(Runnable r : mAfterRefreshs)
			r.run();
		mAfterRefreshs.clear();
	}
	
	public void startThread()
	{
		new Thread(this).start();
	}
}

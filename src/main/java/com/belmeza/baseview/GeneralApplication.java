/*
 * Application subclass holding process-wide state: a main-thread Handler, the context, shared
 * slide animations, the object cache and a request queue drained by a background thread. onCreate
 * wires these together: it registers two type ids, starts the request thread once, installs an
 * image creator, and installs an AOFinder whose Request caches objects and queues any still empty.
 * GeneralRequestThread polls the queue, sends it as one batch, keeps failed objects queued, and
 * saves the cache to disk once the queue is empty. SaveCache writes temporary files and renames
 * them into place; InitCache loads them and deletes them if loading fails.
 */
package com.belmeza.baseview;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

import com.belmeza.baseobjects.AODeliver;
import com.belmeza.baseobjects.AOFactory;
import com.belmeza.baseobjects.AOList;
import com.belmeza.baseobjects.AutomaticObject;
import com.belmeza.baseobjects.MapOfAOMaps;
import com.belmeza.baseobjects.PackedImage;
import com.belmeza.baseobjects.ServerCommunicate;
import com.belmeza.pst.R;

import java.io.File;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

import org.bson.types.ObjectId;

public class GeneralApplication extends Application
{
	/**
	 * Null until onCreate runs; it is created there on the main thread, so work posted to it runs
	 * on the UI thread.
	 */
	public static Handler Handler = null;
	public static ViewGroup.LayoutParams FillLayout = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	public static ViewGroup.LayoutParams WrapLayout = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	public static Animation AnimationPrevIn = null;
	public static Animation AnimationPrevOut = null;
	public static Animation AnimationNextIn = null;
	public static Animation AnimationNextOut = null;
	/**
	 * Maps a short type id to that type's objects; only types above BasicAOIDMax are added, by the
	 * finder's JoinCache.
	 */
	protected static final MapOfAOMaps CachedObjects = new MapOfAOMaps();
	/**
	 * Single operations on this queue are thread-safe, but check-then-add and bulk removal lock on
	 * the queue object itself.
	 */
	public static final Queue<AutomaticObject> AORequestQueue = new LinkedBlockingQueue<AutomaticObject>();
	protected static final GeneralRequestThread RequestThread = new GeneralRequestThread();
	
	// 供全局访问的应用上下文
	private static Context contextInstance;
	public static enum ModeViewSwitch
	{None,FromLeft,FromRight};

	public static Context getContextInstance()
	{
		return contextInstance;
	}
	
	public static void setContextInstance(Context contextInstance)
	{
		GeneralApplication.contextInstance = contextInstance;
	}
	
	/**
	 * Replaces the container's first child with NewView and does nothing if it is already shown.
	 * The new view is added before the old one is removed, so both animations start together; None
	 * switches with no animation.
	 */
	public static void SetCurrentView(FrameLayout Container, View NewView, ModeViewSwitch SwitchMode)
	{
		if(Container != null)
		{
			View OldView = null;
			if(Container.getChildCount() > 0)
			{
				OldView = Container.getChildAt(0);
				if(OldView == NewView)
					return;
				switch(SwitchMode)
				{
				case FromLeft:
					OldView.startAnimation(GeneralApplication.AnimationPrevOut);
					break;
				case FromRight:
					OldView.startAnimation(GeneralApplication.AnimationNextOut);
					break;
				default:
				}
			}
			Container.addView(NewView, FillLayout);
			switch(SwitchMode)
			{
			case FromLeft:
				NewView.startAnimation(GeneralApplication.AnimationPrevIn);
				break;
			case FromRight:
				NewView.startAnimation(GeneralApplication.AnimationNextIn);
				break;
			default:
			}
			if(OldView != null)
				Container.removeView(OldView);
		}
	}
	
	/**
	 * Cancels notification id 0 first so only one is shown; tapping it opens the app's launch
	 * activity and dismisses it.
	 */
	public static void showSystemNotification(String ticker, String title, String message)
	{
		NotificationManager notificationManager = (NotificationManager)contextInstance.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(0);
		Notification notification = new Notification( R.drawable.ic_launcher, ticker, System.currentTimeMillis());
        notification.defaults |= Notification.DEFAULT_ALL;
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        PendingIntent pendingIntent = PendingIntent.getActivity(contextInstance, 0,
        		contextInstance.getPackageManager().getLaunchIntentForPackage(contextInstance.getPackageName()), 0);

        notification.setLatestEventInfo(contextInstance, title, message, pendingIntent);
        notificationManager.notify(0, notification);
	}
	
	/**
	 * Returns true only when the server call finishes and Result reports no error. Otherwise it
	 * shows a toast: the no-network text, the server's error string, or the default failure text
	 * when the call throws.
	 */
	public static boolean Request(String RequestName, AODeliver Request, AOList Result)
	{
		boolean RequestResult = false;
		if(!WidgetFunctions.isConnectingToInternet())
			WidgetFunctions.ShowToast("网络异常，请连接网络！");
		else
		{
			String ErrorString = "连接服务器失败，请稍后重试！";
			try
			{
				ServerCommunicate.Request(RequestName, Request, Result);
				if(!Result.HasError())
					return true;
				ErrorString = Result.getErrorString();
			}
			catch (Exception ex){}
			WidgetFunctions.ShowToast(ErrorString);
		}
		return RequestResult;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		Handler = new Handler();
		setContextInstance(this);
		AOFactory.RegisterAOConstructor((short) 256, AutomaticObject.class);
		AOFactory.RegisterAOConstructor((short) 257, AODeliver.class);
		// RequestThread is static and a Thread can be started only once, so the state check keeps
		// a second onCreate from throwing IllegalThreadStateException.
		if(GeneralApplication.RequestThread.getState() == Thread.State.NEW)
			GeneralApplication.RequestThread.start();
		PackedImage.Creator = new PackedImage.ImageCreator()
		{
			@Override
			public PackedImage Create()
			{
				return new AndroidImage();
			}
			
			@Override
			public PackedImage Create(byte[] ByteArray)
			{
				return new AndroidImage(ByteArray);
			}
		};
		AOFactory.Finder = new AOFactory.AOFinder()
		{
			@Override
			public void JoinCache(AutomaticObject ao)
			{
				if(ao.GetAOID() > AOFactory.BasicAOIDMax)
					GeneralApplication.CachedObjects.AddAO(ao);
			}
			
			@Override
			public final AutomaticObject Find(short AOID, ObjectId ID)
			{
				AutomaticObject ao = GeneralApplication.CachedObjects.FindObject(AOID, ID);
				// Returns the cached object at once; for ids from DynamicAOID up to but not
				// including DynamicAOIDMax, with a token and a connection, it also queues a
				// background refresh.
				if(ao != null && AOID >= AOFactory.DynamicAOID && AOID < AOFactory.DynamicAOIDMax && AODeliver.PublicToken != null && WidgetFunctions.isConnectingToInternet())
					try{ Request(ao, false); } catch (Exception ex) { }
				return ao;
			}
			
			@Override
			public final AutomaticObject Request(AutomaticObject ao, boolean RequestNow)
			{
				// The object is cached first. With RequestNow it is fetched on this thread; if
				// that fetch throws, control falls through to the queueing path.
				JoinCache(ao);
				if(RequestNow)
					try
					{
						ServerCommunicate.RequestObject(ao);
						return ao;
					}
					catch (Exception ex) {}
				if(ao.isEmpty())
					synchronized(GeneralApplication.AORequestQueue)
					{
						// The lock keeps the duplicate check and the add atomic against the
						// request thread.
						if(!GeneralApplication.AORequestQueue.contains(ao))
							GeneralApplication.AORequestQueue.add(ao);
					}
				return ao;
			}
		};
		// Each animation moves a view by one full screen width over 300 ms: Prev slides in from
		// the left, Next from the right.
		final int ScreenWidth = getResources().getDisplayMetrics().widthPixels;
		AnimationPrevIn = new TranslateAnimation(-ScreenWidth, 0, 0, 0);
		AnimationPrevOut = new TranslateAnimation(0, ScreenWidth, 0, 0);
		AnimationPrevIn.setDuration(300);
		AnimationPrevOut.setDuration(300);
		AnimationNextIn = new TranslateAnimation(ScreenWidth, 0, 0, 0);
		AnimationNextOut = new TranslateAnimation(0, -ScreenWidth, 0, 0);
		AnimationNextIn.setDuration(300);
		AnimationNextOut.setDuration(300);
	}

	/**
	 * Writes temporary files first, so a failed write deletes only those and leaves the previous
	 * cache files in place.
	 */
	protected static void SaveCache()
	{
		File tempHeaderFile = new File(contextInstance.getFilesDir() + "/data.cache.header.temp");
		File tempEntityFile = new File(contextInstance.getFilesDir() + "/data.cache.entity.temp");
		try
		{
			CachedObjects.SaveFile(tempHeaderFile, tempEntityFile);
		}
		catch(Exception ex)
		{
			WidgetFunctions.ShowToast("本地缓存文件异常！");
			if(tempHeaderFile.exists())
				tempHeaderFile.delete();
			if(tempEntityFile.exists())
				tempEntityFile.delete();
			return;
		}
		File HeaderFile = new File(contextInstance.getFilesDir() + "/data.cache.header");
		File EntityFile = new File(contextInstance.getFilesDir() + "/data.cache.entity");
		if(HeaderFile.exists())
			HeaderFile.delete();
		if(EntityFile.exists())
			EntityFile.delete();
		tempHeaderFile.renameTo(HeaderFile);
		tempEntityFile.renameTo(EntityFile);
	}

	protected static void InitCache()
	{
		File HeaderFile = new File(contextInstance.getFilesDir() + "/data.cache.header");
		File EntityFile = new File(contextInstance.getFilesDir() + "/data.cache.entity");
		// Loads only when both files exist; a failed load clears the partly filled cache and
		// deletes the files, so the next start begins empty.
		if(HeaderFile.exists() && EntityFile.exists())
		{
			try
			{
				CachedObjects.LoadFile(HeaderFile, EntityFile);
			}
			catch(Exception ex)
			{
				CachedObjects.clear();
				WidgetFunctions.ShowToast("本地缓存文件异常！");
				if(HeaderFile.exists())
					HeaderFile.delete();
				if(EntityFile.exists())
					EntityFile.delete();
			}
		}
	}
	
	protected final static class GeneralRequestThread extends Thread
	{
		@Override
		public void run()
		{
			while(true)
				if(!GeneralApplication.AORequestQueue.isEmpty() && WidgetFunctions.isConnectingToInternet())
				{
					AOList list = new AOList();
					// Copies the queue so new requests can still be added during the network call.
					list.addAll(GeneralApplication.AORequestQueue);
					try
					{
						ServerCommunicate.RequestObjects(list);
					}
					catch (Exception ex)
					{
						synchronized(GeneralApplication.AORequestQueue)
						{
							// Objects are never taken off the queue before the call, so this adds
							// a second copy of each; the removal below drops one copy, leaving
							// every failed object queued once for the next attempt.
							GeneralApplication.AORequestQueue.addAll(list);
						}
					}
					synchronized(GeneralApplication.AORequestQueue)
					{
						for(AutomaticObject ao : list)
							GeneralApplication.AORequestQueue.remove(ao);
					}
					// Saves only after a pass that leaves the queue empty, so the cache is written
					// once each backlog is cleared.
					if(GeneralApplication.AORequestQueue.isEmpty())
						GeneralApplication.SaveCache();
				}
				else
					try
					{
						// Polls every 500 ms while the queue is empty or there is no connection.
						sleep(500);
					}
					catch (Exception ex){}
		}
	}
}

package com.belmeza.pst;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.belmeza.baseobjects.AODeliver;
import com.belmeza.baseobjects.AOList;
import com.belmeza.baseview.GeneralApplication;
import com.belmeza.baseview.WidgetFunctions;

/**
 * 向服务器查询最新版本，有新版本时提示下载
 */
public class UpdateManager {
	Context mContext;

	public UpdateManager(Context context) {
		mContext = context;
	}

	/**
	 * @param showLatest 已是最新版本时是否也提示
	 */
	public void checkUpdateInfo(final boolean showLatest) {
		new Thread() {
			@Override
			public void run() {
				AOList Result = new AOList();
				if (!GeneralApplication.Request("RequestVersion", new AODeliver(), Result))
					return;
				final AODeliver version = (AODeliver) Result.get(0);
				int current = 0;
				try {
					current = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
				} catch (Exception e) { }
				if (version.getIntegers().get(0) > current)
					GeneralApplication.Handler.post(new Runnable() {
						@Override
						public void run() {
							new AlertDialog.Builder(mContext).setTitle("软件更新")
								.setMessage("发现新版本" + version.getNames().get(0) + "，是否现在下载？")
								.setPositiveButton("下载", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(version.getStrings().get(0))));
									}
								}).setNegativeButton("以后再说", null).show();
						}
					});
				else if (showLatest)
					WidgetFunctions.ShowMessage(mContext, "软件更新", "当前已是最新版本！", null);
			}
		}.start();
	}
}

/*
 * Shows the welcome screen, starts an update check, then uses a one-second Timer to open
 * LoginActivity and finish once the tick counter passes 3.
 */
package com.belmeza.pst;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.Timer;
import java.util.TimerTask;

/***
 * 欢迎页面，停留数秒后显示登录窗口
 */
public class WelcomeActivity extends Activity {

	int time = 0;
	Timer timer = new Timer();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welcome);
		// 检查本软件更新
		new UpdateManager(this).checkUpdateInfo(false);
		timer.schedule(new TimerTask() {

			@Override
			public void run() {
				time++;
				// Ticks run at 0, 1, 2 and 3 seconds, so time reaches 4 on the fourth tick and
				// login opens about three seconds after start.
				if (time > 3) {
					Intent intent = new Intent(WelcomeActivity.this,
							LoginActivity.class);
					startActivity(intent);
					timer.cancel();
					finish();
				}
			}
		}, 0, 1000);
	}

	@Override
	protected void onDestroy() {
		// 离开欢迎页面后不再打开登录窗口
		timer.cancel();
		super.onDestroy();
	}
}

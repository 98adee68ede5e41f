// Stand-in for the Baidu map SDK: the map manager; it holds no engine, so its calls only succeed.
package com.baidu.mapapi;

import android.content.Context;

public class BMapManager {
	public BMapManager(Context context) {
	}

	public boolean start() {
		return true;
	}
}

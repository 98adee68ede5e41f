// Stand-in for the Baidu map SDK: map searches. Reverse geocoding needs no network: it answers on
// the main thread with the point's coordinates as the address.
package com.baidu.mapapi;

import android.os.Handler;
import android.os.Looper;

import java.util.Locale;

public class MKSearch {
	private MKSearchListener mListener;

	public boolean init(BMapManager manager, MKSearchListener listener) {
		mListener = listener;
		return true;
	}

	public int reverseGeocode(GeoPoint pt) {
		final MKAddrInfo info = new MKAddrInfo();
		info.strAddr = String.format(Locale.ROOT, "纬度 %.6f, 经度 %.6f",
				pt.getLatitudeE6() / 1e6, pt.getLongitudeE6() / 1e6);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				mListener.onGetAddrResult(info, 0);
			}
		});
		return 0;
	}
}

// Stand-in for the Baidu map SDK: a reverse geocoding answer.
package com.baidu.mapapi;

public class MKAddrInfo {
	public String strAddr;
}

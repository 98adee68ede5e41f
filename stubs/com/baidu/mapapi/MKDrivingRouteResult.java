// Stand-in for the Baidu map SDK: a search result type; no search gives one.
package com.baidu.mapapi;

public class MKDrivingRouteResult {
}

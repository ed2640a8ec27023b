// Stand-in for the AMap SDK's AMapCalcRouteResult: the outcome of a route calculation.
package com.amap.api.navi.model;

public class AMapCalcRouteResult {
  private final int[] routeid;
  private final int errorCode;

  public AMapCalcRouteResult(int[] routeid, int errorCode) {
    this.routeid = routeid;
    this.errorCode = errorCode;
  }

  /** The ids of the planned routes, keys of AMapNavi.getNaviPaths. */
  public int[] getRouteid() {
    return routeid;
  }

  public int getErrorCode() {
    return errorCode;
  }
}

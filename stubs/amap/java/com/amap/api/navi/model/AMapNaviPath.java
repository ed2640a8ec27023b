// Stand-in for the AMap SDK's AMapNaviPath: one planned route's length, riding time and points.
package com.amap.api.navi.model;

import java.util.List;

public class AMapNaviPath {
  private final int allLength;
  private final int allTime;
  private final List<NaviLatLng> coordList;

  public AMapNaviPath(int allLength, int allTime, List<NaviLatLng> coordList) {
    this.allLength = allLength;
    this.allTime = allTime;
    this.coordList = coordList;
  }

  public List<NaviLatLng> getCoordList() {
    return coordList;
  }

  /** Metres. */
  public int getAllLength() {
    return allLength;
  }

  /** Seconds. */
  public int getAllTime() {
    return allTime;
  }
}

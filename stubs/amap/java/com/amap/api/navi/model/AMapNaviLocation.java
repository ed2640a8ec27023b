// Stand-in for the AMap SDK's AMapNaviLocation: a GPS fix that navigation followed.
package com.amap.api.navi.model;

public class AMapNaviLocation {
  private final NaviLatLng coord;
  private final float accuracy;
  private final float speed;
  private final long time;

  public AMapNaviLocation(NaviLatLng coord, float accuracy, float speed, long time) {
    this.coord = coord;
    this.accuracy = accuracy;
    this.speed = speed;
    this.time = time;
  }

  public NaviLatLng getCoord() {
    return coord;
  }

  /** Metres. */
  public float getAccuracy() {
    return accuracy;
  }

  /** Metres per second. */
  public float getSpeed() {
    return speed;
  }

  /** Epoch milliseconds of the fix. */
  public long getTime() {
    return time;
  }
}

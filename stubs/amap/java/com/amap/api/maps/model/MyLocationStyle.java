// Stand-in for the AMap SDK's MyLocationStyle: how the map shows the phone's location.
package com.amap.api.maps.model;

/**
 * Only printed; the SDK's location layer it styles isn't drawn here.
 */
public final class MyLocationStyle {
  public static final int LOCATION_TYPE_FOLLOW = 2;

  private int type;
  private long interval = 1000;
  private boolean show = true;

  public MyLocationStyle myLocationType(int type) {
    this.type = type;
    return this;
  }

  public MyLocationStyle interval(long interval) {
    this.interval = interval;
    return this;
  }

  public MyLocationStyle showMyLocation(boolean show) {
    this.show = show;
    return this;
  }

  @Override
  public String toString() {
    return "myLocationStyle{type=" + type + ", interval=" + interval + ", show=" + show + "}";
  }
}

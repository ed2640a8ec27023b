// Stand-in for the AMap SDK's AMapLocationClientOption: how AMapLocationClient locates.
package com.amap.api.location;

public class AMapLocationClientOption {
  boolean onceLocation;
  boolean needAddress = true;
  /**
   * Never read here, unlike the SDK's network timeout and coordinate offset.
   */
  private long httpTimeOut = 30_000;
  private boolean offset = true;

  public AMapLocationClientOption setOnceLocation(boolean once) {
    onceLocation = once;
    return this;
  }

  public AMapLocationClientOption setNeedAddress(boolean need) {
    needAddress = need;
    return this;
  }

  public AMapLocationClientOption setHttpTimeOut(long millis) {
    httpTimeOut = millis;
    return this;
  }

  public AMapLocationClientOption setOffset(boolean offset) {
    this.offset = offset;
    return this;
  }
}

// Stand-in for the AMap SDK's NaviInfo: one navigation update, computed by AMapNavi from its route.
package com.amap.api.navi.model;

public class NaviInfo {
  private int pathRetainDistance;
  private int pathRetainTime;
  private int curStepRetainDistance;
  private int iconType;
  private AMapNotAvoidInfo notAvoidInfo;

  /** Metres left to the destination. */
  public int getPathRetainDistance() {
    return pathRetainDistance;
  }

  public void setPathRetainDistance(int meters) {
    pathRetainDistance = meters;
  }

  /** Seconds left to the destination. */
  public int getPathRetainTime() {
    return pathRetainTime;
  }

  public void setPathRetainTime(int seconds) {
    pathRetainTime = seconds;
  }

  /** Metres left to the next maneuver. */
  public int getCurStepRetainDistance() {
    return curStepRetainDistance;
  }

  public void setCurStepRetainDistance(int meters) {
    curStepRetainDistance = meters;
  }

  public int getIconType() {
    return iconType;
  }

  public void setIconType(int iconType) {
    this.iconType = iconType;
  }

  public AMapNotAvoidInfo getNotAvoidInfo() {
    return notAvoidInfo;
  }

  public void setNotAvoidInfo(AMapNotAvoidInfo info) {
    notAvoidInfo = info;
  }
}

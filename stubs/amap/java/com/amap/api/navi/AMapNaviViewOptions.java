// Stand-in for the AMap SDK's AMapNaviViewOptions: how an AMapNaviView shows navigation.
package com.amap.api.navi;

import android.graphics.Bitmap;
import com.amap.api.navi.enums.MapStyle;

public class AMapNaviViewOptions {
  private AmapNaviType naviType = AmapNaviType.RIDE;
  MapStyle mapStyle = MapStyle.DAY;
  private String mapStylePath = "";
  private int naviMode;
  private boolean autoDisplayOverview = true;
  boolean autoDrawRoute = true;
  boolean autoLockCar = true;
  boolean autoChangeZoom = true;
  int zoom = 18;
  private double centerX = 0.5;
  private double centerY = 0.5;
  Bitmap carBitmap;
  /**
   * From here down, every flag except layoutVisible is only stored and printed by toString; this
   * stub's AMapNaviView reads none of them, nor naviType, naviMode, mapStylePath or
   * autoDisplayOverview, while the SDK acts on them.
   */
  private boolean trafficLine = true;
  private boolean trafficLayer = true;
  private boolean layoutVisible = true;
  private boolean naviArrow = true;
  private boolean settingMenu = true;
  private boolean trafficBar = true;
  private boolean routeListButton = true;
  private boolean secondAction = true;
  private boolean statusBar = true;
  private boolean refreshButton = true;
  private boolean popTips = true;
  private boolean stopTtsOnExit;

  public AmapNaviType getAMapNaviType() {
    return naviType;
  }

  public void setAMapNaviType(AmapNaviType type) {
    naviType = type;
  }

  public void setMapStyle(MapStyle style, String stylePath) {
    mapStyle = style;
    mapStylePath = stylePath;
  }

  public void setNaviMode(int mode) {
    naviMode = mode;
  }

  public boolean isAutoDisplayOverview() {
    return autoDisplayOverview;
  }

  public void setAutoDisplayOverview(boolean value) {
    autoDisplayOverview = value;
  }

  public void setAutoDrawRoute(boolean value) {
    autoDrawRoute = value;
  }

  public void setAutoLockCar(boolean value) {
    autoLockCar = value;
  }

  public void setAutoChangeZoom(boolean value) {
    autoChangeZoom = value;
  }

  public int getZoom() {
    return zoom;
  }

  public void setZoom(int zoom) {
    this.zoom = zoom;
  }

  /** Where the car sits, as fractions of the view's width and height. */
  public void setPointToCenter(double x, double y) {
    centerX = x;
    centerY = y;
  }

  public void setCarBitmap(Bitmap bitmap) {
    carBitmap = bitmap;
  }

  public boolean isTrafficLine() {
    return trafficLine;
  }

  public void setTrafficLine(boolean value) {
    trafficLine = value;
  }

  public boolean isTrafficLayerEnabled() {
    return trafficLayer;
  }

  public void setTrafficLayerEnabled(boolean value) {
    trafficLayer = value;
  }

  public boolean isLayoutVisible() {
    return layoutVisible;
  }

  public void setLayoutVisible(boolean value) {
    layoutVisible = value;
  }

  public boolean isNaviArrowVisible() {
    return naviArrow;
  }

  public void setNaviArrowVisible(boolean value) {
    naviArrow = value;
  }

  public void setSettingMenuEnabled(boolean value) {
    settingMenu = value;
  }

  public boolean isTrafficBarEnabled() {
    return trafficBar;
  }

  public void setTrafficBarEnabled(boolean value) {
    trafficBar = value;
  }

  public void setRouteListButtonShow(boolean value) {
    routeListButton = value;
  }

  public boolean isSecondActionVisible() {
    return secondAction;
  }

  public void setSecondActionVisible(boolean value) {
    secondAction = value;
  }

  public void setNaviStatusBarEnabled(boolean value) {
    statusBar = value;
  }

  public void setRefreshButtonEnabled(boolean value) {
    refreshButton = value;
  }

  public void setShowNaviPopTips(boolean value) {
    popTips = value;
  }

  public void setStopTtsWhenNaviExit(boolean value) {
    stopTtsOnExit = value;
  }

  @Override
  public String toString() {
    return "options{type=" + naviType + ", style=" + mapStyle + " '" + mapStylePath + "', naviMode=" + naviMode
        + ", autoOverview=" + autoDisplayOverview + ", autoDrawRoute=" + autoDrawRoute + ", autoLockCar=" + autoLockCar
        + ", autoChangeZoom=" + autoChangeZoom + ", zoom=" + zoom + ", pointToCenter=" + centerX + "," + centerY
        + ", carBitmap=" + (carBitmap == null ? "none" : carBitmap.getWidth() + "x" + carBitmap.getHeight())
        + ", trafficLine=" + trafficLine + ", trafficLayer=" + trafficLayer + ", layoutVisible=" + layoutVisible
        + ", naviArrow=" + naviArrow + ", settingMenu=" + settingMenu + ", trafficBar=" + trafficBar
        + ", routeListButton=" + routeListButton + ", secondAction=" + secondAction + ", statusBar=" + statusBar
        + ", refreshButton=" + refreshButton + ", popTips=" + popTips + ", stopTtsOnExit=" + stopTtsOnExit + "}";
  }
}

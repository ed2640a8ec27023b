// Stand-in for the AMap SDK's AMapNaviViewListener: what the rider does on an AMapNaviView.
package com.amap.api.navi;

public interface AMapNaviViewListener {
  /** The view's back button; true when the listener handled it. */
  boolean onNaviBackClick();
}

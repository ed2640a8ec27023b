// Stand-in for the AMap SDK's AMapNaviListener: what a navigation session reports.
package com.amap.api.navi;

import android.graphics.Bitmap;
import com.amap.api.navi.model.AMapCalcRouteResult;
import com.amap.api.navi.model.AMapNaviLocation;
import com.amap.api.navi.model.NaviInfo;

/**
 * Every callback here has an empty default body, unlike the AMap SDK, whose listener methods are
 * abstract.
 */
public interface AMapNaviListener {
  default void onStartNavi(int type) {}

  default void onNaviInfoUpdate(NaviInfo info) {}

  default void onManeuverInfoUpdate(int iconType, Bitmap iconBitmap) {}

  default void onGpsOpenStatus(boolean enabled) {}

  default void onGpsSignalWeak(boolean weak) {}

  default void onStopNavi() {}

  default void onEndEmulatorNavi() {}

  default void onArriveDestination() {}

  default void onCalculateRouteSuccess(AMapCalcRouteResult result) {}

  default void onCalculateRouteFailure(AMapCalcRouteResult result) {}

  default void onLocationChange(AMapNaviLocation location) {}
}

// Stand-in for the AMap SDK's NaviType: the kinds of navigation AMapNavi.startNavi takes.
package com.amap.api.navi.enums;

public final class NaviType {
  public static final int GPS = 1;
  public static final int EMULATOR = 2;
}

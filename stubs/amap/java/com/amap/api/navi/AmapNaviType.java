// Stand-in for the AMap SDK's AmapNaviType: the kind of navigation a view shows.
package com.amap.api.navi;

public enum AmapNaviType {
  RIDE
}

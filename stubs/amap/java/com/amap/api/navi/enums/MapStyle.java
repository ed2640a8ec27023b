// Stand-in for the AMap SDK's MapStyle: the navigation map's day or night look.
package com.amap.api.navi.enums;

public enum MapStyle {
  DAY,
  NIGHT
}

// Stand-in for the AMap SDK's internal qg: holds the AMapNavi that AMapNaviManager hands out.
package com.amap.api.col._3nsl;

import com.amap.api.navi.AMapNavi;

public class qg {
  private AMapNavi navi;

  public void a(AMapNavi navi) {
    this.navi = navi;
  }

  public AMapNavi a() {
    return navi;
  }
}

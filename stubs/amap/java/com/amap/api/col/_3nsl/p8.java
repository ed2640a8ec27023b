// Stand-in for the AMap SDK's internal p8: the view data that the SDK's navigation views bind.
// Whoever drives the views fills the fields; the accessors are the ones the views call, their
// meaning read from how the views use them.
package com.amap.api.col._3nsl;

import android.graphics.Rect;
import com.amap.api.navi.model.NaviInfo;

public class p8 {
  public NaviInfo naviInfo;
  public boolean night;
  /** The enlarged-crossing view shows; it pushes the restriction sign down by its height. */
  public boolean crossShown;
  /** The crossing view sits beside the map (landscape), so it pushes nothing down. */
  public boolean crossBeside;
  public boolean overview;
  /** 3 hides the restriction sign. */
  public int naviMode;
  public int mapHeight;
  public boolean topBarShown;
  public float topBarHeightDp;
  public final Layout layout = new Layout();
  /** BroadcastModeView's mode: 0 silence, 1 concise, 2 detail. */
  public int broadcastMode = 1;
  /** EmulateFooterView's emulation speed in km/h. */
  public int emulatorSpeed;

  public static class Layout {
    public Rect eyrieCrossVertical;

    public Rect getEyrieCrossVertical() {
      return eyrieCrossVertical;
    }
  }

  public Layout a() {
    return layout;
  }

  public NaviInfo i() {
    return naviInfo;
  }

  public int m() {
    return naviMode;
  }

  public int n() {
    return mapHeight;
  }

  public float r() {
    return topBarHeightDp;
  }

  public boolean u() {
    return overview;
  }

  public boolean v() {
    return crossShown;
  }

  public boolean y() {
    return crossBeside;
  }

  public boolean z() {
    return night;
  }

  public boolean B() {
    return topBarShown;
  }
}

// Stand-in for the AMap SDK's internal s8: EmulateFooterView's presenter. Binding shows the
// footer by day or night with the emulation speed; unbinding hides it.
package com.amap.api.col._3nsl;

import android.view.View;
import com.amap.api.navi.view.EmulateFooterView;

public class s8 {
  private final EmulateFooterView view;

  public s8(EmulateFooterView view) {
    this.view = view;
  }

  public void a(p8 data) {
    boolean night = data.z();
    view.getEmulatorContainer().processNightMode(night);
    view.getSimNaviBackView().processNightMode(night);
    view.getSimNaviRightView().processNightMode(night);
    view.getEmulatorSpeedText().setText(data.emulatorSpeed + "km/h");
    view.setVisibility(View.VISIBLE);
  }

  public void a() {
    view.setVisibility(View.GONE);
  }
}

// Stand-in for the AMap SDK's internal q8: BroadcastModeView's presenter. It shows the bound
// broadcast mode as the selected button and on the standalone button, by day or night, and lets
// the mode buttons change it while bound.
package com.amap.api.col._3nsl;

import com.amap.api.navi.core.m;
import com.amap.api.navi.view.BroadcastModeView;
import com.amap.api.navi.view.nightmode.NightModeImageView;

public class q8 {
  private static final String[] MODES = {"silence", "concise", "detail"};

  private final BroadcastModeView view;
  private p8 data;

  public q8(BroadcastModeView view) {
    this.view = view;
  }

  public void a(p8 data) {
    this.data = data;
    NightModeImageView[] buttons = buttons();
    for (int mode = 0; mode < buttons.length; mode++) {
      int chosen = mode;
      buttons[mode].setOnClickListener(v -> {
        data.broadcastMode = chosen;
        show();
      });
    }
    show();
  }

  public void b() {
    data = null;
    for (NightModeImageView button : buttons()) button.setOnClickListener(null);
  }

  private void show() {
    boolean night = data.z();
    view.getBroadcastGroup().processNightMode(night);
    view.getBroadcastDivider1().processNightMode(night);
    view.getBroadcastDivider2().processNightMode(night);
    NightModeImageView[] buttons = buttons();
    for (int mode = 0; mode < buttons.length; mode++) {
      buttons[mode].setSelected(mode == data.broadcastMode);
      buttons[mode].processNightMode(night);
    }
    String name = "btn_broadcast_" + MODES[data.broadcastMode];
    NightModeImageView button = view.getBroadcastButtonView();
    button.setDayModeImage(m.a(view.getContext(), name + "_day_selected", name + "_day"));
    button.setNightModeImage(m.a(view.getContext(), name + "_night_selected", name + "_night"));
    button.processNightMode(night);
  }

  private NightModeImageView[] buttons() {
    return new NightModeImageView[] {view.getBroadcastSilence(), view.getBroadcastConcise(), view.getBroadcastDetail()};
  }
}

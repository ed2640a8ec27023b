// Stand-in for the AMap SDK's NightModeView: a divider in its layout's colour by day, the night
// divider colour by night.
package com.amap.api.navi.view.nightmode;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import com.amap.api.navi.R;

public class NightModeView extends View {
  private final Drawable dayBackground;

  public NightModeView(Context context, AttributeSet attrs) {
    super(context, attrs);
    dayBackground = getBackground();
  }

  public void processNightMode(boolean night) {
    setBackground(night ? new ColorDrawable(getContext().getColor(R.color.amap_navi_night_divider)) : dayBackground);
  }
}

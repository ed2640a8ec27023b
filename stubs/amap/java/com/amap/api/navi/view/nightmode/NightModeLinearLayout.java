// Stand-in for the AMap SDK's NightModeLinearLayout: its layout's background by day, the night
// background colour by night.
package com.amap.api.navi.view.nightmode;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import com.amap.api.navi.R;

public class NightModeLinearLayout extends LinearLayout {
  private final Drawable dayBackground;

  public NightModeLinearLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
    dayBackground = getBackground();
  }

  public void processNightMode(boolean night) {
    setBackground(night ? new ColorDrawable(getContext().getColor(R.color.amap_navi_night_bg)) : dayBackground);
  }
}

// Stand-in for the AMap SDK's NightModeTextView: its layout's text colours by day, the night text
// colour by night.
package com.amap.api.navi.view.nightmode;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.widget.TextView;
import com.amap.api.navi.R;

public class NightModeTextView extends TextView {
  private final ColorStateList dayColors;

  public NightModeTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
    dayColors = getTextColors();
  }

  public void processNightMode(boolean night) {
    if (night) setTextColor(getContext().getColor(R.color.amap_navi_night_text)); else setTextColor(dayColors);
  }
}

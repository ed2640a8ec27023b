// Stand-in for the AMap SDK's NightModeImageView: shows its day or its night image.
package com.amap.api.navi.view.nightmode;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class NightModeImageView extends ImageView {
  private Drawable dayImage;
  private Drawable nightImage;
  private boolean night;

  public NightModeImageView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void setDayModeImage(Drawable image) {
    dayImage = image;
    if (!night) setImageDrawable(image);
  }

  public void setNightModeImage(Drawable image) {
    nightImage = image;
    if (night) setImageDrawable(image);
  }

  public void processNightMode(boolean night) {
    this.night = night;
    setImageDrawable(night ? nightImage : dayImage);
  }
}

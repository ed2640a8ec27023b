// Stand-in for the AMap SDK's internal m: a button image from two drawable names, the first shown
// while the button is selected and the second otherwise.
package com.amap.api.navi.core;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

public class m {
  public static Drawable a(Context context, String selected, String normal) {
    StateListDrawable image = new StateListDrawable();
    image.addState(new int[] {android.R.attr.state_selected}, drawable(context, selected));
    image.addState(new int[0], drawable(context, normal));
    return image;
  }

  private static Drawable drawable(Context context, String name) {
    return context.getDrawable(context.getResources().getIdentifier(name, "drawable", context.getPackageName()));
  }
}

// Stand-in for the AMap SDK's AMapNotAvoidInfo: a restriction on the route that could not be avoided.
package com.amap.api.navi.model;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class AMapNotAvoidInfo {
  /** The restriction's kind; 0 means none. */
  public int type;
  /** Metres from the rider to it. */
  public int distToCar;

  public boolean isValid() {
    return type > 0;
  }

  /** The sign drawn for the kind (drawable amap_navi_not_avoid_<type>), or null when there is none. */
  public static Drawable getLimitDrawable(Context context, int type) {
    int id = context.getResources().getIdentifier("amap_navi_not_avoid_" + type, "drawable", context.getPackageName());
    return id == 0 ? null : context.getDrawable(id);
  }
}

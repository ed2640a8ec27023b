// Stand-in for the AMap SDK's internal y7: distance labels and dp-to-pixel sizes.
package com.amap.api.col._3nsl;

import android.content.Context;
import java.util.Locale;

public class y7 {
  /** 999 gives "999米", 1234 gives "1.2公里". */
  public static String a(int meters) {
    return meters < 1000 ? meters + "米" : String.format(Locale.CHINA, "%.1f公里", meters / 1000.0);
  }

  public static int a(Context context, int dp) {
    return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
  }
}

// Stand-in for the AMap SDK's internal w7: the automatic day/night choice, which follows the
// night mode of the configuration of the context it was given (day until it has one).
package com.amap.api.col._3nsl;

import android.content.Context;
import android.content.res.Configuration;

public class w7 {
  private static Context context;

  public static void a(Context value) {
    context = value.getApplicationContext();
  }

  public static boolean a() {
    return context != null && (context.getResources().getConfiguration().uiMode
        & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
  }
}

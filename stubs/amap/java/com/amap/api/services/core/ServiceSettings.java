// Stand-in for the AMap SDK's ServiceSettings: keeps the search SDK's privacy flags.
package com.amap.api.services.core;

import android.content.Context;

public class ServiceSettings {
  private static boolean shown;
  private static boolean agreed;

  public static void updatePrivacyShow(Context context, boolean isContains, boolean isShow) {
    shown = isContains && isShow;
  }

  public static void updatePrivacyAgree(Context context, boolean isAgree) {
    agreed = isAgree;
  }

  /** Stand-in: searches are created only after the agreement; before it they throw AMapException. */
  public static void checkPrivacy() throws AMapException {
    if (!shown || !agreed) throw new AMapException("privacy agreement missing");
  }
}

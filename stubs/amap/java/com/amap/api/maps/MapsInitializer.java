// Stand-in for the AMap SDK's MapsInitializer: keeps the map SDK's privacy flags.
package com.amap.api.maps;

import android.content.Context;

public final class MapsInitializer {
  private static boolean shown;
  private static boolean agreed;

  public static void updatePrivacyShow(Context context, boolean isContains, boolean isShow) {
    shown = isContains && isShow;
  }

  public static void updatePrivacyAgree(Context context, boolean isAgree) {
    agreed = isAgree;
  }

  /** Stand-in: maps draw and navigation runs only once the privacy text was shown and agreed to. */
  public static boolean privacyAgreed() {
    return shown && agreed;
  }
}

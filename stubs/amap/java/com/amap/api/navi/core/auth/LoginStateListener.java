// Stand-in for the AMap SDK's LoginStateListener: told when the ride account logs in or out.
package com.amap.api.navi.core.auth;

import android.graphics.Bitmap;

public interface LoginStateListener {
  void onLoginStateChanged(boolean isLoggedIn, Bitmap avatar);
}

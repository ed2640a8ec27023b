// Stand-in for the AMap SDK's LoginStateListener: told the ride account's login state and avatar.
package com.amap.api.navi.core.auth;

import android.graphics.Bitmap;

public interface LoginStateListener {
  void onLoginStateChanged(boolean isLoggedIn, Bitmap avatar);
}

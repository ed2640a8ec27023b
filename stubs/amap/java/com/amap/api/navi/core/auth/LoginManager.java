// Stand-in for the AMap SDK's LoginManager: the ride account's login, reported to its listener.
package com.amap.api.navi.core.auth;

public class LoginManager {
  private final LoginStateListener listener;

  public LoginManager(LoginStateListener listener) {
    this.listener = listener;
  }

  /** Logs out. */
  public void a() {
    listener.onLoginStateChanged(false, null);
  }
}

// Stand-in for the AMap SDK's LoginManager: AMap's sign-in of the ride account. It holds the account's
// login state and avatar for the process and reports them to the listener of each manager still held:
// when the manager is made (listening starts), on refresh() and whenever they change; a() logs out.
package com.amap.api.navi.core.auth;

import android.graphics.Bitmap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

public class LoginManager {
  /** The managers that someone still holds: a caller stops listening by letting go of its manager. */
  private static final Set<LoginManager> managers = Collections.newSetFromMap(new WeakHashMap<>());

  private static boolean loggedIn;

  private static Bitmap avatar;

  private final LoginStateListener listener;

  public LoginManager(LoginStateListener listener) {
    this.listener = listener;
    managers.add(this);
    refresh();
  }

  /** The rider signs the ride account in; its avatar is this picture. */
  public static void signIn(Bitmap picture) {
    change(true, picture);
  }

  /** The rider signs the ride account out. */
  public static void signOut() {
    change(false, null);
  }

  /** Logs out. */
  public void a() {
    signOut();
  }

  /** Reports the current state to this manager's listener. */
  public void refresh() {
    listener.onLoginStateChanged(loggedIn, avatar);
  }

  private static void change(boolean isLoggedIn, Bitmap picture) {
    loggedIn = isLoggedIn;
    avatar = picture;
    for (LoginManager manager : new ArrayList<>(managers)) {
      manager.refresh();
    }
  }
}

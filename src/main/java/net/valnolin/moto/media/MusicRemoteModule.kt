/*
 * Exposes MusicRemote to React Native as MotoMusicRemote, running each call on the UI thread and
 * settling its promise there.
 */
package net.valnolin.moto.media

import android.content.Intent
import android.provider.Settings
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.UiThreadUtil
import com.facebook.react.common.LifecycleState
import net.valnolin.moto.account.AppAccountStore
import net.valnolin.moto.notifications.NotificationRelayService

class MusicRemoteModule(private val context: ReactApplicationContext) :
  ReactContextBaseJavaModule(context) {

  override fun getName(): String {
    return "MotoMusicRemote"
  }

  /**
   * Any exception from action, including a failed check below, rejects the promise with
   * MEDIA_UNAVAILABLE; on success action must resolve the promise itself.
   */
  private fun run(promise: Promise, action: () -> Unit): Boolean {
    return UiThreadUtil.runOnUiThread {
      try {
        action()
      } catch (e: Exception) {
        promise.reject("MEDIA_UNAVAILABLE", e)
      }
    }
  }

  @ReactMethod
  fun getStatus(promise: Promise) = run(promise) {
    promise.resolve(MusicRemote.status(context))
  }

  @ReactMethod
  fun setEnabled(enabled: Boolean, promise: Promise) = run(promise) {
    check(AppAccountStore.authorized(context))
    if (enabled) {
      // Enabling requires a resumed activity, because the listener settings screen is started from
      // it when access is missing.
      check(
        context.currentActivity != null &&
          context.lifecycleState == LifecycleState.RESUMED,
      )
      if (!NotificationRelayService.hasAccess(context)) {
        context.currentActivity!!.startActivity(
          Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS),
        )
      }
    }
    // The flag is stored even while access is still missing, so status reports enabled but not
    // available until access is granted.
    AppAccountStore.devicePreferences(context).edit().putBoolean("musicRemote", enabled).apply()
    promise.resolve(MusicRemote.status(context))
  }

  @ReactMethod
  fun command(playerId: String, action: Int, promise: Promise) = run(promise) {
    // A non-numeric playerId becomes 0, which MusicRemote.command always refuses, so the promise
    // is rejected.
    check(MusicRemote.command(context, playerId.toLongOrNull() ?: 0L, action))
    promise.resolve(null)
  }
}

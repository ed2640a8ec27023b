/*
 * A React Native module named MotoAppSession, whose signIn and signOut both run change() on the UI
 * thread. When the account is signing out or switching to a different one, change() first stops
 * the current account's device work, then stores the new account id and settles the promise.
 */
package net.valnolin.moto.account

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.UiThreadUtil
import net.valnolin.moto.devices.CompanionDevices
import net.valnolin.moto.notifications.NotificationRelayService
import net.valnolin.moto.terminal.TerminalService

class AppSessionModule(private val context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {
  override fun getName() = "MotoAppSession"

  /**
   * Stops what runs for the current account before the account changes, as a vehicle selection
   * does.
   */
  private fun suspendDevice() {
    // runCatching swallows any exception from observe, so pausing the relay, stopping the terminal
    // and clearing nearby still happen.
    runCatching { CompanionDevices.observe(context, false) }
    NotificationRelayService.pause(context)
    TerminalService.stop(context)
    CompanionDevices.nearby = null
  }

  private fun change(id: String?, promise: Promise) =
    UiThreadUtil.runOnUiThread {
      try {
        // Signing in again as the same account leaves its running services alone.
        if (id == null || AppAccountStore.accountId(context) != id) suspendDevice()
        AppAccountStore.setAccount(context, id)
        promise.resolve(null)
      } catch (_: Exception) {
        // An exception from suspendDevice or setAccount ends up here; in that case the stored
        // account is not reported as changed.
        promise.reject("SESSION_STORAGE", "Unable to save session")
      }
    }

  @ReactMethod
  fun signIn(accountId: String, promise: Promise) = change(accountId, promise)

  @ReactMethod
  fun signOut(promise: Promise) = change(null, promise)
}

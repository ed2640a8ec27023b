/*
 * Keeps the app's single companion-device association (its address and id) and the relay flags in
 * the account store's device preferences, and checks them against the system
 * CompanionDeviceManager. address() is the gate: it yields the stored address only while the
 * system still holds a matching association, and observe() and remove() act only when it does.
 * remove() must stop observation and disassociate before it clears the stored keys, because both
 * of those steps read them.
 */
package net.valnolin.moto.devices

import android.companion.CompanionDeviceManager
import android.companion.ObservingDevicePresenceRequest
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import net.valnolin.moto.account.AppAccountStore

object CompanionDevices {
  var nearby: Boolean? = null

  /**
   * Requires API 26 or later and the companion device setup feature; address() returns null
   * without them.
   */
  fun supported(context: Context) =
    Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
      context.packageManager.hasSystemFeature(PackageManager.FEATURE_COMPANION_DEVICE_SETUP)

  private fun prefs(context: Context): SharedPreferences = AppAccountStore.devicePreferences(context)

  fun manager(context: Context): CompanionDeviceManager =
    context.getSystemService(CompanionDeviceManager::class.java)

  /**
   * Returns the stored address only if the system still lists it, or null. On Android 13+ both the
   * stored id and the MAC address must match; earlier versions compare address strings
   * case-insensitively.
   */
  fun address(context: Context): String? {
    if (!supported(context))
      return null
    val stored = prefs(context).getString("associationAddress", null) ?: return null
    val active =
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        manager(context).myAssociations.any {
          it.id == prefs(context).getInt("associationId", -1) &&
            it.deviceMacAddress?.toString().equals(stored, true)
        }
      else
        manager(context).associations.any { it.equals(stored, true) }
    // Throws if the stored string is not a well-formed address.
    return if (active) bluetoothAddress(stored) else null
  }

  fun autoPending(context: Context) =
    prefs(context).getBoolean("relayAutoPending", false)

  fun setAutoPending(context: Context, pending: Boolean) {
    // commit() writes synchronously, and check() throws IllegalStateException if the write fails.
    check(prefs(context).edit().putBoolean("relayAutoPending", pending).commit())
  }

  fun enabled(context: Context) =
    prefs(context).getBoolean("relayEnabled", false)

  fun setEnabled(context: Context, enabled: Boolean) {
    check(prefs(context).edit().putBoolean("relayEnabled", enabled).commit()) {
      "Unable to save relay preference"
    }
  }

  /**
   * Presence observation needs API 31. API 36 identifies the device by its association id, while
   * older versions use the deprecated address-based call.
   */
  fun observe(context: Context, start: Boolean) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S)
      return
    val address = address(context) ?: return
    val manager = manager(context)
    if (Build.VERSION.SDK_INT >= 36) {
      val request =
        ObservingDevicePresenceRequest.Builder()
          .setAssociationId(prefs(context).getInt("associationId", -1))
          .build()
      if (start) manager.startObservingDevicePresence(request)
      else manager.stopObservingDevicePresence(request)
      return
    }
    @Suppress("DEPRECATION")
    if (start) manager.startObservingDevicePresence(address)
    else manager.stopObservingDevicePresence(address)
  }

  /**
   * observe() and disassociate run before the keys are removed, since both read them. The keys are
   * cleared even when no active association was found.
   */
  fun remove(context: Context) {
    val address = address(context)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && address != null) {
      observe(context, false)
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        manager(context).disassociate(prefs(context).getInt("associationId", -1))
      else
        @Suppress("DEPRECATION")
        manager(context).disassociate(address)
    }
    check(
      prefs(context).edit()
        .remove("associationAddress")
        .remove("associationId")
        .commit()
    )
  }
}

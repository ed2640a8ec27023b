/*
 * Turns companion-device presence callbacks into control of the notification relay. When the
 * stored paired device appears, the relay starts if access is granted and the feature is enabled.
 * When the device leaves, the relay pauses unless NotificationRelayService reports connected. With
 * no paired address, or with access missing, the relay stops. Presence events on API 36 and above
 * are filtered by the stored association id, merged from BLE and classic signals, then sent down
 * the same path.
 */
package net.valnolin.moto.notifications

import android.companion.AssociationInfo
import android.companion.CompanionDeviceService
import android.companion.DevicePresenceEvent
import android.os.Build
import android.util.Log
import net.valnolin.moto.account.AppAccountStore
import net.valnolin.moto.devices.CompanionDevices

/**
 * Companion presence re-entry point. Presence changes of the paired device
 * start, pause or stop the notification relay.
 */
class MotoCompanionService : CompanionDeviceService() {
  /**
   * The merged BLE and classic state lives per service instance, so it starts from both-absent
   * whenever the service is created.
   */
  private val presenceState = CompanionPresenceState()

  private fun presence(address: String?, present: Boolean) {
    val context = this
    val pairedAddress = CompanionDevices.address(context)
    if (pairedAddress == null) {
      NotificationRelayService.stop(context)
    } else if (pairedAddress.equals(address, true)) {
      // The shared nearby flag is updated before any relay decision, including when the relay is
      // left untouched.
      CompanionDevices.nearby = present
      if (!present) {
        if (!NotificationRelayService.connected) NotificationRelayService.pause(context)
      } else if (NotificationRelayService.hasAccess(context)) {
        if (CompanionDevices.enabled(context)) {
          // A failed start is logged only by exception class, so the presence callback itself
          // never throws.
          try {
            NotificationRelayService.start(this)
          } catch (error: Exception) {
            Log.w("MotoCompanion", "Wake-up failed: ${error.javaClass.simpleName}")
          }
        }
      } else {
        NotificationRelayService.stop(context)
      }
    }
  }

  override fun onDeviceAppeared(address: String) = presence(address, true)
  override fun onDeviceDisappeared(address: String) = presence(address, false)
  @Deprecated("Framework compatibility")
  override fun onDeviceAppeared(info: AssociationInfo) =
    presence(info.deviceMacAddress?.toString(), true)
  @Deprecated("Framework compatibility")
  override fun onDeviceDisappeared(info: AssociationInfo) =
    presence(info.deviceMacAddress?.toString(), false)

  override fun onDevicePresenceEvent(event: DevicePresenceEvent) {
    // Below API level 36 these events are ignored.
    if (Build.VERSION.SDK_INT < 36) return
    val context = this
    val associationId = AppAccountStore.devicePreferences(context).getInt("associationId", -1)
    // With no stored association the id defaults to -1, which an event id should not match.
    if (event.associationId != associationId) return
    if (CompanionDevices.address(context) == null) {
      NotificationRelayService.stop(context)
      return
    }
    val nearby = when (event.event) {
      DevicePresenceEvent.EVENT_BLE_APPEARED -> presenceState.ble(true)
      DevicePresenceEvent.EVENT_BLE_DISAPPEARED -> presenceState.ble(false)
      DevicePresenceEvent.EVENT_BT_CONNECTED -> presenceState.bluetooth(true)
      DevicePresenceEvent.EVENT_BT_DISCONNECTED -> presenceState.bluetooth(false)
      else -> return
    }
    // Example: BLE disappears while classic Bluetooth stays connected. ble(false) returns true, so
    // the relay is treated as still nearby and keeps running.
    presence(CompanionDevices.address(context), nearby)
  }
}

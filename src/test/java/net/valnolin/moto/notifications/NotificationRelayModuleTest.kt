/*
 * Checks that a relay enabled after pairing waits for notification-listener access, starts by
 * itself once the listener connects, and stops with both pending and running cleared. Only promise
 * resolutions that carry a map add an entry to states, recording its autoPending and running
 * flags. The last part starts and then pauses the relay service before its start command runs.
 */
package net.valnolin.moto.notifications

import android.content.ComponentName
import android.content.pm.PackageManager
import android.os.Looper
import android.provider.Settings
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.bridge.ReadableMap
import net.valnolin.moto.account.AppAccountStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationRelayModuleTest {
  private val context = RuntimeEnvironment.getApplication()

  /**
   * Writes the secure setting that lists enabled notification listeners; the empty string lists
   * none.
   */
  private fun access(listeners: String) = Settings.Secure.putString(context.contentResolver, "enabled_notification_listeners", listeners)

  @Test
  fun enabledAfterPairingTheRelayWaitsForNotificationAccessThenStartsByItself() {
    shadowOf(context).grantPermissions("android.permission.BLUETOOTH_CONNECT", "android.permission.BLUETOOTH_SCAN")
    shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_COMPANION_DEVICE_SETUP, false)
    access("")
    AppAccountStore.setAccount(context, "rider-1")
    AppAccountStore.devicePreferences(context).edit().putString("device", "{}").commit()
    val module = NotificationRelayModule(BridgeReactContext(context))
    val states = mutableListOf<String>()
    fun promise() = PromiseImpl({ (it.firstOrNull() as? ReadableMap)?.run { states += "pending ${getBoolean("autoPending")} running ${getBoolean("running")}" } }, {})
    module.enableAfterPairing(promise())
    module.getStatus(promise())
    module.stop(promise())
    module.enableAfterPairing(promise())
    shadowOf(Looper.getMainLooper()).idle()
    // Granting access and connecting the listener moves the relay from pending to running without
    // any further module call.
    access(ComponentName(context, MotoNotificationListener::class.java).flattenToString())
    Robolectric.buildService(MotoNotificationListener::class.java).create().get().onListenerConnected()
    module.getStatus(promise())
    module.stop(promise())
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals(listOf("pending true running false", "pending false running false", "pending false running true",
      "pending false running false"), states)
    // A start command that comes after a pause still enters the foreground before the service ends.
    NotificationRelayService.start(context)
    NotificationRelayService.pause(context)
    // The start command runs after both the start and the pause. The service still posts its
    // foreground notification, id 4202, and then stops itself.
    val service = Robolectric.buildService(NotificationRelayService::class.java).create().startCommand(0, 1).get()
    assertEquals(4202, shadowOf(service).lastForegroundNotificationId)
    assertTrue(shadowOf(service).isStoppedBySelf)
  }
}

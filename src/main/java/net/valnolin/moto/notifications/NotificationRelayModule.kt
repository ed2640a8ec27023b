/*
 * Exposes notification relay controls to React Native JavaScript. Every bridge call runs on the
 * main thread and settles the caller's promise. Calls that return state build it through status(),
 * which first reconciles the relay with notification access and companion association. It then
 * merges permission, Bluetooth and listener flags with the service's counters. start() checks its
 * preconditions in order and undoes the enabled and observe flags if starting fails.
 */
package net.valnolin.moto.notifications

import android.Manifest
import android.bluetooth.BluetoothManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.service.notification.NotificationListenerService

import androidx.core.content.ContextCompat

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.facebook.react.common.LifecycleState

import net.valnolin.moto.account.AppAccountStore
import net.valnolin.moto.devices.CompanionDevices

class NotificationRelayModule(private val context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {
    /**
     * All bridge methods post their work here, so service and companion calls run one at a time on
     * the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    override fun getName() = "MotoNotificationRelay"

    /**
     * Any Exception from the block, including the IllegalStateException from error(), rejects with
     * NOTIFICATION_RELAY_FAILED and the exception's message. On success the block must resolve the
     * promise itself.
     */
    private fun run(promise: Promise, block: () -> Unit) {
        handler.post { try { block() } catch (error: Exception) { promise.reject("NOTIFICATION_RELAY_FAILED", error.message, error) } }
    }

    private fun status(): WritableMap {
        // Reading status has side effects: the relay may be resumed or stopped before the report
        // is built, so a getStatus call can change "running".
        NotificationRelayService.resumeAutomatic(context)
        // Stop the relay if notification access was revoked or the companion association is missing
        if (CompanionDevices.enabled(context) && !NotificationRelayService.hasAccess(context)) NotificationRelayService.stop(context)
        // This stop applies only where companion devices are supported but no device address is
        // stored.
        if (CompanionDevices.enabled(context) && CompanionDevices.supported(context) && CompanionDevices.address(context) == null) NotificationRelayService.stop(context)
        val status = NotificationRelayService.status()
        return Arguments.createMap().apply {
            // Below Android 12 (S), BLUETOOTH_CONNECT is treated as granted. Scanning needs
            // BLUETOOTH_SCAN from S onward and fine location before S.
            val connectAllowed = Build.VERSION.SDK_INT < Build.VERSION_CODES.S || ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED
            val scanAllowed = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED else ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
            putBoolean("bluetoothDenied", !connectAllowed || !scanAllowed)
            // The key is omitted when connect is not allowed. A missing manager or adapter counts
            // as off.
            if (connectAllowed) putBoolean("bluetoothOff", context.getSystemService(BluetoothManager::class.java)?.adapter?.isEnabled != true)
            putBoolean("autoPending", CompanionDevices.autoPending(context))
            putBoolean("accessGranted", NotificationRelayService.hasAccess(context))
            putBoolean("listenerConnected", MotoNotificationListener.connected)
            putBoolean("running", CompanionDevices.enabled(context))
            putBoolean("companionSupported", CompanionDevices.supported(context))
            putBoolean("associated", CompanionDevices.address(context) != null)
            putString("mode", "android")
            // The remaining fields are copied from the service's own status map.
            putString("connection", status.getString("connection"))
            putInt("queued", status.getInt("queued"))
            putInt("acknowledged", status.getInt("acknowledged"))
            putInt("dropped", status.getInt("dropped"))
            putString("lastError", status.getString("lastError"))
        }
    }

    @ReactMethod
    fun getStatus(promise: Promise) = run(promise) { promise.resolve(status()) }

    @ReactMethod
    fun openAccessSettings(promise: Promise) = run(promise) { val activity = context.currentActivity ?: error("Open the app first"); if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && CompanionDevices.address(context) != null) { CompanionDevices.manager(context).requestNotificationAccess(ComponentName(context, MotoNotificationListener::class.java)) } else activity.startActivity(Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)); promise.resolve(null) }

    @ReactMethod
    fun enableAfterPairing(promise: Promise) = run(promise) { CompanionDevices.setAutoPending(context, true); NotificationRelayService.resumeAutomatic(context); promise.resolve(null) }

    @ReactMethod
    fun start(promise: Promise) = run(promise) {
        // Preconditions are checked in order, and the first one that fails rejects with its
        // message.
        if (context.currentActivity == null || context.lifecycleState != LifecycleState.RESUMED) error("Open the app first")
        if (!AppAccountStore.devicePreferences(context).contains("device")) error("Add a device first")
        // A disconnected listener does not block start; the system is only asked to rebind it.
        if (!MotoNotificationListener.connected) NotificationListenerService.requestRebind(ComponentName(context, MotoNotificationListener::class.java))
        if (CompanionDevices.supported(context) && CompanionDevices.address(context) == null) error("Associate your device first")
        // Observation begins before enabling. If enabling or starting throws, both are reverted
        // and the error is rethrown. Auto-pending is cleared only when starting succeeds.
        CompanionDevices.observe(context, true)
        try {
            CompanionDevices.setEnabled(context, true)
            NotificationRelayService.start(context)
            CompanionDevices.setAutoPending(context, false)
        } catch (error: Exception) {
            CompanionDevices.setEnabled(context, false)
            CompanionDevices.observe(context, false)
            throw error
        }
        promise.resolve(status())
    }

    @ReactMethod
    fun stop(promise: Promise) = run(promise) { NotificationRelayService.stop(context); promise.resolve(status()) }
}

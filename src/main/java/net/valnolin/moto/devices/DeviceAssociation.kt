/*
 * Runs one companion-device pairing flow at a time for a React Native module. request() builds a
 * BLE chooser request, calls CompanionDeviceManager.associate, and reports the outcome once
 * through a callback. The system chooser is launched with startIntentSenderForResult. On Android
 * 13+ the result comes from onAssociationCreated; on older versions it comes from
 * onActivityResult. A generation counter ties every callback, timeout and chooser result to the
 * attempt that started it. An association that is created is held until commit() accepts it or
 * cancel() removes it.
 */
package net.valnolin.moto.devices

import android.app.Activity
import android.bluetooth.BluetoothDevice
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.companion.AssociationInfo
import android.companion.AssociationRequest
import android.companion.BluetoothLeDeviceFilter
import android.companion.CompanionDeviceManager
import android.content.Intent
import android.content.IntentSender
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import android.os.Parcelable
import com.facebook.react.bridge.BaseActivityEventListener
import com.facebook.react.bridge.ReactApplicationContext
import net.valnolin.moto.terminal.TerminalBleSession
import java.util.Locale
import java.util.UUID

class DeviceAssociation(private val context: ReactApplicationContext) : BaseActivityEventListener() {
  /**
   * Request code of the current chooser. onActivityResult ignores results that carry any other
   * code.
   */
  private var activityRequest = 4204
  private val handler = Handler(Looper.getMainLooper())
  /**
   * Non-null only while a request is outstanding. finish() clears it, so the caller is completed
   * at most once.
   */
  private var callback: ((String?, Int, String?) -> Unit)? = null
  var choosing = false
    private set
  /**
   * Bumped by each request() and each cancel(). Callbacks capture their attempt number and act
   * only while it still matches.
   */
  internal var generation = 0
  private var timeout: Runnable? = null
  private var createdAddress: String? = null
  private var createdId = -1
  /**
   * Associations that existed before the current request, so that rollback() never removes one the
   * user already had.
   */
  private var retained: Set<String> = emptySet()
  private var retainedIds: Set<Int> = emptySet()

  init { context.addActivityEventListener(this) }

  fun request(address: String?, service: UUID = BleJsonConnection.SERVICE, complete: (String?, Int, String?) -> Unit) {
    // Only one request may be in flight; a second call before finish() throws
    // IllegalStateException.
    check(callback == null)
    val activity = checkNotNull(context.currentActivity)
    val manager = CompanionDevices.manager(context)
    @Suppress("DEPRECATION")
    retained =
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        manager.myAssociations.mapNotNull { it.deviceMacAddress?.toString()?.uppercase(Locale.ROOT) }.toSet()
      else manager.associations.map { it.uppercase(Locale.ROOT) }.toSet()
    retainedIds =
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) manager.myAssociations.map { it.id }.toSet()
      else emptySet()
    // Captured locally so a late callback rolls back against this attempt's own snapshot, even
    // after a later request replaces retained.
    val existing = retained
    val existingIds = retainedIds
    callback = complete
    choosing = true
    val attempt = generation + 1
    generation = attempt
    // Request codes cycle within 4204..5203; for example, attempt 1005 gives 4204 + 5 = 4209.
    val requestCode = 4204 + attempt % 1000
    activityRequest = requestCode
    val scanFilter =
      ScanFilter.Builder().also {
        // Terminal devices are matched on service data 1, 1 under the service UUID; other devices
        // are matched on the advertised service UUID.
        if (service == TerminalBleSession.SERVICE) it.setServiceData(ParcelUuid(service), byteArrayOf(1, 1))
        else it.setServiceUuid(ParcelUuid(service))
        if (address != null) it.setDeviceAddress(address)
      }.build()
    val filter =
      BluetoothLeDeviceFilter.Builder()
        .setScanFilter(scanFilter)
        .build()
    val chooserRequest =
      AssociationRequest.Builder()
        .addDeviceFilter(filter)
        .setSingleDevice(address != null)
        .build()
    val observer = object : CompanionDeviceManager.Callback() {
      override fun onDeviceFound(chooserLauncher: IntentSender) = show(attempt, this@DeviceAssociation, activity, requestCode, chooserLauncher)
      override fun onAssociationPending(intentSender: IntentSender) = show(attempt, this@DeviceAssociation, activity, requestCode, intentSender)
      @Suppress("DEPRECATION")
      override fun onAssociationCreated(associationInfo: AssociationInfo) {
        val created = associationInfo.deviceMacAddress?.toString()?.let(::bluetoothAddress)
        // An association delivered to a superseded attempt is undone unless it existed before that
        // attempt.
        if (attempt != generation) return rollback(created, associationInfo.id, existing, existingIds)
        // Completes with BLE_FAILED if the system reported no MAC address.
        finish(created, associationInfo.id, if (created == null) "BLE_FAILED" else null)
      }
      override fun onFailure(error: CharSequence) {
        if (attempt == generation) finish(null, -1, "BLE_FAILED")
      }
    }
    // Cancels after two minutes unless a newer attempt has started or finish() has removed this
    // runnable.
    val expiry = Runnable { if (attempt == generation) cancel() }
    handler.postDelayed(expiry, 120_000)
    timeout = expiry
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) manager.associate(chooserRequest, context.mainExecutor, observer)
      else @Suppress("DEPRECATION") manager.associate(chooserRequest, observer, handler)
    } catch (_: Exception) {
      finish(null, -1, "BLE_FAILED")
    }
  }

  private fun show(attempt: Int, association: DeviceAssociation, activity: Activity, requestCode: Int, sender: IntentSender) {
    if (attempt != association.generation) return
    try { activity.startIntentSenderForResult(sender, requestCode, null, 0, 0, 0) }
    catch (_: Exception) { association.finish(null, -1, "BLE_FAILED") }
  }

  override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || requestCode != activityRequest || callback == null) return
    // A result other than OK cancels the attempt without dismissing the chooser again.
    if (resultCode != Activity.RESULT_OK) return cancel(false)
    // On Android 13+ the outcome comes from onAssociationCreated. Older versions read the chosen
    // device from the intent, and the id stays -1.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
      @Suppress("DEPRECATION")
      val address = when (val selected = data?.getParcelableExtra<Parcelable>(CompanionDeviceManager.EXTRA_DEVICE)) {
        is BluetoothDevice -> selected.address
        is ScanResult -> selected.device.address
        else -> null
      }
      finish(address, -1, if (address == null) "BLE_FAILED" else null)
    }
  }

  /**
   * Records the outcome as the pending association, which a later cancel() rolls back unless
   * commit() has cleared it first.
   */
  internal fun finish(address: String?, id: Int, error: String?) {
    val complete = callback ?: return
    callback = null
    choosing = false
    timeout?.let { handler.removeCallbacks(it) }
    timeout = null
    createdAddress = address
    createdId = id
    complete(address, id, error)
  }

  internal fun rollback(address: String?, id: Int, existing: Set<String> = retained, existingIds: Set<Int> = retainedIds) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || address == null) return
    // Android 13+ compares association ids; older versions compare uppercased addresses.
    val previously = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) existingIds.contains(id) else existing.contains(address.uppercase(Locale.ROOT))
    if (previously) return
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) CompanionDevices.manager(context).disassociate(id)
      else @Suppress("DEPRECATION") CompanionDevices.manager(context).disassociate(address)
    } catch (_: Exception) {}
  }

  fun commit() { createdAddress = null; createdId = -1 }
  fun cancel(dismissChooser: Boolean = true) {
    // Invalidating the attempt first makes later callbacks roll back instead of completing.
    generation += 1
    if (choosing) {
      if (dismissChooser) try { context.currentActivity?.finishActivity(activityRequest) } catch (_: Exception) {}
      finish(null, -1, "BLE_CANCELLED")
    }
    // Uses whatever finish() last recorded. When cancel() has just closed an open chooser, that
    // value is null and nothing is removed.
    rollback(createdAddress, createdId)
    commit()
  }
  /**
   * Unregisters after cancelling, so no activity results reach a disposed instance.
   */
  fun dispose() { cancel(); context.removeActivityEventListener(this) }
}

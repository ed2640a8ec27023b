/*
 * Bridges a React Native app to Bluetooth LE terminals: it scans for advertising terminals, pairs
 * with one and saves it, and passes status, control and PIN calls to TerminalManager. Public
 * methods post their work onto a main-looper handler through run(), so module state is changed
 * from one thread. A scan fills found, discovery and secureFound, keyed by device address.
 * pairDevice accepts only an address from the latest scan, and secureFound decides whether pairing
 * uses TerminalManager's secure handshake or a JSON request over BleJsonConnection. scanPromise
 * and pairPromise double as busy flags, so a scan and a pairing cannot overlap, and finishScan and
 * failPair/closePair clear them.
 */
package net.valnolin.moto.devices

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import android.util.Log
import androidx.core.location.LocationManagerCompat
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import net.valnolin.moto.account.AppAccountStore
import net.valnolin.moto.notifications.NotificationRelayService
import net.valnolin.moto.terminal.TerminalBleSession
import net.valnolin.moto.terminal.TerminalCredentials
import net.valnolin.moto.terminal.TerminalManager
import net.valnolin.moto.terminal.TerminalService
import org.json.JSONObject
import java.util.UUID

class DevicePairingModule(private val context: ReactApplicationContext) :
  ReactContextBaseJavaModule(context), LifecycleEventListener {
  /**
   * Public entry points, scan callbacks and lifecycle hooks all post here, so the fields below are
   * read and written in posting order on the main thread.
   */
  private val handler = Handler(Looper.getMainLooper())
  /**
   * Non-null exactly while a scan is running; scanDevices, pairDevice and associateDevice reject
   * with BLE_BUSY while it is set.
   */
  private var scanPromise: Promise? = null
  private var scanner: BluetoothLeScanner? = null
  private var scanCallback: ScanCallback? = null
  private var scanTimeout: Runnable? = null
  /**
   * Address to discovery id as 16 lowercase hex characters, taken from the terminal service data
   * during a scan.
   */
  private val discovery = mutableMapOf<String, String>()
  /**
   * Address to (advertised name, RSSI); a later result for the same address overwrites the earlier
   * pair, so the RSSI is the most recent one.
   */
  private val found = mutableMapOf<String, Pair<String, Int>>()
  /**
   * Addresses that advertised the terminal service; startPair uses membership to choose the secure
   * handshake.
   */
  private val secureFound = mutableSetOf<String>()
  private var pairPromise: Promise? = null
  /**
   * Set from the companion association result and saved with the device; associationId is -1 when
   * there is no association.
   */
  private var associationAddress: String? = null
  private var associationId = -1
  /**
   * A fresh random UUID for each pairing attempt, sent in the plain pair request and used in log
   * lines.
   */
  private var requestId = ""
  private var connection: BleJsonConnection? = null
  private var securePair = false
  /**
   * Set inside a posted block in invalidate, so run() rejects only work queued after that block.
   */
  private var invalidated = false
  private val association = DeviceAssociation(context)
  /**
   * Looked up again on each access rather than cached.
   */
  private val preferences: SharedPreferences get() = AppAccountStore.devicePreferences(context)

  init { context.addLifecycleEventListener(this) }

  override fun getName() = "MotoDevicePairing"

  /**
   * Runs block on the handler thread and turns a thrown SecurityException into BLE_PERMISSION and
   * any other exception into BLE_FAILED. Callbacks that fire later from TerminalManager or the BLE
   * layer run outside this try.
   */
  private fun run(promise: Promise, block: () -> Unit) {
    handler.post {
      if (invalidated) return@post promise.reject("BLE_CANCELLED", "Module closed")
      try {
        block()
      } catch (exception: SecurityException) {
        promise.reject("BLE_PERMISSION", "Bluetooth permission required", exception)
      } catch (exception: Exception) {
        promise.reject("BLE_FAILED", exception.message, exception)
      }
    }
  }

  /**
   * Android 12 (S) and later need BLUETOOTH_SCAN and BLUETOOTH_CONNECT, while earlier versions
   * need fine location. A missing grant throws SecurityException, which run() reports as
   * BLE_PERMISSION.
   */
  private fun adapter(): BluetoothAdapter {
    val permissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) listOf(
      Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT
    ) else listOf(Manifest.permission.ACCESS_FINE_LOCATION)
    if (permissions.any { context.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED })
      throw SecurityException("Bluetooth permission required")
    return context.getSystemService(BluetoothManager::class.java)?.adapter
      ?: throw IllegalStateException("Bluetooth unavailable")
  }

  @ReactMethod
  fun setTerminalTheme(theme: String) {
    // Takes no promise, so after invalidation the call is dropped without telling the caller.
    handler.post { if (!invalidated) TerminalManager.setTheme(context, theme) }
  }

  @ReactMethod
  fun getSavedDevice(promise: Promise) = run(promise) {
    val stored = preferences.getString("device", null)
    // Restarts the terminal service for a saved terminal unless the connection is paused.
    // runCatching ignores a start failure, so the saved device is still returned.
    if (!preferences.getBoolean("connectionPaused", false) && TerminalManager.isSaved(context)) {
      runCatching { TerminalService.start(context) }
    }
    // Resolves null when nothing is stored. A stored device that fails deviceMap's checks throws,
    // and run() reports it as BLE_FAILED.
    promise.resolve(stored?.let { deviceMap(JSONObject(it)) })
  }

  @ReactMethod
  fun getVehicleStatus(promise: Promise) = run(promise) {
    // Copies the status JSON into a bridge map. The typed getters throw on a missing key, which
    // run() reports as BLE_FAILED.
    val status = TerminalManager.vehicleStatus()
    promise.resolve(Arguments.createMap().apply {
      putBoolean("connected", status.getBoolean("connected"))
      putInt("hardwareMask", status.getInt("hardwareMask"))
      putInt("simulatedMask", status.getInt("simulatedMask"))
      putDouble("sampleAgeMs", status.getDouble("sampleAgeMs"))
      putDouble("revision", status.getDouble("revision"))
      val controls = Arguments.createMap()
      val source = status.getJSONObject("controls")
      // controls is an object of objects. Each inner value becomes a nested map of doubles, so
      // {"0":{"x":1}} becomes controls["0"]["x"] = 1.0.
      for (index in source.keys()) {
        val value = source.getJSONObject(index)
        controls.putMap(index, Arguments.createMap().apply {
          for (name in value.keys()) putDouble(name, value.getDouble(name))
        })
      }
      putMap("controls", controls)
      val fields = Arguments.createMap()
      val sourceFields = status.getJSONObject("fields")
      for (index in sourceFields.keys()) fields.putDouble(index, sourceFields.getDouble(index))
      putMap("fields", fields)
    })
  }

  @ReactMethod
  fun instrument(json: String, promise: Promise) = run(promise) {
    // The result is converted to a string, and an error string is used as both the rejection code
    // and the message.
    TerminalManager.instrument(JSONObject(json)) { result, error ->
      if (error != null) promise.reject(error, error) else promise.resolve("$result")
    }
  }

  @ReactMethod
  fun vehicleCommand(type: Int, value: Int, promise: Promise) = run(promise) {
    TerminalManager.vehicleCommand(type, value) { ok ->
      if (ok) promise.resolve(null) else promise.reject("BLE_CONTROL", "Command not completed")
    }
  }

  @ReactMethod
  fun getPairingStatus(promise: Promise) = run(promise) {
    val status = TerminalManager.pairingStatus()
    promise.resolve(Arguments.createMap().apply {
      putBoolean("required", status.getBoolean("required"))
      putDouble("expiresInMs", status.getDouble("expiresInMs"))
      putInt("attemptsRemaining", status.getInt("attemptsRemaining"))
    })
  }

  @ReactMethod
  fun submitPin(pin: String, promise: Promise) = run(promise) {
    // A PIN is only accepted while a pairing promise is still pending.
    if (pairPromise == null) return@run promise.reject("BLE_PIN_EXPIRED", "Pairing ended")
    TerminalManager.submitPin(pin) { error ->
      if (error == null) promise.resolve(null) else promise.reject(error, error)
    }
  }

  @ReactMethod
  fun getTerminalStatus(promise: Promise) = run(promise) {
    val status = TerminalManager.status(context)
    promise.resolve(Arguments.createMap().apply {
      putBoolean("configured", status.getBoolean("configured"))
      putBoolean("navigation", status.getBoolean("navigation"))
      putString("connection", status.getString("connection"))
      // optString gives an empty string instead of throwing when terminalId is absent, unlike the
      // other fields here.
      putString("terminalId", status.optString("terminalId"))
      putString("lastError", status.getString("lastError"))
      putInt("hudAcknowledged", status.getInt("hudAcknowledged"))
      putInt("hardwareMask", status.getInt("hardwareMask"))
    })
  }

  @ReactMethod
  fun removeSavedDevice(promise: Promise) = run(promise) {
    // Removing the device while pairing is pending is refused, because the pairing flow writes the
    // same "device" preference.
    if (pairPromise != null) return@run promise.reject("BLE_BUSY", "Pairing in progress")
    // Stops both services and the companion association, then removes the stored device. commit()
    // is synchronous, so a failed write is reported instead of resolving.
    fun finish() {
      NotificationRelayService.stop(context)
      TerminalService.stop(context)
      CompanionDevices.remove(context)
      if (!preferences.edit().remove("device").commit()) return promise.reject("BLE_STORAGE", "Unable to remove device")
      promise.resolve(null)
    }
    fun finishUnbind(device: JSONObject?, ok: Boolean) {
      if (!ok) return promise.reject("BLE_CONNECTION", "Unable to release terminal connection")
      try {
        device?.optString("id")?.let { TerminalCredentials.removeOwner(context, it) }
        finish()
        Log.i(TAG, "Test device unbound; bootstrap credential retained")
      } catch (exception: Exception) {
        promise.reject("BLE_STORAGE", "Unable to remove binding")
      }
    }
    // A saved terminal must confirm the unpair first. If it does not, nothing is removed locally.
    // If it does, the credentials are removed and then finish() runs.
    if (TerminalManager.isSaved(context)) {
      TerminalManager.unpair { ok ->
        if (!ok) promise.reject("BLE_CONNECTION", "Reconnect before removing the authenticated device")
        else { TerminalCredentials.remove(context); finish() }
      }
    } else finish()
  }

  @ReactMethod
  fun getDiscoveredDevices(promise: Promise) = run(promise) {
    // Returns an empty array unless a scan is running. Otherwise it returns a snapshot with the
    // strongest RSSI first, for example -40 before -70.
    if (scanPromise == null) return@run promise.resolve(Arguments.createArray())
    promise.resolve(Arguments.createArray().apply {
      found.entries.sortedByDescending { it.value.second }.forEach { (address, value) ->
        pushMap(Arguments.createMap().apply {
          putString("address", address); putString("name", value.first); putInt("rssi", value.second)
          discovery[address]?.let { putString("discoveryId", it) }
        })
      }
    })
  }

  @ReactMethod
  fun scanDevices(promise: Promise) = run(promise) {
    // A scan is refused while another scan or a pairing is active.
    if (scanPromise != null || pairPromise != null) return@run promise.reject("BLE_BUSY", "Bluetooth operation in progress")
    val bluetooth = adapter()
    if (!bluetooth.isEnabled) return@run promise.reject("BLE_DISABLED", "Turn on Bluetooth")
    // Below Android 12, BLE scans need location services switched on, so that case is rejected up
    // front.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S && !LocationManagerCompat.isLocationEnabled(
        context.getSystemService(LocationManager::class.java)
      )) return@run promise.reject("BLE_LOCATION", "Turn on location for BLE scanning")
    val le = bluetooth.bluetoothLeScanner ?: return@run promise.reject("BLE_UNAVAILABLE", "BLE unavailable")
    // Results from earlier scans are dropped, so pairDevice only accepts devices seen in this
    // scan.
    found.clear(); secureFound.clear(); discovery.clear()
    // lateinit lets the callback compare itself with scanCallback. Results or failures from an
    // older, stopped scan are then ignored.
    lateinit var callback: ScanCallback
    callback = object : ScanCallback() {
      override fun onScanResult(callbackType: Int, result: ScanResult) {
        handler.post {
          if (scanCallback !== callback) return@post
          // "MotoSim" is used when the scan record has no device name.
          found[result.device.address] = Pair(result.scanRecord?.deviceName ?: "MotoSim", result.rssi)
          // Example: service data 01 01 followed by eight bytes, one of them 0xFF, gives a
          // 16-character id in which that byte appears as "ff". The "and 255" stops negative bytes
          // from printing as sign-extended values.
          val discoveryData = result.scanRecord?.getServiceData(TerminalBleSession.SERVICE_PARCEL)
          // Service data 01 01 followed by 8 bytes carries the discovery id, stored as hex
          if (discoveryData != null && discoveryData.size == 10 &&
            discoveryData[0] == 1.toByte() && discoveryData[1] == 1.toByte()
          ) discovery[result.device.address] = discoveryData.drop(2).joinToString("") { "%02x".format(it.toInt() and 255) }
          // Advertising the terminal service or its 01 01 service data marks a secure terminal
          if (result.scanRecord?.serviceUuids?.contains(TerminalBleSession.SERVICE_PARCEL) == true ||
            (discoveryData != null && discoveryData.size >= 2 &&
              discoveryData[0] == 1.toByte() && discoveryData[1] == 1.toByte()))
            // This check needs only the two-byte 01 01 prefix, so a terminal can be marked secure
            // without a valid 10-byte discovery id.
            secureFound.add(result.device.address)
        }
      }
      // A scan failure rejects the scan promise only if this callback still belongs to the active
      // scan.
      override fun onScanFailed(errorCode: Int) {
        handler.post {
          if (scanCallback === callback) finishScan("BLE_SCAN_FAILED", "Scan failed: $errorCode")
        }
      }
    }
    // These three fields are set together and cleared together by finishScan.
    scanPromise = promise; scanner = le; scanCallback = callback
    val timeout = Runnable { finishScan() }
    // After 6000 ms the scan stops and resolves with whatever has been found.
    handler.postDelayed(timeout, 6000); scanTimeout = timeout
    try {
      // Scan filters match if any one of them matches: the plain JSON service, the terminal
      // service, or terminal service data starting with 01 01. A startScan exception rejects
      // through finishScan.
      le.startScan(listOf(
        ScanFilter.Builder().setServiceUuid(ParcelUuid(BleJsonConnection.SERVICE)).build(),
        ScanFilter.Builder().setServiceUuid(TerminalBleSession.SERVICE_PARCEL).build(),
        ScanFilter.Builder().setServiceData(TerminalBleSession.SERVICE_PARCEL, byteArrayOf(1, 1)).build()
      ), ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), callback)
    } catch (exception: Exception) { finishScan("BLE_SCAN_FAILED", exception.message) }
  }

  private fun finishScan(code: String? = null, message: String? = null) {
    // Does nothing when no scan is active, so cancelOperations can call it whether or not a scan
    // is running.
    val promise = scanPromise ?: return
    scanPromise = null; scanTimeout?.let(handler::removeCallbacks); scanTimeout = null
    // scanCallback is cleared before stopScan, so results already posted by the stopped callback
    // are ignored.
    val callback = scanCallback; scanCallback = null
    // A SecurityException while stopping is swallowed, so the promise is still settled.
    try { callback?.let { scanner?.stopScan(it) } } catch (_: SecurityException) {}
    scanner = null
    // found is kept after the scan ends, because pairDevice checks addresses against it.
    if (code != null) promise.reject(code, message) else promise.resolve(Arguments.createArray().apply {
      found.entries.sortedByDescending { it.value.second }.forEach { (address, value) ->
        pushMap(Arguments.createMap().apply {
          putString("address", address); putString("name", value.first); putInt("rssi", value.second)
          discovery[address]?.let { putString("discoveryId", it) }
        })
      }
    })
  }

  @ReactMethod
  fun pairDevice(address: String, promise: Promise) = run(promise) {
    Log.i(TAG, "Pairing requested scanActive=${scanPromise != null} discovered=${found.containsKey(address)}")
    if (scanPromise != null || pairPromise != null) return@run promise.reject("BLE_BUSY", "Bluetooth operation in progress")
    if (!adapter().isEnabled) return@run promise.reject("BLE_DISABLED", "Turn on Bluetooth")
    // The address must come from the most recent scan.
    if (!found.containsKey(address)) return@run promise.reject("BLE_FAILED", "Scan before connecting")
    startPair(address, promise)
  }

  @ReactMethod
  fun associateDevice(promise: Promise) = run(promise) {
    if (scanPromise != null || pairPromise != null) return@run promise.reject("BLE_BUSY", "Pairing in progress")
    // check throws IllegalStateException, which run() reports as BLE_FAILED with the given
    // message.
    check(CompanionDevices.supported(context)) { "Companion setup unavailable" }
    check(preferences.contains("device")) { "Add a device first" }
    // Called only to enforce the permission and adapter checks; the adapter itself is not used.
    adapter()
    // A null address lets the companion association pick the device.
    startPair(null, promise)
  }

  private fun startPair(address: String?, promise: Promise) {
    val id = UUID.randomUUID().toString()
    // A null address is never in secureFound, so re-association is secure only when
    // TerminalManager has a saved terminal.
    requestId = id; pairPromise = promise; securePair = address in secureFound || (address == null && TerminalManager.isSaved(context))
    try {
      // Both services are stopped before the handshake starts.
      NotificationRelayService.stop(context)
      TerminalService.stop(context)
      if (CompanionDevices.supported(context)) {
        val bleService = if (securePair) TerminalBleSession.SERVICE else BleJsonConnection.SERVICE
        // The association supplies the address to connect to and its id, which are saved alongside
        // the device on success.
        association.request(address, bleService) { value, associationId, error ->
          if (error != null || value == null) failPair(error ?: "BLE_FAILED", "Association cancelled")
          else try {
            associationAddress = value; this.associationId = associationId
            beginHandshake(value)
          } catch (exception: Exception) {
            failPair("BLE_FAILED", exception.message)
          }
        }
      } else checkNotNull(address).also { beginHandshake(it) }
    } catch (exception: Exception) { failPair("BLE_FAILED", exception.message) }
  }

  private fun beginHandshake(address: String) {
    // The secure path replaces this JSON handshake completely.
    if (securePair) return beginSecureHandshake(address)
    connection = BleJsonConnection(context, {
      // The first lambda runs once connected and sends a version 1 pair request carrying this
      // attempt's requestId. The trailing lambda turns connection errors into failPair.
      val request = JSONObject().put("v", 1).put("type", "pair").put("id", requestId)
        .put("client", "moto-android")
      connection?.request(request, "pair_result") { response ->
        if (!response.getBoolean("ok")) return@request failPair("BLE_REJECTED", "Device rejected request")
        val device = response.getJSONObject("device")
        val summary = deviceMap(device)
        val existing = preferences.getString("device", null)?.let { JSONObject(it).optString("id") }
        // A saved device can only be replaced by pairing with the same id.
        if (existing != null && existing != device.getString("id"))
          return@request failPair("BLE_REJECTED", "Selected terminal is not your saved device")
        val stored = preferences.edit().putString("device", device.toString())
        // The association address and id are written only when a companion association supplied an
        // address.
        associationAddress?.let { stored.putString("associationAddress", it).putInt("associationId", associationId) }
        if (!stored.commit()) return@request failPair("BLE_STORAGE", "Unable to save device")
        Log.i(TAG, "Acknowledged and saved id=$requestId device=${device.getString("id")}")
        // pairPromise is captured here because closePair clears it before the promise is resolved.
        val waitingPromise = pairPromise
        association.commit(); closePair(); waitingPromise?.resolve(summary)
      }
    }) { code, message -> failPair(code, message) }
    Log.i(TAG, "Connecting request=$requestId")
    connection?.connect(address)
  }

  private fun beginSecureHandshake(address: String) {
    // Any error, or a missing device, fails the pairing with the error code, or BLE_PROTOCOL when
    // there is none.
    TerminalManager.pair(context, address) { device, error ->
      if (device == null || error != null) return@pair failPair(error ?: "BLE_PROTOCOL", "Secure terminal handshake failed")
      val existing = preferences.getString("device", null)?.let { JSONObject(it).optString("id") }
      // As on the plain path, a saved device can only be replaced by pairing with the same id.
      if (existing != null && existing != device.getString("id"))
        return@pair failPair("BLE_REJECTED", "Selected terminal is not your saved device")
      val stored = preferences.edit().putString("device", device.toString())
      associationAddress?.let { stored.putString("associationAddress", it).putInt("associationId", associationId) }
      if (!stored.commit()) return@pair failPair("BLE_STORAGE", "Unable to save device")
      val waitingPromise = pairPromise
      // Unlike the plain path, this path restarts the terminal service after saving.
      association.commit(); closePair(); TerminalService.start(context)
      Log.i(TAG, "SDK paired and saved device=${device.getString("id")}")
      waitingPromise?.resolve(deviceMap(device))
    }
  }

  /**
   * id, name and model must each be a non-blank String of at most 120 characters. get() throws
   * when a key is missing, and a 121-character name throws "Invalid device name".
   */
  private fun deviceMap(device: JSONObject) = Arguments.createMap().apply {
    putBoolean("cloudBinding", device.optBoolean("cloudBinding"))
    listOf("id", "name", "model").forEach { key ->
      val value = device.get(key)
      if (value !is String || value.isBlank() || value.length > 120) throw IllegalArgumentException("Invalid device $key")
      putString(key, value)
    }
  }

  /**
   * Clears all pairing state and releases the association, the JSON connection and any
   * TerminalManager pairing.
   */
  private fun closePair() {
    pairPromise = null
    association.cancel()
    associationAddress = null
    associationId = -1
    connection?.close()
    connection = null
    TerminalManager.cancelPair()
  }

  private fun failPair(code: String, message: String?) {
    // Does nothing when no pairing is pending, so a late error after success or cancellation does
    // not settle the promise twice.
    val promise = pairPromise ?: return
    Log.w(TAG, "Pairing failed id=$requestId code=$code")
    closePair()
    promise.reject(code, message)
  }

  @ReactMethod
  fun cancel(promise: Promise) = run(promise) { cancelOperations(); promise.resolve(null) }

  /**
   * Each call is a no-op when its operation is not active.
   */
  private fun cancelOperations() { finishScan("BLE_CANCELLED", "Scan cancelled"); failPair("BLE_CANCELLED", "Pairing cancelled") }
  override fun onHostResume() = Unit
  /**
   * Skipped while association.choosing is set, so a pause during device selection does not cancel
   * the pairing.
   */
  override fun onHostPause() { handler.post { if (!association.choosing) cancelOperations() } }
  override fun onHostDestroy() { handler.post(::cancelOperations) }

  /**
   * The listener is removed at once. The flag, the cancellation and dispose run after blocks
   * already queued on the handler.
   */
  override fun invalidate() {
    context.removeLifecycleEventListener(this)
    handler.post {
      invalidated = true
      cancelOperations()
      association.dispose()
    }
    super.invalidate()
  }

  companion object {
    private const val TAG = "MotoDevicePairing"
  }
}

/*
 * Runs a foreground service that delivers queued JSON notification messages to a paired terminal,
 * either over Bluetooth Low Energy or through TerminalManager when a secure terminal is saved. The
 * companion object keeps the running instance and a requested flag: start sets the flag and
 * launches the service, and onStartCommand enters the foreground, loads the saved device id and
 * calls scan. scan picks a link: the secure terminal, the associated companion address, or a
 * five-second filtered scan whose addresses tryCandidate checks one by one with a hello exchange.
 * Once connected, pump sends one entry at a time and waits for each reply. Failures go through
 * reconnect, which requeues the in-flight entry and schedules another scan with a growing delay.
 */
package net.valnolin.moto.notifications

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.ParcelUuid
import android.os.SystemClock
import android.util.Log
import androidx.core.app.NotificationManagerCompat
import kotlin.collections.ArrayDeque
import net.valnolin.moto.MainActivity
import net.valnolin.moto.R
import net.valnolin.moto.account.AppAccountStore
import net.valnolin.moto.devices.BleJsonConnection
import net.valnolin.moto.devices.CompanionDevices
import net.valnolin.moto.terminal.TerminalManager
import net.valnolin.moto.terminal.TerminalService
import org.json.JSONObject
import java.util.UUID

class NotificationRelayService : Service() {
  companion object {
    private const val TAG = "MotoNotificationRelay"
    private const val CHANNEL = "ble_notification_relay"
    private const val STOP = "net.valnolin.moto.STOP_NOTIFICATION_RELAY"

    /**
     * Set in onCreate and cleared in shutdown only while it still points at that service, so an
     * older instance shutting down cannot clear a newer one.
     */
    private var instance: NotificationRelayService? = null
    /**
     * True from a successful start until pause, stop or shutdown; onStartCommand ends the service
     * when it is false, so launching the service without start does nothing.
     */
    private var requested = false

    val connected: Boolean get() = instance?.linkState == "connected"

    /**
     * live becomes true only after onStartCommand has loaded the saved device, so messages are
     * refused until a target id exists.
     */
    val accepting: Boolean get() = requested && instance?.live == true

    fun hasAccess(context: Context) =
      NotificationManagerCompat.getEnabledListenerPackages(context).contains(context.packageName)

    /**
     * A missing connectionPaused preference counts as not paused.
     */
    private fun connectionAllowed(context: Context) =
      AppAccountStore.authorized(context) &&
        !AppAccountStore.devicePreferences(context).getBoolean("connectionPaused", false)

    /**
     * Returns quietly when connections are not allowed, but throws IllegalStateException with a
     * code when listener access or, on Android 12 and later, BLE permissions are missing. These
     * checks run before the requested guard, so repeated calls still report missing permissions.
     */
    fun start(context: Context) {
      if (!connectionAllowed(context)) return
      if (!hasAccess(context)) error("NOTIFICATION_ACCESS_REQUIRED")
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        val missing = arrayOf(
          Manifest.permission.BLUETOOTH_CONNECT,
          Manifest.permission.BLUETOOTH_SCAN
        ).any { context.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        if (missing) error("BLE_PERMISSION")
      }
      if (requested) return
      requested = true
      try {
        val intent = Intent(context, NotificationRelayService::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(intent)
        else context.startService(intent)
      } catch (e: Exception) {
        // Resetting the flag lets a later call try the launch again.
        requested = false
        throw e
      }
    }

    /**
     * Auto-pending is cleared only after start succeeds, so a failed attempt stays pending for the
     * next call, while companion enabling is switched back off.
     */
    fun resumeAutomatic(context: Context) {
      if (!connectionAllowed(context) || !CompanionDevices.autoPending(context) ||
        !hasAccess(context) ||
        (CompanionDevices.supported(context) && CompanionDevices.address(context) == null)
      ) return
      try {
        CompanionDevices.observe(context, true)
        CompanionDevices.setEnabled(context, true)
        start(context)
        CompanionDevices.setAutoPending(context, false)
      } catch (e: Exception) {
        Log.w(TAG, "Automatic relay start failed", e)
        CompanionDevices.setEnabled(context, false)
      }
    }

    /**
     * Unlike pause, this also clears companion auto-pending, enabled and observing state; a
     * failure to stop observing is ignored so the service still ends.
     */
    fun stop(context: Context) {
      CompanionDevices.setAutoPending(context, false)
      CompanionDevices.setEnabled(context, false)
      try { CompanionDevices.observe(context, false) } catch (_: Exception) {}
      pause(context)
    }

    fun pause(context: Context) {
      requested = false
      // Releases the link and pending handler work at once; onDestroy calls shutdown again.
      instance?.shutdown()
      context.stopService(Intent(context, NotificationRelayService::class.java))
    }

    /**
     * Returns false when no service is running or it is not accepting. On success, pump sends at
     * once only if the link is connected and idle; otherwise the message waits in the outbox.
     */
    fun enqueue(message: JSONObject): Boolean {
      val relay = instance ?: return false
      if (!accepting) return false
      relay.outbox.offer(message)
      relay.pump()
      return true
    }

    /**
     * queued counts waiting entries plus the one awaiting a reply, so two waiting and one in
     * flight gives 3.
     */
    fun status(): JSONObject = JSONObject()
      .put("running", requested)
      .put("connection", instance?.linkState ?: "stopped")
      .put("queued", (instance?.outbox?.size ?: 0) + (if (instance?.current != null) 1 else 0))
      .put("acknowledged", instance?.acknowledged ?: 0)
      .put("lastAck", instance?.lastAck ?: 0)
      .put("dropped", instance?.outbox?.dropped ?: 0)
      .put("lastError", instance?.lastError ?: "")
  }

  private val handler = Handler(Looper.getMainLooper())
  /**
   * Entries are stamped with elapsedRealtime, which pump subtracts to pass each message's age to
   * the secure terminal.
   */
  private val outbox = NotificationOutbox<JSONObject>({ SystemClock.elapsedRealtime() })
  /**
   * Addresses still to try, in discovery order; seen removes duplicate scan results and is cleared
   * at each scan start.
   */
  private val candidates = ArrayDeque<String>()
  private val seen = LinkedHashSet<String>()
  /**
   * The entry sent and awaiting a reply; reconnect hands it back to the outbox.
   */
  private var current: NotificationOutbox.Entry<JSONObject>? = null
  private var connection: BleJsonConnection? = null
  private var scanner: BluetoothLeScanner? = null
  private var callback: ScanCallback? = null
  /**
   * Each pending Runnable is kept so it can be removed from the handler before it is replaced or
   * the link closes.
   */
  private var scanTimeout: Runnable? = null
  private var retry: Runnable? = null
  private var heartbeat: Runnable? = null
  /**
   * A hello reply must report this same id, and it is written into every sent message.
   */
  private var targetId = ""
  private var live = false
  /**
   * True while a notification or ping reply is outstanding, which stops pump and ping from sending
   * concurrently.
   */
  private var busy = false
  /**
   * Reset to 3000 on each successful connection and doubled by reconnect.
   */
  private var retryDelay = 3000L
  private var acknowledged = 0
  private var lastAck = 0.0
  private var linkState = "connecting"
  private var lastError = ""

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onCreate() {
    super.onCreate()
    instance = this
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      getSystemService(NotificationManager::class.java).createNotificationChannel(
        NotificationChannel(CHANNEL, getString(R.string.ble_relay_channel), NotificationManager.IMPORTANCE_LOW)
      )
    }
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // This action comes from the stop button on the ongoing notification.
    if (intent?.action == STOP) {
      stop(this)
      return START_NOT_STICKY
    }
    try {
      val openApp = PendingIntent.getActivity(
        this,
        4202,
        Intent(this, MainActivity::class.java),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
      )
      val stopIntent = PendingIntent.getService(
        this,
        4203,
        Intent(this, NotificationRelayService::class.java).setAction(STOP),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
      )
      val notification = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Notification.Builder(this, CHANNEL)
      else @Suppress("DEPRECATION") Notification.Builder(this))
        .setSmallIcon(R.drawable.ic_bluetooth_notification)
        .setContentTitle(getString(R.string.ble_relay_title))
        .setContentText(getString(R.string.ble_relay_body))
        .setContentIntent(openApp)
        .setOngoing(true)
        .setOnlyAlertOnce(true)
        .addAction(Notification.Action.Builder(
          null,
          getString(R.string.ble_relay_stop),
          stopIntent
        ).build())
        .build()
      // startForeground runs before the request and access checks. A service started with
      // startForegroundService must enter the foreground promptly, even if it stops right after.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) startForeground(4202, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE)
      else startForeground(4202, notification)
      // A start command that arrives without a request, or while connections are paused, ends the
      // service.
      if (!requested || !connectionAllowed(this)) {
        shutdown()
        return START_NOT_STICKY
      }
      if (!hasAccess(this)) {
        stop(this)
        return START_NOT_STICKY
      }
      // A repeated start command while running does not restart the link. A missing saved device
      // makes checkNotNull throw, which the catch below turns into shutdown.
      if (!live) {
        val saved = JSONObject(
          checkNotNull(AppAccountStore.devicePreferences(this).getString("device", null))
        )
        targetId = saved.getString("id")
        live = true
        scan()
      }
    } catch (e: Exception) {
      Log.w(TAG, "Cannot start relay: ${e.javaClass.simpleName}")
      shutdown()
    }
    return START_NOT_STICKY
  }

  /**
   * Listener access must still be granted and, where companion devices are supported, an
   * association must exist.
   */
  private fun allowed() = hasAccess(this) &&
    (!CompanionDevices.supported(this) || CompanionDevices.address(this) != null)

  private fun scan() {
    // Paused or unauthorized connections only pause the service, keeping companion state, while
    // revoked access stops it fully.
    if (!connectionAllowed(this)) { pause(this); return }
    if (!live) return
    if (!allowed()) { stop(this); return }
    if (CompanionDevices.supported(this) && CompanionDevices.address(this) == null) {
      stop(this)
      return
    }
    // Any earlier connection and heartbeat are dropped before a new attempt.
    closeLink()
    linkState = "connecting"
    // With a saved secure terminal no Bluetooth scan runs; readiness is polled every two seconds
    // until TerminalManager reports ready.
    if (TerminalManager.isSaved(this)) {
      TerminalService.start(this)
      if (TerminalManager.ready) {
        linkState = "connected"
        lastError = ""
        retryDelay = 3000L
        pump()
      } else {
        retry = Runnable { retry = null; scan() }
        handler.postDelayed(retry!!, 2000L)
      }
      return
    }
    // An associated companion address is the only candidate; if it fails, tryCandidate finds the
    // list empty and reconnects with terminal_not_found.
    val associatedTerminal = CompanionDevices.address(this)
    if (associatedTerminal != null) {
      candidates.clear()
      candidates.add(associatedTerminal)
      tryCandidate()
      return
    }
    try {
      val adapter = getSystemService(BluetoothManager::class.java)?.adapter
      check(adapter != null && adapter.isEnabled)
      val bleScanner = checkNotNull(adapter.bluetoothLeScanner)
      scanner = bleScanner
      seen.clear()
      candidates.clear()
      callback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
          handler.post {
            // Results that arrive after stopScan or from an older scan are ignored because
            // callback was cleared or replaced; at most 12 distinct addresses are kept.
            if (callback !== this) return@post
            if (seen.add(result.device.address) && candidates.size < 12) {
              candidates.addLast(result.device.address)
            }
          }
        }

        override fun onScanFailed(errorCode: Int) {
          handler.post {
            if (callback !== this) return@post
            stopScan()
            reconnect("scan_failed")
          }
        }
      }
      // After five seconds the scan stops and candidates are tried; an empty list leads to
      // reconnect.
      scanTimeout = Runnable { stopScan(); tryCandidate() }
      handler.postDelayed(scanTimeout!!, 5000L)
      bleScanner.startScan(
        listOf(ScanFilter.Builder().setServiceUuid(ParcelUuid(BleJsonConnection.SERVICE)).build()),
        ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(),
        callback!!
      )
    } catch (_: Exception) {
      // A missing or disabled adapter, a missing scanner or a throwing startScan all end here and
      // retry with backoff.
      stopScan()
      reconnect("bluetooth_unavailable")
    }
  }

  /**
   * Takes one address per call; a failed hello or an error before connecting closes the link and
   * moves to the next address.
   */
  private fun tryCandidate() {
    if (!live) return
    val address = candidates.removeFirstOrNull() ?: run {
      reconnect("terminal_not_found")
      return
    }
    // The first callback sends hello and accepts the terminal only when ok is true and its device
    // id equals targetId, so a terminal for another device is skipped.
    connection = BleJsonConnection(
      this,
      {
        connection?.request(
          base("hello").put("client", "moto-android"),
          "hello_result"
        ) { hello ->
          if (hello.getBoolean("ok") &&
            hello.optJSONObject("device")?.optString("id") == targetId
          ) {
            linkState = "connected"
            retryDelay = 3000L
            lastError = ""
            Log.i(TAG, "Terminal verified device=$targetId")
            pump()
          } else {
            closeLink()
            tryCandidate()
          }
        }
      },
      { code, _ ->
        if (linkState == "connected") reconnect(code) else {
          closeLink()
          tryCandidate()
        }
      }
    )
    connection?.connect(address)
  }

  /**
   * Each message gets version 1, its type, a fresh random UUID as id, and the target device id.
   */
  private fun base(type: String) = JSONObject()
    .put("v", 1)
    .put("type", type)
    .put("id", UUID.randomUUID().toString())
    .put("deviceId", targetId)

  /**
   * Sends at most one entry; each reply clears busy and calls pump again, so the outbox drains one
   * entry at a time. An empty outbox arms a 15-second heartbeat.
   */
  private fun pump() {
    if (!connectionAllowed(this)) { pause(this); return }
    if (!live || linkState != "connected" || busy) return
    if (!allowed()) { stop(this); return }
    // Cancelling here means the heartbeat fires only after 15 idle seconds.
    heartbeat?.let(handler::removeCallbacks)
    heartbeat = null
    val next = outbox.take()
    if (next == null) {
      heartbeat = Runnable { ping() }
      handler.postDelayed(heartbeat!!, 15000L)
      return
    }
    current = next
    busy = true
    next.value.put("deviceId", targetId)
    if (TerminalManager.isSaved(this)) {
      TerminalManager.sendNotification(
        next.value,
        SystemClock.elapsedRealtime() - next.createdAt
      ) { acknowledgedByTerminal ->
        if (!live || current !== next) return@sendNotification
        // A null reply means the secure link failed; reconnect returns the entry to the outbox.
        if (acknowledgedByTerminal == null) {
          reconnect("secure_link_unavailable")
          return@sendNotification
        }
        busy = false
        current = null
        if (acknowledgedByTerminal) {
          acknowledged++
          lastAck = System.currentTimeMillis().toDouble()
          lastError = ""
          Log.i(TAG, "Secure notification acknowledged id=${next.value.getString("id")}")
        } else lastError = "terminal_rejected"
        pump()
      }
      return
    }
    // A reply whose ok is false counts as a rejection, and the entry is not sent again.
    connection?.request(next.value, "notification_result") { ack ->
      busy = false
      current = null
      if (ack.getBoolean("ok")) {
        acknowledged++
        lastAck = System.currentTimeMillis().toDouble()
        lastError = ""
        Log.i(TAG, "Notification acknowledged id=${next.value.getString("id")}")
      } else {
        lastError = "terminal_rejected"
        Log.w(TAG, "Notification rejected id=${next.value.getString("id")}")
      }
      pump()
    }
  }

  /**
   * Runs only when idle and connected. The BLE path repeats the hello check so an identity change
   * forces reconnect, and a passing check calls pump, which rearms the heartbeat.
   */
  private fun ping() {
    if (!live || busy || linkState != "connected") return
    if (!allowed()) { stop(this); return }
    if (TerminalManager.isSaved(this)) {
      if (TerminalManager.ready) pump() else reconnect("secure_link_unavailable")
      return
    }
    busy = true
    connection?.request(
      base("hello").put("client", "moto-android"),
      "hello_result"
    ) { hello ->
      busy = false
      if (hello.getBoolean("ok") &&
        hello.optJSONObject("device")?.optString("id") == targetId
      ) {
        pump()
      } else reconnect("identity_changed")
    }
  }

  private fun reconnect(reason: String) {
    if (!live) return
    // Only a definite not-nearby answer on Android 12 and later pauses the service; an unknown
    // null value still retries.
    if (CompanionDevices.nearby == false && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      pause(this)
      return
    }
    current?.let(outbox::retry)
    current = null
    closeLink()
    linkState = "reconnecting"
    lastError = reason
    // Removing the old retry keeps a single scan scheduled.
    retry?.let(handler::removeCallbacks)
    retry = Runnable { retry = null; scan() }
    // The current delay is used before doubling, so successive waits are 3, 6, 12, 24 and then 30
    // seconds.
    handler.postDelayed(retry!!, retryDelay)
    // Exponential backoff, capped at 30 seconds.
    retryDelay = minOf(retryDelay * 2, 30000L)
    Log.i(TAG, "Waiting to reconnect: $reason")
  }

  private fun stopScan() {
    scanTimeout?.let(handler::removeCallbacks)
    scanTimeout = null
    val activeCallback = callback
    // Clearing callback first makes already posted results of this scan return early; a
    // SecurityException while stopping is ignored.
    callback = null
    if (activeCallback != null) {
      try { scanner?.stopScan(activeCallback) } catch (_: SecurityException) {}
    }
    scanner = null
  }

  private fun closeLink() {
    heartbeat?.let(handler::removeCallbacks)
    heartbeat = null
    connection?.close()
    connection = null
    // Resetting busy keeps a reply lost with the closed connection from blocking pump; current is
    // left for reconnect to requeue.
    busy = false
  }

  private fun shutdown() {
    // Clearing requested and live makes pending callbacks return early, and every queued handler
    // task is removed.
    requested = false
    live = false
    stopScan()
    closeLink()
    handler.removeCallbacksAndMessages(null)
    current = null
    if (instance === this) instance = null
    stopForeground(STOP_FOREGROUND_REMOVE)
    stopSelf()
  }

  override fun onDestroy() {
    shutdown()
    super.onDestroy()
  }
}

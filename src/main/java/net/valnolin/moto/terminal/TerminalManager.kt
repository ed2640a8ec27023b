/*
 * Keeps one TerminalBleSession open to the terminal saved in device preferences while started,
 * reconnecting with a doubling back-off, and lets a PIN pairing link hold that slot until the
 * attempt ends. Caller requests go through request(), which numbers them, parks their callbacks in
 * pending with a ten-second timeout and matches each reply by id and type. Messages the terminal
 * starts itself are answered from onMessage. Every link loss runs disconnected(), which completes
 * all pending callbacks with null and tears down mirror, video and OTA Wi-Fi. Theme, handoff and
 * navigation state are kept here and sent again after each HELLO, so callers may set them while
 * offline.
 */
package net.valnolin.moto.terminal

import android.content.Context
import android.net.Network
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.amap.api.navi.AMapNavi
import java.util.Base64
import net.valnolin.moto.account.AppAccountStore
import net.valnolin.moto.amap.VehicleLocations
import net.valnolin.moto.media.MusicRemote
import net.valnolin.moto.streaming.NavigationStreamController
import net.valnolin.moto.streaming.ScreenMirrorService
import net.valnolin.moto.streaming.TerminalVideoOptions
import org.json.JSONObject

/**
 * One secure session at a time to the saved terminal, on the main looper.
 *
 * Messages: the terminal opens every session with HELLO (type 1, id 0, its session number); a
 * request of type N is answered by type N + 5 with the same id and session. Result codes in body
 * key 0: 0 done, 1 refused (wrong PIN), 2 locked (no PIN attempts left), 3 expired. Bodies:
 * - 1 HELLO: 0 terminalId, 1 name, 2 model, 3 hardwareMask, 4 PIN required (0/1), 5 attempts
 *   left, 6 PIN expires in ms, 7 cloud binding (0/1)
 * - 11 PAIR: 0 PIN → 0 result, 1 attempts left, 2 identity and 3 secret (development bootstrap)
 * - 21 VEHICLE → 0 hardwareMask, 1 simulatedMask, 2 sampleAgeMs, 3 revision,
 *   4 controls {index: {0 value, 1 min, 2 max}}, 5 fields {index: value}
 * - 31 COMMAND: 0 control, 1 value → 0 result
 * - 41 INSTRUMENT: {setting: value} → 0 result, 1 {setting: value}
 * - 51 THEME: 0 theme → 0 result; 61 UNPAIR → 0 result; 71 HANDOFF → 0 result
 * - 81 NOTIFICATION: 0 id, 1 package, 2 app, 3 title, 4 text, 5 postedAt, 6 ageMs → 0 result
 * - 91 NAVIGATION: 0 active (0/1), 1 route (NavigationGeometry) → 0 result
 * - 101 MIRROR → 0 result, 1 ssid, 2 password, 3 host, 4 port, 5 streamId, 6 width, 7 height,
 *   8 fps, 9 bitrate, 10 codec; 121 MIRROR_END: 0 streamId → 0 result
 * - 131 OTA: 0 request JSON → 0 result, 1 status JSON, 2 Wi-Fi offer (TerminalOtaWifi.open's body);
 *   an order with "offset" and base64 "data" goes over that Wi-Fi instead, as 111 (or 162): 0 challenge
 *   id, 1 offset, 2 bytes → 0 result, 1 status JSON
 * - 141 REPORT: 0 challenge → 0 result, 1 terminalId, 2 firmware, 3 signature
 * - 151 PROOF: 0 challenge, 1 release (0/1) → 0 result, 1 terminalId, 2 action, 3 signature
 * - from the terminal: 171 MUSIC → MusicRemote.snapshot; 181 MUSIC_COMMAND: 0 playerId,
 *   1 action → 0 result; 191 KEY_FRAME: 0 streamId → 0 result; 201 VIDEO: 0 active (0/1), 1 to 10 as
 *   MIRROR's answer, 11 preview (0/1) → 0 result
 */
object TerminalManager {
  private const val HELLO = 1
  private const val PAIR = 11
  private const val VEHICLE = 21
  private const val COMMAND = 31
  private const val INSTRUMENT = 41
  private const val THEME = 51
  private const val UNPAIR = 61
  private const val HANDOFF = 71
  private const val NOTIFICATION = 81
  private const val NAVIGATION = 91
  private const val MIRROR = 101
  private const val MIRROR_END = 121
  private const val OTA = 131
  private const val REPORT = 141
  private const val PROOF = 151
  private const val MUSIC = 171
  private const val MUSIC_COMMAND = 181
  private const val KEY_FRAME = 191
  private const val VIDEO = 201

  /**
   * A caller's outstanding request: the type it was sent as, so that only type + 5 can answer it,
   * its callback, and the timeout runnable that is cancelled when an answer or a disconnect
   * completes it first.
   */
  private class Request(val type: Int, val complete: (TerminalMessage?) -> Unit, val timeout: Runnable)

  /**
   * State of one PIN pairing attempt, filled in by hello() from the terminal's HELLO. device stays
   * null until then, and the callback runs at most once, through finishPair or onFailure, and not
   * at all after cancelPair.
   */
  private class Pairing(val address: String, val complete: (JSONObject?, String?) -> Unit) {
    var device: JSONObject? = null
    var required = false
    var expiresAt = 0L
    var attempts = 0
  }

  private val main = Handler(Looper.getMainLooper())
  private var app: Context? = null
  /**
   * The current BLE session, or null. Callbacks from any other session instance are dropped by the
   * identity checks set up in open().
   */
  private var link: TerminalBleSession? = null
  /**
   * True from a valid HELLO until disconnected(). Together with session it gates every message
   * other than HELLO.
   */
  private var linked = false
  private var started = false
  /**
   * Session number from the last HELLO. Every request and answer carries it, and any incoming
   * message with another number fails the link.
   */
  private var session = 0L
  /**
   * Request ids start at 1 and only grow, so a late answer to a timed-out request finds no pending
   * entry and matches none of the terminal-initiated types.
   */
  private var nextId = 0L
  private val pending = mutableMapOf<Long, Request>()
  private var pairing: Pairing? = null
  private var terminalId: String? = null
  /**
   * One of stopped, connecting, pairing, connected or disconnected, as reported by status().
   */
  private var connection = "stopped"
  private var lastError = ""
  private var hardwareMask = 0
  private var navigation = false
  /**
   * Counts the NAVIGATION updates the terminal answered with 0.
   */
  private var hudAcknowledged = 0
  private var theme: String? = null
  /**
   * Set by requestHandoff and cleared only when the terminal answers HANDOFF with 0, so the
   * handoff is sent again on each new session until it is accepted.
   */
  private var handoff = false
  /**
   * The body of the last VEHICLE answer. vehicleAt holds the elapsedRealtime at which it arrived
   * and is used to age the sample.
   */
  private var vehicle: Map<Long, Any?>? = null
  private var vehicleAt = 0L
  private var vehicleLoading = false
  private var mirror: TerminalVideoOptions? = null
  private var mirrorWifi: TerminalVideoWifi? = null
  private var videoWifi: TerminalVideoWifi? = null
  private var otaWifi: TerminalOtaWifi? = null
  /**
   * Challenge id taken from key 7 of the last OTA Wi-Fi offer and sent as key 0 of every data
   * chunk.
   */
  private var otaTask = ""
  /**
   * Reconnect back-off that waits 2000, 4000, 8000, 16000, then 30000 ms per failure; a successful
   * HELLO resets it to 2000.
   */
  private var retryDelay = 2000L
  private val retry = Runnable { connect() }

  /** A secure session to the saved terminal is up and no pairing holds the link. */
  val ready: Boolean get() = linked && pairing == null

  /**
   * Returns the saved device JSON, or null when none is stored. A malformed stored string throws
   * from the JSONObject constructor.
   */
  private fun device(context: Context) =
    AppAccountStore.devicePreferences(context).getString("device", null)?.let { JSONObject(it) }

  fun isSaved(context: Context) = device(context)?.optBoolean("secure") == true

  fun start(context: Context) {
    // Keeping only the application context means no Activity is held by this object.
    app = context.applicationContext
    started = true
    connect()
  }

  /**
   * While pairing, the link and connection state are left alone so the attempt can finish; only
   * reconnection is switched off.
   */
  fun stop() {
    started = false
    main.removeCallbacks(retry)
    if (pairing == null) {
      closeLink()
      connection = "stopped"
    }
  }

  /**
   * Drops the current session and connects again, picking up whichever device is now saved.
   */
  fun refreshConfiguration() {
    if (!started || pairing != null) return
    closeLink()
    connect()
  }

  private fun connect() {
    main.removeCallbacks(retry)
    val context = app ?: return
    // Only one link may exist, and an active pairing owns it.
    if (!started || link != null || pairing != null) return
    // Without a saved secure device nothing is opened and no retry is scheduled.
    val saved = device(context)?.takeIf { it.optBoolean("secure") } ?: run { connection = "disconnected"; return }
    connection = "connecting"
    open(context, saved.getString("address"), false)
  }

  private fun open(context: Context, address: String, pairing: Boolean) {
    // lateinit lets the callbacks compare against this exact session, so events from a session
    // that was replaced or closed are ignored.
    lateinit var next: TerminalBleSession
    next = TerminalBleSession(context, { if (link === next) onMessage(it) }, { if (link === next) onFailure(it) })
    // Set before connect() so that callbacks fired during connect already pass the identity check.
    link = next
    try {
      next.connect(address, pairing)
    } catch (error: Exception) {
      // A synchronous failure is handled like a link failure, so a retry or a pairing error
      // follows. A SecurityException maps to BLE_PERMISSION.
      next.close()
      onFailure(if (error is SecurityException) "BLE_PERMISSION" else "BLE_CONNECTION")
    }
  }

  private fun closeLink() {
    val current = link
    // Clearing link before close() makes any callback that close() triggers fail the identity
    // check, so closing on purpose never schedules a retry.
    link = null
    current?.close()
    disconnected()
  }

  private fun disconnected() {
    // VehicleLocations only hears about saved-device sessions, never about pairing sessions.
    if (linked && pairing == null) terminalId?.let { VehicleLocations.connection(it, false) }
    linked = false
    vehicleLoading = false
    if (connection != "stopped") connection = "disconnected"
    // The map is copied and cleared first, so a callback that starts a new request is neither
    // completed nor removed by this loop.
    val waiting = pending.values.toList()
    pending.clear()
    waiting.forEach {
      main.removeCallbacks(it.timeout)
      it.complete(null)
    }
    // Mirror, OTA and video Wi-Fi all belong to the lost session and are torn down with it.
    if (mirror != null || mirrorWifi != null) endMirror()
    otaWifi?.close()
    otaWifi = null
    if (videoWifi != null) stopVideo()
  }

  private fun onFailure(code: String) {
    // link is cleared before disconnected() runs, so callbacks that are still queued from this
    // session are dropped.
    link = null
    lastError = code
    disconnected()
    val attempt = pairing
    // A failing pairing link ends the attempt with the error code and is not retried.
    if (attempt != null) {
      pairing = null
      attempt.complete(null, code)
      return
    }
    if (!started) return
    // For example, three failures in a row wait 2, 4 and 8 seconds before reconnecting.
    main.postDelayed(retry, retryDelay)
    retryDelay = (retryDelay * 2).coerceAtMost(30_000)
  }

  private fun fail(code: String) {
    // Does nothing when no link is open, so several protocol errors fail a link only once.
    val current = link ?: return
    current.close()
    onFailure(code)
  }

  private fun onMessage(message: TerminalMessage) {
    // HELLO is handled before the session check, because HELLO is what sets the session.
    if (message.type == HELLO) return hello(message)
    if (!linked || message.session != session) return fail("BLE_PROTOCOL")
    val request = pending[message.id]
    // A message completes a request only when both its id and the request type + 5 match. Anything
    // else falls through to the terminal-initiated types below, and unknown types are ignored.
    if (request != null && message.type == request.type + 5) {
      pending.remove(message.id)
      main.removeCallbacks(request.timeout)
      request.complete(message)
      return
    }
    val context = app ?: return
    val body = message.body
    when (message.type) {
      MUSIC -> answer(message, MusicRemote.snapshot(context))
      MUSIC_COMMAND -> {
        // Body key 0 is the player id and key 1 the action. The reply is 0 when MusicRemote
        // handled the command, else 1.
        val done = MusicRemote.command(context, body[0] as Long, (body[1] as Long).toInt())
        answer(message, mapOf(0L to if (done) 0L else 1L))
      }
      KEY_FRAME -> {
        // The stream id goes to both NavigationStreamController and ScreenMirrorService, and the
        // reply is 0 without waiting on either.
        val stream = (body[0] as Long).toInt()
        NavigationStreamController.requestKeyFrame(stream)
        ScreenMirrorService.keyframe(stream)
        answer(message, mapOf(0L to 0L))
      }
      VIDEO -> video(context, message)
    }
  }

  /** The terminal offers its Wi-Fi and video receiver for the map, or withdraws them. */
  private fun video(context: Context, message: TerminalMessage) {
    val body = message.body
    // Any earlier offer is withdrawn first, so a repeated VIDEO replaces the network instead of
    // opening a second one.
    if (videoWifi != null) stopVideo()
    // active 0 is a withdrawal and is acknowledged at once with 0.
    if (body[0L] != 1L) return answer(message, mapOf(0L to 0L))
    val wifi = TerminalVideoWifi(context)
    videoWifi = wifi
    // The answer waits for the join result: 0 when the network came up, 1 when the join failed.
    wifi.open(body[1L] as String, body[2L] as String, { network ->
      if (videoWifi !== wifi) return@open
      // A failed join clears the slot so that a later offer starts fresh, and the controller
      // receives null options.
      if (network == null) videoWifi = null
      NavigationStreamController.terminalVideo(context, network?.let { options(body, it, body[11L] == 1L) })
      // The reply is skipped when the link dropped or a new session began during the join.
      if (message.session == session && linked) answer(message, mapOf(0L to if (network == null) 1L else 0L))
    }, { if (videoWifi === wifi) stopVideo() })
  }

  /**
   * Also tells NavigationStreamController to stop, even when no Wi-Fi was open.
   */
  private fun stopVideo() {
    videoWifi?.close()
    videoWifi = null
    app?.let { NavigationStreamController.terminalVideo(it, null) }
  }

  /**
   * Reads keys 3 to 10 of a MIRROR answer or a VIDEO offer in order, the first as a String and the
   * rest as Int. A missing or mistyped key throws.
   */
  private fun options(body: Map<Long, Any?>, network: Network, preview: Boolean) = TerminalVideoOptions(
    body[3L] as String, (body[4L] as Long).toInt(), (body[5L] as Long).toInt(), (body[6L] as Long).toInt(),
    (body[7L] as Long).toInt(), (body[8L] as Long).toInt(), (body[9L] as Long).toInt(), (body[10L] as Long).toInt(),
    network, preview,
  )

  private fun hello(message: TerminalMessage) {
    val context = app ?: return
    // A second HELLO on a live session, or a HELLO with a nonzero id, is a protocol error.
    if (linked || message.id != 0L) return fail("BLE_PROTOCOL")
    val body = message.body
    val id = body[0] as String
    session = message.session
    hardwareMask = (body[3] as Long).toInt()
    linked = true
    val attempt = pairing
    // During pairing the HELLO only describes the terminal. The session never becomes connected
    // for status() or VehicleLocations.
    if (attempt != null) {
      attempt.device = JSONObject().put("id", id).put("name", body[1] as String).put("model", body[2] as String)
        .put("cloudBinding", body[7] == 1L).put("secure", true).put("address", attempt.address)
      attempt.required = body[4] == 1L
      attempt.attempts = (body[5] as Long).toInt()
      // as binds tighter than +, so this is now plus the PIN lifetime; a lifetime of 60000 ms puts
      // expiresAt 60 s ahead.
      attempt.expiresAt = SystemClock.elapsedRealtime() + body[6] as Long
      // This expiry runnable is never removed. finishPair ignores it once the attempt has ended.
      main.postDelayed({ finishPair(attempt, null, "BLE_PIN_EXPIRED") }, body[6] as Long)
      // A terminal that needs no PIN, or has no attempts left, ends the attempt right away as
      // BLE_PIN_LOCKED.
      if (!attempt.required || attempt.attempts == 0) finishPair(attempt, null, "BLE_PIN_LOCKED")
      return
    }
    // A terminal at the saved address that reports a different id is dropped as BLE_IDENTITY.
    if (device(context)?.optString("id") != id) return fail("BLE_IDENTITY")
    terminalId = id
    connection = "connected"
    lastError = ""
    retryDelay = 2000L
    VehicleLocations.connection(id, true)
    // After the first VEHICLE request, any queued theme, handoff and navigation state goes out,
    // each as a separate request.
    refreshVehicle()
    theme?.let { sendTheme(it) }
    if (handoff) sendHandoff()
    if (navigation) sendNavigation()
  }

  private fun answer(message: TerminalMessage, body: Map<Long, Any?>) {
    // With no link the reply is dropped. A reply always carries the current session.
    link?.send(message.type + 5, message.id, session, body)
  }

  private fun request(type: Int, body: Map<Long, Any?>, complete: (TerminalMessage?) -> Unit) {
    val current = link
    // An unavailable link completes synchronously with null, before this call returns.
    if (current == null || !linked) return complete(null)
    val id = ++nextId
    // remove() returns null once an answer or a disconnect has handled the entry, so the callback
    // runs at most once.
    val timeout = Runnable { pending.remove(id)?.complete?.invoke(null) }
    pending[id] = Request(type, complete, timeout)
    main.postDelayed(timeout, 10_000)
    try {
      current.send(type, id, session, body)
    } catch (_: Exception) {
      // A body that cannot be encoded fails only its own request.
      main.removeCallbacks(timeout)
      // The timeout is cancelled first so that it cannot complete the same request a second time.
      pending.remove(id)?.complete?.invoke(null)
    }
  }

  fun pair(context: Context, address: String, complete: (JSONObject?, String?) -> Unit) {
    app = context.applicationContext
    // cancelPair may reconnect to the saved device, so closeLink then drops that link before
    // pairing opens its own.
    cancelPair()
    closeLink()
    val attempt = Pairing(address, complete)
    pairing = attempt
    connection = "pairing"
    open(context.applicationContext, address, true)
  }

  fun cancelPair() {
    // The cancelled attempt's callback is not invoked. The saved-device connection resumes if the
    // manager is started.
    val attempt = pairing ?: return
    pairing = null
    closeLink()
    attempt.required = false
    connect()
  }

  fun pairingStatus(): JSONObject {
    // Only a PIN-required attempt is reported. Otherwise required is false, with zero time and
    // zero attempts.
    val attempt = pairing?.takeIf { it.required }
    return JSONObject()
      .put("required", attempt != null)
      .put("expiresInMs", ((attempt?.expiresAt ?: 0L) - SystemClock.elapsedRealtime()).coerceAtLeast(0L))
      .put("attemptsRemaining", attempt?.attempts ?: 0)
  }

  fun submitPin(pin: String, complete: (String?) -> Unit) {
    val attempt = pairing
    // Checked locally first, so an expired or missing attempt never sends a PIN.
    if (attempt == null || !attempt.required || SystemClock.elapsedRealtime() >= attempt.expiresAt) {
      return complete("BLE_PIN_EXPIRED")
    }
    // Read when the PIN is sent, from the pairing link that carries it.
    val localProvision = link?.localProvision == true
    request(PAIR, mapOf(0L to pin)) { answer ->
      if (pairing !== attempt) return@request complete("BLE_PIN_EXPIRED")
      val body = answer?.body ?: return@request complete("BLE_CONNECTION")
      when (body[0]) {
        0L -> {
          val device = checkNotNull(attempt.device)
          val secret = body[3] as? ByteArray
          // The identity and secret from the answer are stored only when the session is a local
          // provision and a secret is present.
          if (localProvision && secret != null) {
            TerminalCredentials.installConnection(
              checkNotNull(app),
              JSONObject().put("terminalId", device.getString("id")).put("identity", body[2] as String)
                .put("secret", TerminalCredentials.hex(secret)),
            )
          }
          // The PIN caller hears of success before the pair() caller gets the device and the link
          // closes.
          complete(null)
          finishPair(attempt, device, null)
        }
        1L -> {
          // A wrong PIN keeps the attempt and the link open and records the terminal's new count
          // of attempts left.
          attempt.attempts = (body[1] as Long).toInt()
          complete("BLE_PIN_WRONG")
        }
        else -> {
          // Result 2 means locked, and 3 or any other code is treated as expired; both end the
          // attempt.
          val code = if (body[0] == 2L) "BLE_PIN_LOCKED" else "BLE_PIN_EXPIRED"
          complete(code)
          finishPair(attempt, null, code)
        }
      }
    }
  }

  private fun finishPair(attempt: Pairing, device: JSONObject?, error: String?) {
    // Only the current attempt may finish, which makes the expiry timer and repeated calls
    // harmless.
    if (pairing !== attempt) return
    pairing = null
    // The pairing link is closed even on success.
    closeLink()
    if (error != null) lastError = error
    attempt.complete(device, error)
  }

  fun unpair(complete: (Boolean) -> Unit) {
    if (!ready) return complete(false)
    // Gives true only for result 0; a timeout or a disconnect gives false.
    request(UNPAIR, emptyMap()) { complete(it?.body?.get(0L) == 0L) }
  }

  fun requestHandoff() {
    handoff = true
    if (ready) sendHandoff()
  }

  private fun sendHandoff() = request(HANDOFF, emptyMap()) { if (it?.body?.get(0L) == 0L) handoff = false }

  fun setTheme(context: Context, theme: String) {
    app = context.applicationContext
    this.theme = theme
    if (ready) sendTheme(theme)
  }

  /**
   * The reply is ignored. The theme stays set and is sent again after the next HELLO.
   */
  private fun sendTheme(theme: String) = request(THEME, mapOf(0L to theme)) {}

  fun status(context: Context): JSONObject {
    val saved = device(context)?.takeIf { it.optBoolean("secure") }
    // configured also requires the cloud record connection:<id>. A read that throws counts as not
    // configured.
    val configured = saved != null &&
      runCatching { AppAccountStore.cloudRead(context, "connection:" + saved.getString("id")) != null }.getOrDefault(false)
    return JSONObject()
      .put("configured", configured)
      .put("navigation", navigation)
      .put("connection", connection)
      .put("terminalId", saved?.optString("id"))
      .put("lastError", lastError)
      .put("hudAcknowledged", hudAcknowledged)
      .put("hardwareMask", hardwareMask)
  }

  private fun refreshVehicle() {
    // vehicleLoading keeps at most one VEHICLE request in flight. disconnected() clears the flag
    // so that a new session can ask again.
    if (!ready || vehicleLoading) return
    vehicleLoading = true
    request(VEHICLE, emptyMap()) { answer ->
      vehicleLoading = false
      // A failed or timed-out request keeps the previous sample.
      if (answer != null) {
        vehicle = answer.body
        vehicleAt = SystemClock.elapsedRealtime()
      }
    }
  }

  /** The latest sample; each call also asks the terminal for a fresh one. */
  fun vehicleStatus(): JSONObject {
    val sample = vehicle
    // The refresh is asynchronous, so this call reports the sample from before it.
    refreshVehicle()
    val controls = JSONObject()
    (sample?.get(4L) as? Map<*, *>)?.forEach { (index, value) ->
      val control = value as Map<*, *>
      controls.put("$index", JSONObject().put("value", control[0L]).put("min", control[1L]).put("max", control[2L]))
    }
    val fields = JSONObject()
    (sample?.get(5L) as? Map<*, *>)?.forEach { (index, value) -> fields.put("$index", value) }
    return JSONObject()
      .put("connected", ready)
      .put("hardwareMask", (sample?.get(0L) as? Long)?.toInt() ?: hardwareMask)
      .put("simulatedMask", (sample?.get(1L) as? Long)?.toInt() ?: 0)
      .put("sampleAgeMs", if (sample == null) -1L else sample[2L] as Long + SystemClock.elapsedRealtime() - vehicleAt)
      .put("revision", sample?.get(3L) as? Long ?: 0L)
      .put("controls", controls)
      .put("fields", fields)
  }

  fun vehicleCommand(type: Int, value: Int, complete: (Boolean) -> Unit) {
    if (!ready) return complete(false)
    request(COMMAND, mapOf(0L to type.toLong(), 1L to value.toLong())) { answer ->
      val done = answer?.body?.get(0L) == 0L
      // A successful command asks for a new sample, so a later vehicleStatus shows the change.
      if (done) refreshVehicle()
      complete(done)
    }
  }

  /** Settings are a JSON object of setting index to number; the result is the terminal's settings. */
  fun instrument(settings: JSONObject, complete: (JSONObject?, String?) -> Unit) {
    if (!ready) return complete(null, "BLE_CONNECTION")
    // Keys must parse as Long and values as long, or this throws before anything is sent.
    val body = settings.keys().asSequence().associate { it.toLong() to settings.getLong(it) }
    request(INSTRUMENT, body) { answer ->
      when {
        answer == null -> complete(null, "BLE_CONNECTION")
        // Any nonzero result becomes BLE_REJECTED. Only result 0 carries the settings map in key
        // 1.
        answer.body[0L] != 0L -> complete(null, "BLE_REJECTED")
        else -> complete(JSONObject().apply {
          (answer.body[1L] as Map<*, *>).forEach { (key, value) -> put("$key", value) }
        }, null)
      }
    }
  }

  /** null when the secure link is unavailable, else whether the terminal acknowledged it. */
  fun sendNotification(message: JSONObject, ageMs: Long, complete: (Boolean?) -> Unit) {
    if (!ready) return complete(null)
    // message must hold an id string and a notification object, or these getters throw. The other
    // fields default to empty text and 0.
    val notification = message.getJSONObject("notification")
    val body = mapOf(
      0L to message.getString("id"),
      1L to notification.optString("packageName"),
      2L to notification.optString("appName"),
      3L to notification.optString("title"),
      4L to notification.optString("text"),
      5L to notification.optLong("postedAt"),
      6L to ageMs.coerceAtLeast(0L),
    )
    // A timeout or a link lost mid-request also gives null, not false.
    request(NOTIFICATION, body) { answer -> complete(answer?.let { it.body[0L] == 0L }) }
  }

  fun onNavigationStarted(context: Context) {
    app = context.applicationContext
    navigation = true
    if (ready) sendNavigation()
  }

  fun onNavigationStopped() {
    navigation = false
    if (ready) sendNavigation()
  }

  private fun sendNavigation() {
    // A route is attached only while navigating, as encoded coordinates of AMapNavi's current
    // path. Any failure to get the path sends the state without a route.
    val route = if (!navigation) null else app?.let { context ->
      runCatching { AMapNavi.getInstance(context).naviPath?.coordList }.getOrNull()
        ?.let { path -> NavigationGeometry.encode(path.map { it.latitude to it.longitude }) }
    }
    val body = mapOf(0L to if (navigation) 1L else 0L) + (route?.let { mapOf(1L to it) } ?: emptyMap())
    request(NAVIGATION, body) { if (it?.body?.get(0L) == 0L) hudAcknowledged++ }
  }

  fun mirrorVideo(): TerminalVideoOptions? = mirror

  fun beginMirror(context: Context, complete: (TerminalVideoOptions?) -> Unit) {
    if (!ready) return complete(null)
    request(MIRROR, emptyMap()) { answer ->
      val body = answer?.body
      // A refusal or a lost link ends here without opening Wi-Fi.
      if (body == null || body[0L] != 0L) return@request complete(null)
      // The previous mirror Wi-Fi is closed. Its pending callback is then ignored because
      // mirrorWifi no longer refers to it.
      mirrorWifi?.close()
      val wifi = TerminalVideoWifi(context.applicationContext)
      mirrorWifi = wifi
      wifi.open(body[1L] as String, body[2L] as String, { network ->
        if (mirrorWifi === wifi) {
          // The stream options hold the joined network. A failed join clears both mirror and
          // mirrorWifi.
          mirror = network?.let { options(body, it, false) }
          if (mirror == null) mirrorWifi = null
          // complete runs only for the current join, so a superseded beginMirror never calls back.
          complete(mirror)
        }
      }, { if (mirrorWifi === wifi) endMirror() })
    }
  }

  fun endMirror() {
    val options = mirror
    mirror = null
    mirrorWifi?.close()
    mirrorWifi = null
    // The terminal is told only if a stream was up and a secure session remains. Its reply is
    // ignored.
    if (options != null && ready) request(MIRROR_END, mapOf(0L to options.streamId.toLong())) {}
  }

  fun endMirror(streamId: Int) {
    // Ignores the ids of streams that were already replaced or ended.
    if (mirror?.streamId == streamId) endMirror()
  }

  /**
   * null when the link is unavailable or the terminal refuses the request. An answer with a Wi-Fi
   * offer opens TerminalOtaWifi (status "wifi" tells whether it joined); one without closes it.
   */
  fun ota(order: JSONObject, complete: (JSONObject?) -> Unit) {
    if (!ready) return complete(null)
    if (order.has("data")) {
      // Data chunks need the OTA Wi-Fi opened by an earlier offer and never use the BLE link.
      val wifi = otaWifi ?: return complete(null)
      // The data is base64-decoded here; invalid base64 throws IllegalArgumentException.
      val chunk = mapOf(0L to otaTask, 1L to order.getLong("offset"), 2L to Base64.getDecoder().decode(order.getString("data")))
      return wifi.write(chunk) { answer ->
        val body = answer?.body
        complete(if (body?.get(0L) == 0L) JSONObject(body[1L] as String) else null)
      }
    }
    request(OTA, mapOf(0L to order.toString())) { answer ->
      val body = answer?.body
      // A refused order leaves any existing OTA Wi-Fi open; an accepted one replaces it below.
      if (body?.get(0L) != 0L) return@request complete(null)
      val status = JSONObject(body[1L] as String)
      otaWifi?.close()
      otaWifi = null
      @Suppress("UNCHECKED_CAST")
      val offer = body[2L] as? Map<Long, Any> ?: return@request complete(status)
      val wifi = TerminalOtaWifi(checkNotNull(app))
      otaWifi = wifi
      otaTask = offer[7L] as? String ?: ""
      wifi.open(offer, session) { joined ->
        if (!joined && otaWifi === wifi) otaWifi = null
        complete(status.put("wifi", joined))
      }
    }
  }

  fun cloudReport(challenge: ByteArray, complete: (JSONObject?) -> Unit) {
    if (!ready) return complete(null)
    // Null for a nonzero result or a lost link. Otherwise the terminal id, the firmware and the
    // signature bytes as hex.
    request(REPORT, mapOf(0L to challenge)) { answer ->
      val body = answer?.body
      complete(
        if (body?.get(0L) != 0L) null
        else JSONObject().put("terminalId", body[1L] as String).put("firmware", body[2L] as String)
          .put("signature", TerminalCredentials.hex(body[3L] as ByteArray)),
      )
    }
  }

  fun cloudProof(challenge: ByteArray, release: Boolean, complete: (JSONObject?) -> Unit) {
    if (!ready) return complete(null)
    // release is sent as 1 or 0. The answer is shaped like cloudReport's, with action in place of
    // firmware.
    request(PROOF, mapOf(0L to challenge, 1L to if (release) 1L else 0L)) { answer ->
      val body = answer?.body
      complete(
        if (body?.get(0L) != 0L) null
        else JSONObject().put("terminalId", body[1L] as String).put("action", body[2L] as String)
          .put("signature", TerminalCredentials.hex(body[3L] as ByteArray)),
      )
    }
  }
}

/*
 * Records when a vehicle terminal connects or disconnects, tags each event with a device location,
 * and keeps one event per user, vehicle and event type in a JSON file for the React side to fetch
 * and acknowledge. connection() and configure() feed capture(). capture() either uses a recent
 * cached fix or starts one AMap request that serves every event queued behind it, and finish()
 * stores the result. Work is posted to the main looper and touches shared state there, while file
 * writes go to a separate single thread.
 */
package net.valnolin.moto.amap

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.Executors
import kotlin.math.abs
import org.json.JSONObject

object VehicleLocations {
  private var app: Context? = null
  private var file: File? = null
  private var bridge: ReactApplicationContext? = null
  /**
   * Posted blocks run one at a time on the main thread, so the mutable fields below are only
   * changed in this order.
   */
  private val main = Handler(Looper.getMainLooper())
  /**
   * One worker thread writes snapshots in the order they were taken, so the last save() wins on
   * disk.
   */
  private val storage = Executors.newSingleThreadExecutor()

  /**
   * Keyed by "userId:vehicleId:event", so each pair keeps only its latest CONNECTED and its latest
   * DISCONNECTED.
   */
  private var events = JSONObject()
  private var context: JSONObject? = null
  private var connectedTerminal: String? = null
  /**
   * Last accepted fix; capture() reuses it when it is within 30 s of the event.
   */
  private var position: JSONObject? = null
  private var cityPosition: JSONObject? = null
  private var locator: AMapLocationClient? = null
  /**
   * Bumped on every start and stop so that a 15 s timeout left over from an earlier request does
   * nothing.
   */
  private var requestGeneration = 0
  /**
   * Events waiting on the single in-flight location request.
   */
  private val waiting = mutableListOf<JSONObject>()

  fun initialize(value: Context) {
    // Only the first context is kept; later calls do not reload the file.
    if (app != null) return
    app = value.applicationContext
    file = File(value.noBackupFilesDir, "connection-locations.json")
    // A missing or unparsable file starts an empty store.
    events = runCatching { JSONObject(file!!.readText()) }.getOrElse { JSONObject() }
  }

  fun attach(value: ReactApplicationContext) {
    main.post {
      initialize(value)
      bridge = value
    }
  }

  fun observe(lng: Double, lat: Double, accuracy: Double, time: Long) {
    main.post {
      if (lng.isFinite() && lat.isFinite() && accuracy.isFinite() &&
        lng in -180.0..180.0 && lat in -90.0..90.0 && accuracy in 0.0..100.0) {
        position = JSONObject()
          .put("longitude", lng)
          .put("latitude", lat)
          .put("accuracy", accuracy)
          .put("at", time)
      }
    }
  }

  fun observeCity(
    lng: Double,
    lat: Double,
    country: String?,
    province: String?,
    city: String?,
    adcode: String?
  ) {
    main.post {
      // Only 6- or 9-digit adcodes are kept; any other value, or null, leaves the previous
      // cityPosition in place.
      if (adcode?.matches(Regex("[0-9]{6}|[0-9]{9}")) == true) {
        cityPosition = JSONObject()
          .put("longitude", lng)
          .put("latitude", lat)
          .put("at", System.currentTimeMillis())
          .put("amapCity", JSONObject()
            .put("country", country)
            .put("province", province)
            .put("city", city)
            .put("adcode", adcode))
      }
    }
  }

  fun connection(terminal: String, connected: Boolean) {
    main.post {
      if (connected) {
        // A repeated connect for the same terminal records nothing, and a disconnect only counts
        // for the terminal now held. Connecting A and then B records CONNECTED for B with no
        // DISCONNECTED for A.
        if (connectedTerminal == terminal) return@post
        connectedTerminal = terminal
      } else {
        if (connectedTerminal != terminal) return@post
        connectedTerminal = null
      }
      capture(if (connected) "CONNECTED" else "DISCONNECTED", terminal)
    }
  }

  private fun capture(type: String, terminalId: String) {
    // Without a configured context, or once it has expired or names another terminal, nothing is
    // recorded.
    val current = context ?: return
    val occurredAt = System.currentTimeMillis()
    if (current.optString("terminalId") != terminalId || current.optDouble("expiresAtMs") < occurredAt) return

    // Copied through its text so the event does not share nested objects with the context.
    val event = JSONObject(current.toString())
      .put("eventId", UUID.randomUUID().toString())
      .put("event", type)
      .put("occurredAt", isoTime(occurredAt))
      .put("eventMs", occurredAt)
    val cached = position
    // A fix taken up to 30,000 ms before or after the event is reused without asking for a new
    // one.
    if (cached != null && abs(occurredAt - cached.getLong("at")) <= 30_000) {
      finish(event, cached)
      return
    }

    val appContext = app ?: return
    if (ContextCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_FINE_LOCATION) !=
      PackageManager.PERMISSION_GRANTED) {
      return
    }

    waiting.add(event)
    // Only the first queued event starts a request; the others are served by the same listener
    // callback.
    if (waiting.size > 1) return

    try {
      AmapSdkInitializer.initialize(appContext)
      val client = AMapLocationClient(appContext)
      locator = client
      client.setLocationOption(AMapLocationClientOption().apply {
        setOnceLocation(true)
        setNeedAddress(true)
        setHttpTimeOut(10_000)
        setOffset(true)
      })
      client.setLocationListener { location ->
        main.post {
          // Callbacks from a client that has already been stopped or replaced are ignored.
          if (locator !== client) return@post
          if (location?.errorCode == 0 &&
            location.accuracy.isFinite() &&
            location.accuracy in 0f..100f) {
            val sample = JSONObject()
              .put("longitude", location.longitude)
              .put("latitude", location.latitude)
              .put("accuracy", location.accuracy.toDouble())
              .put("at", location.time)
            location.adCode?.takeIf { it.matches(Regex("[0-9]{6}|[0-9]{9}")) }?.let {
              sample.put("amapCity", JSONObject()
                .put("country", location.country)
                .put("province", location.province)
                .put("city", location.city)
                .put("adcode", location.adCode))
            }
            position = sample
            // Every queued event gets the same sample; stopLocation() then clears the queue, so a
            // failed fix drops those events.
            waiting.toList().forEach { finish(it, sample) }
          }
          stopLocation()
        }
      }
      client.startLocation()
      val generation = ++requestGeneration
      // If no result arrives within 15 s, the request is stopped and its queued events are
      // discarded.
      main.postDelayed({ if (generation == requestGeneration) stopLocation() }, 15_000)
    } catch (_: Exception) {
      stopLocation()
    }
  }

  private fun finish(event: JSONObject, sample: JSONObject) {
    val skew = sample.getLong("at") - event.getLong("eventMs")
    // The fix may be up to 120 s older or 30 s newer than the event. An event at 1,000,000 with a
    // fix at 850,000 gives a skew of −150,000, so it is dropped.
    if (skew < -120_000 || skew > 30_000) return

    event.put("recordedAt", isoTime(sample.getLong("at")))
    listOf("longitude", "latitude", "accuracy").forEach { event.put(it, sample.get(it)) }
    // When the fix has no city, cityPosition is used only if it is at most 30 s old and has
    // exactly the same coordinates.
    val city = sample.optJSONObject("amapCity")
      ?: cityPosition?.takeIf {
        val age = System.currentTimeMillis() - it.getLong("at")
        age in 0..30_000 &&
          it.getDouble("longitude") == sample.getDouble("longitude") &&
          it.getDouble("latitude") == sample.getDouble("latitude")
      }?.optJSONObject("amapCity")
    if (city != null) event.put("amapCity", city)

    val key = "${event.getString("userId")}:${event.getString("vehicleId")}:${event.getString("event")}"
    val existing = events.optJSONObject(key)
    // An older event never replaces a newer stored one for the same key; an equal time replaces
    // it.
    if (existing != null && existing.optLong("eventMs", 0) > event.getLong("eventMs")) return
    // Evict the oldest stored event once the store is full.
    if (!events.has(key) && events.length() >= 64) {
      var oldest: String? = null
      var oldestAt = Long.MAX_VALUE
      val keys = events.keys()
      while (keys.hasNext()) {
        val name = keys.next()
        val eventMs = events.getJSONObject(name).getLong("eventMs")
        if (oldest == null || eventMs < oldestAt) {
          oldest = name
          oldestAt = eventMs
        }
      }
      oldest?.let(events::remove)
    }
    events.put(key, event)
    save()
    // The signal carries no data; the React side must call pending() to read the event.
    bridge?.takeIf { it.hasActiveReactInstance() }
      ?.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
      ?.emit("MotoVehicleLocationReady", null)
  }

  private fun stopLocation() {
    // Invalidates any pending timeout before the client is released.
    requestGeneration += 1
    locator?.stopLocation()
    locator?.onDestroy()
    locator = null
    waiting.clear()
  }

  fun configure(json: String, promise: Promise) {
    main.post {
      try {
        // A blank string clears the context, which stops further capturing.
        val next = json.takeIf(String::isNotBlank)?.let(::JSONObject)
        next?.let {
          // Any failed check throws into the catch, leaving the previous context untouched.
          UUID.fromString(it.getString("userId"))
          require(it.getString("vehicleId").toLong() > 0)
          require(it.getLong("bindingVersion") > 0)
          require(it.getString("terminalId").isNotBlank())
          require(it.getDouble("expiresAtMs").isFinite())
        }
        // Compared as text. Going from no context to a valid one counts as changed, while clearing
        // to blank does not trigger a capture.
        val changed = listOf("userId", "vehicleId", "bindingVersion", "terminalId").any {
          context?.optString(it) != next?.optString(it)
        }
        context = next
        // A new binding while a terminal is already connected records a fresh CONNECTED for it.
        if (changed && next != null) connectedTerminal?.let { capture("CONNECTED", it) }
        promise.resolve(null)
      } catch (_: Exception) {
        promise.reject("CONTEXT_INVALID", "Invalid location context")
      }
    }
  }

  fun pending(user: String, promise: Promise) {
    main.post {
      // Returns only the oldest stored event for the user, one at a time.
      val event = (events.keys().asSequence()
        .map { events.getJSONObject(it) }
        .filter { it.optString("userId") == user }
        .minByOrNull { it.getLong("eventMs") })
      if (event == null) {
        promise.resolve(null)
        return@post
      }
      // Internal fields are removed, and nested objects are flattened one level into maps.
      val fields = event.keys().asSequence()
        .filterNot { it in setOf("userId", "terminalId", "expiresAtMs", "eventMs") }
        .associateWith { name ->
          val value = event.get(name)
          // Nested objects are handed to React as maps.
          if (value is JSONObject) value.keys().asSequence().associateWith(value::get) else value
        }
      promise.resolve(Arguments.makeNativeMap(fields))
    }
  }

  fun acknowledge(user: String, id: String, promise: Promise) {
    main.post {
      // The keys are copied first so that entries can be removed while looping.
      events.keys().asSequence().toList().forEach { key ->
        val event = events.getJSONObject(key)
        if (event.optString("userId") == user && event.optString("eventId") == id) {
          events.remove(key)
        }
      }
      save()
      promise.resolve(null)
    }
  }

  private fun save() {
    // The text is taken on the main thread so the worker never reads events while it changes.
    val snapshot = events.toString()
    val destination = file ?: return
    storage.execute {
      runCatching {
        val temporary = File("${destination.path}.tmp")
        temporary.writeText(snapshot)
        // Writing to a temporary file and renaming it keeps a partial write out of the real file;
        // any failure is swallowed.
        check(temporary.renameTo(destination))
      }
    }
  }

  /**
   * Formats epoch milliseconds as UTC with milliseconds, so 0 becomes "1970-01-01T00:00:00.000Z".
   */
  private fun isoTime(value: Long): String =
    SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
      .apply { timeZone = TimeZone.getTimeZone("UTC") }
      .format(Date(value))
}

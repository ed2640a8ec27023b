/*
 * Stores navigation trips in app-private storage. Each trip has a JSON metadata file, an
 * append-only JSONL file of points and an optional JPEG preview. Every public call runs its work
 * on one single-thread executor, so the binding context and the active trip are only read and
 * changed in submission order on that thread. configure sets the binding, start opens a trip,
 * point appends samples and finish closes the trip. pending hands out the next batch of
 * unacknowledged points, and acknowledge advances the ack or deletes a fully sent trip.
 */
package net.valnolin.moto.amap

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.WritableMap
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.Executors
import kotlin.math.abs
import kotlin.math.max
import org.json.JSONArray
import org.json.JSONObject

object TripStore {
  private const val TAG = "MotoTrips"
  /**
   * The only thread that touches the fields below, so they need no locking.
   */
  private val queue = Executors.newSingleThreadExecutor()
  /**
   * Stays null until initialize has run, and file() throws until then; for promise calls, run
   * turns that into a rejection.
   */
  private var directory: File? = null
  /**
   * Binding from configure holding userId, vehicleId, bindingVersion and expiresAtMs; each new
   * trip starts as a copy of it.
   */
  private var context: JSONObject? = null
  private var active: JSONObject? = null

  fun initialize(app: Context) = queue.execute {
    directory = File(app.noBackupFilesDir, "navigation-trips").apply { mkdirs() }
  }

  private fun file(id: String, extension: String) = File(requireNotNull(directory), "$id.$extension")
  /**
   * Writes to a .tmp file and renames it over the .json file, so the metadata is replaced in one
   * step instead of being written in place.
   */
  private fun save(meta: JSONObject) {
    val source = file(meta.getString("id"), "tmp")
    source.writeText(meta.toString())
    check(source.renameTo(file(meta.getString("id"), "json"))) { "STORAGE_FAILED" }
  }

  /**
   * Formats in UTC with milliseconds, for example 0 becomes 1970-01-01T00:00:00.000Z.
   */
  private fun iso(ms: Long) = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
      .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(ms))

  fun configure(json: String, promise: Promise) = run(promise) {
    // A blank string clears the binding. Otherwise any failed check throws before state changes,
    // so the promise is rejected and the old binding stays.
    val next = if (json.isBlank()) null else JSONObject(json).also {
      UUID.fromString(it.getString("userId"))
      require(it.getString("vehicleId").toLong() > 0)
      require(it.getLong("bindingVersion") > 0)
      require(it.getDouble("expiresAtMs").isFinite() && it.getDouble("expiresAtMs") > 0)
    }
    // If any identity field differs, the active trip is ended before the switch, for example when
    // bindingVersion goes from 3 to 4 or the binding is cleared. If none differs, only the new
    // expiry is copied onto the active trip, and it is written at that trip's next save.
    if (listOf("userId", "vehicleId", "bindingVersion").any { next?.optString(it) != context?.optString(it) }) {
      finishNow()
      context = next
    } else next?.let { active?.put("expiresAtMs", it.getDouble("expiresAtMs")) }.also { context = next }
    null
  }

  private fun finishNow() {
    active?.also {
      // A trip with no accepted point ends at its start time.
      it.put("endedAt", it.optString("lastAt", it.getString("startedAt")))
      save(it)
      Log.i(TAG, "trip finished callbacks=${it.optInt("callbackCount")} accepted=${it.optInt("count")} " +
          "positionChanges=${it.optInt("positionChangeCount")} invalid=${it.optInt("invalidCount")} " +
          "throttled=${it.optInt("throttledCount")}")
    }
    active = null
  }

  fun start(onCreated: ((String) -> Unit)? = null) = queue.execute {
    var createdId: String? = null
    try {
      val binding = context ?: return@execute
      // Only one trip runs at a time, and an expired binding starts nothing.
      if (active != null || binding.getDouble("expiresAtMs") < System.currentTimeMillis()) return@execute
      // Counts stored files, including leftover .tmp files, and stops new trips once there are
      // 300.
      val pendingCount = (directory?.listFiles() ?: emptyArray())
          .count { it.extension in setOf("json", "jsonl", "tmp") }
      if (pendingCount >= 300) return@execute
      val id = UUID.randomUUID().toString()
      // The round trip through a string gives the trip its own copy of the binding fields.
      active = JSONObject(binding.toString()).put("id", id).put("startedAt", iso(System.currentTimeMillis()))
          .put("startMs", System.currentTimeMillis()).put("count", 0).put("ack", 0)
          .put("callbackCount", 0).put("positionChangeCount", 0).put("invalidCount", 0)
          .put("throttledCount", 0)
      save(requireNotNull(active))
      Log.i(TAG, "trip collection started")
      createdId = id
    } catch (e: Exception) {
      Log.w(TAG, "trip collection start failed", e)
      active = null
    }
    // The callback runs only after the trip was saved, and its exceptions are only logged.
    createdId?.let { id ->
      onCreated?.let {
        try { it(id) } catch (e: Exception) { Log.w(TAG, "trip overview callback failed", e) }
      }
    }
  }

  fun savePreview(id: String, bitmap: Bitmap) = queue.execute {
    try {
      UUID.fromString(id)
      require(bitmap.width > 0 && bitmap.height > 0)
      val maxDimension = 720
      // The longest side is scaled down to 720, for example 1440x1080 becomes 720x540; smaller
      // bitmaps are written as they are.
      val longest = max(bitmap.width, bitmap.height)
      val scaled = if (longest > maxDimension) {
        val ratio = maxDimension.toDouble() / longest
        Bitmap.createScaledBitmap(
          bitmap,
          (bitmap.width * ratio).toInt().coerceAtLeast(1),
          (bitmap.height * ratio).toInt().coerceAtLeast(1),
          true,
        )
      } else bitmap
      val destination = file(id, "jpg")
      val source = file(id, "jpg.tmp")
      source.outputStream().use { output ->
        check(scaled.compress(Bitmap.CompressFormat.JPEG, 84, output)) { "STORAGE_FAILED" }
      }
      if (destination.exists()) check(destination.delete()) { "STORAGE_FAILED" }
      check(source.renameTo(destination)) { "STORAGE_FAILED" }
      if (scaled !== bitmap) scaled.recycle()
      // Keep only the 100 most recently modified previews.
      (directory?.listFiles() ?: emptyArray()).filter { it.extension == "jpg" }
          .sortedByDescending { it.lastModified() }.drop(100).forEach { it.delete() }
      Log.i(TAG, "trip overview saved")
    } catch (e: Exception) {
      Log.w(TAG, "trip overview persistence failed", e)
    }
  }

  fun finish() = queue.execute {
    // Clears the active trip even if the final save throws.
    try { finishNow() } catch (e: Exception) { active = null }
  }

  fun point(longitude: Double, latitude: Double, accuracy: Double, speed: Double, timestamp: Long) = queue.execute {
    try {
      active?.also { trip ->
        trip.put("callbackCount", trip.optInt("callbackCount") + 1)
        // Non-finite values, out-of-range coordinates and accuracy outside 0..100 count as invalid
        // and are dropped.
        if (!longitude.isFinite() || !latitude.isFinite() || !accuracy.isFinite() ||
          longitude !in -180.0..180.0 || latitude !in -90.0..90.0 || accuracy !in 0.0..100.0) {
          trip.put("invalidCount", trip.optInt("invalidCount") + 1); return@execute
        }
        // A point is dropped if it is older than the trip start, less than 5 s after the last
        // accepted point or more than 2 min off the device clock. lastMs defaults to 0, so the
        // first point passes this check.
        if (timestamp < trip.optLong("startMs") || timestamp - trip.optLong("lastMs", 0) < 5_000 ||
          abs(System.currentTimeMillis() - timestamp) > 120_000) {
          trip.put("throttledCount", trip.optInt("throttledCount") + 1); return@execute
        }
        // The trip ends at 24 h, at binding expiry or at 17,280 points (86,400 s / 5 s). The point
        // that triggers this is not stored.
        if (timestamp - trip.optLong("startMs") >= 86_400_000 ||
          trip.getDouble("expiresAtMs") < timestamp || trip.getInt("count") >= 17_280) { finishNow(); return@execute }
        val recordedAt = iso(timestamp)
        // Counts moves of at least 1e-6 degrees on either axis from the last accepted point.
        if (trip.has("lastLongitude") && (
            abs(longitude - trip.getDouble("lastLongitude")) >= 0.000001 ||
              abs(latitude - trip.getDouble("lastLatitude")) >= 0.000001)) {
          trip.put("positionChangeCount", trip.optInt("positionChangeCount") + 1)
        }
        // sequence is the count before the increment, so the lines run 0, 1, 2 and so on; pending
        // relies on this.
        val item = JSONObject().put("sequence", trip.getInt("count")).put("recordedAt", recordedAt)
          .put("longitude", longitude).put("latitude", latitude).put("accuracy", accuracy)
          .put("speed", if (speed.isFinite()) speed.coerceIn(0.0, 80.0) else 0.0)
        // The point is appended before the metadata is saved. If the save fails, the file is one
        // line ahead, and pending recounts from the file.
        file(trip.getString("id"), "jsonl").appendText("$item\n")
        trip.put("count", trip.getInt("count") + 1).put("lastMs", timestamp)
          .put("lastAt", recordedAt).put("lastLongitude", longitude).put("lastLatitude", latitude)
        save(trip)
      }
    } catch (e: Exception) {
      // Any failure drops the trip from memory without ending it; pending later gives it an
      // endedAt.
      Log.w(TAG, "trip point persistence failed", e); active = null
    }
  }

  fun pending(user: String, promise: Promise) = run(promise) {
    var result: WritableMap? = null
    // Returns the first trip, in file-name order, that belongs to the user, is not blocked and has
    // something to send.
    for (trip in (directory?.listFiles() ?: emptyArray()).filter { it.extension == "json" }.sortedBy { it.name }) {
      val meta = JSONObject(trip.readText())
      if (meta.getString("userId") != user || meta.optBoolean("blocked")) continue
      val points = JSONArray()
      val ack = meta.optInt("ack"); var count = 0
      val source = file(meta.getString("id"), "jsonl")
      try {
        source.takeIf { it.exists() }?.useLines { lines ->
          lines.filter { it.isNotBlank() }.forEach { line ->
            val item = JSONObject(line)
            // Sequences must run from 0 without gaps or repeats.
            if (item.getInt("sequence") != count) error("CORRUPT_TRIP")
            count += 1
            meta.put("lastAt", item.getString("recordedAt"))
            // Sends only points past ack, at most 300. For example, with ack 250 and 600 lines it
            // sends sequences 250 to 549.
            if (count > ack && points.length() < 300) points.put(item)
          }
        }
      } catch (e: Exception) {
        // Unreadable or out-of-order points: block this trip and look at the next one.
        meta.put("blocked", true); save(meta); continue
      }
      meta.put("count", count)
      // Any trip other than the active one that has no endedAt is closed here at its last point.
      if (active?.optString("id") != meta.getString("id") && !meta.has("endedAt")) {
        meta.put("endedAt", meta.optString("lastAt", meta.getString("startedAt"))); save(meta)
      }
      // With ack 250, 300 points and count 600 the trip is not finished. After an ack of 550 the
      // next call sends 50 points together with endedAt.
      val finished = meta.has("endedAt") && ack + points.length() >= count
      // A finished trip with no points left is still returned once, so its endedAt can be
      // delivered.
      if (points.length() == 0 && !finished) continue
      val payload = JSONObject().put("id", meta.getString("id")).put("vehicleId", meta.getString("vehicleId"))
        .put("bindingVersion", meta.getLong("bindingVersion")).put("startedAt", meta.getString("startedAt")).put("points", points)
      if (finished) payload.put("endedAt", meta.getString("endedAt"))
      result = payload.toWritableMap()
      break
    }
    result
  }

  fun preview(id: String, promise: Promise) = run(promise) {
    UUID.fromString(id)
    // Resolves with a file URI string, or with null if no preview exists.
    file(id, "jpg").takeIf { it.isFile }?.let { Uri.fromFile(it).toString() }
  }

  fun acknowledge(user: String, id: String, count: Int, complete: Boolean, blocked: Boolean, promise: Promise) = run(promise) {
    UUID.fromString(id); val meta = JSONObject(file(id, "json").readText())
    check(meta.getString("userId") == user)
    // Deletes the metadata and the points only once the trip has ended and count covers every
    // point. The preview stays until the 100-file limit in savePreview removes it.
    if (complete && meta.has("endedAt") && count >= meta.getInt("count")) {
      file(id, "json").delete(); file(id, "jsonl").delete()
    } else {
      // The active trip takes the new ack and blocked flag in memory, so its refreshed expiry and
      // counters are saved with them.
      val trip = active?.takeIf { it.optString("id") == id } ?: meta
      // max keeps ack from going backwards, and a blocked trip is skipped by pending from then on.
      trip.put("ack", max(trip.optInt("ack"), count)); if (blocked) trip.put("blocked", true); save(trip) }
    null
  }

  private fun JSONObject.toWritableMap(): WritableMap = Arguments.makeNativeMap(jsonMap(this))
  private fun jsonMap(json: JSONObject): Map<String, Any?> = buildMap {
    json.keys().asSequence().forEach { put(it, convert(json.get(it))) }
  }
  /**
   * Turns nested JSON into maps and lists, with JSONObject.NULL becoming null, so React Native can
   * convert it.
   */
  private fun convert(value: Any?): Any? = when (value) {
    is JSONObject -> jsonMap(value)
    is JSONArray -> (0 until value.length()).map { convert(value.get(it)) }
    JSONObject.NULL -> null
    else -> value
  }

  /**
   * Resolves with the action's result. Any exception rejects with one fixed code and message, and
   * its cause is not passed on.
   */
  private fun run(promise: Promise, action: () -> Any?) = queue.execute {
    try {
      promise.resolve(action())
    } catch (e: Exception) {
      promise.reject("TRIP_STORAGE_FAILED", "Could not access local trips")
    }
  }
}

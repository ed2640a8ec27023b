/*
 * Checks that a terminal connection for the bound vehicle produces a pending CONNECTED event
 * carrying the latest observed location and an amapCity entry, and that acknowledging it empties
 * the queue. The promise stores resolved maps as hash maps and rejections as their code, and
 * results is read by position.
 */
package net.valnolin.moto.amap

import android.os.Looper
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReadableMap
import java.util.UUID
import net.valnolin.moto.example.MotoExample.Companion.proxy
import net.valnolin.moto.privacy.PrivacyConsent
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class VehicleLocationsTest {
  private val app = RuntimeEnvironment.getApplication()
  private val results = mutableListOf<Any?>()
  private val promise = proxy(Promise::class.java) { method, args ->
    results += if (method.name == "resolve") (args?.firstOrNull() as? ReadableMap)?.toHashMap() else args!![0]
    null
  }

  private fun idle() = shadowOf(Looper.getMainLooper()).idle()

  @Test
  fun aTerminalConnectionTakesTheLatestFixWithTheDistrictTheWeatherFound() {
    PrivacyConsent.save(app, true)
    AmapSdkInitializer.initialize(app)
    VehicleLocations.initialize(app)
    val user = UUID.randomUUID().toString()
    val terminal = "MT-" + UUID.randomUUID()
    val context = JSONObject().put("userId", user).put("vehicleId", "42").put("bindingVersion", 1).put("terminalId", terminal)
      .put("expiresAtMs", System.currentTimeMillis() + 60_000.0)
    // A copy with vehicleId "0" is refused as CONTEXT_INVALID in results[0]; the valid context
    // then resolves null in results[1].
    VehicleLocations.configure(JSONObject(context.toString()).put("vehicleId", "0").toString(), promise)
    VehicleLocations.configure(context.toString(), promise)
    // observe takes longitude first, then latitude.
    VehicleLocations.observe(116.397499, 39.908722, 8.0, System.currentTimeMillis())
    WeatherModule.location(116.397499, 39.908722)
    WeatherModule(BridgeReactContext(app)).current(promise)
    idle()
    VehicleLocations.connection(terminal, true)
    VehicleLocations.pending(user, promise)
    idle()
    // results[2] is the weather answer and results[3] the pending connection event. The event's
    // latitude matches the observed location.
    val event = results[3] as Map<*, *>
    assertEquals(listOf("CONTEXT_INVALID", null, "3", "东城区"), results.take(2) + (results[2] as Map<*, *>).let { listOf(it["temperature"], it["city"]) })
    assertEquals(listOf("CONNECTED", 39.908722, "110101"), listOf(event["event"], event["latitude"], (event["amapCity"] as Map<*, *>)["adcode"]))
    VehicleLocations.acknowledge(user, event["eventId"] as String, promise)
    VehicleLocations.pending(user, promise)
    idle()
    // results[4] is the acknowledgement; once the event is acknowledged, pending resolves null.
    assertNull(results[5])
  }
}

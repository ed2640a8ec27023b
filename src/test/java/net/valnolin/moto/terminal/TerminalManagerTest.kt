/*
 * Tests TerminalManager's secure link, PIN pairing, cloud lease, unpairing and scanning against
 * TerminalStandIn. setUp only prepares Bluetooth, the account and the terminal. Each test then
 * either stores owner credentials and a saved device through save, or installs bootstrap
 * credentials and pairs with the PIN. Because idle can advance the main looper's clock, the tests
 * can drive reconnects, PIN expiry and scan time without real waiting. tearDown cancels any
 * pairing, stops the manager and clears the bootstrap credentials.
 */
package net.valnolin.moto.terminal

import android.app.Activity
import android.bluetooth.BluetoothManager
import android.os.Looper
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import java.lang.reflect.Proxy
import java.time.Duration
import net.valnolin.moto.account.AppAccountStore
import net.valnolin.moto.account.CloudVehiclesModule
import net.valnolin.moto.devices.DevicePairingModule
import net.valnolin.moto.standin.TerminalStandIn
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TerminalManagerTest {
  private val context = RuntimeEnvironment.getApplication()
  private val settings = TerminalStandIn.defaults()
  private lateinit var terminal: TerminalStandIn

  @Before
  fun setUp() {
    shadowOf(context).grantPermissions("android.permission.BLUETOOTH_CONNECT", "android.permission.BLUETOOTH_SCAN")
    shadowOf(context.getSystemService(BluetoothManager::class.java).adapter).setEnabled(true)
    AppAccountStore.setAccount(context, "rider-1")
    terminal = TerminalStandIn(context, settings).apply { install() }
  }

  @After
  fun tearDown() {
    TerminalManager.cancelPair()
    TerminalManager.stop()
    TerminalCredentials.clearBootstrap()
    idle()
  }

  /**
   * Advancing by ms runs every task due within that time, such as retries and expiries; the
   * default of 0 runs only tasks already due.
   */
  private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

  /**
   * The secret defaults to the owner's secret from settings, and binding is written into the saved
   * device as cloudBinding.
   */
  private fun save(secret: String = settings.getJSONObject("owner").getString("secret"), binding: Boolean = false) {
    TerminalCredentials.installConnection(context, JSONObject().put("terminalId", terminal.id)
      .put("identity", settings.getJSONObject("owner").getString("identity")).put("secret", secret))
    AppAccountStore.devicePreferences(context).edit().putString("device", JSONObject().put("id", terminal.id)
      .put("name", terminal.name).put("model", "MT-5").put("secure", true).put("address", terminal.secureAddress).put("cloudBinding", binding).toString()).commit()
  }

  @Test
  fun ownerKeyOpensTheLinkAndVehicleCommandsFollowTheTerminalsControls() {
    save()
    TerminalManager.start(context)
    idle()
    assertTrue(TerminalManager.ready)
    val status = TerminalManager.status(context)
    assertEquals("connected", status.getString("connection"))
    assertTrue(status.getBoolean("configured"))
    // Connection, configuration and hardware mask are read from the status once the link is ready;
    // control 1 starts at 2.
    assertEquals(5, status.getInt("hardwareMask"))
    assertEquals(2L, TerminalManager.vehicleStatus().getJSONObject("controls").getJSONObject("1").getLong("value"))
    val results = mutableListOf<Boolean>()
    // Setting control 1 to 4 is accepted and setting it to 9 is refused, as is any command for
    // control 3. The terminal then holds 4, and vehicleStatus reports 4.
    TerminalManager.vehicleCommand(1, 4) { results += it }
    TerminalManager.vehicleCommand(1, 9) { results += it }
    TerminalManager.vehicleCommand(3, 1) { results += it }
    idle()
    assertEquals(listOf(true, false, false), results)
    assertEquals(4L, terminal.controls[1L]!![0])
    assertEquals(4L, TerminalManager.vehicleStatus().getJSONObject("controls").getJSONObject("1").getLong("value"))
  }

  @Test
  fun wrongKeyFailsTheHandshakeAndADroppedLinkComesBack() {
    // A 32-byte secret that is not the owner's fails the handshake with BLE_PROTOCOL.
    save("00".repeat(32))
    TerminalManager.start(context)
    idle()
    assertFalse(TerminalManager.ready)
    assertEquals("BLE_PROTOCOL", TerminalManager.status(context).getString("lastError"))
    // No new start is issued: once the correct credentials are saved, 2 s of looper time is enough
    // for the link to come up, and 4 s restores it after the terminal drops it.
    save()
    idle(2_000)
    assertTrue(TerminalManager.ready)
    terminal.drop()
    idle()
    assertFalse(TerminalManager.ready)
    assertEquals("BLE_CONNECTION", TerminalManager.status(context).getString("lastError"))
    idle(4_000)
    assertTrue(TerminalManager.ready)
  }

  @Test
  fun pinPairingCountsAttemptsAndIssuesTheOwnerKey() {
    // Bootstrap credentials let the manager pair before any owner key exists.
    TerminalCredentials.installBootstrap(context, settings.getJSONObject("bootstrap"))
    var device: JSONObject? = null
    TerminalManager.pair(context, terminal.secureAddress) { value, _ -> device = value }
    idle()
    // A pairing starts with three attempts and the PIN required.
    assertEquals(3, TerminalManager.pairingStatus().getInt("attemptsRemaining"))
    assertTrue(TerminalManager.pairingStatus().getBoolean("required"))
    val errors = mutableListOf<String?>()
    // A wrong PIN reports BLE_PIN_WRONG and the right one reports null. The device callback gets
    // the terminal's id, and the connection is stored in the cloud store under "connection:" plus
    // that id.
    TerminalManager.submitPin("000000") { errors += it }
    idle()
    TerminalManager.submitPin(settings.getString("pin")) { errors += it }
    idle()
    assertEquals(listOf("BLE_PIN_WRONG", null), errors)
    assertEquals(terminal.id, device!!.getString("id"))
    assertEquals(terminal.ownerIdentity, JSONObject(AppAccountStore.cloudRead(context, "connection:" + terminal.id)!!).getString("identity"))
    // Saving the returned device is enough for start to open the link with the issued key.
    AppAccountStore.devicePreferences(context).edit().putString("device", device.toString()).commit()
    TerminalManager.start(context)
    idle()
    assertTrue(TerminalManager.ready)
  }

  @Test
  fun usedUpAttemptsLockPairing() {
    TerminalCredentials.installBootstrap(context, settings.getJSONObject("bootstrap"))
    var error: String? = null
    TerminalManager.pair(context, terminal.secureAddress) { _, value -> error = value }
    idle()
    val errors = mutableListOf<String?>()
    // The third wrong PIN reports BLE_PIN_LOCKED, which also ends the pairing through its error
    // callback. The "-again" suffix shows that a new pair call is refused by its own callback.
    repeat(3) { TerminalManager.submitPin("111111") { errors += it }; idle() }
    assertEquals(listOf("BLE_PIN_WRONG", "BLE_PIN_WRONG", "BLE_PIN_LOCKED"), errors)
    assertEquals("BLE_PIN_LOCKED", error)
    assertFalse(TerminalManager.pairingStatus().getBoolean("required"))
    TerminalManager.pair(context, terminal.secureAddress) { _, value -> error = value + "-again" }
    idle()
    assertEquals("BLE_PIN_LOCKED-again", error)
  }

  @Test
  fun anUnansweredPinEndsThePairingWhenItExpires() {
    TerminalCredentials.installBootstrap(context, settings.getJSONObject("bootstrap"))
    var error: String? = null
    TerminalManager.pair(context, terminal.secureAddress) { _, value -> error = value }
    // Advancing the clock by the PIN lifetime expires an unanswered pairing.
    idle(settings.getLong("pinLifetimeMs"))
    assertEquals("BLE_PIN_EXPIRED", error)
    assertFalse(TerminalManager.pairingStatus().getBoolean("required"))
  }

  @Test
  fun resumingACloudBoundTerminalNeedsAnUnexpiredLease() {
    save(binding = true)
    val module = CloudVehiclesModule(BridgeReactContext(context))
    val outcomes = mutableListOf<Any?>()
    val promise = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(Promise::class.java)) { _, method, args ->
      outcomes += if (method.name == "resolve") "resolved" else args[0]
      null
    } as Promise
    // A lease of 1 000 is rejected with CLOUD_DEVICE, and Long.MAX_VALUE lets pause(false)
    // resolve.
    for (lease in listOf(1_000L, Long.MAX_VALUE)) {
      TerminalCredentials.applyPolicy(context, JSONObject().put("terminalId", terminal.id).put("leaseExpiresAtMs", lease))
      module.pause(false, promise)
      idle()
    }
    assertEquals(listOf("CLOUD_DEVICE", "resolved"), outcomes)
  }

  @Test
  fun unpairReleasesTheTerminalAndTheLinkNoLongerOpens() {
    save()
    TerminalManager.start(context)
    idle()
    var released: Boolean? = null
    // After unpair, the terminal forgets its owner identity, so refreshing the configuration does
    // not bring the link back.
    TerminalManager.unpair { released = it }
    idle()
    assertEquals(true, released)
    assertNull(terminal.ownerIdentity)
    TerminalManager.refreshConfiguration()
    idle()
    assertFalse(TerminalManager.ready)
  }

  @Test
  fun scanSeesBothTerminalsAndTheSecureOnePairsThroughTheChooserAndItsPin() {
    TerminalCredentials.installBootstrap(context, settings.getJSONObject("bootstrap"))
    val react = BridgeReactContext(context)
    react.onHostResume(Robolectric.buildActivity(Activity::class.java).setup().get())
    val module = DevicePairingModule(react)
    val calls = mutableListOf<Any?>()
    val promise = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(Promise::class.java)) { _, method, args ->
      calls += if (method.name == "resolve") args[0].let { (it as? ReadableMap)?.toHashMap() ?: (it as? ReadableArray)?.toArrayList() ?: it }
      else args[0]
      null
    } as Promise
    module.scanDevices(promise)
    // Six seconds of looper time lets the scan finish with both addresses, in that order; only the
    // secure one carries the discoveryId.
    idle(6_000)
    val found = (calls.single() as List<*>).map { it as Map<*, *> }
    assertEquals(listOf(terminal.jsonAddress, terminal.secureAddress), found.map { it["address"] })
    assertEquals(listOf(null, settings.getString("discoveryId")), found.map { it["discoveryId"] })
    fun pair() {
      calls.clear()
      module.pairDevice(terminal.secureAddress, promise)
      idle()
      // The terminal's chooser must accept before the PIN is submitted.
      assertTrue(terminal.choose())
      idle()
      module.submitPin(settings.getString("pin"), promise)
      idle()
    }
    // While another device is saved, the terminal's pairing is refused and the saved one kept.
    val devices = AppAccountStore.devicePreferences(context)
    devices.edit().putString("device", JSONObject().put("id", "MT-0B1C2D").toString()).commit()
    pair()
    assertEquals(listOf(null, "BLE_REJECTED"), calls)
    assertEquals("MT-0B1C2D", JSONObject(devices.getString("device", null)!!).getString("id"))
    devices.edit().remove("device").commit()
    pair()
    // With no device saved, pairDevice resolves null and the PIN step resolves the terminal's
    // device, which is then saved.
    assertEquals(null, calls[0])
    assertEquals(terminal.id, (calls[1] as Map<*, *>)["id"])
    assertTrue(TerminalManager.isSaved(context))
  }
}

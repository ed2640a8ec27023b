/*
 * Tests app features over an established link to TerminalStandIn: notifications, the navigation
 * route and HUD acknowledgements, the terminal's music remote, navigation video in H264 and MJPEG,
 * screen mirroring, OTA over the terminal's Wi-Fi, and rebuilding a lost UDP fragment. setUp
 * grants Bluetooth permissions, enables the adapter, sets the account, installs the terminal,
 * stores its owner credentials and a saved secure device, and then starts TerminalManager.
 * tearDown stops the manager before closing the terminal's Wi-Fi. Because work runs on background
 * threads as well as the main looper, the helpers alternate looper idling with real sleeps until a
 * condition holds.
 */
package net.valnolin.moto.terminal

import android.app.Activity
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.content.ComponentName
import android.media.session.MediaController
import android.media.session.MediaSession
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.os.Looper
import android.provider.Settings
import com.amap.api.maps.MapsInitializer
import com.amap.api.navi.AMapNavi
import com.amap.api.navi.model.NaviLatLng
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.PromiseImpl
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.time.Duration
import java.util.Base64
import net.valnolin.moto.account.AppAccountStore
import net.valnolin.moto.notifications.MotoNotificationListener
import net.valnolin.moto.standin.TerminalStandIn
import net.valnolin.moto.streaming.H264AccessUnit
import net.valnolin.moto.streaming.H264AnnexB
import net.valnolin.moto.streaming.H264UdpPacketizer
import net.valnolin.moto.streaming.NavigationStreamController
import net.valnolin.moto.streaming.ScreenMirrorModule
import net.valnolin.moto.streaming.ScreenMirrorService
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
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
class TerminalFeaturesTest {
  private val context = RuntimeEnvironment.getApplication()
  /**
   * The same settings JSON builds the terminal and supplies the owner credentials, and
   * navigationVideo writes the video codec into it before the terminal offers video.
   */
  private val settings = TerminalStandIn.defaults()
  private lateinit var terminal: TerminalStandIn

  @Before
  fun setUp() {
    shadowOf(context).grantPermissions("android.permission.BLUETOOTH_CONNECT", "android.permission.BLUETOOTH_SCAN")
    shadowOf(context.getSystemService(BluetoothManager::class.java).adapter).setEnabled(true)
    AppAccountStore.setAccount(context, "rider-1")
    terminal = TerminalStandIn(context, settings).apply { install() }
    // The identity and secret come from the settings the terminal was built with, so the secure
    // handshake can succeed.
    TerminalCredentials.installConnection(context, JSONObject().put("terminalId", terminal.id)
      .put("identity", settings.getJSONObject("owner").getString("identity")).put("secret", settings.getJSONObject("owner").getString("secret")))
    // The saved device points at the terminal's secure address and also sets musicRemote.
    AppAccountStore.devicePreferences(context).edit().putString("device", JSONObject().put("id", terminal.id)
      .put("secure", true).put("address", terminal.secureAddress).toString()).putBoolean("musicRemote", true).commit()
    TerminalManager.start(context)
    idle()
  }

  @After
  fun tearDown() {
    TerminalManager.stop()
    terminal.wifi.close()
    idle()
  }

  /**
   * With a zero duration, idling runs only tasks that are already due and does not advance the
   * clock.
   */
  private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ZERO)

  /** Runs the main looper while the Wi-Fi link's threads work, until [done]. */
  private fun <T> await(start: ((T?) -> Unit) -> Unit): T? {
    var result: T? = null
    var finished = false
    start { result = it; finished = true }
    // At most 300 rounds of idle plus 50 ms sleep, about 15 s. A null return means either that the
    // callback passed null or that it never ran, and the callers do not tell these apart.
    repeat(300) { if (!finished) { idle(); Thread.sleep(50) } }
    return result
  }

  @Test
  fun notificationsAreAcknowledgedOrRefusedAndNeedTheSecureLink() {
    // The id is derived from the title, so each notification is distinct.
    fun notification(title: String) = JSONObject().put("id", "n-$title")
      .put("notification", JSONObject().put("packageName", "com.whatsapp").put("title", title).put("text", ""))
    val results = mutableListOf<Boolean?>()
    TerminalManager.sendNotification(notification("Ana"), 40) { results += it }
    TerminalManager.sendNotification(notification(" "), 40) { results += it }
    // The first notification is acknowledged and the blank-titled one refused. After stop, the
    // third callback gets null without any idling, and only one notification ever reached the
    // terminal, carrying ageMs 40.
    idle()
    TerminalManager.stop()
    TerminalManager.sendNotification(notification("Ben"), 40) { results += it }
    assertEquals(listOf(true, false, null), results)
    assertEquals(40L, terminal.notifications.single().getLong("ageMs"))
  }

  @Test
  fun navigationCarriesThePlannedRouteAndCountsAcknowledgements() {
    // The map SDK's privacy flags are set before any route is planned.
    MapsInitializer.updatePrivacyShow(context, true, true)
    MapsInitializer.updatePrivacyAgree(context, true)
    AMapNavi.getInstance(context).calculateRideRoute(NaviLatLng(39.9042, 116.4074), NaviLatLng(39.9150, 116.4040))
    // This baseline is read before navigation; starting and stopping together add exactly two
    // acknowledgements.
    val acknowledged = TerminalManager.status(context).getInt("hudAcknowledged")
    TerminalManager.onNavigationStarted(context)
    idle()
    // The terminal receives the planned start and end points as they were given to
    // calculateRideRoute.
    assertEquals(listOf(39.9042 to 116.4074, 39.915 to 116.404), terminal.route)
    TerminalManager.onNavigationStopped()
    idle()
    assertEquals(false, terminal.navigation)
    assertEquals(acknowledged + 2, TerminalManager.status(context).getInt("hudAcknowledged"))
  }

  @Test
  fun theTerminalsMusicCommandReachesThePhonesPlayer() {
    // MotoNotificationListener is registered as an enabled notification listener, and the playing
    // session is registered with the session manager so the app can find this player.
    Settings.Secure.putString(context.contentResolver, "enabled_notification_listeners",
      ComponentName(context, MotoNotificationListener::class.java).flattenToString())
    val player = MediaController(context, MediaSession(context, "player").sessionToken)
    shadowOf(player).setPlaybackState(PlaybackState.Builder().setState(PlaybackState.STATE_PLAYING, 0, 1f)
      .setActions(PlaybackState.ACTION_PLAY or PlaybackState.ACTION_PAUSE).build())
    shadowOf(context.getSystemService(MediaSessionManager::class.java)).addController(player)
    // The single answer to request 171 carries the player's id under key 0. Request 181 names that
    // player; its answer's key 0 is 0, and the player's last transport action is pause.
    terminal.request(171, emptyMap())
    idle()
    val playerId = terminal.answers.single().second[0L] as Long
    terminal.request(181, mapOf(0L to playerId, 1L to 1L))
    idle()
    assertEquals(listOf(0L), terminal.answers.drop(1).map { it.second[0L] })
    assertEquals(PlaybackState.ACTION_PAUSE, shadowOf(player.transportControls).lastPerformedAction)
  }

  /** Navigating with the terminal's video on: whole frames of the map, and a key frame after the terminal asks for one. */
  private fun navigationVideo(codec: Long) {
    // The codec is written before the video offer. The final check at the end of this helper ties
    // 2 to MJPEG frames and 1 to non-MJPEG frames.
    settings.getJSONObject("wifi").getJSONObject("video").put("codec", codec)
    MapsInitializer.updatePrivacyShow(context, true, true)
    MapsInitializer.updatePrivacyAgree(context, true)
    NavigationStreamController.onNavigationStarted(context)
    assertTrue(terminal.offerVideo(true))
    val stream = terminal.videoStream.toInt()
    val video = terminal.wifi.receiver
    // The helper waits for two whole frames, records the key-frame count, then sends request 191
    // with the stream id and expects that count to grow.
    frames { (video.frames[stream] ?: 0) >= 2 }
    val keys = video.keyFrames.getValue(stream)
    terminal.request(191, mapOf(0L to terminal.videoStream))
    frames { video.keyFrames.getValue(stream) > keys }
    // Frames arrive at 800×480.
    assertEquals(listOf(800, 480, codec == 2L), video.last!!.run { listOf(width, height, mjpeg) })
    NavigationStreamController.onNavigationStopped()
  }

  /** Lets the compositor draw (main looper time) and the stream's threads work, until [done]. */
  private fun frames(done: () -> Boolean) {
    // Each of up to 100 rounds gives the compositor 100 ms of looper time and the stream threads
    // 50 ms of real time; the final assert fails the test if the condition never held.
    repeat(100) { if (!done()) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(50) } }
    assertTrue(done())
  }

  @Test
  fun navigationVideoOnTheTerminalIsH264() {
    navigationVideo(1)
    // An encoder's length-prefixed unit of 300 bytes: its prefix 00 00 01 2C is no start code.
    val unit = ByteArray(300) { 0x65 }
    // Here 44 is 0x2C, so the prefix reads 300, the unit's length, and normalize replaces it with
    // the 4-byte start code.
    assertArrayEquals(byteArrayOf(0, 0, 0, 1) + unit, H264AnnexB.normalize(byteArrayOf(0, 0, 1, 44) + unit))
  }

  @Test
  fun navigationVideoOnTheTerminalIsMjpeg() = navigationVideo(2)

  @Test
  fun theMirrorStreamsTheScreenAfterTheRidersConsentUntilStopped() {
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val react = BridgeReactContext(context).apply { onHostResume(activity) }
    val mirror = ScreenMirrorModule(react)
    val results = mutableListOf<Any?>()
    // Resolve and reject each append their first argument, so a single null entry means one
    // resolve with no value.
    val promise = PromiseImpl({ results += it.firstOrNull() }, { results += it.first() })
    mirror.start(promise)
    // The helper waits until the module has launched the consent screen for a result, then answers
    // it with RESULT_OK and the same request code.
    frames { shadowOf(activity).peekNextStartedActivityForResult() != null }
    react.onActivityResult(activity, shadowOf(activity).nextStartedActivityForResult.requestCode, Activity.RESULT_OK, Intent())
    // Robolectric does not run started services by itself, so the service intent the module
    // started is created and started here.
    Robolectric.buildService(ScreenMirrorService::class.java, shadowOf(context).nextStartedService).create().startCommand(0, 1)
    val stream = terminal.mirrorStream.toInt()
    frames { (terminal.wifi.receiver.frames[stream] ?: 0) >= 2 }
    // Start resolved once, and the service is running while frames flow.
    assertEquals(listOf(null, true), listOf(results.single(), ScreenMirrorService.running))
    mirror.stop(promise)
    // After the service reports stopped, the frame count is sampled; further looper time and
    // sleeps must add no frames, and mirrorStream returns to 0.
    frames { !ScreenMirrorService.running }
    Thread.sleep(200)
    val received = terminal.wifi.receiver.frames[stream]
    repeat(5) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(50) }
    assertEquals(listOf(false, received, 0L), listOf(ScreenMirrorService.running, terminal.wifi.receiver.frames[stream], terminal.mirrorStream))
  }

  @Test
  fun otaSendsTheImageOverTheTerminalsWifiTestHostAndInstallsIt() {
    // Values taken modulo 251 vary through the image, so chunks from different offsets differ.
    val image = ByteArray(5000) { (it % 251).toByte() }
    val digest = MessageDigest.getInstance("SHA-256").digest(image).joinToString("") { "%02x".format(it) }
    // Each order gets the terminal's id added and then waits for its callback.
    fun ota(order: JSONObject) = await<JSONObject> { TerminalManager.ota(order.put("terminalId", terminal.id), it) }
    fun chunk(offset: Int, end: Int) = JSONObject().put("offset", offset)
      .put("data", Base64.getEncoder().encodeToString(image.copyOfRange(offset, end)))
    // The announcement gives version, size and digest, and the reply reports the Wi-Fi path.
    assertEquals(true, ota(JSONObject().put("version", "2.4.0").put("size", 5000).put("sha256", digest))!!.getBoolean("wifi"))
    assertEquals("receiving", ota(chunk(0, 3000))!!.getString("state"))
    // Resending the same first chunk yields a null result.
    assertNull(ota(chunk(0, 3000)))
    // The last 2000 bytes complete the 5000, after which the state reads verified.
    assertEquals("verified", ota(chunk(3000, 5000))!!.getString("state"))
    assertEquals("installed", ota(JSONObject().put("action", "install"))!!.getString("state"))
    assertEquals("2.4.0", terminal.firmware)
  }

  @Test
  fun aFragmentLostOnTheWayIsRebuiltFromTheParityPacket() {
    // The offer's answer holds the receiver's port under key 4.
    val receiver = InetSocketAddress("127.0.0.1", (terminal.wifi.offer(1)[4L] as Long).toInt())
    var sent = 0
    val lossy = object : DatagramSocket() {
      // Only the second datagram is dropped, so one fragment of the 3000-byte unit is lost.
      override fun send(packet: DatagramPacket) { if (++sent != 2) super.send(packet) }
    }
    val packetizer = H264UdpPacketizer(lossy, receiver)
    packetizer.send(H264AccessUnit(7, 1, 0, 800, 480, 1, ByteArray(3000) { it.toByte() }))
    packetizer.send(H264AccessUnit(7, 2, 0, 800, 480, 0, ByteArray(100)))
    // The test waits up to about 2 s for both units on stream 7, and exactly one fragment is
    // rebuilt.
    repeat(100) { if (terminal.wifi.receiver.frames[7] != 2) Thread.sleep(20) }
    assertEquals(2, terminal.wifi.receiver.frames[7])
    assertEquals(1, terminal.wifi.receiver.rebuilt)
  }
}

/*
 * Drives the navigation view and the trip store under Robolectric with a hand-built React context.
 * The tests check what the view shows, which events it sends to JavaScript, and what the trip
 * store keeps. setUp wires a CatalystInstance proxy that hands out main-thread queues and a
 * UIManager. That UIManager's event dispatcher appends each event's name and data to events, so
 * assertions compare plain strings. Helpers walk the visible text views, type into the single
 * search field, click by text prefix and inject GPS locations, each ending with idle so posted
 * work runs before the next step. The trip store answers on its own thread, so its promises are
 * collected under a lock and awaited by count.
 */
package net.valnolin.moto.amap

import android.Manifest
import android.net.ConnectivityManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.amap.api.navi.AMapNavi
import com.amap.api.navi.model.NaviInfo
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.CatalystInstance
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.UIManager
import com.facebook.react.bridge.queue.MessageQueueThreadSpec
import com.facebook.react.bridge.queue.ReactQueueConfigurationImpl
import com.facebook.react.bridge.queue.ReactQueueConfigurationSpec
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.events.Event
import com.facebook.react.uimanager.events.EventDispatcher
import java.time.Duration
import java.util.UUID
import net.valnolin.moto.R
import net.valnolin.moto.example.MotoExample.Companion.defaultValue
import net.valnolin.moto.example.MotoExample.Companion.proxy
import net.valnolin.moto.privacy.PrivacyConsent
import net.valnolin.moto.standin.VideoReceiver
import net.valnolin.moto.streaming.NavigationHudView
import net.valnolin.moto.streaming.NavigationStreamController
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AmapNavigationViewTest {
  private val app = RuntimeEnvironment.getApplication()
  private val events = mutableListOf<String>()
  private lateinit var view: AmapNavigationView

  @Before
  fun setUp() {
    PrivacyConsent.save(app, true)
    AmapSdkInitializer.initialize(app)
    // Streams to the loopback address, where the streaming test opens its receiver on
    // NavigationStreamController.PORT.
    NavigationStreamController.setTarget(app, "127.0.0.1")
    val dispatcher = proxy(EventDispatcher::class.java) { method, args ->
      if (method.name == "dispatchEvent") (args!![0] as Event<*>).let { event ->
        val data = Event::class.java.getDeclaredMethod("getEventData").apply { isAccessible = true }.invoke(event)
        events += event.eventName + (data as ReadableMap).toHashMap()
      }
      null
    }
    val uiManager = proxy(UIManager::class.java) { method, _ -> if (method.name == "getEventDispatcher") dispatcher else null }
    val react = BridgeReactContext(app)
    val main = MessageQueueThreadSpec.mainThreadSpec()
    // Both queues in the spec use the main thread, so Robolectric's main looper runs all module
    // and UI work. The handler rethrows, so a failure in queued work fails the test.
    val queues = ReactQueueConfigurationImpl.create(ReactQueueConfigurationSpec(main, main)) { throw it }
    react.initializeWithInstance(proxy(CatalystInstance::class.java) { method, _ ->
      when (method.name) {
        "getReactQueueConfiguration" -> queues
        "getFabricUIManager", "getJSIModule" -> uiManager
        else -> defaultValue(method.returnType)
      }
    })
    view = AmapNavigationView(ThemedReactContext(react, app, "Moto", -1)).apply { id = 2 }
  }

  @After
  fun tearDown() {
    // Disposes the view and stops navigation on the instance from getInstance, so a later test
    // does not start with navigation still running.
    view.dispose()
    AMapNavi.getInstance(app).stopNavi()
  }

  /** Runs the main looper, giving the trip store's worker thread time in between. */
  private fun idle(millis: Long = 0) {
    // Splits the clock advance into four equal steps with a real 30 ms sleep after each, then
    // drains. For example, idle(2_000) moves the looper clock 500 ms at a time and gives the
    // worker thread about 120 ms of real time in all.
    repeat(4) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis / 4))
      Thread.sleep(30)
    }
    shadowOf(Looper.getMainLooper()).idle()
  }

  /**
   * Collects visible text views depth-first in layout order. It skips hidden branches and every
   * view from the map SDK's package, so only this view's own labels are compared.
   */
  private fun texts(group: View = view): List<TextView> = when {
    group.visibility != View.VISIBLE || group.javaClass.name.startsWith("com.amap") -> emptyList()
    group is TextView -> listOf(group)
    group is ViewGroup -> (0 until group.childCount).flatMap { texts(group.getChildAt(it)) }
    else -> emptyList()
  }

  private fun string(id: Int, vararg args: Any): String = app.getString(id, *args)

  private fun shown() = texts().filter { it !is EditText }.map { it.text.toString() }

  private fun type(text: String) {
    // single() fails the test if the screen shows no search field or more than one.
    texts().filterIsInstance<EditText>().single().setText(text)
    idle()
  }

  private fun click(text: String) {
    // Clicks the first visible text that starts with the prefix, so a two-line result such as
    // 王府井大街 followed by its address can be matched by its first line.
    texts().first { it.text.startsWith(text) }.performClick()
    idle()
  }

  private fun fix(latitude: Double, longitude: Double, time: Long = System.currentTimeMillis()) {
    // The injected location has 5 m accuracy, a caller-chosen wall-clock time and the current
    // elapsed-realtime stamp. The two-second idle gives the view and the trip store time to react.
    shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
      this.latitude = latitude
      this.longitude = longitude
      accuracy = 5f
      this.time = time
      elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    })
    idle(2_000)
  }

  private fun open() {
    view.setActive(true)
    // Lays the view out at 1080 by 1920 pixels, then idles so that work posted while activating
    // has run before the first check.
    view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
    view.layout(0, 0, 1080, 1920)
    idle()
  }

  private fun promise(results: MutableList<Any?>) = proxy(Promise::class.java) { method, args ->
    synchronized(results) { results += if (method.name == "resolve") args?.firstOrNull() else "rejected" }
    null
  }

  /** The trip store answers on its own thread. */
  private fun answer(results: MutableList<Any?>, count: Int): Any? {
    // Polls every 20 ms for up to five seconds until at least count results exist, then returns
    // the count-th one, numbered from 1. If too few arrive, the index lookup throws and fails the
    // test.
    val deadline = System.currentTimeMillis() + 5_000
    while (synchronized(results) { results.size } < count && System.currentTimeMillis() < deadline) Thread.sleep(20)
    return synchronized(results) { results[count - 1] }
  }

  @Test
  fun searchListsPlacesSaysWhenNoneAndRemembersTheChosenOne() {
    open()
    val permission = string(R.string.amap_location_permission_message)
    val retry = string(R.string.amap_location_permission_continue)
    // Without location permission the view shows only the permission message and its retry button.
    assertEquals(listOf(permission, retry), shown())
    type("王府井")
    // A match shows a header and one result line holding the place name and, after a newline, its
    // district and area.
    assertEquals(listOf(string(R.string.amap_search_results), "王府井大街\n北京市东城区 王府井"), shown())
    type("火星")
    assertEquals(listOf(string(R.string.amap_no_destination_results)), shown())
    type("王府井")
    click("王府井大街")
    // The route waits for a fix, which needs location access first.
    assertEquals(listOf(permission, retry), shown())
    type("")
    // Clearing the query lists the place chosen earlier under the recent-destinations header.
    assertEquals(listOf(string(R.string.amap_recent_destinations), "王府井大街\n北京市东城区 王府井"), shown())
    // Offline the search fails with the SDK's code.
    shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
    type("国贸")
    assertEquals(listOf(string(R.string.amap_destination_search_failed_code, 1804)), shown())
  }

  @Test
  fun gpsNavigationRecordsTheTripWithItsOverviewAndReportsTheSession() {
    val user = UUID.randomUUID().toString()
    val results = mutableListOf<Any?>()
    // configure is the first call to settle, so it fills results[0], and answer() counts the later
    // calls on from 2.
    TripStore.initialize(app)
    TripStore.configure(JSONObject().put("userId", user).put("vehicleId", "7").put("bindingVersion", 1)
      .put("expiresAtMs", System.currentTimeMillis() + 3_600_000.0).toString(), promise(results))
    // Permission is granted and a location injected before the view opens, so the view does not
    // stop at the permission prompt seen in the first test.
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    fix(39.908722, 116.397499)
    open()
    type("王府井")
    click("王府井大街")
    // The route card shows distance and time as the planner formats them, here 1.3公里 and 6分钟.
    val route = string(R.string.amap_route_distance, "1.3公里") + "\n" + string(R.string.amap_route_time, "6分钟")
    assertEquals(listOf(string(R.string.amap_route_title), string(R.string.amap_route_name, string(R.string.amap_current_position), "王府井大街"),
      route, string(R.string.amap_route_refresh), string(R.string.amap_start_selected_route)), shown())
    click(string(R.string.amap_start_selected_route))
    idle(1_500)
    val start = System.currentTimeMillis()
    // The three locations after the start are stamped 5, 10 and 15 seconds later on the wall
    // clock; the size check below expects exactly these three as trip points.
    fix(39.9110, 116.4040, start + 5_000)
    fix(39.9130, 116.4080, start + 10_000)
    fix(39.9146, 116.4110, start + 15_000)
    idle()
    // Only two events were dispatched: the session starting, then ending.
    assertEquals(listOf("topNavigationSessionChange{active=true}", "topNavigationSessionChange{active=false}"), events)
    TripStore.pending(user, promise(results))
    // Result 2 is the pending trip. It holds all three points and an end time.
    val trip = (answer(results, 2) as ReadableMap).toHashMap()
    assertEquals(3, (trip["points"] as List<*>).size)
    assertNotNull(trip["endedAt"])
    TripStore.preview(trip["id"] as String, promise(results))
    // The preview resolves to a file path named after the trip id with a .jpg extension.
    assertTrue((answer(results, 3) as String).endsWith("${trip["id"]}.jpg"))
    // Points past the acknowledged count come in the next batch; a fully acknowledged finished trip is deleted.
    TripStore.acknowledge(user, trip["id"] as String, 2, false, false, promise(results))
    TripStore.pending(user, promise(results))
    val batch = (answer(results, 5) as ReadableMap).toHashMap()["points"] as List<*>
    // Sequences count from 0, so acknowledging 2 points covers sequences 0 and 1 and leaves only 2
    // pending.
    assertEquals(listOf(2), batch.map { ((it as Map<*, *>)["sequence"] as Number).toInt() })
    TripStore.acknowledge(user, trip["id"] as String, 3, true, false, promise(results))
    TripStore.pending(user, promise(results))
    // Results 4 to 6 are acknowledge, pending and acknowledge. After all 3 points are acknowledged
    // with the first flag true, pending resolves null.
    assertNull(answer(results, 7))
  }

  @Test
  fun anExpiryRefreshedBeforeAnAcknowledgementKeepsTheTripGoing() {
    val user = UUID.randomUUID().toString()
    val results = mutableListOf<Any?>()
    val now = System.currentTimeMillis()
    fun binding(expiresAt: Long) = JSONObject().put("userId", user).put("vehicleId", "7").put("bindingVersion", 1)
      .put("expiresAtMs", expiresAt).toString()
    TripStore.initialize(app)
    // The first binding expires 10 s from now, earlier than the point stamped at now + 20 s
    // further down.
    TripStore.configure(binding(now + 10_000), promise(results))
    TripStore.start()
    // point takes longitude before latitude, unlike fix().
    TripStore.point(116.3975, 39.9087, 5.0, 0.0, now + 1_000)
    // The binding is refreshed to an hour out before the acknowledgement and before the late
    // point. As a result the trip has no end time, and only sequence 1, the unacknowledged point,
    // is pending.
    TripStore.configure(binding(now + 3_600_000), promise(results))
    TripStore.pending(user, promise(results))
    // Result 3 follows the two configure answers.
    val id = (answer(results, 3) as ReadableMap).getString("id")!!
    TripStore.acknowledge(user, id, 1, false, false, promise(results))
    TripStore.point(116.4040, 39.9110, 5.0, 0.0, now + 20_000)
    TripStore.pending(user, promise(results))
    val trip = (answer(results, 5) as ReadableMap).toHashMap()
    assertNull(trip["endedAt"])
    assertEquals(listOf(1), (trip["points"] as List<*>).map { ((it as Map<*, *>)["sequence"] as Number).toInt() })
  }

  @Test
  fun aRouteThePlannerRefusesShowsItsCode() {
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    fix(22.5047, 113.943)
    open()
    type("王府井")
    click("王府井大街")
    // Shenzhen to Beijing is past the riding planner's reach.
    assertEquals(listOf(string(R.string.amap_route_failed, 20)), shown())
  }

  @Test
  fun demoNeedsAViewAndEndsWhenStoppedOrLeft() {
    val results = mutableListOf<Result<Unit>>()
    // While no view is active, starting the demo returns false and never calls back.
    assertFalse(AmapNavigationView.startDemoNavigation { results += it })
    open()
    assertTrue(AmapNavigationView.startDemoNavigation { results += it })
    idle()
    // The callback fires once, with success, after the main looper runs.
    assertEquals(listOf(Result.success(Unit)), results)
    assertEquals(2, AMapNavi.getInstance(app).naviType)
    // Without an activity to ask in, leaving goes straight to JavaScript.
    view.naviView!!.getChildAt(0).performClick()
    AmapNavigationView.stopActiveNavigation()
    assertEquals(listOf("topNavigationSessionChange{active=true}", "topLeaveNavigation{}",
      "topNavigationSessionChange{active=false}"), events)
  }

  @Test
  fun navigatingWithoutATerminalStreamsTheMapToTheStreamTarget() {
    val receiver = VideoReceiver(NavigationStreamController.PORT)
    try {
      open()
      AmapNavigationView.startDemoNavigation {}
      // Waits up to 50 rounds of idle(400), about 20 s of looper time, stopping once any frame has
      // arrived.
      repeat(50) { if (receiver.frames.isEmpty()) idle(400) }
      // The newest frame must be 1280 by 720 pixels, with its mjpeg flag false.
      assertEquals(listOf(1280, 720, false), receiver.last!!.run { listOf(width, height, mjpeg) })
    } finally {
      // Navigation is stopped and the receiver closed in finally, so the port is released even
      // when the wait or an assertion fails.
      AmapNavigationView.stopActiveNavigation()
      receiver.close()
    }
  }

  @Test
  fun hudShowsTheManeuverTheRestOfTheRouteAndGpsTroubleUntilNavigationEnds() {
    val hud = NavigationHudView(app)
    hud.showNavigationStarted()
    // A step distance of 250 shows as 250米. pathRetainDistance 12_345 m shows as 12.3公里, and
    // pathRetainTime 3_660 s, which is 61 minutes, shows as 1小时1分钟.
    hud.update(NaviInfo().apply { curStepRetainDistance = 250; iconType = 2; pathRetainDistance = 12_345; pathRetainTime = 3_660 })
    hud.updateGpsWeak(true)
    hud.updateGpsEnabled(false)
    // GPS off outranks a weak signal.
    assertEquals(listOf("250米 进入", "剩余 12.3公里 · 1小时1分钟", "GPS未开启"), texts(hud).map { it.text.toString() })
    hud.updateGpsEnabled(true)
    // With GPS back on, the last line falls back to the weak-signal warning.
    assertEquals("GPS信号弱", texts(hud).last().text)
    hud.hideNavigation()
    // Hiding navigation sets the HUD itself to GONE.
    assertEquals(View.GONE, hud.visibility)
  }
}

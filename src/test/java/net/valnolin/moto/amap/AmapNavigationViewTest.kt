package net.valnolin.moto.amap

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.amap.api.navi.AMapNavi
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
import net.valnolin.moto.streaming.NavigationStreamController
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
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
    view.dispose()
    AMapNavi.getInstance(app).stopNavi()
  }

  /** Runs the main looper, giving the trip store's worker thread time in between. */
  private fun idle(millis: Long = 0) {
    repeat(4) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis / 4))
      Thread.sleep(30)
    }
    shadowOf(Looper.getMainLooper()).idle()
  }

  private fun texts(group: View = view): List<TextView> = when {
    group.visibility != View.VISIBLE || group.javaClass.name.startsWith("com.amap") -> emptyList()
    group is TextView -> listOf(group)
    group is ViewGroup -> (0 until group.childCount).flatMap { texts(group.getChildAt(it)) }
    else -> emptyList()
  }

  private fun shown() = texts().filter { it !is EditText }.map { it.text.toString() }

  private fun type(text: String) {
    texts().filterIsInstance<EditText>().single().setText(text)
    idle()
  }

  private fun click(text: String) {
    texts().first { it.text.startsWith(text) }.performClick()
    idle()
  }

  private fun fix(latitude: Double, longitude: Double, time: Long = System.currentTimeMillis()) {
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
    view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
    view.layout(0, 0, 1080, 1920)
    idle()
  }

  private fun promise(results: MutableList<Any?>) = proxy(Promise::class.java) { method, args ->
    results += if (method.name == "resolve") args?.firstOrNull() else "rejected"
    null
  }

  @Test
  fun searchListsPlacesSaysWhenNoneAndRemembersTheChosenOne() {
    open()
    val permission = app.getString(R.string.amap_location_permission_message)
    val retry = app.getString(R.string.amap_location_permission_continue)
    assertEquals(listOf(permission, retry), shown())
    type("王府井")
    assertEquals(listOf("Search results", "王府井大街\n北京市东城区 王府井"), shown())
    type("火星")
    assertEquals(listOf(app.getString(R.string.amap_no_destination_results)), shown())
    type("王府井")
    click("王府井大街")
    // The route waits for a fix, which needs location access first.
    assertEquals(listOf(permission, retry), shown())
    type("")
    assertEquals(listOf("Recent destinations", "王府井大街\n北京市东城区 王府井"), shown())
  }

  @Test
  fun gpsNavigationRecordsTheTripWithItsOverviewAndReportsTheSession() {
    val user = UUID.randomUUID().toString()
    val results = mutableListOf<Any?>()
    TripStore.initialize(app)
    TripStore.configure(JSONObject().put("userId", user).put("vehicleId", "7").put("bindingVersion", 1)
      .put("expiresAtMs", System.currentTimeMillis() + 3_600_000.0).toString(), promise(results))
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    fix(39.908722, 116.397499)
    open()
    type("王府井")
    click("王府井大街")
    assertEquals(listOf("Routes", app.getString(R.string.amap_route_name, "Current position", "王府井大街"),
      "Distance: 1.3公里\nTime: 6分钟", "Refresh route", "Start selected route"), shown())
    click("Start selected route")
    idle(1_500)
    val start = System.currentTimeMillis()
    fix(39.9110, 116.4040, start + 5_000)
    fix(39.9130, 116.4080, start + 10_000)
    fix(39.9146, 116.4110, start + 15_000)
    idle()
    assertEquals(listOf("topNavigationSessionChange{active=true}", "topNavigationSessionChange{active=false}"), events)
    TripStore.pending(user, promise(results))
    idle()
    val trip = (results.last() as ReadableMap).toHashMap()
    assertEquals(3, (trip["points"] as List<*>).size)
    assertNotNull(trip["endedAt"])
    TripStore.preview(trip["id"] as String, promise(results))
    idle()
    assertTrue((results.last() as String).endsWith("${trip["id"]}.jpg"))
  }

  @Test
  fun demoNeedsAViewAndEndsWhenStoppedOrLeft() {
    val results = mutableListOf<Result<Unit>>()
    assertFalse(AmapNavigationView.startDemoNavigation { results += it })
    open()
    assertTrue(AmapNavigationView.startDemoNavigation { results += it })
    idle()
    assertEquals(listOf(Result.success(Unit)), results)
    assertEquals(2, AMapNavi.getInstance(app).naviType)
    // Without an activity to ask in, leaving goes straight to JavaScript.
    view.naviView!!.getChildAt(0).performClick()
    AmapNavigationView.stopActiveNavigation()
    assertEquals(listOf("topNavigationSessionChange{active=true}", "topLeaveNavigation{}",
      "topNavigationSessionChange{active=false}"), events)
  }
}

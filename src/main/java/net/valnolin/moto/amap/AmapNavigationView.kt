/*
 * Runs destination search, riding routes and navigation inside a React Native view built on the
 * AMap navigation SDK. setActive(true) creates the map and checks location permission and device
 * location. It then gets a position fix: a blank search box lists recent destinations, and typed
 * text lists input tips. Choosing a tip plans a riding route, and the rider picks one of the
 * returned routes and starts GPS navigation. The SDK reports results through a listener on its
 * shared AMapNavi instance. The counters searching, locating and generation let late callbacks
 * recognise that they are stale. The companion's views list lets static calls reach live views.
 */
package net.valnolin.moto.amap

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.location.LocationManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.text.Editable
import android.text.TextWatcher
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.location.LocationManagerCompat
import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationClient
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.model.LatLng
import com.amap.api.navi.AMapNavi
import com.amap.api.navi.AMapNaviView
import com.amap.api.navi.AMapNaviViewListener
import com.amap.api.navi.AMapNaviViewOptions
import com.amap.api.navi.AmapNaviType
import com.amap.api.navi.SimpleNaviListener
import com.amap.api.navi.enums.MapStyle
import com.amap.api.navi.enums.NaviType
import com.amap.api.navi.model.AMapCalcRouteResult
import com.amap.api.navi.model.AMapNaviLocation
import com.amap.api.navi.model.NaviLatLng
import com.amap.api.services.core.AMapException
import com.amap.api.services.core.LatLonPoint
import com.amap.api.services.help.Inputtips
import com.amap.api.services.help.InputtipsQuery
import com.amap.api.services.help.Tip
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.UiThreadUtil
import com.facebook.react.modules.core.PermissionAwareActivity
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.UIManagerHelper
import com.facebook.react.uimanager.events.Event
import kotlin.math.roundToInt
import net.valnolin.moto.R
import net.valnolin.moto.privacy.PrivacyConsent
import net.valnolin.moto.streaming.NavigationHudText
import net.valnolin.moto.streaming.NavigationStreamController
import net.valnolin.moto.terminal.TerminalService
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Destination search, riding route and navigation on the AMap navigation view. Every method runs on
 * the main thread; SDK and store callbacks are posted back to it.
 */
class AmapNavigationView(private val react: ThemedReactContext) : FrameLayout(react), LifecycleEventListener {
  /**
   * Every SDK, permission and location callback is posted through this handler, as are the
   * location and overview timeouts.
   */
  private val main = Handler(Looper.getMainLooper())
  private val density = resources.displayMetrics.density
  private val recents = RecentDestinationStore(react)
  /**
   * Rotates the my-location marker with the phone's heading. It is on only while the map shows
   * outside navigation: open and ended turn it on, and started and release turn it off.
   */
  private val heading = PhoneHeading(react) { naviView?.map?.setMyLocationRotateAngle(it) }
  private val panel = LinearLayout(react)
  private val search = EditText(react)
  private val status = TextView(react)
  private val retry = Button(react)
  private val tips = LinearLayout(react)
  private val route = LinearLayout(react)
  private val routeName = TextView(react)
  private val routes = LinearLayout(react)
  /**
   * The SDK's shared navigation instance. It is kept across release, so a reopened view finds the
   * same instance and does not add its listener a second time.
   */
  private var navi: AMapNavi? = null
  internal var naviView: AMapNaviView? = null
    private set
  /** Raised when a session starts or ends, so a late overview capture of another session is dropped. */
  internal var generation = 0
    private set
  private var locator: AMapLocationClient? = null
  /**
   * Raised on each location start, so the 15 s timeout of an earlier start does nothing to a later
   * client.
   */
  private var locating = 0
  /**
   * Set by a timeout; the next start then says it is retrying rather than getting the position.
   */
  private var timedOut = false
  /**
   * The last accepted position and the start of every route. It is null until the first fix within
   * 100 m, and release never resets it.
   */
  private var fix: LatLonPoint? = null
  /**
   * The ad code of the last fix, passed to input tips so results in that district come first; it
   * stays empty before any fix.
   */
  private var city = ""
  /**
   * The chosen tip. While it is null the tip list shows and route results are ignored.
   */
  private var destination: Tip? = null
  /**
   * The route id picked in the route list, or -1 when none is picked; the route panel shows only
   * when it is at least 0 and a destination is set.
   */
  private var selected = -1
  /**
   * Raised on each search; a tips answer is shown only if no newer search has started since.
   */
  private var searching = 0
  /**
   * Set around setText calls made by the code itself, so the text watcher does not start a search
   * for them.
   */
  private var quiet = false
  private var active = false
  private var disposed = false
  private var night = false
  private var asked = false
  private var navigating = false
  private var gps = false
  /**
   * The preview frame in pixels, in the order x, y, width, height.
   */
  private var frame: List<Int>? = null
  /**
   * The callback of a pending demo start. It is cleared before it is called, so it runs once, with
   * success in started or with failure.
   */
  private var demo: ((Result<Unit>) -> Unit)? = null
  /**
   * The only dialog this view keeps open; each new prompt dismisses the previous one first.
   */
  private var prompt: AlertDialog? = null

  private val listener = object : SimpleNaviListener() {
    override fun onCalculateRouteSuccess(result: AMapCalcRouteResult) = routed(result.routeid)

    override fun onCalculateRouteFailure(result: AMapCalcRouteResult) = routeFailed(result.errorCode)

    override fun onStartNavi(type: Int) = started(type)

    override fun onLocationChange(location: AMapNaviLocation) {
      // Only a GPS session is the rider's own ride; emulated positions are never recorded.
      if (!gps) return
      val coordinate = location.coord
      val accuracy = location.accuracy.toDouble()
      TripStore.point(coordinate.longitude, coordinate.latitude, accuracy, location.speed.toDouble(), location.time)
      observed(coordinate.longitude, coordinate.latitude, accuracy, location.time)
    }

    // The SDK can report a stop while a navigation is still active; the session ends only once
    // none is.
    override fun onStopNavi() {
      if (navi?.hasActiveNavigation() != true) ended()
    }

    override fun onEndEmulatorNavi() = ended()

    override fun onArriveDestination() = ended()
  }

  /**
   * Anything the navigation view reports here goes to leave(), which asks for confirmation before
   * leaving a live session.
   */
  private val viewListener = AMapNaviViewListener {
    leave()
    true
  }

  init {
    panel.orientation = LinearLayout.VERTICAL
    tips.orientation = LinearLayout.VERTICAL
    route.orientation = LinearLayout.VERTICAL
    routes.orientation = LinearLayout.VERTICAL
    panel.setBackgroundColor(Color.argb(0xE6, 0x20, 0x20, 0x20))
    search.hint = react.getString(R.string.amap_search_destination)
    search.setSingleLine()
    search.setTextColor(Color.WHITE)
    search.setHintTextColor(Color.LTGRAY)
    search.addTextChangedListener(object : TextWatcher {
      override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) = Unit
      override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) = Unit
      override fun afterTextChanged(text: Editable?) {
        // Every edit made by the user starts a new search, which also drops any chosen destination
        // and route.
        if (!quiet) search(text?.toString().orEmpty())
      }
    })
    retry.text = react.getString(R.string.amap_location_permission_continue)
    retry.setOnClickListener { checkLocation() }
    route.addView(text(react.getString(R.string.amap_route_title)))
    route.addView(routeName.also { style(it) })
    route.addView(routes)
    route.addView(LinearLayout(react).apply {
      addView(Button(react).apply { setText(R.string.amap_route_refresh); setOnClickListener { plan() } })
      addView(Button(react).apply { setText(R.string.amap_start_selected_route); setOnClickListener { startRoute() } })
    })
    listOf(search, style(status), retry, tips, route).forEach(panel::addView)
    addView(panel, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    // The view stays registered for host events and in views until dispose undoes both.
    react.addLifecycleEventListener(this)
    views += this
    // Hides the status line before the first message arrives.
    show(null)
    refresh()
  }

  fun setActive(value: Boolean) {
    // Repeated values and calls after dispose are ignored, so open and release always alternate.
    if (disposed || active == value) return
    active = value
    if (value) open() else release()
    refresh()
  }

  fun setColorScheme(value: String?) {
    night = value == "dark"
    // The streamed map gets the theme even when no view exists; open applies night to a view
    // created later.
    NavigationStreamController.setMapTheme(night)
    naviView?.let { view ->
      // The options are read, changed and assigned back so the view applies the new style.
      val options = view.viewOptions
      options.setMapStyle(if (night) MapStyle.NIGHT else MapStyle.DAY, "")
      view.viewOptions = options
    }
  }

  fun setTopInset(value: Double) {
    (panel.layoutParams as LayoutParams).topMargin = (value * density).roundToInt()
    panel.requestLayout()
  }

  /**
   * The map fills the view, or outside navigation the frame (x, y, width, height in dp) that the
   * JavaScript layout leaves for it.
   */
  fun setPreviewFrame(value: ReadableMap?) {
    // Each value is converted from dp to pixels. For example, a width of 200 at density 2.5
    // becomes 500 px.
    frame = value?.let { map -> listOf("x", "y", "width", "height").map { (map.getDouble(it) * density).roundToInt() } }
    refresh()
  }

  fun dispose() {
    if (disposed) return
    // release runs before disposed is set, so its cleanup still applies to a disposed view.
    release()
    disposed = true
    active = false
    views -= this
    react.removeLifecycleEventListener(this)
    navi?.removeAMapNaviListener(listener)
    // A GPS session still under way is closed in the trip store, because ended will no longer run
    // for this view.
    if (gps) TripStore.finish()
    // A pending demo is told it failed, so its caller is not left waiting.
    demo?.let { demo = null; it(failure(R.string.amap_navigation_start_failed)) }
  }

  override fun onHostResume() {
    naviView?.onResume()
    // Back from the permission prompt or the settings screen.
    if (fix == null) checkLocation()
  }

  override fun onHostPause() {
    naviView?.onPause()
  }

  override fun onHostDestroy() = dispose()

  /**
   * React Native lays out only its own views, so children added here are measured and laid out
   * on the next frame.
   */
  override fun requestLayout() {
    super.requestLayout()
    // Posted so that measuring uses this view's size as set for the current frame.
    post {
      measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY))
      layout(left, top, right, bottom)
    }
  }

  private fun open() {
    AmapSdkInitializer.initialize(react)
    // Without privacy consent no map or location work starts; only the status line shows.
    if (!PrivacyConsent.accepted(react)) return show(R.string.amap_sdk_init_failed)
    val instance = try {
      AMapNavi.getInstance(react.applicationContext)
    } catch (e: Exception) {
      return show(R.string.amap_navigation_init_failed)
    }
    // The listener is added only when the instance differs from the one already held, so reopening
    // never registers it twice.
    if (navi !== instance) instance.addAMapNaviListener(listener)
    navi = instance
    val options = AMapNaviViewOptions().apply {
      aMapNaviType = AmapNaviType.RIDE
      setMapStyle(if (night) MapStyle.NIGHT else MapStyle.DAY, "")
    }
    naviView = AMapNaviView(react, options).also { view ->
      view.onCreate(Bundle())
      view.setAMapNaviViewListener(viewListener)
      view.map.isMyLocationEnabled = true
      view.onResume()
      // Added at index 0, so the search panel draws above the map.
      addView(view, 0)
    }
    // If the SDK already has a session, the view goes straight to the navigating state. Otherwise
    // it restores the heading and the results for the current text, then checks location.
    if (instance.hasActiveNavigation()) started(instance.naviType) else {
      heading.setActive(true)
      search(search.text.toString())
      checkLocation()
    }
  }

  private fun release() {
    // Only the view's own objects are torn down; the SDK instance, its listener and the last fix
    // stay for the next open.
    prompt?.dismiss()
    prompt = null
    stopLocation()
    heading.setActive(false)
    naviView?.let { view ->
      removeView(view)
      view.onPause()
      view.onDestroy()
    }
    naviView = null
  }

  private fun refresh() {
    // The panel shows only while active and not navigating. The tip list and the route panel swap
    // on whether a destination is chosen.
    panel.visibility = if (active && !navigating) VISIBLE else GONE
    tips.visibility = if (destination == null) VISIBLE else GONE
    route.visibility = if (destination != null && selected >= 0) VISIBLE else GONE
    // During navigation the map fills the view. Outside it, the map uses the frame, for example x
    // 0, y 300, width 1080, height 900 px becomes margins 0 and 300 with that size.
    val bounds = frame?.takeIf { !navigating }
    naviView?.layoutParams = bounds?.let { (x, y, width, height) ->
      LayoutParams(width, height).apply { leftMargin = x; topMargin = y }
    } ?: LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
  }

  private fun show(message: Int?, vararg args: Any) {
    // A null message hides the status line. The retry button is always hidden here, so callers
    // that need it show it afterwards.
    status.text = message?.let { react.getString(it, *args) } ?: ""
    status.visibility = if (message == null) GONE else VISIBLE
    retry.visibility = GONE
  }

  private fun style(view: TextView): TextView = view.apply {
    setTextColor(Color.WHITE)
    val padding = (10 * density).toInt()
    setPadding(padding, padding / 2, padding, padding / 2)
  }

  private fun text(value: String) = style(TextView(react)).apply { text = value }

  private fun failure(message: Int, vararg args: Any) =
    Result.failure<Unit>(IllegalStateException(react.getString(message, *args)))

  private fun dispatch(event: (Int, Int) -> Event<*>) {
    // Events carry this view's React tag and surface; nothing is sent when no dispatcher is found.
    UIManagerHelper.getEventDispatcherForReactTag(react, id)?.dispatchEvent(event(UIManagerHelper.getSurfaceId(react), id))
  }

  private fun granted(permission: String) =
    react.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

  private fun checkLocation() {
    // Nothing is checked while the view is hidden, before the SDK is ready, or during navigation.
    if (!active || navi == null || navigating) return
    val fine = Manifest.permission.ACCESS_FINE_LOCATION
    val coarse = granted(Manifest.permission.ACCESS_COARSE_LOCATION)
    // The branches are tried in order: with fine location granted only the device's location
    // switch matters; a permanent refusal sends the rider to the app's settings; with coarse only,
    // precise location is requested; otherwise both permissions are requested.
    when {
      granted(fine) ->
        if (LocationManagerCompat.isLocationEnabled(react.getSystemService(LocationManager::class.java))) startLocation()
        else ask(R.string.amap_enable_device_location_first, R.string.common_open_settings) {
          settings(Settings.ACTION_LOCATION_SOURCE_SETTINGS, null)
        }
      // Once a request was refused for good, only the app's settings can grant it.
      asked && react.currentActivity?.shouldShowRequestPermissionRationale(fine) == false ->
        ask(if (coarse) R.string.amap_precise_location_required else R.string.amap_location_required_message, R.string.common_open_settings) {
          settings(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", react.packageName, null))
        }
      coarse -> ask(R.string.amap_precise_location_required, R.string.amap_grant_precise_location, ::request)
      else -> ask(R.string.amap_location_permission_message, R.string.amap_location_permission_action, ::request)
    }
  }

  /**
   * The message stays in the status line; cancelling leaves a button that checks again.
   */
  private fun ask(message: Int, action: Int, run: () -> Unit) {
    show(message)
    prompt?.dismiss()
    // Without an activity no dialog can show, so only the status text and the retry button remain.
    val activity = react.currentActivity ?: return run { retry.visibility = VISIBLE }
    prompt = AlertDialog.Builder(activity)
      .setTitle(R.string.amap_location_required_title)
      .setMessage(message)
      .setPositiveButton(action) { _, _ -> run() }
      .setNegativeButton(R.string.common_cancel) { _, _ -> retry.visibility = VISIBLE }
      .setCancelable(false)
      .show()
  }

  private fun request() {
    asked = true
    val permissions = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    (react.currentActivity as? PermissionAwareActivity)?.requestPermissions(permissions, REQUEST_LOCATION) { _, _, _ ->
      main.post { checkLocation() }
      true
    }
  }

  private fun settings(action: String, data: Uri?) {
    react.startActivity(Intent(action, data).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
  }

  private fun startLocation() {
    // Only one location client runs at a time; a second call while one is running does nothing.
    if (locator != null) return
    prompt?.dismiss()
    prompt = null
    val client = try {
      AMapLocationClient(react.applicationContext)
    } catch (e: Exception) {
      return show(R.string.amap_sdk_init_failed)
    }
    locator = client
    if (fix == null) show(if (timedOut) R.string.amap_location_retrying else R.string.amap_getting_current_position)
    // Each update is posted to the main thread and dropped once this client has been stopped or
    // replaced.
    client.setLocationListener { location -> main.post { if (locator === client) located(location) } }
    client.startLocation()
    val attempt = ++locating
    // Without a usable fix after 15 s the client stops, and the button starts it again.
    main.postDelayed({
      // The timeout acts only for the same start and the same client, and only while there is
      // still no fix.
      if (attempt == locating && locator === client && fix == null) {
        stopLocation()
        timedOut = true
        show(R.string.amap_location_timed_out)
        retry.visibility = VISIBLE
      }
    }, 15_000)
  }

  private fun stopLocation() {
    // The client is stopped and destroyed, and cleared so the next startLocation builds a fresh
    // one.
    locator?.stopLocation()
    locator?.onDestroy()
    locator = null
  }

  private fun located(location: AMapLocation?) {
    // Fixes worse than 100 m are not used, as the trip and vehicle stores reject them too.
    if (location == null || location.errorCode != 0 || location.accuracy !in 0f..100f) {
      // Status messages appear only before the first fix. A fix with no error but poor accuracy
      // reads as still locating; an error or a null fix reads as waiting for the SDK.
      if (fix == null) {
        show(if (location?.errorCode == 0) R.string.amap_locating_current_position else R.string.amap_waiting_for_sdk_location)
      }
      return
    }
    val first = fix == null
    fix = LatLonPoint(location.latitude, location.longitude)
    city = location.adCode.orEmpty()
    // Each accepted fix feeds the vehicle and weather stores, including fixes after the first.
    observed(location.longitude, location.latitude, location.accuracy.toDouble(), location.time)
    // Only the first fix clears the status, centres the map at zoom 16 and plans a route to a
    // destination picked while waiting. Later fixes never replan.
    if (!first) return
    show(null)
    naviView?.map?.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(location.latitude, location.longitude), 16f))
    plan()
  }

  private fun observed(longitude: Double, latitude: Double, accuracy: Double, time: Long) {
    // Both accepted fixes and GPS navigation positions reach the vehicle and weather stores
    // through this method.
    VehicleLocations.observe(longitude, latitude, accuracy, time)
    WeatherModule.location(longitude, latitude)
  }

  /**
   * A blank box lists the recent destinations; otherwise input tips, those in the fix's district
   * first. Only the answer to the latest text is shown.
   */
  private fun search(text: String) {
    val request = ++searching
    // Any new text drops the chosen destination and route, so a late route result no longer shows
    // its routes.
    destination = null
    selected = -1
    refresh()
    show(null)
    if (text.isBlank()) return list(R.string.amap_recent_destinations, recents.load())
    try {
      // The query is trimmed, and city narrows the results only once a fix has set it.
      Inputtips(react, InputtipsQuery(text.trim(), city)).apply {
        // Answers arrive on an SDK thread; posting them and comparing request with searching keeps
        // only the newest text's answer.
        setInputtipsListener { found, code -> main.post { if (request == searching) searched(found, code) } }
        requestInputtipsAsyn()
      }
    } catch (e: Exception) {
      // A request that throws at once clears the old tips and shows the exception's message, or a
      // generic text when it has none.
      tips.removeAllViews()
      show(R.string.amap_destination_search_failed, e.message ?: react.getString(R.string.common_unknown_error))
    }
  }

  private fun searched(found: List<Tip>?, code: Int) {
    // Tips without a point (categories, bus lines) cannot be routed to.
    val places = if (code == AMapException.CODE_AMAP_SUCCESS) found.orEmpty().filter { it.point != null } else emptyList()
    list(R.string.amap_search_results, places)
    // After a failure code the list is already empty, so the code is shown in place of the
    // no-results message.
    when {
      code != AMapException.CODE_AMAP_SUCCESS -> show(R.string.amap_destination_search_failed_code, code)
      places.isEmpty() -> show(R.string.amap_no_destination_results)
    }
  }

  private fun list(header: Int, items: List<Tip>) {
    tips.removeAllViews()
    // An empty list shows no header either.
    if (items.isEmpty()) return
    tips.addView(text(react.getString(header)).apply { alpha = 0.6f })
    for (tip in items) {
      // District and address are joined, leaving out blank ones. For example, name Station,
      // district D and a blank address give Station on the first line and D on the second.
      val detail = listOfNotNull(tip.district, tip.address).filter { it.isNotBlank() }.joinToString(" ")
      tips.addView(text(if (detail.isEmpty()) tip.name else "${tip.name}\n$detail").apply { setOnClickListener { choose(tip) } })
    }
  }

  private fun choose(tip: Tip) {
    recents.record(tip)
    // The tip's name is set quietly, so the box does not start a search that would clear the
    // destination being chosen.
    quiet = true
    search.setText(tip.name)
    quiet = false
    tips.removeAllViews()
    destination = tip
    // If no fix exists yet, plan waits, and the first fix in located calls it again.
    plan()
  }

  private fun plan() {
    // Tips without a point are filtered out of search results, but a recent destination could
    // still lack one; then nothing is planned.
    val target = destination?.point ?: return
    val from = fix ?: return run {
      show(R.string.amap_waiting_for_location)
      checkLocation()
    }
    show(null)
    // A true result means only that the request was accepted. Routes arrive later through routed
    // or routeFailed.
    val requested = navi?.calculateRideRoute(NaviLatLng(from.latitude, from.longitude), NaviLatLng(target.latitude, target.longitude))
    if (requested != true) show(R.string.amap_route_request_rejected)
  }

  private fun routed(ids: IntArray) {
    val instance = navi ?: return
    // While a demo is pending, every route result belongs to it. Its first route is started as an
    // emulated ride, and started completes the demo once the SDK reports that the ride began.
    demo?.let { done ->
      if (ids.isEmpty() || !instance.selectRouteId(ids[0]) || !instance.startNavi(NaviType.EMULATOR)) {
        demo = null
        done(failure(R.string.amap_navigation_start_failed))
      }
      return
    }
    // Results are ignored after the destination was dropped, during navigation, or when the list
    // is empty.
    if (destination == null || navigating || ids.isEmpty()) return
    // The first route is preselected, so the rider can start at once.
    selected = ids[0]
    instance.selectRouteId(selected)
    showRoutes(ids)
  }

  private fun routeFailed(code: Int) {
    val done = demo
    if (done != null) {
      demo = null
      done(failure(R.string.amap_route_failed, code))
    } else if (destination != null) show(R.string.amap_route_failed, code)
  }

  private fun showRoutes(ids: IntArray) {
    routeName.text = react.getString(
      R.string.amap_route_name,
      react.getString(R.string.amap_current_position),
      destination?.name.orEmpty(),
    )
    routes.removeAllViews()
    for (id in ids) {
      // Ids for which the SDK has no path are left out of the list.
      val path = navi?.naviPaths?.get(id) ?: continue
      val distance = react.getString(R.string.amap_route_distance, NavigationHudText.formatDistance(path.allLength))
      val time = react.getString(R.string.amap_route_time, NavigationHudText.formatDuration(path.allTime))
      routes.addView(text("$distance\n$time").apply {
        isSelected = id == selected
        // Only the selected route is tinted; every tap rebuilds the whole list, so exactly one
        // stays highlighted.
        setBackgroundColor(if (isSelected) Color.argb(0x66, 0x1A, 0x84, 0xFF) else Color.TRANSPARENT)
        setOnClickListener {
          selected = id
          navi?.selectRouteId(id)
          showRoutes(ids)
        }
      })
    }
    refresh()
  }

  private fun startRoute() {
    val instance = navi ?: return
    // The selection is applied again right before starting. On success, the session state changes
    // when the SDK calls onStartNavi, not here.
    if (selected < 0 || !instance.selectRouteId(selected) || !instance.startNavi(NaviType.GPS)) {
      show(R.string.amap_navigation_start_failed)
    }
  }

  private fun startDemo(done: (Result<Unit>) -> Unit) {
    val instance = navi ?: return done(failure(R.string.amap_sdk_init_failed))
    // Only one demo runs at a time, and never during a session; either case fails at once rather
    // than waiting.
    if (navigating || demo != null) return done(failure(R.string.amap_navigation_start_failed))
    demo = done
    instance.setEmulatorNaviSpeed(DEMO_SPEED)
    // A rejected request fails the demo at once; an accepted one ends in routed or routeFailed.
    if (!instance.calculateRideRoute(DEMO_START, DEMO_END)) {
      demo = null
      done(failure(R.string.amap_route_request_rejected))
    }
  }

  private fun started(type: Int) {
    if (navigating) return
    navigating = true
    // Raising generation makes any overview capture still running from an earlier session stale.
    generation += 1
    gps = type == NaviType.GPS
    prompt?.dismiss()
    heading.setActive(false)
    NavigationForegroundService.start(react, type)
    NavigationStreamController.onNavigationStarted(react)
    TerminalService.mapLocation(react)
    if (gps) {
      val session = generation
      // The trip store calls back with the new trip's id, and the overview capture for this
      // session is then scheduled on the main thread.
      TripStore.start { id -> main.post { captureOverview(session, id) } }
    }
    refresh()
    dispatch { surface, tag -> AmapNavigationSessionChangeEvent(surface, tag, true) }
    // A pending demo succeeds once its emulated ride has started.
    demo?.let { demo = null; it(Result.success(Unit)) }
  }

  private fun ended() {
    // Later calls, for example from stopActiveNavigation on a view with no session, do nothing.
    if (!navigating) return
    navigating = false
    generation += 1
    if (gps) TripStore.finish()
    gps = false
    // The heading resumes only if the map is still shown, since ended can run after release.
    heading.setActive(naviView != null)
    quiet = true
    search.setText("")
    quiet = false
    // Clearing the box quietly and then searching blank both shows the recent destinations and
    // resets the destination and the route.
    search("")
    dispatch { surface, tag -> AmapNavigationSessionChangeEvent(surface, tag, false) }
  }

  /**
   * The trip's picture is the route overview, taken once the map has drawn it; after 6 s the
   * capture gives up without one.
   */
  private fun captureOverview(session: Int, tripId: String) {
    val view = naviView ?: return
    // A capture belonging to an ended or later session is dropped before the map is touched.
    if (session != generation) return
    view.displayOverview()
    val completed = AtomicBoolean()
    val listener = TripOverviewScreenshotListener(completed, this, session, tripId, view)
    // The screenshot is taken 1 s after the overview is shown, unless the capture already
    // finished. The 6 s call finishes with no picture if nothing finished it earlier. Both paths
    // share completed.
    main.postDelayed({ if (!completed.get()) view.map.getMapScreenShot(listener) }, 1_000)
    main.postDelayed({ finishTripOverviewCapture(completed, this, session, tripId, view, null) }, 6_000)
  }

  private fun leave() {
    val activity = react.currentActivity
    // Outside navigation, or without an activity to show a dialog, the leave event is sent at
    // once.
    if (!navigating || activity == null) return dispatch { surface, tag -> AmapLeaveNavigationEvent(surface, tag) }
    prompt?.dismiss()
    prompt = AlertDialog.Builder(activity)
      .setTitle(R.string.amap_continue_in_background)
      .setMessage(R.string.amap_continue_in_background_description)
      .setPositiveButton(R.string.amap_continue_in_background) { _, _ ->
        dispatch { surface, tag -> AmapLeaveNavigationEvent(surface, tag) }
      }
      .setNegativeButton(R.string.common_cancel, null)
      .show()
  }

  companion object {
    private const val REQUEST_LOCATION = 4_210
    private const val DEMO_SPEED = 60
    private val DEMO_START = NaviLatLng(39.908823, 116.397470)
    private val DEMO_END = NaviLatLng(39.923880, 116.403490)
    /**
     * Live views in creation order, added in init and removed in dispose.
     */
    private val views = mutableListOf<AmapNavigationView>()

    fun stopActiveNavigation() {
      // Views with no session return at once from ended.
      views.toList().forEach { it.ended() }
    }

    /**
     * Emulates a ride from DEMO_START to DEMO_END on the first view that shows the map.
     */
    fun startDemoNavigation(done: (Result<Unit>) -> Unit): Boolean {
      // When no view shows a map, this returns false and done is never called.
      val view = views.firstOrNull { it.naviView != null } ?: return false
      view.startDemo(done)
      return true
    }
  }
}

/**
 * Ends an overview capture once, from the screenshot or the timeout: the picture is saved only
 * while the same session still shows on the same view, which then follows the rider again.
 */
internal fun finishTripOverviewCapture(
  completed: AtomicBoolean,
  owner: AmapNavigationView,
  generation: Int,
  tripId: String,
  view: AMapNaviView,
  bitmap: Bitmap?,
) {
  UiThreadUtil.runOnUiThread {
    // Both callers run on the UI thread, so this check and the set that follows let only the first
    // of the screenshot or the timeout proceed.
    if (completed.get()) return@runOnUiThread
    completed.set(true)
    // A new session or a replaced map view drops the picture and leaves the camera alone.
    if (owner.generation != generation || owner.naviView !== view) return@runOnUiThread
    // A null bitmap, as on the timeout, saves nothing but still returns the camera to following
    // the rider.
    bitmap?.let { TripStore.savePreview(tripId, it) }
    view.recoverLockMode()
  }
}

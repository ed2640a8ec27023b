/*
 * Shows AMap content on a secondary Display. In preview mode it shows a plain map that follows the
 * device location. Otherwise it shows a ride-navigation view with a HUD overlay, and the HUD is
 * driven by AMapNavi listener callbacks. Showing the presentation runs onCreate, which builds one
 * of the two view trees. resumeMap starts rendering, and releaseMap tears everything down once and
 * dismisses the presentation. After release, the shared released flag turns every public method
 * into a no-op. The initial day or night style comes from NavigationStreamController.nightMap, and
 * setMapTheme switches it later.
 */
package net.valnolin.moto.streaming

import android.app.Presentation
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.os.Bundle
import android.view.Display
import android.view.Gravity
import android.widget.FrameLayout
import com.amap.api.maps.AMap
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.MapView
import com.amap.api.maps.model.MyLocationStyle
import com.amap.api.navi.AMapNavi
import com.amap.api.navi.AMapNaviView
import com.amap.api.navi.AMapNaviViewOptions
import com.amap.api.navi.AmapNaviType
import com.amap.api.navi.SimpleNaviListener
import com.amap.api.navi.enums.MapStyle
import com.amap.api.navi.model.NaviInfo
import kotlin.math.roundToInt
import net.valnolin.moto.R
import net.valnolin.moto.amap.hasActiveNavigation

/**
 * preview decides which view tree is built. terminalVideo changes only the navigation view's
 * framing and car icon.
 */
internal class AmapVirtualDisplayPresentation(
    outerContext: Context,
    display: Display,
    private val renderFps: Int,
    private val terminalVideo: Boolean = false,
    private val preview: Boolean = false,
) : Presentation(outerContext, display, R.style.AppTheme) {

    /**
     * The navigation instance is taken from the application context, not from this presentation's
     * display context.
     */
    private val navi by lazy { AMapNavi.getInstance(context.applicationContext) }
    /**
     * naviView and navigationHud are set only in non-preview onCreate, so every other use checks
     * isInitialized first.
     */
    private lateinit var naviView: AMapNaviView
    private lateinit var navigationHud: NavigationHudView
    private var homeMap: MapView? = null
    /**
     * Records whether onResume ran, so release calls onPause only when one is owed.
     */
    private var resumed = false
    /**
     * One-way flag: once set, resume, theme and HUD updates are ignored.
     */
    private var released = false

    /**
     * Every callback goes through updateHud, which posts the change onto naviView's thread instead
     * of touching the HUD directly.
     */
    private val naviListener = object : SimpleNaviListener() {
        override fun onStartNavi(type: Int) {
            updateHud { showNavigationStarted() }
        }

        override fun onNaviInfoUpdate(info: NaviInfo) {
            updateHud { update(info) }
        }

        override fun onManeuverInfoUpdate(iconType: Int, iconBitmap: Bitmap?) {
            updateHud { updateManeuver(iconType, iconBitmap) }
        }

        override fun onGpsOpenStatus(enabled: Boolean) {
            updateHud { updateGpsEnabled(enabled) }
        }

        override fun onGpsSignalWeak(weak: Boolean) {
            updateHud { updateGpsWeak(weak) }
        }

        // Stopping, ending emulation and arriving all hide the HUD.
        override fun onStopNavi() {
            updateHud { hideNavigation() }
        }

        override fun onEndEmulatorNavi() {
            updateHud { hideNavigation() }
        }

        override fun onArriveDestination() {
            updateHud { hideNavigation() }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Preview returns before the listener is registered, so no HUD exists or receives updates
        // in that mode.
        if (preview) {
            createHomeMap()
            return
        }
        naviView = createNaviView()
        showNaviView()
        naviView.map.setRenderFps(renderFps)
        navi.addAMapNaviListener(naviListener)
        // Covers navigation that is already active when the presentation is created, so the HUD
        // doesn't wait for a later onStartNavi.
        if (navi.hasActiveNavigation()) {
            navigationHud.showNavigationStarted()
        }
    }

    fun resumeMap() {
        if (released) return
        if (preview) {
            homeMap?.onResume()
            resumed = true
            return
        }
        // Calling this before onCreate has built the navigation view does nothing.
        if (!::naviView.isInitialized) return
        // Render fps is applied again after onResume.
        naviView.onResume()
        resumed = true
        naviView.map.setRenderFps(renderFps)
    }

    fun releaseMap() {
        if (released) return
        // Set before any teardown so a repeated call returns at once and posted HUD actions are
        // skipped.
        released = true
        if (preview) {
            homeMap?.let { map ->
                runCatching { map.map.isMyLocationEnabled = false }
                if (resumed) runCatching { map.onPause() }
                runCatching { map.onDestroy() }
            }
            homeMap = null
            if (isShowing) {
                runCatching { dismiss() }
            }
            return
        }
        // The listener is removed before the view is destroyed so no new HUD updates are queued.
        navi.removeAMapNaviListener(naviListener)
        if (::naviView.isInitialized) {
            if (resumed) runCatching { naviView.onPause() }
            resumed = false
            runCatching { naviView.onDestroy() }
        }
        if (isShowing) {
            runCatching { dismiss() }
        }
    }

    fun setMapTheme(night: Boolean) {
        if (released) return
        // homeMap is null outside preview, so this line only affects the preview map.
        homeMap?.map?.mapType = if (night) AMap.MAP_TYPE_NIGHT else AMap.MAP_TYPE_NORMAL
        if (::naviView.isInitialized) {
            // The options are read, changed and assigned back; assigning them back is what hands
            // the new style to the view.
            val viewOptions = naviView.viewOptions
            viewOptions.setMapStyle(if (night) MapStyle.NIGHT else MapStyle.DAY, "")
            naviView.viewOptions = viewOptions
        }
    }

    private fun createHomeMap() {
        homeMap = MapView(context).also { map ->
            map.onCreate(Bundle())
            setContentView(map)
            map.map.apply {
                // The theme at creation comes from shared controller state; setMapTheme handles
                // later changes.
                mapType = if (NavigationStreamController.nightMap) {
                    AMap.MAP_TYPE_NIGHT
                } else {
                    AMap.MAP_TYPE_NORMAL
                }
                setRenderFps(renderFps)
                moveCamera(CameraUpdateFactory.zoomTo(17f))
                uiSettings.isZoomControlsEnabled = false
                uiSettings.isCompassEnabled = false
                // Follow mode with a 2000 ms location interval keeps the camera on the device at
                // zoom 17.
                setMyLocationStyle(
                    MyLocationStyle()
                        .myLocationType(MyLocationStyle.LOCATION_TYPE_FOLLOW)
                        .interval(2000)
                        .showMyLocation(true),
                )
                isMyLocationEnabled = true
            }
        }
    }

    private fun createNaviView(): AMapNaviView {
        val options = AMapNaviViewOptions().apply {
            aMapNaviType = AmapNaviType.RIDE
            setMapStyle(
                if (NavigationStreamController.nightMap) {
                    MapStyle.NIGHT
                } else {
                    MapStyle.DAY
                },
                "",
            )
            setNaviMode(0)
            isAutoDisplayOverview = false
            setAutoDrawRoute(true)
            setAutoLockCar(true)
            // Fixed framing for terminal video.
            if (terminalVideo) {
                // Auto zoom is turned off and zoom is fixed at 16, with the car placed off-centre
                // toward the lower part of the view by the 0.5 and 0.74 ratios.
                setAutoChangeZoom(false)
                zoom = 16
                setPointToCenter(0.5, 0.74)
                setCarBitmap(positionIcon())
            }
            isTrafficLine = true
            isTrafficLayerEnabled = true
            isLayoutVisible = false
            isNaviArrowVisible = true
            setSettingMenuEnabled(false)
            isTrafficBarEnabled = false
            setRouteListButtonShow(false)
            isSecondActionVisible = false
            setNaviStatusBarEnabled(false)
            setRefreshButtonEnabled(false)
            setShowNaviPopTips(false)
            setStopTtsWhenNaviExit(true)
        }
        return AMapNaviView(context, options).apply {
            setBackgroundColor(Color.BLACK)
        }
    }

    /**
     * Draws a 32x32 upward-pointing arrowhead. The same path is filled blue, then drawn again with
     * a 2 px white stroke as an outline.
     */
    private fun positionIcon(): Bitmap {
        val size = 32
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val path = Path().apply {
            moveTo(16f, 2f)
            lineTo(28f, 29f)
            lineTo(16f, 23f)
            lineTo(4f, 29f)
            close()
        }
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.rgb(0x1A, 0x84, 0xFF)
        }
        canvas.drawPath(path, paint)
        paint.apply {
            color = Color.WHITE
            style = Paint.Style.STROKE
            strokeWidth = 2f
        }
        canvas.drawPath(path, paint)
        return bitmap
    }

    private fun showNaviView() {
        // The navigation view fills the container. The HUD is added afterwards, so it draws on top
        // in the top-start corner.
        val container = FrameLayout(context).also { it.addView(naviView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)) }
        navigationHud = NavigationHudView(context)
        // The HUD width is 46% of the display width. For example, 1280 px gives 588.8, which
        // rounds to 589 px.
        val hudWidth = (context.resources.displayMetrics.widthPixels * HUD_WIDTH_RATIO).roundToInt()
        container.addView(
            navigationHud,
            FrameLayout.LayoutParams(
                hudWidth,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.TOP or Gravity.START,
            ).apply {
                topMargin = scaledPx(HUD_MARGIN_AT_720)
                leftMargin = topMargin
            },
        )
        setContentView(container)
        // onCreate runs after setContentView has attached the view, and the map settings below are
        // applied after onCreate.
        naviView.onCreate(Bundle())
        naviView.map.apply {
            mapType = AMap.MAP_TYPE_NAVI
            isTrafficEnabled = true
            uiSettings.isCompassEnabled = true
            uiSettings.isScaleControlsEnabled = true
            uiSettings.isZoomControlsEnabled = false
        }
    }

    /**
     * Scales a pixel value defined for a 720 px-high display to the actual height. For example, 14
     * at a height of 1080 gives 14*1080/720 = 21 px.
     */
    private fun scaledPx(valueAt720: Int): Int =
        (valueAt720 * context.resources.displayMetrics.heightPixels / 720f).roundToInt()

    private fun updateHud(action: NavigationHudView.() -> Unit) {
        // Drops updates that arrive before the views exist or after release.
        if (released || !::naviView.isInitialized || !::navigationHud.isInitialized) return
        naviView.post {
            // Checked again inside the posted block because release can happen between posting and
            // running.
            if (!released && ::navigationHud.isInitialized) {
                navigationHud.action()
            }
        }
    }

    companion object {
        /**
         * The ratio applies to display width, and the margin is given at 720 px height and scaled
         * by scaledPx.
         */
        private const val HUD_WIDTH_RATIO = 0.46f
        private const val HUD_MARGIN_AT_720 = 14
    }
}

/*
 * A vertical panel with a row of maneuver icon and text, a line for the remaining route, and a GPS
 * warning line. Callers show it when navigation starts, feed it NaviInfo updates, maneuver icons
 * and the two GPS flags, and hide it when navigation ends. Hiding it also resets its text and
 * flags. The GPS line is drawn from both flags together.
 */
package net.valnolin.moto.streaming

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.amap.api.navi.model.NaviInfo

/**
 * The maneuver, remaining route and GPS state drawn over the streamed map; hidden outside
 * navigation.
 */
internal class NavigationHudView(context: Context) : LinearLayout(context) {
    private val icon = ImageView(context)
    private val maneuver = TextView(context)
    private val remaining = TextView(context)
    private val gps = TextView(context)
    /**
     * The two flags are kept apart so that each update redraws the GPS line from both.
     */
    private var gpsEnabled = true
    private var gpsWeak = false

    init {
        orientation = VERTICAL
        visibility = GONE
        setBackgroundColor(Color.argb(0xCC, 0x10, 0x10, 0x10))
        val padding = (12 * resources.displayMetrics.density).toInt()
        setPadding(padding, padding, padding, padding)
        addView(LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            // The icon is square, four paddings wide; with a 12 dp padding that is 48 dp.
            addView(icon, LayoutParams(padding * 4, padding * 4))
            addView(maneuver)
        })
        addView(remaining)
        addView(gps)
        maneuver.textSize = 22f
        remaining.textSize = 16f
        gps.textSize = 14f
        maneuver.setTextColor(Color.WHITE)
        remaining.setTextColor(Color.WHITE)
        gps.setTextColor(Color.YELLOW)
        icon.visibility = GONE
        gps.visibility = GONE
    }

    fun showNavigationStarted() {
        visibility = VISIBLE
    }

    fun update(info: NaviInfo) {
        // An update also makes the panel visible, so it shows even if showNavigationStarted was
        // missed.
        visibility = VISIBLE
        // The current step's remaining distance is followed by the action text for the icon type.
        // The second line has the route's remaining distance and time.
        maneuver.text = "${NavigationHudText.formatDistance(info.curStepRetainDistance)} " +
            NavigationHudText.maneuverAction(info.iconType)
        remaining.text = "剩余 ${NavigationHudText.formatDistance(info.pathRetainDistance)} · " +
            NavigationHudText.formatDuration(info.pathRetainTime)
    }

    fun updateManeuver(iconType: Int, iconBitmap: Bitmap?) {
        icon.setImageBitmap(iconBitmap)
        icon.contentDescription = NavigationHudText.maneuverAction(iconType)
        // A null bitmap hides the icon rather than leaving an empty space.
        icon.visibility = if (iconBitmap == null) GONE else VISIBLE
    }

    fun updateGpsEnabled(enabled: Boolean) {
        gpsEnabled = enabled
        showGps()
    }

    fun updateGpsWeak(weak: Boolean) {
        gpsWeak = weak
        showGps()
    }

    /**
     * GPS off outranks a weak signal.
     */
    private fun showGps() {
        // Both flags in their normal state give empty text, which hides the line.
        gps.text = if (!gpsEnabled) "GPS未开启" else if (gpsWeak) "GPS信号弱" else ""
        gps.visibility = if (gps.text.isEmpty()) GONE else VISIBLE
    }

    /**
     * Clears everything, so the next session starts without the last one's GPS state.
     */
    fun hideNavigation() {
        visibility = GONE
        maneuver.text = ""
        remaining.text = ""
        updateManeuver(0, null)
        // gpsEnabled is set directly, so the updateGpsWeak call that follows redraws the line once
        // for both flags.
        gpsEnabled = true
        updateGpsWeak(false)
    }
}

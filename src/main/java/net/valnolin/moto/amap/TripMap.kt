/*
 * Shows a recorded trip on an AMap MapView inside a React Native view. points redraws the trip: it
 * splits the track into polylines wherever the time gap exceeds a minute, marks the ends, and
 * moves the camera after layout. The disposed flag lets dispose run only once and stops later
 * lifecycle calls and posted camera moves from reaching the destroyed map.
 */
package net.valnolin.moto.amap

import android.graphics.Color
import android.widget.FrameLayout
import com.amap.api.maps.AMap
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.MapView
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.LatLngBounds
import com.amap.api.maps.model.MarkerOptions
import com.amap.api.maps.model.PolylineOptions
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.uimanager.ThemedReactContext
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

class TripMap(private val react: ThemedReactContext) : FrameLayout(react), LifecycleEventListener {
    private val map = MapView(react)
    private var disposed = false

    init {
        // No saved state is restored. The map is created and resumed at once instead of waiting
        // for the first onHostResume.
        map.onCreate(null)
        addView(map, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        map.map.isMyLocationEnabled = false
        map.map.setRenderFps(10)
        map.map.uiSettings.isZoomControlsEnabled = false
        react.addLifecycleEventListener(this)
        map.onResume()
    }

    fun theme(value: String?) {
        map.map.mapType = if (value == "dark") AMap.MAP_TYPE_NIGHT else AMap.MAP_TYPE_NORMAL
    }

    fun points(values: ReadableArray?) {
        // Each call starts from an empty map, so a new points prop replaces the old polylines and
        // markers.
        map.map.clear()
        val count = values?.size() ?: 0
        if (count == 0) return

        val bounds = LatLngBounds.Builder()
        var segment = mutableListOf<LatLng>()
        val positions = mutableListOf<LatLng>()
        var previousTimestamp = 0L
        val formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }

        fun draw() {
            // A single-point segment draws no line, but its point still counts toward the markers
            // and the bounds.
            if (segment.size > 1) {
                map.map.addPolyline(
                    PolylineOptions()
                        .addAll(segment)
                        .width(10f)
                        .color(Color.rgb(16, 168, 168))
                )
            }
        }

        for (index in 0 until count) {
            val point = values?.getMap(index) ?: continue
            val latLng = LatLng(point.getDouble("latitude"), point.getDouble("longitude"))
            val timestamp = runCatching {
                // Only the first 19 characters are parsed, as UTC, so fractional seconds and
                // offsets are ignored. A missing or unparsable value gives 0.
                formatter.parse(point.getString("recordedAt")!!.substring(0, 19))!!.time
            }.getOrDefault(0L)
            // A gap of more than a minute starts a new polyline segment.
            if (previousTimestamp > 0L && timestamp - previousTimestamp > 60_000L) {
                draw()
                segment = mutableListOf()
            }
            segment.add(latLng)
            positions.add(latLng)
            bounds.include(latLng)
            previousTimestamp = timestamp
        }
        draw()
        if (positions.isEmpty()) return

        fun addStartMarker(point: LatLng) {
            map.map.addMarker(
                MarkerOptions()
                    .position(point)
                    .icon(BitmapDescriptorFactory.defaultMarker(180f))
            )
        }
        addStartMarker(positions.first())
        // The start uses hue 180 and the end the default marker. A one-point trip gets only the
        // start marker.
        if (positions.size > 1) map.map.addMarker(MarkerOptions().position(positions.last()))

        // Move the camera once the view has been laid out.
        post {
            // The runnable can run after dispose, so it checks the flag before it touches the map.
            if (disposed) return@post
            // Several points are fitted to their bounds with a padding of 64. A single point gets
            // a fixed zoom of 14.
            map.map.moveCamera(
                if (positions.size > 1) CameraUpdateFactory.newLatLngBounds(bounds.build(), 64)
                else CameraUpdateFactory.newLatLngZoom(positions.first(), 14f)
            )
        }
    }

    override fun onHostResume() {
        if (!disposed) map.onResume()
    }

    override fun onHostPause() {
        if (!disposed) map.onPause()
    }

    override fun onHostDestroy() {
        dispose()
    }

    fun dispose() {
        // Both onHostDestroy and the manager's view drop call this, so a second call returns at
        // once.
        if (disposed) return
        disposed = true
        react.removeLifecycleEventListener(this)
        map.onPause()
        map.onDestroy()
    }
}

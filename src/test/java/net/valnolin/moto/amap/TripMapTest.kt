/*
 * Renders trips through the MotoTripMap view manager from the package, then reads the result back
 * from the map's text form. The tests check polylines, markers, camera position and map type. Each
 * test instance creates one view and sets it as an activity's content, so the map is attached.
 * Props go through updateProperties as a key-value map. The main looper is drained afterwards
 * unless a test needs queued work left pending.
 */
package net.valnolin.moto.amap

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import com.amap.api.maps.AMap
import com.amap.api.maps.MapView
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.uimanager.ReactStylesDiffMap
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.ViewManager
import net.valnolin.moto.nativebridge.MotoNativePackage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TripMapTest {
  private val app = RuntimeEnvironment.getApplication()
  private val react = BridgeReactContext(app)
  @Suppress("UNCHECKED_CAST")
  private val manager = MotoNativePackage().createViewManagers(react).first { it.name == "MotoTripMap" } as ViewManager<View, *>
  private val view = manager.createView(2, ThemedReactContext(react, app, "Moto", -1), null, null, null).also {
    Robolectric.buildActivity(Activity::class.java).setup().get().setContentView(it)
  }
  /**
   * The map view is the container's first child; both getters look it up again on each read.
   */
  private val mapView get() = (view as ViewGroup).getChildAt(0) as MapView
  private val map get() = mapView.map

  private fun set(vararg props: Any?, idle: Boolean = true) {
    manager.updateProperties(view, ReactStylesDiffMap(JavaOnlyMap.of(*props)))
    if (idle) shadowOf(Looper.getMainLooper()).idle()
  }

  private fun point(latitude: Double, longitude: Double, at: String?) =
    JavaOnlyMap.of("latitude", latitude, "longitude", longitude, "recordedAt", at)

  /**
   * Pulls each polyline's point list out of the map's text form, giving one string per drawn
   * segment in order.
   */
  private fun lines() = Regex("polyline\\{points=\\[([^\\]]*)").findAll(map.toString()).map { it.groupValues[1] }.toList()

  private fun markers() = map.toString().substringAfter("markers=")

  @Test
  fun pointsSplitOnGapsOverAMinuteWithStartAndEndMarkersAndTheCameraOnTheirBounds() {
    set("points", JavaOnlyArray.of(
      point(31.0, 121.0, "2026-05-01T08:00:00Z"),
      point(31.001, 121.001, "2026-05-01T08:01:00.900Z"),
      point(31.002, 121.002, "2026-05-01T08:02:01Z"),
      point(31.003, 121.003, "2026-05-01T08:02:30+08:00")))
    // The gap from 08:00:00 to 08:01:00.900 is 60.9 s, yet the points stay joined. The gap from
    // there to 08:02:01 is 60.1 s, and the line splits. So the gap counts whole seconds: 60 is not
    // over a minute, but 61 is. The last point, at +08:00, is earlier in absolute time, and its
    // negative gap keeps it joined to the third.
    assertEquals(listOf("31.0,121.0, 31.001,121.001", "31.002,121.002, 31.003,121.003"), lines())
    // The start marker has hue 180 and the end marker hue 0.
    assertEquals("[marker{31.0,121.0, pin hue 180.0}, marker{31.003,121.003, pin hue 0.0}]}", markers())
    // The camera centres on the points' bounds: 121.0015 is exactly midway between 121.0 and
    // 121.003, and the latitude only has to come within 1e-4 of 31.0015.
    assertEquals(121.0015, map.cameraPosition.target.longitude, 1e-9)
    assertEquals(31.0015, map.cameraPosition.target.latitude, 1e-4)
    assertTrue(map.cameraPosition.zoom > 14f)
  }

  @Test
  fun aPointWithoutTimeSkipsTheGapCheckOfTheNext() {
    set("points", JavaOnlyArray.of(point(31.0, 121.0, "2026-05-01T08:00:00"), point(31.01, 121.01, null), point(31.02, 121.02, "2026-05-01T09:00:00")))
    // The middle point has no time, so the hour between the first and third points is never
    // compared and all three stay in one line.
    assertEquals(listOf("31.0,121.0, 31.01,121.01, 31.02,121.02"), lines())
  }

  @Test
  fun onePointShowsOnlyTheStartMarkerAtZoom14() {
    set("points", JavaOnlyArray.of(point(31.0, 121.0, "2026-05-01T08:00:00Z")))
    // A single point draws no line and only the start marker, and the camera sits on that point at
    // zoom 14.
    assertEquals(emptyList<String>(), lines())
    assertEquals("[marker{31.0,121.0, pin hue 180.0}]}", markers())
    assertEquals("31.0,121.0", map.cameraPosition.target.toString())
    assertEquals(14f, map.cameraPosition.zoom)
  }

  @Test
  fun noPointsClearTheEarlierTrip() {
    // Both an empty array and a null prop must clear the two-point trip that was set just before.
    for (none in listOf(JavaOnlyArray(), null)) {
      set("points", JavaOnlyArray.of(point(31.0, 121.0, null), point(31.01, 121.01, null)))
      set("points", none)
      assertEquals(emptyList<String>(), lines())
      assertEquals("[]}", markers())
    }
  }

  @Test
  fun colorSchemeDarkIsTheNightMapAndAnyOtherTheNormalOne() {
    set("colorScheme", "dark")
    assertEquals(AMap.MAP_TYPE_NIGHT, map.mapType)
    set("colorScheme", "light")
    assertEquals(AMap.MAP_TYPE_NORMAL, map.mapType)
  }

  @Test
  fun droppingReleasesTheMapBeforeItsCameraMoves() {
    set("points", JavaOnlyArray.of(point(31.0, 121.0, null)), idle = false)
    manager.onDropViewInstance(view)
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals("destroyed", mapView.lifecycleState)
    assertTrue(map.cameraPosition.target.latitude != 31.0)
  }
}

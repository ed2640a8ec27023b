/*
 * Adapts AMap's map screenshot callback to trip-overview capture by passing the captured state and
 * the bitmap to one shared finishing function.
 */
package net.valnolin.moto.amap

import android.graphics.Bitmap
import com.amap.api.maps.AMap
import com.amap.api.navi.AMapNaviView
import java.util.concurrent.atomic.AtomicBoolean

internal class TripOverviewScreenshotListener(
  private val completed: AtomicBoolean,
  private val owner: AmapNavigationView,
  private val generation: Int,
  private val tripId: String,
  private val view: AMapNaviView,
) : AMap.OnMapScreenShotListener {
  override fun onMapScreenShot(bitmap: Bitmap?) {
    finishTripOverviewCapture(completed, owner, generation, tripId, view, bitmap)
  }

  /**
   * The status code is ignored; both overloads finish the capture the same way.
   */
  override fun onMapScreenShot(bitmap: Bitmap?, status: Int) {
    finishTripOverviewCapture(completed, owner, generation, tripId, view, bitmap)
  }
}

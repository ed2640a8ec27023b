// Stand-in for the phone's compositor (a renderer): while a virtual display that DisplayManager or
// a MediaProjection made is alive, what it shows is drawn into its surface, frame after frame, on
// the main looper. A display shows the windows placed on it (a Presentation's views); one without
// windows of its own that is no presentation display mirrors the default display (the app's current
// activity), scaled to fit. Frames come at the display's refresh rate, or at the lower rate that the
// surface's consumer or a map on the display asks for. The surface's consumer (the encoder
// stand-in's input surface, the ImageReader stand-in) takes each frame as a bitmap.
package net.valnolin.moto.phone

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Point
import android.hardware.display.DisplayManagerGlobal
import android.hardware.display.IVirtualDisplayCallback
import android.hardware.display.VirtualDisplay
import android.os.Handler
import android.os.Looper
import android.view.Display
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import com.amap.api.maps.MapView
import com.amap.api.navi.AMapNaviView
import java.util.Collections
import java.util.WeakHashMap
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers.ClassParameter.from
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

/** The consumer end of a surface the compositor draws into; it takes at most [rate] frames a second (null: any). */
class SurfaceConsumer(val rate: Int?, val accept: (Bitmap) -> Unit) {
  companion object {
    val of: MutableMap<Surface, SurfaceConsumer> = Collections.synchronizedMap(WeakHashMap())
  }
}

@Implements(VirtualDisplay::class)
class ShadowVirtualDisplay {
  @RealObject private lateinit var real: VirtualDisplay
  private val main = Handler(Looper.getMainLooper())
  @Volatile private var alive = false

  @Implementation
  fun __constructor__(global: DisplayManagerGlobal, display: Display, token: IVirtualDisplayCallback, surface: Surface?) {
    Shadow.invokeConstructor(VirtualDisplay::class.java, real, from(DisplayManagerGlobal::class.java, global),
      from(Display::class.java, display), from(IVirtualDisplayCallback::class.java, token), from(Surface::class.java, surface))
    alive = true
    main.post(::frame)
  }

  @Implementation
  fun release() {
    alive = false
    reflector(VirtualDisplayReflector::class.java, real).release()
  }

  private fun frame() {
    if (!alive) return
    val display = real.display
    val windows = WindowManagerGlobal.getInstance().windowViews.filter { it.isAttachedToWindow && it.visibility == View.VISIBLE }
    val own = windows.filter { it.display?.displayId == display.displayId }
    val shown = own.ifEmpty {
      if (display.flags and Display.FLAG_PRESENTATION != 0) own else windows.filter { it.display?.displayId == Display.DEFAULT_DISPLAY }
    }
    val consumer = real.surface?.let { SurfaceConsumer.of[it] }
    if (consumer != null) {
      val size = Point().also(display::getRealSize)
      val picture = Bitmap.createBitmap(size.x, size.y, Bitmap.Config.ARGB_8888)
      val canvas = Canvas(picture)
      canvas.drawColor(Color.BLACK)
      for (view in shown.filter { it.width > 0 && it.height > 0 }) {
        val scale = minOf(size.x.toFloat() / view.width, size.y.toFloat() / view.height)
        canvas.save()
        canvas.translate((size.x - view.width * scale) / 2, (size.y - view.height * scale) / 2)
        canvas.scale(scale, scale)
        view.draw(canvas)
        canvas.restore()
      }
      consumer.accept(picture)
    }
    val rates = listOfNotNull(display.refreshRate.toInt(), consumer?.rate) + shown.flatMap(::mapRates)
    main.postDelayed(::frame, 1000L / rates.min().coerceAtLeast(1))
  }

  /** The render rates that the maps inside [view] ask for. */
  private fun mapRates(view: View): List<Int> = when (view) {
    is AMapNaviView -> listOf(view.map.renderFps)
    is MapView -> listOf(view.map.renderFps)
    is ViewGroup -> (0 until view.childCount).flatMap { mapRates(view.getChildAt(it)) }
    else -> emptyList()
  }

  @ForType(VirtualDisplay::class)
  interface VirtualDisplayReflector {
    @Direct
    fun release()
  }
}

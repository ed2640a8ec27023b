// Stand-in for ImageReader, the consumer end of a surface that the compositor stand-in draws into:
// it keeps the newest frame and hands it out as an RGBA_8888 image of one plane. (Robolectric's
// native ImageReader gives no pixels of what is drawn into its surface.)
package net.valnolin.moto.phone

import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.hardware.camera2.MultiResolutionImageReader
import android.media.Image
import android.media.ImageReader
import android.view.Surface
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicReference
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(ImageReader::class)
class ShadowFrameReader {
  private val surface = Surface()
  private val latest = AtomicReference<Bitmap?>()

  @Implementation
  fun __constructor__(width: Int, height: Int, format: Int, maxImages: Int, usage: Long, parent: MultiResolutionImageReader?) {
    SurfaceConsumer.of[surface] = SurfaceConsumer(null) { latest.set(it) }
  }

  @Implementation
  fun getSurface(): Surface = surface

  @Implementation
  fun acquireLatestImage(): Image? = latest.getAndSet(null)?.let(::Frame)

  @Implementation
  fun close() {
    SurfaceConsumer.of.remove(surface)
  }

  private class Frame(private val bitmap: Bitmap) : Image() {
    private val pixels = ByteBuffer.allocate(bitmap.byteCount).also { bitmap.copyPixelsToBuffer(it); it.rewind() }
    override fun getFormat() = PixelFormat.RGBA_8888
    override fun getWidth() = bitmap.width
    override fun getHeight() = bitmap.height
    override fun getTimestamp() = 0L
    override fun getTransform() = 0
    override fun getScalingMode() = 0
    override fun getPlanes() = arrayOf<Plane>(object : Plane() {
      override fun getRowStride() = bitmap.rowBytes
      override fun getPixelStride() = 4
      override fun getBuffer(): ByteBuffer = pixels
    })
    override fun close() {}
  }
}

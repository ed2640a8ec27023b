// Stand-in for the phone's hardware H.264 encoder (a device), as MediaCodec made by its name
// (ShadowAvcEncoderList lists it). Pictures come through its input surface, drawn by the compositor
// stand-in at no more than KEY_MAX_FPS_TO_ENCODER; each comes out as one Annex B access unit. First
// comes the output format with the codec config (SPS in csd-0, PPS in csd-1), then a key frame (an
// IDR slice), a key frame again after each sync-frame request, other frames (non-IDR slices) else.
// Instead of coded macroblocks a slice carries its picture's size and RGB pixels, deflated, escaped
// as H.264 escapes NAL payloads (emulation prevention), so that no start code appears inside it.
package net.valnolin.moto.phone

import android.graphics.Bitmap
import android.media.MediaCodec
import android.media.MediaCrypto
import android.media.MediaFormat
import android.os.Bundle
import android.view.Surface
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.zip.Deflater
import java.util.zip.DeflaterOutputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(MediaCodec::class)
class ShadowAvcEncoder {
  private var name = ""
  private var width = 0
  private var height = 0
  private var rate: Int? = null
  private val input = Surface()
  private val pictures = ArrayBlockingQueue<Bitmap>(1)
  private val syncFrame = AtomicBoolean(true)
  private var formatGiven = false
  private var output: ByteBuffer? = null

  @Implementation
  fun __constructor__(name: String, nameIsType: Boolean, encoder: Boolean) {
    check(name == NAME) { "no codec $name" }
    this.name = name
  }

  @Implementation
  fun getName() = name

  @Implementation
  fun configure(format: MediaFormat, surface: Surface?, crypto: MediaCrypto?, flags: Int) {
    width = format.getInteger(MediaFormat.KEY_WIDTH)
    height = format.getInteger(MediaFormat.KEY_HEIGHT)
    rate = if (format.containsKey(MediaFormat.KEY_MAX_FPS_TO_ENCODER)) format.getFloat(MediaFormat.KEY_MAX_FPS_TO_ENCODER).toInt() else null
  }

  @Implementation
  fun createInputSurface(): Surface {
    SurfaceConsumer.of[input] = SurfaceConsumer(rate) { picture ->
      synchronized(pictures) { pictures.clear(); pictures.offer(picture) }
    }
    return input
  }

  @Implementation
  fun start() {
    formatGiven = false
  }

  @Implementation
  fun dequeueOutputBuffer(info: MediaCodec.BufferInfo, timeoutUs: Long): Int {
    if (!formatGiven) {
      formatGiven = true
      return MediaCodec.INFO_OUTPUT_FORMAT_CHANGED
    }
    val picture = pictures.poll(timeoutUs, TimeUnit.MICROSECONDS) ?: return MediaCodec.INFO_TRY_AGAIN_LATER
    val key = syncFrame.getAndSet(false)
    val unit = byteArrayOf(0, 0, 0, 1, if (key) 0x65 else 0x41) + escape(slice(picture))
    output = ByteBuffer.wrap(unit)
    info.set(0, unit.size, System.nanoTime() / 1000, if (key) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0)
    return 0
  }

  @Implementation
  fun getOutputBuffer(index: Int): ByteBuffer? = output

  @Implementation
  fun releaseOutputBuffer(index: Int, render: Boolean) {
    output = null
  }

  /** The codec config: an SPS (baseline profile, level 3.1, then the picture size in the stand-in's own form) and a PPS. */
  @Implementation
  fun getOutputFormat(): MediaFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height).apply {
    setByteBuffer("csd-0", ByteBuffer.wrap(byteArrayOf(0, 0, 0, 1, 0x67, 66, 0xC0.toByte(), 31) +
      escape(ByteBuffer.allocate(4).putShort(width.toShort()).putShort(height.toShort()).array())))
    setByteBuffer("csd-1", ByteBuffer.wrap(byteArrayOf(0, 0, 0, 1, 0x68, 0xCE.toByte(), 0x38, 0x80.toByte())))
  }

  @Implementation
  fun setParameters(params: Bundle) {
    if (params.containsKey(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME)) syncFrame.set(true)
  }

  @Implementation
  fun stop() {
    SurfaceConsumer.of.remove(input)
  }

  @Implementation
  fun release() {
    SurfaceConsumer.of.remove(input)
  }

  /** The slice's data: the picture's width and height (16 bits each), then its RGB pixels, deflated. */
  private fun slice(picture: Bitmap): ByteArray {
    val colors = IntArray(picture.width * picture.height).also { picture.getPixels(it, 0, picture.width, 0, 0, picture.width, picture.height) }
    val out = ByteArrayOutputStream()
    out.write(ByteBuffer.allocate(4).putShort(picture.width.toShort()).putShort(picture.height.toShort()).array())
    DeflaterOutputStream(out, Deflater(Deflater.BEST_SPEED), 65_536).use { zip ->
      val row = ByteArray(picture.width * 3)
      for (y in 0 until picture.height) {
        for (x in 0 until picture.width) {
          val color = colors[y * picture.width + x]
          row[x * 3] = (color shr 16).toByte()
          row[x * 3 + 1] = (color shr 8).toByte()
          row[x * 3 + 2] = color.toByte()
        }
        zip.write(row)
      }
    }
    return out.toByteArray()
  }

  companion object {
    const val NAME = "moto.standin.avc.encoder"

    /** H.264's emulation prevention: a 3 after two zero bytes where the next byte is 0 to 3. */
    fun escape(data: ByteArray): ByteArray {
      val out = ByteArrayOutputStream(data.size + data.size / 64)
      var zeros = 0
      for (byte in data) {
        val value = byte.toInt() and 0xff
        if (zeros >= 2 && value <= 3) {
          out.write(3)
          zeros = 0
        }
        out.write(value)
        zeros = if (value == 0) zeros + 1 else 0
      }
      return out.toByteArray()
    }
  }
}

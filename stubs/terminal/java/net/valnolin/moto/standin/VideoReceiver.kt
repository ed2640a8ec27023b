// Stand-in for a video receiver (the terminal's, or a receiver on the phone's stream target): it
// takes H264UdpPacketizer's datagrams on 127.0.0.1 at [port] (0: a free port), puts each frame
// together (a single lost fragment of a group rebuilt from the group's parity packet), counts whole
// frames and key frames per stream, and turns the last whole frame back into a picture: an MJPEG
// frame is a JPEG; an H.264 access unit's slice carries the encoder stand-in's picture (its size, then
// its RGB pixels, deflated), escaped as H.264 escapes NAL payloads.
package net.valnolin.moto.standin

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.InflaterInputStream
import kotlin.concurrent.thread

class VideoReceiver(port: Int) {
  private val socket = DatagramSocket(port, InetAddress.getLoopbackAddress())
  val port: Int = socket.localPort

  /** Whole frames and key frames received per stream id, and how many frames needed a parity packet. */
  val frames = ConcurrentHashMap<Int, Int>()
  val keyFrames = ConcurrentHashMap<Int, Int>()
  @Volatile var rebuilt = 0
    private set

  /** The last whole frame of each stream, and of any stream. */
  val lastFrames = ConcurrentHashMap<Int, Frame>()
  @Volatile var last: Frame? = null
    private set

  init {
    thread(isDaemon = true, name = "video-receiver-$port") { receive() }
  }

  class Frame(val stream: Int, val id: Long, val mjpeg: Boolean, val key: Boolean, val width: Int, val height: Int, val count: Int, val size: Int) {
    val parts = arrayOfNulls<ByteArray>(count)
    val parity = HashMap<Int, ByteArray>()
    var repaired = false
    var done = false

    /** The picture the frame carries, or null if it carries none that decodes. */
    fun picture(): Bitmap? {
      val bytes = ByteArrayOutputStream().also { out -> parts.forEach { out.write(it!!) } }.toByteArray()
      if (mjpeg) return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
      val data = ByteBuffer.wrap(slice(bytes) ?: return null)
      val width = data.short.toInt()
      val height = data.short.toInt()
      val rgb = InflaterInputStream(ByteArrayInputStream(data.array(), 4, data.remaining())).readBytes()
      if (rgb.size != width * height * 3) return null
      val colors = IntArray(width * height) { Color.rgb(rgb[it * 3].toInt() and 0xff, rgb[it * 3 + 1].toInt() and 0xff, rgb[it * 3 + 2].toInt() and 0xff) }
      return Bitmap.createBitmap(colors, width, height, Bitmap.Config.ARGB_8888)
    }
  }

  fun close() = socket.close()

  /** H264UdpPacketizer's datagrams: a 40-byte header, then the fragment or the group's parity. */
  private fun receive() {
    val packet = DatagramPacket(ByteArray(1400), 1400)
    val open = LinkedHashMap<Pair<Int, Long>, Frame>()
    while (true) {
      packet.length = 1400
      runCatching { socket.receive(packet) }.onFailure { return }
      val input = ByteBuffer.wrap(packet.data, 0, packet.length)
      val magic = input.int
      if (packet.length < 40 || magic !in setOf(0x4d483236, 0x4d4a5047) || input.get() != 2.toByte()) continue
      val flags = input.get().toInt()
      val stream = input.int
      val id = input.long
      input.position(input.position() + 8)
      val width = input.short.toInt()
      val height = input.short.toInt()
      val index = input.short.toInt()
      val count = input.short.toInt()
      val length = input.short.toInt() and 0xffff
      val size = input.int
      if (count < 1 || index !in 0 until count || length > input.remaining()) continue
      val frame = open.getOrPut(stream to id) { Frame(stream, id, magic == 0x4d4a5047, flags and 1 != 0, width, height, count, size) }
      val payload = ByteArray(length).also { input.get(it) }
      if (flags and 4 != 0) frame.parity[index] = payload else frame.parts[index] = payload
      complete(frame)
      while (open.size > 64) open.remove(open.keys.first())
    }
  }

  private fun complete(frame: Frame) {
    if (frame.done) return
    for ((first, parity) in frame.parity) {
      val group = first until minOf(frame.count, first + 8)
      val missing = group.singleOrNull { frame.parts[it] == null } ?: continue
      val bytes = parity.copyOf(minOf(1360, frame.size - missing * 1360))
      for (other in group) frame.parts[other]?.forEachIndexed { i, v -> if (i < bytes.size) bytes[i] = (bytes[i].toInt() xor v.toInt()).toByte() }
      frame.parts[missing] = bytes
      frame.repaired = true
    }
    if (frame.parts.any { it == null } || frame.parts.sumOf { it!!.size } != frame.size) return
    frame.done = true
    frames.merge(frame.stream, 1, Int::plus)
    if (frame.key) keyFrames.merge(frame.stream, 1, Int::plus)
    if (frame.repaired) rebuilt++
    lastFrames[frame.stream] = frame
    last = frame
  }

  companion object {
    /** The payload of the access unit's slice (NAL type 1 or 5), unescaped; null if it has none. */
    fun slice(unit: ByteArray): ByteArray? {
      val starts = (0..unit.size - 4).filter { unit[it] == 0.toByte() && unit[it + 1] == 0.toByte() && unit[it + 2] == 1.toByte() }
      val at = starts.indexOfFirst { (unit[it + 3].toInt() and 0x1f) in setOf(1, 5) }
      if (at < 0) return null
      val start = starts[at] + 4
      val end = starts.getOrNull(at + 1)?.let { if (unit[it - 1] == 0.toByte()) it - 1 else it } ?: unit.size
      val out = ByteArrayOutputStream()
      var zeros = 0
      for (index in start until end) {
        val value = unit[index].toInt() and 0xff
        if (zeros >= 2 && value == 3) { zeros = 0; continue }
        out.write(value)
        zeros = if (value == 0) zeros + 1 else 0
      }
      return out.toByteArray()
    }
  }
}

/*
 * Splits a BLE byte stream into UTF-8 text messages, with state kept across append calls so a
 * frame can span chunks. A 0x1e byte starts a frame and drops any partial one, a newline ends it,
 * and bytes outside a frame are ignored.
 */
package net.valnolin.moto.devices

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction

class BleLineBuffer(private val limit: Int = 4096) {
  private val pending = ByteArrayOutputStream()
  private var receiving = false
  fun append(bytes: ByteArray): List<String> {
    val messages = mutableListOf<String>()
    for (byte in bytes) {
      when {
        byte == 0x1e.toByte() -> {
          pending.reset()
          receiving = true
        }
        !receiving -> Unit
        byte == '\n'.code.toByte() -> {
          // Malformed UTF-8 throws instead of being replaced, and messages already decoded in this
          // call are lost.
          messages += Charsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(pending.toByteArray()))
            .toString()
          pending.reset()
          receiving = false
        }
        // Throws IllegalArgumentException once a frame already holds limit bytes.
        pending.size() >= limit -> require(false) { "BLE frame too large" }
        else -> pending.write(byte.toInt())
      }
    }
    return messages
  }
}

/*
 * Runs a Bouncy Castle TLS-PSK client in offer/read mode, with no streams, so the caller moves the
 * bytes itself. Construction queues the handshake, and output() must be called after construction,
 * after each feed and after each send to collect bytes to transmit. feed() decrypts what arrives,
 * splits it into length-prefixed frames and queues decoded messages until messages() drains them.
 */
package net.valnolin.moto.terminal

import java.io.ByteArrayOutputStream
import java.security.SecureRandom
import org.bouncycastle.tls.BasicTlsPSKIdentity
import org.bouncycastle.tls.PSKTlsClient
import org.bouncycastle.tls.TlsClientProtocol
import org.bouncycastle.tls.crypto.impl.bc.BcTlsCrypto

/**
 * TLS-PSK client over a byte stream the caller carries: feed what arrives, send what output()
 * returns. Inside TLS each message is a two-byte big-endian length and a TerminalCbor map.
 */
class TerminalTls(identity: String, secret: ByteArray) {
  private val protocol = TlsClientProtocol()
  private val received = ByteArrayOutputStream()
  private val inbox = mutableListOf<TerminalMessage>()
  /**
   * Becomes true only through the handshake-complete callback, and send() requires it.
   */
  var ready = false
    private set

  init {
    // The caller zeroes its secret after construction, so the PSK gets its own copy.
    val client = object : PSKTlsClient(BcTlsCrypto(SecureRandom()), BasicTlsPSKIdentity(identity, secret.copyOf())) {
      override fun notifyHandshakeComplete() {
        super.notifyHandshakeComplete()
        ready = true
      }
    }
    // connect() without streams only queues the ClientHello, which the caller collects through
    // output().
    protocol.connect(client)
  }

  fun feed(bytes: ByteArray) {
    protocol.offerInput(bytes)
    val available = protocol.availableInputBytes
    if (available == 0) return
    val plain = ByteArray(available)
    protocol.readInput(plain, 0, available)
    received.write(plain)
    // A frame may span several feeds, so the leftover bytes carry over into the next call.
    var data = received.toByteArray()
    while (data.size >= 2) {
      // The length is big-endian: bytes 0x01 0x02 give 258.
      val length = ((data[0].toInt() and 255) shl 8) or (data[1].toInt() and 255)
      // A length of 0 or above 4096 throws IllegalArgumentException from feed.
      require(length in 1..4096)
      if (data.size < 2 + length) break
      inbox += decode(data.copyOfRange(2, 2 + length))
      data = data.copyOfRange(2 + length, data.size)
    }
    received.reset()
    received.write(data)
  }

  fun output(): ByteArray {
    val bytes = ByteArray(protocol.availableOutputBytes)
    protocol.readOutput(bytes, 0, bytes.size)
    return bytes
  }

  fun messages(): List<TerminalMessage> = inbox.toList().also { inbox.clear() }

  fun send(type: Int, id: Long, session: Long, body: Map<Long, Any?>) {
    // Sending before the handshake ends throws IllegalStateException.
    check(ready)
    val encoded = TerminalCbor.encode(mapOf(0L to type.toLong(), 1L to id, 2L to session, 3L to body))
    protocol.writeApplicationData(byteArrayOf((encoded.size shr 8).toByte(), encoded.size.toByte()) + encoded, 0, encoded.size + 2)
  }

  fun close() {
    runCatching { protocol.close() }
  }

  private fun decode(bytes: ByteArray): TerminalMessage {
    val map = TerminalCbor.decode(bytes) as Map<*, *>
    val type = map[0L] as Long
    // The range check makes toInt exact.
    require(type in 0..Int.MAX_VALUE)
    @Suppress("UNCHECKED_CAST")
    return TerminalMessage(type.toInt(), map[1L] as Long, map[2L] as Long, map[3L] as Map<Long, Any?>)
  }
}

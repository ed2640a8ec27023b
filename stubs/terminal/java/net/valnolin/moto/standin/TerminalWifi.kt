// Stand-in for the terminal's Wi-Fi side: its access point (the phone joins it through
// Robolectric's ConnectivityManager shadow), its UDP video receiver on 127.0.0.1 (VideoReceiver), and its OTA
// endpoint: a test host that the run makes itself, a network namespace joined by a veth pair with
// the address 10.213.N.2 inside, where a relay hands the TCP stream to this process.
package net.valnolin.moto.standin

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkRequest
import android.net.wifi.WifiNetworkSpecifier
import android.os.Handler
import android.os.Looper
import java.io.DataInputStream
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.StandardProtocolFamily
import java.net.UnixDomainSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.ServerSocketChannel
import java.nio.channels.SocketChannel
import java.security.MessageDigest
import java.security.SecureRandom
import kotlin.concurrent.thread
import net.valnolin.moto.terminal.TerminalCbor
import org.bouncycastle.tls.PSKTlsServer
import org.bouncycastle.tls.TlsPSKIdentityManager
import org.bouncycastle.tls.TlsServerProtocol
import org.bouncycastle.tls.crypto.impl.bc.BcTlsCrypto
import org.json.JSONObject
import org.robolectric.shadows.ShadowConnectivityManager
import org.robolectric.shadows.ShadowNetwork

class TerminalWifi(private val context: Context, settings: JSONObject) {
  private val ssid = settings.getString("ssid")
  private val password = settings.getString("password")
  private val video = settings.getJSONObject("video")
  private val otaMode = settings.getJSONObject("ota").getLong("mode")
  private val otaPort = settings.getJSONObject("ota").getLong("port")
  private val main = Handler(Looper.getMainLooper())
  private val random = SecureRandom()
  private val joined = mutableSetOf<ConnectivityManager.NetworkCallback>()
  private val network = ShadowNetwork.newInstance(4100)

  /** The video receiver: whole frames per stream, and how many needed a parity packet. */
  val receiver = VideoReceiver(0)

  /** The receiver a video offer names: keys 1 to 10 of MIRROR's answer. */
  fun offer(streamId: Long): Map<Long, Any?> = mapOf(
    1L to ssid, 2L to password, 3L to "127.0.0.1", 4L to receiver.port.toLong(), 5L to streamId,
    6L to video.getLong("width"), 7L to video.getLong("height"), 8L to video.getLong("fps"),
    9L to video.getLong("bitrate"), 10L to video.getLong("codec"),
  )

  /** The access point comes up once the phone has read the offer: each Wi-Fi request for its SSID gets the network. */
  fun up() = main.post { main.post(::join) }

  private fun join() {
    @Suppress("UNCHECKED_CAST")
    val registrations = ShadowConnectivityManager::class.java.getDeclaredField("networkCallbacks")
      .apply { isAccessible = true }.get(null) as Map<ConnectivityManager.NetworkCallback, Any>
    registrations.toList().forEach { (callback, registration) ->
      val request = registration.javaClass.getDeclaredField("request").apply { isAccessible = true }.get(registration) as NetworkRequest
      val specifier = request.networkSpecifier as? WifiNetworkSpecifier
      if (specifier?.ssidPatternMatcher?.match(ssid) == true && joined.add(callback)) callback.onAvailable(network)
    }
  }

  // The OTA transfer: an order {version, size, sha256} opens it, chunks arrive over the Wi-Fi link
  // in order, a complete image whose digest matches is verified, {action: "install"} installs it.
  private class Transfer(val version: String, val size: Int, val sha256: String) {
    val image = java.io.ByteArrayOutputStream()
    var state = "receiving"
    fun status() = JSONObject().put("state", state).put("version", version).put("received", image.size()).put("size", size)
  }

  private var transfer: Transfer? = null
  private var host: Host? = null

  /** The answer to an OTA order: 0 result, 1 status JSON, 2 the Wi-Fi offer; [installed] gets a new firmware. */
  @Synchronized
  fun order(order: JSONObject, session: Long, installed: (String) -> Unit): Map<Long, Any?> {
    val current = transfer
    if (order.optString("action") == "install") {
      if (current?.state != "verified") return mapOf(0L to 1L, 1L to "{}")
      transfer = null
      close()
      installed(current.version)
      return mapOf(0L to 0L, 1L to JSONObject().put("state", "installed").put("firmware", current.version).toString())
    }
    val size = order.optInt("size")
    val digest = order.optString("sha256")
    if (size <= 0 || !digest.matches(Regex("[0-9a-f]{64}"))) return mapOf(0L to 1L, 1L to "{}")
    close()
    val challenge = "ota-" + TerminalStandIn.hex(ByteArray(8).also(random::nextBytes))
    val fingerprint = ByteArray(32).also(random::nextBytes)
    val next = runCatching { Host(challenge, fingerprint, session) }.onFailure { println("terminal: no OTA test host ($it)") }.getOrNull()
      ?: return mapOf(0L to 1L, 1L to JSONObject().put("state", "no test host").toString())
    host = next
    val started = Transfer(order.getString("version"), size, digest).also { transfer = it }
    up()
    return mapOf(
      0L to 0L, 1L to started.status().toString(),
      2L to mapOf(0L to ssid, 1L to password, 2L to next.address, 4L to otaMode, 5L to otaPort, 6L to fingerprint, 7L to challenge),
    )
  }

  /** One request of the Wi-Fi link (111 or 162): 0 challenge id, 1 offset, 2 bytes → 0 result, 1 status JSON. */
  @Synchronized
  private fun chunk(type: Int, body: Map<Long, Any?>, challenge: String): Map<Long, Any?> {
    val current = transfer
    val bytes = body[2L] as? ByteArray
    if (type.toLong() != (if (otaMode == 2L) 162L else 111L) || current == null || current.state != "receiving" ||
      body[0L] != challenge || bytes == null || body[1L] != current.image.size().toLong() || current.image.size() + bytes.size > current.size
    ) return mapOf(0L to 1L, 1L to (current?.status() ?: JSONObject()).toString())
    current.image.write(bytes)
    if (current.image.size() == current.size) {
      val digest = TerminalStandIn.hex(MessageDigest.getInstance("SHA-256").digest(current.image.toByteArray()))
      current.state = if (digest == current.sha256) "verified" else "corrupt"
    }
    return mapOf(0L to 0L, 1L to current.status().toString())
  }

  /** Ends the OTA test host, if one runs. */
  @Synchronized
  fun close() {
    host?.close()
    host = null
  }

  /** The namespace with its veth pair, the relay inside it, and the TLS-PSK endpoint behind the relay. */
  private inner class Host(val challenge: String, fingerprint: ByteArray, val session: Long) {
    private val n = ProcessHandle.current().pid() % 250
    private val namespace = "moto-ota-$n"
    val address = "10.213.$n.2"
    private val path = File("/tmp/moto-ota-$n.sock").apply { delete() }
    private val unix = ServerSocketChannel.open(StandardProtocolFamily.UNIX)
    private var relay: Process? = null
    private val cleanup = thread(start = false) { teardown() }

    init {
      try {
        ip("ip netns add $namespace && ip link add mo${n}a type veth peer name mo${n}b && ip link set mo${n}b netns $namespace" +
          " && ip addr add 10.213.$n.1/30 dev mo${n}a && ip link set mo${n}a up" +
          " && ip -n $namespace addr add $address/30 dev mo${n}b && ip -n $namespace link set mo${n}b up")
        unix.bind(UnixDomainSocketAddress.of(path.path))
        val java = File(System.getProperty("java.home"), "bin/java").path
        val started = ProcessBuilder("ip", "netns", "exec", namespace, java, "-cp", System.getProperty("java.class.path"),
          NamespaceRelay::class.java.name, address, "$otaPort", path.path).redirectErrorStream(true).start()
        relay = started
        check(started.inputStream.bufferedReader().readLine() == "listening")
        Runtime.getRuntime().addShutdownHook(cleanup)
        println("terminal: OTA test host $address:$otaPort in network namespace $namespace")
      } catch (error: Exception) {
        teardown()
        throw error
      }
      thread(isDaemon = true, name = "terminal-ota") {
        while (true) {
          val channel = runCatching { unix.accept() }.getOrNull() ?: break
          thread(isDaemon = true) { runCatching { serve(channel, fingerprint) }; channel.close() }
        }
      }
    }

    private fun ip(script: String) {
      val process = ProcessBuilder("sh", "-c", script).redirectErrorStream(true).start()
      val output = process.inputStream.bufferedReader().readText()
      check(process.waitFor() == 0) { output.trim() }
    }

    private fun serve(channel: SocketChannel, fingerprint: ByteArray) {
      val protocol = TlsServerProtocol(channel.input(), channel.output())
      protocol.accept(PSKTlsServer(BcTlsCrypto(random), object : TlsPSKIdentityManager {
        override fun getHint(): ByteArray? = null
        override fun getPSK(identity: ByteArray) = if (String(identity) == challenge) fingerprint.copyOf() else null
      }))
      val input = DataInputStream(protocol.inputStream)
      fun send(type: Int, id: Long, body: Map<Long, Any?>) {
        val encoded = TerminalCbor.encode(mapOf(0L to type.toLong(), 1L to id, 2L to session, 3L to body))
        protocol.outputStream.write(byteArrayOf((encoded.size shr 8).toByte(), encoded.size.toByte()) + encoded)
      }
      send(1, 0L, emptyMap())
      while (true) {
        val message = TerminalCbor.decode(ByteArray(input.readUnsignedShort()).also(input::readFully)) as Map<*, *>
        check(message[2L] == session)
        val type = (message[0L] as Long).toInt()
        @Suppress("UNCHECKED_CAST")
        send(type + 5, message[1L] as Long, chunk(type, message[3L] as Map<Long, Any?>, challenge))
      }
    }

    fun close() {
      runCatching { Runtime.getRuntime().removeShutdownHook(cleanup) }
      teardown()
    }

    private fun teardown() {
      relay?.destroyForcibly()?.waitFor()
      runCatching { unix.close() }
      path.delete()
      ProcessBuilder("ip", "netns", "del", namespace).redirectErrorStream(true).start().waitFor()
    }
  }
}

/** Runs inside the test host's namespace: one TCP port there, each connection handed to the stand-in's socket. */
object NamespaceRelay {
  @JvmStatic
  fun main(args: Array<String>) {
    ServerSocket(args[1].toInt(), 4, InetAddress.getByName(args[0])).use { server ->
      // Stops by itself after two idle minutes.
      server.soTimeout = 120_000
      println("listening")
      while (true) {
        val tcp = server.accept()
        val unix = SocketChannel.open(UnixDomainSocketAddress.of(args[2]))
        thread { runCatching { tcp.getInputStream().copyTo(unix.output()) }; runCatching { unix.shutdownOutput() } }
        thread { runCatching { unix.input().copyTo(tcp.getOutputStream()) }; runCatching { tcp.close() } }
      }
    }
  }
}

// Streams over a channel that read and write without Channels' shared blocking lock, so one thread
// can wait for input while another writes.
private fun SocketChannel.input() = object : InputStream() {
  override fun read() = ByteArray(1).let { if (read(it, 0, 1) < 0) -1 else it[0].toInt() and 255 }
  override fun read(b: ByteArray, off: Int, len: Int) = this@input.read(ByteBuffer.wrap(b, off, len))
}

private fun SocketChannel.output() = object : OutputStream() {
  override fun write(b: Int) = write(byteArrayOf(b.toByte()), 0, 1)
  override fun write(b: ByteArray, off: Int, len: Int) {
    val buffer = ByteBuffer.wrap(b, off, len)
    while (buffer.hasRemaining()) this@output.write(buffer)
  }
}

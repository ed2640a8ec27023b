// Stand-in for the motorcycle terminal (the display unit): it plays the device through
// Robolectric's Bluetooth shadows, advertising its plain Nordic-UART JSON service and its secure
// service (TLS-PSK over GATT, TerminalCbor messages, PIN pairing), from terminal.json.
package net.valnolin.moto.standin

import android.app.PendingIntent
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.companion.BluetoothLeDeviceFilter
import android.companion.CompanionDeviceManager
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.security.SecureRandom
import java.util.UUID
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import net.valnolin.moto.terminal.TerminalCbor
import org.bouncycastle.tls.PSKTlsServer
import org.bouncycastle.tls.TlsPSKIdentityManager
import org.bouncycastle.tls.TlsServerProtocol
import org.bouncycastle.tls.crypto.impl.bc.BcTlsCrypto
import org.json.JSONObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.AssociationInfoBuilder
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowBluetoothGatt
import org.robolectric.shadows.ShadowBluetoothLeScanner
import org.robolectric.shadows.ShadowCompanionDeviceManager

/** One terminal with one state; [install] puts it on the air of the current Robolectric sandbox. */
class TerminalStandIn(private val context: Context, settings: JSONObject = defaults()) {
  companion object {
    private val JSON_SERVICE = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e")
    private val JSON_RX = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e")
    private val JSON_TX = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e")
    private val SECURE_SERVICE = UUID.fromString("6d4d0001-5239-4f5e-9ca0-941181196587")
    private val SECURE_RX = UUID.fromString("6d4d0002-5239-4f5e-9ca0-941181196587")
    private val SECURE_TX = UUID.fromString("6d4d0003-5239-4f5e-9ca0-941181196587")
    private val CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

    fun defaults(): JSONObject =
      JSONObject(checkNotNull(TerminalStandIn::class.java.getResourceAsStream("/terminal.json")).reader().readText())

    fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it.toInt() and 255) }

    fun unhex(text: String) = ByteArray(text.length / 2) { text.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
  }

  val id: String = settings.getString("id")
  val name: String = settings.getString("name")
  private val model = settings.getString("model")
  var firmware: String = settings.getString("firmware")
    private set
  val jsonAddress: String = settings.getJSONObject("addresses").getString("json")
  val secureAddress: String = settings.getJSONObject("addresses").getString("secure")
  private val discoveryId = unhex(settings.getString("discoveryId"))
  private val rssi = settings.getInt("rssi")
  private val mtu = settings.getInt("mtu")
  private val pin = settings.getString("pin")
  private val maxAttempts = settings.getInt("attempts")
  private val pinLifetimeMs = settings.getLong("pinLifetimeMs")
  private val cloudBinding = settings.getBoolean("cloudBinding")
  private val bootstrapIdentity = settings.getJSONObject("bootstrap").getString("identity")
  private val bootstrapSecret = unhex(settings.getJSONObject("bootstrap").getString("secret"))
  private val development = settings.getJSONObject("bootstrap").getBoolean("development")

  // The terminal's state.
  var attempts = maxAttempts
    private set
  var ownerIdentity: String? = settings.optJSONObject("owner")?.getString("identity")
    private set
  private var ownerSecret: ByteArray? = settings.optJSONObject("owner")?.getString("secret")?.let(::unhex)
  var jsonOwner: String? = null
    private set
  val hardwareMask: Int
  val simulatedMask: Int
  var revision: Long
    private set
  private var sampleAt = SystemClock.elapsedRealtime()
  val controls = sortedMapOf<Long, LongArray>()
  val fields = sortedMapOf<Long, Long>()
  val instrument = sortedMapOf<Long, Long>()
  var theme: String? = null
    private set
  var navigation = false
    private set
  var handoffs = 0
    private set
  val notifications = mutableListOf<JSONObject>()
  /** The route of the running navigation, as (latitude, longitude). */
  var route = emptyList<Pair<Double, Double>>()
    private set
  var mirrorStream = 0L
    private set
  var videoStream = 0L
    private set
  private var nextStream = 0x3100L
  val wifi = TerminalWifi(context, settings.getJSONObject("wifi"))

  init {
    val vehicle = settings.getJSONObject("vehicle")
    hardwareMask = vehicle.getInt("hardwareMask")
    simulatedMask = vehicle.getInt("simulatedMask")
    revision = vehicle.getLong("revision")
    vehicle.getJSONObject("controls").let { all ->
      all.keys().forEach { key ->
        val control = all.getJSONObject(key)
        controls[key.toLong()] = longArrayOf(control.getLong("value"), control.getLong("min"), control.getLong("max"))
      }
    }
    vehicle.getJSONObject("fields").let { all -> all.keys().forEach { fields[it.toLong()] = all.getLong(it) } }
    settings.getJSONObject("instrument").let { all -> all.keys().forEach { instrument[it.toLong()] = all.getLong(it) } }
  }

  private val main = Handler(Looper.getMainLooper())
  private val random = SecureRandom()
  private var nextSession = 0x5100L
  private val links = mutableListOf<Link>()
  private var nextAssociation = 1

  /** Puts both radios on the air: scans started from now on see them, connections reach them. */
  fun install() {
    val adapter = context.getSystemService(BluetoothManager::class.java).adapter
    for (address in listOf(jsonAddress, secureAddress)) {
      val shadow = Shadow.extract<ShadowBluetoothDevice>(adapter.getRemoteDevice(address))
      shadow.setName(name)
      shadow.setGattConnectionInterceptor { gatt -> accept(address, gatt) }
    }
    advertise()
  }

  /** Adds this terminal's advertisements to the LE scanner (Bluetooth must be on). */
  fun advertise() {
    val scanner = context.getSystemService(BluetoothManager::class.java).adapter.bluetoothLeScanner ?: return
    val shadow = Shadow.extract<ShadowBluetoothLeScanner>(scanner)
    advertisements().forEach(shadow::addScanResult)
  }

  private fun advertisements(): List<ScanResult> {
    val adapter = context.getSystemService(BluetoothManager::class.java).adapter
    val flags = byteArrayOf(2, 1, 6)
    val nameBytes = name.toByteArray()
    val localName = byteArrayOf((nameBytes.size + 1).toByte(), 9) + nameBytes
    val plain = flags + byteArrayOf(17, 7) + uuidBytes(JSON_SERVICE) + localName
    val secure = flags + byteArrayOf(27, 0x21) + uuidBytes(SECURE_SERVICE) + byteArrayOf(1, 1) + discoveryId + localName
    val now = SystemClock.elapsedRealtimeNanos()
    return listOf(
      ScanResult(adapter.getRemoteDevice(jsonAddress), ScanRecord.parseFromBytes(plain), rssi, now),
      ScanResult(adapter.getRemoteDevice(secureAddress), ScanRecord.parseFromBytes(secure), rssi - 4, now),
    )
  }

  /** A 128-bit UUID as advertising data carries it, least significant byte first. */
  private fun uuidBytes(uuid: UUID): ByteArray =
    ByteBuffer.allocate(16).putLong(uuid.mostSignificantBits).putLong(uuid.leastSignificantBits).array().reversedArray()

  /** The rider picks this terminal in the companion chooser that the app opened; false if none is open. */
  fun choose(): Boolean {
    val manager = Shadow.extract<ShadowCompanionDeviceManager>(context.getSystemService(CompanionDeviceManager::class.java))
    val request = manager.lastAssociationRequest ?: return false
    val callback = manager.lastAssociationCallback ?: return false
    val result = advertisements().firstOrNull { advert ->
      request.deviceFilters.any { (it as? BluetoothLeDeviceFilter)?.scanFilter?.matches(advert) == true }
    } ?: return false
    val sender = PendingIntent.getActivity(context, 0, Intent(), PendingIntent.FLAG_IMMUTABLE).intentSender
    // The pending callback and the created association follow each other at once, without the app
    // ever starting the intent sender or a rider confirming a chooser, whereas on Android
    // onAssociationCreated comes only after the chooser that the sender opens has been confirmed.
    callback.onAssociationPending(sender)
    val info = AssociationInfoBuilder.newBuilder().setId(nextAssociation++).setUserId(0)
      .setPackageName(context.packageName).setDeviceMacAddress(result.device.address).setDisplayName(name).build()
    manager.addAssociation(info)
    callback.onAssociationCreated(info)
    return true
  }

  /** The radio link drops, as when the motorcycle rides out of range. */
  fun drop() {
    links.toList().forEach { Shadow.extract<ShadowBluetoothGatt>(it.gatt).notifyDisconnection(it.address) }
  }

  /** Answers the phone gave to the terminal's own requests, as (type, body). */
  val answers = mutableListOf<Pair<Int, Map<Long, Any?>>>()

  /** Offers the phone its Wi-Fi and video receiver for the map (201 VIDEO), or withdraws it. */
  fun offerVideo(active: Boolean, preview: Boolean = false): Boolean {
    videoStream = if (active) nextStream++ else 0L
    val offer = if (active) wifi.offer(videoStream) + mapOf(0L to 1L, 11L to if (preview) 1L else 0L) else mapOf(0L to 0L)
    return request(201, offer).also { if (active) wifi.up() }
  }

  /** Sends a request of the terminal's own (171 music, 181 music command, 191 key frame, 201 video) on the owner's session. */
  fun request(type: Int, body: Map<Long, Any?>): Boolean {
    val session = links.firstNotNullOfOrNull { link -> link.secure?.takeIf { it.handshakeDone && !it.pairing } } ?: return false
    session.send(type, ++session.nextId, body)
    session.flush()
    return true
  }

  private fun accept(address: String, gatt: BluetoothGatt) {
    val shadow = Shadow.extract<ShadowBluetoothGatt>(gatt)
    val link = Link(address, gatt, shadow.gattCallback)
    val service = BluetoothGattService(if (link.isSecure) SECURE_SERVICE else JSON_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY)
    val rx = BluetoothGattCharacteristic(
      if (link.isSecure) SECURE_RX else JSON_RX,
      BluetoothGattCharacteristic.PROPERTY_WRITE,
      BluetoothGattCharacteristic.PERMISSION_WRITE,
    )
    val tx = BluetoothGattCharacteristic(
      if (link.isSecure) SECURE_TX else JSON_TX,
      BluetoothGattCharacteristic.PROPERTY_NOTIFY,
      BluetoothGattCharacteristic.PERMISSION_READ,
    )
    tx.addDescriptor(BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_WRITE))
    service.addCharacteristic(rx)
    service.addCharacteristic(tx)
    link.tx = tx
    shadow.addDiscoverableService(service)
    shadow.allowCharacteristicNotification(tx)
    shadow.setGattCallback(link)
    links += link
    main.post { if (link in links) shadow.notifyConnection(address) }
  }

  /** One GATT connection: it sees every callback the phone's stack would get and answers as the device. */
  private inner class Link(val address: String, val gatt: BluetoothGatt, val phone: BluetoothGattCallback) : BluetoothGattCallback() {
    val isSecure = address == secureAddress
    lateinit var tx: BluetoothGattCharacteristic
    var subscribed = false
    var mtu = 23
    val lines = ByteArrayOutputStream()
    var secure: SecureSession? = if (isSecure) SecureSession(this) else null

    override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
      if (newState == 0) {
        links.remove(this)
        secure?.close()
      }
      phone.onConnectionStateChange(gatt, status, newState)
    }

    override fun onMtuChanged(gatt: BluetoothGatt, value: Int, status: Int) {
      // The MTU the phone asked for is ignored and the terminal's configured value is reported
      // back, unlike a real ATT MTU exchange, where both sides settle on the smaller of the two
      // values.
      mtu = this@TerminalStandIn.mtu
      phone.onMtuChanged(gatt, mtu, status)
    }

    override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) = phone.onServicesDiscovered(gatt, status)

    override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
      @Suppress("DEPRECATION")
      subscribed = descriptor.uuid == CCC && descriptor.value?.contentEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) == true
      phone.onDescriptorWrite(gatt, descriptor, status)
    }

    override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
      @Suppress("DEPRECATION")
      val bytes = characteristic.value.copyOf()
      phone.onCharacteristicWrite(gatt, characteristic, status)
      if (links.contains(this)) if (isSecure) checkNotNull(secure).receive(bytes) else receiveJson(bytes)
    }

    fun notify(bytes: ByteArray) {
      if (!subscribed || bytes.isEmpty()) return
      // Each chunk reaches the phone's onCharacteristicChanged on the calling thread, before the
      // write callback that carried the request has returned, whereas Android delivers GATT
      // callbacks asynchronously.
      bytes.asList().chunked(mtu - 3).forEach { phone.onCharacteristicChanged(gatt, tx, it.toByteArray()) }
    }

    private fun receiveJson(bytes: ByteArray) {
      for (byte in bytes) {
        when (byte) {
          0x1e.toByte() -> lines.reset()
          0x0a.toByte() -> {
            val answer = answerJson(JSONObject(lines.toString(Charsets.UTF_8)))
            notify(byteArrayOf(0x1e) + answer.toString().toByteArray() + byteArrayOf(0x0a))
          }
          else -> lines.write(byte.toInt())
        }
      }
    }
  }

  private fun answerJson(request: JSONObject): JSONObject {
    val type = request.getString("type")
    val answer = JSONObject().put("v", 1).put("type", type + "_result").put("id", request.getString("id"))
    val device = JSONObject().put("id", id).put("name", name).put("model", model)
    return when (type) {
      "pair" -> {
        jsonOwner = request.getString("client")
        answer.put("ok", true).put("device", device)
      }
      "hello" -> answer.put("ok", jsonOwner != null).put("device", device)
      "notification" -> {
        val accepted = jsonOwner != null && request.optString("deviceId") == id
        if (accepted) notifications += request.getJSONObject("notification")
        answer.put("ok", accepted)
      }
      else -> answer.put("ok", false)
    }
  }

  /** The TLS server side of one secure connection and the messages inside it. */
  private inner class SecureSession(val link: Link) {
    val protocol = TlsServerProtocol()
    var identity: String? = null
    var handshakeDone = false
    var session = 0L
    var pinExpiresAt = 0L
    var nextId = 0L
    val received = ByteArrayOutputStream()

    init {
      val keys = object : TlsPSKIdentityManager {
        override fun getHint(): ByteArray? = null

        override fun getPSK(requested: ByteArray): ByteArray? {
          val name = String(requested, Charsets.UTF_8)
          identity = name
          return when (name) {
            bootstrapIdentity -> bootstrapSecret.copyOf()
            ownerIdentity -> ownerSecret?.copyOf()
            else -> null
          }
        }
      }
      protocol.accept(object : PSKTlsServer(BcTlsCrypto(random), keys) {
        override fun notifyHandshakeComplete() {
          super.notifyHandshakeComplete()
          handshakeDone = true
        }
      })
    }

    val pairing get() = identity == bootstrapIdentity

    fun receive(bytes: ByteArray) {
      try {
        val wasDone = handshakeDone
        protocol.offerInput(bytes)
        if (handshakeDone && !wasDone) hello()
        val available = protocol.availableInputBytes
        if (available > 0) {
          val plain = ByteArray(available)
          protocol.readInput(plain, 0, available)
          received.write(plain)
          var data = received.toByteArray()
          while (data.size >= 2) {
            val length = ((data[0].toInt() and 255) shl 8) or (data[1].toInt() and 255)
            if (data.size < 2 + length) break
            handle(TerminalCbor.decode(data.copyOfRange(2, 2 + length)) as Map<*, *>)
            data = data.copyOfRange(2 + length, data.size)
          }
          received.reset()
          received.write(data)
        }
        flush()
      } catch (error: Exception) {
        // The alert goes out, then the terminal drops the connection.
        runCatching { flush() }
        main.post { Shadow.extract<ShadowBluetoothGatt>(link.gatt).notifyDisconnection(link.address) }
      }
    }

    fun flush() {
      val out = ByteArray(protocol.availableOutputBytes)
      protocol.readOutput(out, 0, out.size)
      link.notify(out)
    }

    fun close() = runCatching { protocol.close() }

    fun send(type: Int, id: Long, body: Map<Long, Any?>) {
      val encoded = TerminalCbor.encode(mapOf(0L to type.toLong(), 1L to id, 2L to session, 3L to body))
      protocol.writeApplicationData(byteArrayOf((encoded.size shr 8).toByte(), encoded.size.toByte()) + encoded, 0, encoded.size + 2)
    }

    private fun hello() {
      session = nextSession++
      if (pairing) pinExpiresAt = SystemClock.elapsedRealtime() + pinLifetimeMs
      send(1, 0L, mapOf(
        0L to id, 1L to name, 2L to model, 3L to hardwareMask.toLong(),
        4L to if (pairing) 1L else 0L, 5L to attempts.toLong(),
        6L to if (pairing) pinLifetimeMs else 0L, 7L to if (cloudBinding) 1L else 0L,
      ))
    }

    private fun handle(message: Map<*, *>) {
      val type = (message[0L] as Long).toInt()
      val id = message[1L] as Long
      check(message[2L] == session)
      @Suppress("UNCHECKED_CAST")
      val body = message[3L] as Map<Long, Any?>
      // Answers to the terminal's own requests are kept for whoever asked.
      if (type % 10 == 6) {
        answers += type to body
        return
      }
      val answer: Map<Long, Any?> = if (pairing) {
        if (type == 11) pair(body[0L] as String) else mapOf(0L to 1L)
      } else {
        owned(type, body)
      }
      send(type + 5, id, answer)
    }

    private fun pair(entered: String): Map<Long, Any?> {
      if (attempts == 0) return mapOf(0L to 2L, 1L to 0L)
      if (SystemClock.elapsedRealtime() >= pinExpiresAt) return mapOf(0L to 3L, 1L to attempts.toLong())
      if (entered != pin) {
        attempts--
        return mapOf(0L to if (attempts == 0) 2L else 1L, 1L to attempts.toLong())
      }
      attempts = maxAttempts
      // A development bootstrap lets the terminal issue the owner key itself; otherwise the cloud's stays.
      if (development) {
        ownerIdentity = "owner-" + hex(ByteArray(6).also(random::nextBytes))
        ownerSecret = ByteArray(32).also(random::nextBytes)
        return mapOf(0L to 0L, 1L to attempts.toLong(), 2L to ownerIdentity, 3L to ownerSecret!!.copyOf())
      }
      return mapOf(0L to 0L, 1L to attempts.toLong())
    }

    private fun owned(type: Int, body: Map<Long, Any?>): Map<Long, Any?> = when (type) {
      21 -> mapOf(
        0L to hardwareMask.toLong(), 1L to simulatedMask.toLong(),
        2L to SystemClock.elapsedRealtime() - sampleAt, 3L to revision,
        4L to controls.mapValues { (_, c) -> mapOf(0L to c[0], 1L to c[1], 2L to c[2]) },
        5L to fields.toMap(),
      )
      31 -> {
        val index = body[0L] as Long
        val value = body[1L] as Long
        val control = controls[index]
        val present = index in 0..31 && (hardwareMask or simulatedMask) and (1 shl index.toInt()) != 0
        if (control == null || !present || value !in control[1]..control[2]) mapOf(0L to 1L)
        else {
          control[0] = value
          revision++
          sampleAt = SystemClock.elapsedRealtime()
          mapOf(0L to 0L)
        }
      }
      41 -> if (body.keys.all { it in instrument } && body.values.all { it is Long }) {
        body.forEach { (key, value) -> instrument[key] = value as Long }
        mapOf(0L to 0L, 1L to instrument.toMap())
      } else mapOf(0L to 1L)
      51 -> {
        theme = body[0L] as String
        mapOf(0L to 0L)
      }
      61 -> {
        ownerIdentity = null
        ownerSecret = null
        mapOf(0L to 0L)
      }
      71 -> {
        handoffs++
        mapOf(0L to 0L)
      }
      81 -> {
        val text = listOf(3L, 4L).joinToString("") { body[it] as String }
        if (text.isBlank()) mapOf(0L to 1L)
        else {
          notifications += JSONObject().put("id", body[0L]).put("packageName", body[1L]).put("appName", body[2L])
            .put("title", body[3L]).put("text", body[4L]).put("postedAt", body[5L]).put("ageMs", body[6L])
          mapOf(0L to 0L)
        }
      }
      91 -> {
        navigation = body[0L] == 1L
        val packed = ByteBuffer.wrap(body[1L] as? ByteArray ?: byteArrayOf())
        route = List(packed.remaining() / 8) { (packed.int - 90_000_000) / 1e6 to (packed.int - 180_000_000) / 1e6 }
        mapOf(0L to 0L)
      }
      101 -> {
        mirrorStream = nextStream++
        wifi.up()
        wifi.offer(mirrorStream) + (0L to 0L)
      }
      121 -> mapOf(0L to if (body[0L] == mirrorStream) 0L.also { mirrorStream = 0L } else 1L)
      131 -> wifi.order(JSONObject(body[0L] as String), session) { firmware = it }
      141 -> signed(body[0L] as ByteArray, byteArrayOf()).let { mapOf(0L to 0L, 1L to id, 2L to firmware, 3L to it) }
      151 -> {
        val action = if (body[1L] == 1L) "RELEASE" else "BIND"
        signed(body[0L] as ByteArray, action.toByteArray()).let { mapOf(0L to 0L, 1L to id, 2L to action, 3L to it) }
      }
      else -> mapOf(0L to 1L)
    }

    /** HMAC-SHA256 under the owner key over the challenge and what is proved. */
    private fun signed(challenge: ByteArray, what: ByteArray): ByteArray =
      Mac.getInstance("HmacSHA256").run {
        init(SecretKeySpec(checkNotNull(ownerSecret), "HmacSHA256"))
        doFinal(challenge + what)
      }
  }
}

/*
 * Drives one GATT connection through fixed phases (connecting, MTU request, service discovery,
 * notification subscription, handshake, ready) and carries TerminalTls traffic over it.
 * Notifications from TX are fed into tls, and whatever tls then has to send is cut into MTU-sized
 * frames and written to RX one at a time, each waiting for its confirmation. Callback handling is
 * moved onto the main looper, and any failed check becomes a single onFailure after close; connect
 * works only from the closed phase.
 */
package net.valnolin.moto.terminal

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import java.util.UUID
import net.valnolin.moto.devices.bluetoothAddress

/** BLE GATT transport that frames a TLS session over the RX/TX characteristics. */
class TerminalBleSession(
  private val context: Context,
  private val onMessage: (TerminalMessage) -> Unit,
  private val onFailure: (String) -> Unit,
) {
  companion object {
    val SERVICE: UUID = UUID.fromString("6d4d0001-5239-4f5e-9ca0-941181196587")
    val SERVICE_PARCEL = ParcelUuid(SERVICE)
    private val RX: UUID = UUID.fromString("6d4d0002-5239-4f5e-9ca0-941181196587")
    private val TX: UUID = UUID.fromString("6d4d0003-5239-4f5e-9ca0-941181196587")
    private val CCC: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
  }

  private val handler = Handler(Looper.getMainLooper())
  private var gatt: BluetoothGatt? = null
  private var rx: BluetoothGattCharacteristic? = null
  private var tls: TerminalTls? = null
  private var phase = "closed"
  /**
   * Each written frame holds mtu - 3 bytes: 20 at this default, 244 after a granted MTU of 247.
   */
  private var mtu = 23
  private var writing = false
  private val output = ArrayDeque<ByteArray>()
  /**
   * Counts bytes queued in output but not yet handed to the GATT stack.
   */
  private var queuedBytes = 0
  /**
   * Armed in connect and cleared only when tls reports ready, so setup through the handshake has
   * 20 seconds.
   */
  private val connectTimeout = Runnable { fail("BLE_TIMEOUT") }
  private val writeTimeout = Runnable { fail("BLE_TIMEOUT") }
  var localProvision = false
    private set

  fun connect(address: String, pairing: Boolean = false) {
    check(phase == "closed")
    // The secret is zeroed right after TerminalTls is built, and also if its constructor throws.
    val material = TerminalCredentials.load(context, pairing)
    localProvision = material.development
    tls =
      try {
        TerminalTls(material.identity, material.secret)
      } finally {
        material.secret.fill(0)
      }
    phase = "connecting"
    handler.postDelayed(connectTimeout, 20_000)
    val adapter = checkNotNull(context.getSystemService(BluetoothManager::class.java)?.adapter)
    check(adapter.isEnabled)
    val device = adapter.getRemoteDevice(bluetoothAddress(address))
    gatt = checkNotNull(device.connectGatt(context, false, callback, BluetoothDevice.TRANSPORT_LE))
  }

  fun send(type: Int, id: Long, session: Long, body: Map<Long, Any?>) {
    check(phase == "ready")
    checkNotNull(tls).send(type, id, session, body)
    drainOutput()
  }

  private val callback =
    object : BluetoothGattCallback() {
      override fun onConnectionStateChange(g: BluetoothGatt, status: Int, state: Int) = guarded(g) {
        if (status != BluetoothGatt.GATT_SUCCESS || state == BluetoothProfile.STATE_DISCONNECTED) {
          fail("BLE_CONNECTION")
          return@guarded
        }
        if (state == BluetoothProfile.STATE_CONNECTED && phase == "connecting") {
          phase = "mtu"
          // If the MTU request cannot be started, discovery proceeds at the default MTU of 23.
          if (!g.requestMtu(247)) discover(g)
        }
      }

      override fun onMtuChanged(g: BluetoothGatt, value: Int, status: Int) = guarded(g) {
        if (status == BluetoothGatt.GATT_SUCCESS) mtu = value.coerceIn(23, 247)
        // The phase check keeps a later MTU change from rerunning discovery.
        if (phase == "mtu") discover(g)
      }

      override fun onServicesDiscovered(g: BluetoothGatt, status: Int) = guarded(g) {
        check(status == BluetoothGatt.GATT_SUCCESS && phase == "discovering")
        val service = checkNotNull(g.getService(SERVICE))
        rx = checkNotNull(service.getCharacteristic(RX))
        // Frames use WRITE_TYPE_DEFAULT and wait for onCharacteristicWrite, so RX must support
        // acknowledged writes.
        check(rx!!.properties and BluetoothGattCharacteristic.PROPERTY_WRITE != 0)
        val tx = checkNotNull(service.getCharacteristic(TX))
        check(g.setCharacteristicNotification(tx, true))
        val descriptor = checkNotNull(tx.getDescriptor(CCC))
        phase = "subscribing"
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
          check(
            g.writeDescriptor(
              descriptor,
              BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
            ) == BluetoothGatt.GATT_SUCCESS,
          )
        } else {
          @Suppress("DEPRECATION")
          descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
          @Suppress("DEPRECATION")
          check(g.writeDescriptor(descriptor))
        }
      }

      override fun onDescriptorWrite(g: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) =
        guarded(g) {
          check(status == BluetoothGatt.GATT_SUCCESS && descriptor.uuid == CCC && phase == "subscribing")
          phase = "handshake"
          // Output is first drained only after the notification descriptor write succeeds, so
          // replies can be received.
          drainOutput()
        }

      override fun onCharacteristicWrite(
        g: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        status: Int,
      ) = guarded(g) {
        check(status == BluetoothGatt.GATT_SUCCESS && characteristic.uuid == RX && writing)
        writing = false
        handler.removeCallbacks(writeTimeout)
        writeNext()
      }

      override fun onCharacteristicChanged(
        g: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        value: ByteArray,
      ) {
        // Copied before receive posts to the main looper, so the bytes processed are those of this
        // notification.
        if (characteristic.uuid == TX) receive(g, value.copyOf())
      }

      @Deprecated("Legacy callback")
      @Suppress("DEPRECATION")
      override fun onCharacteristicChanged(g: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
        val value = characteristic.value?.copyOf() ?: return
        // Limited to pre-API-33 so one notification is not fed twice if both overloads run.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && characteristic.uuid == TX) {
          receive(g, value)
        }
      }
    }

  /**
   * Drops work whose source is no longer the current gatt, as after close or a newer connect; any
   * exception becomes a BLE_PROTOCOL failure.
   */
  private fun guarded(source: BluetoothGatt, work: () -> Unit) {
    handler.post {
      if (source != gatt) return@post
      try {
        work()
      } catch (_: Exception) {
        fail("BLE_PROTOCOL")
      }
    }
  }

  private fun discover(g: BluetoothGatt) {
    phase = "discovering"
    check(g.discoverServices())
  }

  private fun receive(g: BluetoothGatt, bytes: ByteArray) = guarded(g) {
    val tls = checkNotNull(this.tls)
    tls.feed(bytes)
    if (tls.ready) {
      phase = "ready"
      handler.removeCallbacks(connectTimeout)
    }
    drainOutput()
    // Stops delivering if onMessage closed or replaced the connection, since gatt would then
    // differ from g.
    for (message in tls.messages()) {
      if (g != gatt) break
      onMessage(message)
    }
  }

  private fun drainOutput() {
    val bytes = checkNotNull(tls).output()
    // More than 64 KiB of unsent bytes throws; inside guarded this ends in BLE_PROTOCOL, while
    // from send it reaches the caller.
    check(queuedBytes + bytes.size <= 64 * 1024)
    bytes.asList().chunked(mtu - 3).forEach { output.add(it.toByteArray()) }
    queuedBytes += bytes.size
    writeNext()
  }

  private fun writeNext() {
    if (writing) return
    // Only one write is outstanding; onCharacteristicWrite clears writing and calls back here for
    // the next frame.
    val frame = output.removeFirstOrNull() ?: return
    queuedBytes -= frame.size
    val g = checkNotNull(gatt)
    val characteristic = checkNotNull(rx)
    writing = true
    // Each frame gets 10 seconds to be confirmed before the session fails.
    handler.postDelayed(writeTimeout, 10_000)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      check(
        g.writeCharacteristic(
          characteristic,
          frame,
          BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT,
        ) == BluetoothGatt.GATT_SUCCESS,
      )
    } else {
      @Suppress("DEPRECATION")
      characteristic.value = frame
      @Suppress("DEPRECATION")
      characteristic.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
      @Suppress("DEPRECATION")
      check(g.writeCharacteristic(characteristic))
    }
  }

  private fun fail(code: String) {
    // Once close sets phase to closed, later failures are ignored, so onFailure fires once per
    // connection.
    if (phase != "closed") {
      close()
      onFailure(code)
    }
  }

  fun close() {
    val g = gatt
    gatt = null
    phase = "closed"
    // Also discards pending guarded work and both timeouts, so nothing from this connection runs
    // afterwards.
    handler.removeCallbacksAndMessages(null)
    tls?.close()
    tls = null
    rx = null
    writing = false
    output.clear()
    queuedBytes = 0
    // runCatching keeps teardown going if disconnect or close throws.
    runCatching { g?.disconnect() }
    runCatching { g?.close() }
  }
}

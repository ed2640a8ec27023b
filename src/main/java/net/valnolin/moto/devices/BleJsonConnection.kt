/*
 * Runs a JSON request/response client over a BLE GATT link to the Nordic UART service. connect()
 * moves phase from "connecting" through service discovery and notification subscription to "idle",
 * then calls onReady. Each request() frames one JSON message and writes it to RX in 20-byte
 * chunks, one per write callback. It completes when a TX notification carries a reply with the
 * same id and the expected type. GATT callbacks are reposted to the main looper and ignored if
 * they belong to a closed connection. Errors and timeouts close the link and call onFailure only
 * if it was not already closed.
 */
package net.valnolin.moto.devices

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
import android.util.Log
import org.json.JSONObject
import java.util.UUID

/// A Nordic UART-compatible client running one transaction at a time. The phone writes a framed
/// command to RX and accepts the matching JSON response notified on TX.
internal class BleJsonConnection(
    private val context: Context,
    private val onReady: () -> Unit,
    private val onFailure: (code: String, message: String?) -> Unit,
) {
    /**
     * Timeouts and reposted GATT callbacks all run on this main-looper handler.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Accumulates TX notification bytes across packets; each element returned by append is parsed
     * as one JSON reply.
     */
    private val input = BleLineBuffer()
    private var gatt: BluetoothGatt? = null
    private var rx: BluetoothGattCharacteristic? = null
    /**
     * Remaining pieces of the current frame; empty means every byte has been handed to the stack.
     */
    private var chunks = ArrayDeque<ByteArray>()
    /**
     * The single pending timeout; deadline() replaces it, and finishReply, onDescriptorWrite and
     * close remove it.
     */
    private var timeout: Runnable? = null
    /**
     * One of closed, connecting, discovering, subscribing, idle, writing or waiting; callbacks
     * check it, so an event in the wrong phase fails the connection.
     */
    private var phase = "closed"

    /// A matching response can be notified before the GATT write callback for the last chunk.
    /// Once every command byte has been handed to the stack, keep that response until the
    /// final write callback, then complete.
    private var earlyReply: JSONObject? = null
    /**
     * Reply handler for the open transaction; while it is null, receive() skips every line.
     */
    private var completion: ((JSONObject) -> Unit)? = null
    private var requestId = ""
    private var replyType = ""

    fun connect(address: String) {
        // The object must be closed before connecting; calling connect on an open one throws.
        check(phase == "closed")
        phase = "connecting"
        // One 20-second deadline covers connect, discovery and subscription together.
        deadline(20_000)
        try {
            val manager = context.getSystemService(BluetoothManager::class.java)
            val adapter = manager?.adapter
            if (adapter == null || !adapter.isEnabled) error("Bluetooth is off")
            gatt = checkNotNull(
                adapter.getRemoteDevice(bluetoothAddress(address))
                    .connectGatt(context, false, callback, BluetoothDevice.TRANSPORT_LE)
            )
        } catch (error: Exception) {
            Log.w("MotoBleConnection", "Connect failed before GATT: ${error.javaClass.simpleName}")
            // Errors before a GATT exists fail synchronously, so onFailure can run inside
            // connect().
            fail("BLE_CONNECTION", error.message)
        }
    }

    fun request(message: JSONObject, expectedType: String, onReply: (JSONObject) -> Unit) {
        check(phase == "idle") { "BLE transaction already in progress" }
        val body = message.toString().toByteArray(Charsets.UTF_8)
        // A body over 4096 bytes throws before any state changes.
        require(body.size <= 4096)
        // The message must have a string "id"; replies are matched against it.
        requestId = message.getString("id")
        replyType = expectedType
        completion = onReply
        earlyReply = null
        // Example: a 45-byte body becomes a 47-byte frame (0x1E, body, 0x0A), split into chunks of
        // 20, 20 and 7 bytes.
        val frame = byteArrayOf(0x1E) + body + byteArrayOf(0x0A)
        chunks = ArrayDeque(frame.asList().chunked(20).map { it.toByteArray() })
        phase = "writing"
        // A fresh 20-second deadline covers writing all chunks and receiving the reply.
        deadline(20_000)
        try { writeNext(checkNotNull(gatt)) } catch (error: Exception) { fail("BLE_CONNECTION", error.message) }
    }

    fun close() {
        timeout?.let(handler::removeCallbacks); timeout = null
        // Clearing gatt makes withGatt drop callbacks still queued for this connection, and phase
        // "closed" turns later fail() calls into no-ops.
        val current = gatt; gatt = null; rx = null; completion = null; earlyReply = null; phase = "closed"
        chunks.clear()
        // Ignoring SecurityException lets close() finish even without Bluetooth permission.
        try { current?.disconnect() } catch (_: SecurityException) {}
        try { current?.close() } catch (_: SecurityException) {}
    }

    private fun deadline(milliseconds: Long) {
        timeout?.let(handler::removeCallbacks)
        val next = Runnable { fail("BLE_TIMEOUT", "BLE acknowledgement timed out") }
        handler.postDelayed(next, milliseconds)
        timeout = next
    }

    /**
     * Sends one chunk; the next is sent from onCharacteristicWrite, because Android GATT runs one
     * operation at a time.
     */
    private fun writeNext(currentGatt: BluetoothGatt) {
        val chunk = chunks.removeFirstOrNull()
        if (chunk == null) {
            phase = "waiting"
            // When the final write callback arrives, a reply already held completes now.
            earlyReply?.let(::finishReply)
            return
        }
        val characteristic = checkNotNull(rx)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // A write the stack refuses throws, and the caller turns that into a failure.
            check(currentGatt.writeCharacteristic(
                characteristic,
                chunk,
                BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT,
            ) == BluetoothGatt.GATT_SUCCESS)
        } else {
            @Suppress("DEPRECATION")
            run {
                characteristic.value = chunk
                characteristic.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                check(currentGatt.writeCharacteristic(characteristic))
            }
        }
    }

    private fun receive(source: BluetoothGatt, bytes: ByteArray) {
        withGatt(source) {
            for (line in input.append(bytes)) {
                if (completion == null) continue
                val reply = JSONObject(line)
                // Lines for other ids are ignored. A matching line that is not version 1, has
                // another type, or lacks a boolean ok throws and fails the link as BLE_PROTOCOL.
                if (reply.optString("id") != requestId) continue
                check(reply.opt("v") == 1 && reply.opt("type") == replyType && reply.opt("ok") is Boolean)
                when {
                    // If every chunk is queued but the last write is unconfirmed, the reply is
                    // held. A reply arriving while chunks remain matches neither branch and is
                    // dropped.
                    phase == "writing" && chunks.isEmpty() -> earlyReply = reply
                    phase == "waiting" -> finishReply(reply)
                }
            }
        }
    }

    private fun finishReply(reply: JSONObject) {
        // Returns if already finished, so a transaction completes once even if a reply is
        // delivered twice.
        val current = completion ?: return
        completion = null; earlyReply = null; phase = "idle"
        timeout?.let(handler::removeCallbacks); timeout = null
        // The handler runs after phase is back to idle, so it may start the next request().
        current(reply)
    }

    private fun withGatt(source: BluetoothGatt, block: () -> Unit) {
        handler.post {
            // Events from any GATT other than the current one, including all after close(), are
            // discarded.
            if (source != gatt) return@post
            try { block() } catch (error: Exception) { fail("BLE_PROTOCOL", error.message) }
        }
    }

    /**
     * close() runs before onFailure, so the handler sees phase "closed" and may call connect()
     * again.
     */
    private fun fail(code: String, message: String?) {
        if (phase == "closed") return
        close()
        onFailure(code, message)
    }

    private val callback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(source: BluetoothGatt, status: Int, newState: Int) = withGatt(source) {
            // A non-success status or a disconnect fails the link in every phase.
            if (status != BluetoothGatt.GATT_SUCCESS || newState == BluetoothProfile.STATE_DISCONNECTED) {
                fail("BLE_CONNECTION", "Connection ended: $status")
            } else if (newState == BluetoothProfile.STATE_CONNECTED && phase == "connecting") {
                phase = "discovering"; check(source.discoverServices())
            }
        }

        override fun onServicesDiscovered(source: BluetoothGatt, status: Int) = withGatt(source) {
            check(status == BluetoothGatt.GATT_SUCCESS && phase == "discovering")
            val service = checkNotNull(source.getService(SERVICE))
            rx = checkNotNull(service.getCharacteristic(RX))
            // RX must allow acknowledged writes, which writeNext uses through WRITE_TYPE_DEFAULT.
            check(checkNotNull(rx).properties and BluetoothGattCharacteristic.PROPERTY_WRITE != 0)
            val tx = checkNotNull(service.getCharacteristic(TX))
            check(tx.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0)
            // Enabling locally only routes notifications to this client; the CCC descriptor write
            // below asks the device to send them.
            check(source.setCharacteristicNotification(tx, true))
            val descriptor = checkNotNull(tx.getDescriptor(CCC))
            phase = "subscribing"
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                val status = source.writeDescriptor(
                    descriptor,
                    BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
                )
                check(status == BluetoothGatt.GATT_SUCCESS)
            } else {
                @Suppress("DEPRECATION")
                run {
                    descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    check(source.writeDescriptor(descriptor))
                }
            }
        }

        override fun onDescriptorWrite(source: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) = withGatt(source) {
            check(status == BluetoothGatt.GATT_SUCCESS && descriptor.uuid == CCC && phase == "subscribing")
            // Subscription is done: the connection deadline is cancelled and request() is now
            // allowed.
            timeout?.let(handler::removeCallbacks); timeout = null; phase = "idle"; onReady()
        }

        override fun onCharacteristicWrite(source: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) = withGatt(source) {
            // Each confirmed chunk write sends the next chunk or, after the last one, moves to
            // waiting.
            check(status == BluetoothGatt.GATT_SUCCESS && characteristic.uuid == RX && phase == "writing")
            writeNext(source)
        }

        override fun onCharacteristicChanged(source: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray) {
            // The bytes are copied before being reposted to the handler.
            if (characteristic.uuid == TX) receive(source, value.copyOf())
        }

        @Deprecated("Legacy Android callback")
        @Suppress("DEPRECATION")
        override fun onCharacteristicChanged(source: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            val value = characteristic.value?.copyOf() ?: return
            // The version check limits this legacy path to releases before Android 13, where the
            // overload above does not handle notifications.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && characteristic.uuid == TX) receive(source, value)
        }
    }

    companion object {
        /**
         * Nordic UART service, RX (phone writes) and TX (device notifies) UUIDs; CCC is the
         * standard Client Characteristic Configuration descriptor.
         */
        val SERVICE: UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e")
        private val RX: UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e")
        private val TX: UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e")
        private val CCC: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }
}

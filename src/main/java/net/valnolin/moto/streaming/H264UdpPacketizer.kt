/*
 * Splits an access unit into UDP datagrams of at most 1400 bytes, each a 40-byte big-endian header
 * plus up to 1360 payload bytes, and sends one XOR parity datagram after each group of up to eight
 * fragments. send walks the fragments, sendPacket fills and sends the shared packet, and pace
 * spreads a frame over about 24 ms using the injected clock and sleep. All sends reuse one buffer
 * and one DatagramPacket, so calls to send must not overlap.
 */
package net.valnolin.moto.streaming

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.locks.LockSupport

/**
 * H.264 帧分片器。该类不拥有 socket 生命周期。
 */
class H264UdpPacketizer(
    private val socket: DatagramSocket,
    private val destination: InetSocketAddress,
    private val nanoTime: () -> Long = { System.nanoTime() },
    private val parkNanos: (Long) -> Unit = { LockSupport.parkNanos(it) },
    private val mjpeg: Boolean = false
) {
    // Reused for every datagram: headerBuffer writes into its first 40 bytes and the payload is
    // copied in after them.
    private val packetBuffer = ByteArray(MAX_DATAGRAM_BYTES)
    private val headerBuffer = ByteBuffer.wrap(packetBuffer).order(ByteOrder.BIG_ENDIAN)
    // Holds the running XOR of the current group; one full fragment in size, since no fragment is
    // longer.
    private val parityBuffer = ByteArray(MAX_PAYLOAD_BYTES)
    private val packet = DatagramPacket(packetBuffer, packetBuffer.size, destination)

    fun send(frame: H264AccessUnit) {
        // Ceiling division with a minimum of one, so an empty payload still yields one zero-length
        // fragment; 3000 bytes gives (3000+1359)/1360 = 3 fragments.
        val fragmentCount = ((frame.payload.size + MAX_PAYLOAD_BYTES - 1) / MAX_PAYLOAD_BYTES)
            .coerceAtLeast(1)
        // 8192 fragments cap a frame at 8192 × 1360 = 11,141,120 bytes and keep the count within
        // the header's 16-bit field.
        require(fragmentCount <= MAX_FRAGMENT_COUNT) { "H.264 frame 过大" }
        val groups = (fragmentCount + FEC_GROUP_SIZE - 1) / FEC_GROUP_SIZE
        val totalPacketsPerFrame = fragmentCount + groups
        // The 24 ms budget is divided across data and parity packets and capped at 1 ms per
        // packet; 3 fragments plus 1 parity packet give a 6 ms share, so 1 ms is used.
        val perPacketInterval = minOf(
            MAX_PACKET_INTERVAL_NANOS,
            FRAME_SEND_BUDGET_NANOS / totalPacketsPerFrame.coerceAtLeast(1)
        )
        val frameStartedAt = nanoTime()
        var sentPackets = 0
        for (group in 0 until fragmentCount step FEC_GROUP_SIZE) {
            val groupEnd = minOf(fragmentCount, group + FEC_GROUP_SIZE)
            parityBuffer.fill(0)
            var parityLength = 0
            for (index in group until groupEnd) {
                val offset = index * MAX_PAYLOAD_BYTES
                val length = minOf(MAX_PAYLOAD_BYTES, frame.payload.size - offset)
                // The parity length is that of the longest fragment in the group, and shorter
                // fragments count as zero-padded.
                parityLength = maxOf(parityLength, length)
                sendPacket(frame, frame.flags, index, fragmentCount, frame.payload, offset, length)
                for (byteIndex in 0 until length) {
                    parityBuffer[byteIndex] = (parityBuffer[byteIndex].toInt() xor
                        frame.payload[offset + byteIndex].toInt()).toByte()
                }
                sentPackets += 1
                pace(frameStartedAt, perPacketInterval, sentPackets, totalPacketsPerFrame)
            }
            // The parity datagram carries the FEC flag, and its index field holds the group's
            // first fragment index (0, 8, 16, ...).
            sendPacket(
                frame,
                (frame.flags.toInt() or FLAG_FEC.toInt()).toByte(),
                group,
                fragmentCount,
                parityBuffer,
                0,
                parityLength
            )
            sentPackets += 1
            pace(frameStartedAt, perPacketInterval, sentPackets, totalPacketsPerFrame)
        }
    }

    private fun sendPacket(
        frame: H264AccessUnit,
        flags: Byte,
        fragmentIndex: Int,
        fragmentCount: Int,
        payload: ByteArray,
        payloadOffset: Int,
        payloadLength: Int
    ) {
        (headerBuffer as Buffer).clear()
        // Header layout is 4+1+1+4+8+8+2+2+2+2+2+4 = 40 bytes, matching HEADER_SIZE.
        headerBuffer.putInt(if (mjpeg) 0x4d4a5047 else MAGIC) // "MJPG"
        headerBuffer.put(VERSION)
        headerBuffer.put(flags)
        headerBuffer.putInt(frame.streamId)
        headerBuffer.putLong(frame.frameId)
        headerBuffer.putLong(frame.timestampMs)
        headerBuffer.putShort(frame.width.toShort())
        headerBuffer.putShort(frame.height.toShort())
        headerBuffer.putShort(fragmentIndex.toShort())
        headerBuffer.putShort(fragmentCount.toShort())
        headerBuffer.putShort(payloadLength.toShort())
        headerBuffer.putInt(frame.payload.size)
        payload.copyInto(packetBuffer, HEADER_SIZE, payloadOffset, payloadOffset + payloadLength)
        packet.length = HEADER_SIZE + payloadLength
        packet.setSocketAddress(destination)
        socket.send(packet)
    }

    private fun pace(frameStartedAt: Long, intervalNanos: Long, sentPackets: Int, packetCount: Int) {
        // Sleeps only after every third packet and never after the frame's last one. It sleeps
        // until frameStartedAt plus sentPackets intervals: after 3 packets at 1 ms it waits until
        // 3 ms past the frame start, and it skips the sleep if sending already ran late.
        if (sentPackets == packetCount || sentPackets % PACKETS_PER_BURST != 0) return
        val remainingNanos = frameStartedAt + sentPackets * intervalNanos - nanoTime()
        if (remainingNanos > 0) parkNanos(remainingNanos)
    }

    companion object {
        const val MAGIC = 0x4d483236 // "MH26"
        const val VERSION: Byte = 2
        const val HEADER_SIZE = 40
        const val MAX_DATAGRAM_BYTES = 1400
        const val MAX_PAYLOAD_BYTES = MAX_DATAGRAM_BYTES - HEADER_SIZE
        private const val MAX_FRAGMENT_COUNT = 8_192
        const val FLAG_KEY_FRAME: Byte = 0x01
        const val FLAG_CONFIG_INCLUDED: Byte = 0x02
        const val FLAG_FEC: Byte = 0x04
        const val FEC_GROUP_SIZE = 8
        private const val PACKETS_PER_BURST = 3
        private const val FRAME_SEND_BUDGET_NANOS = 24_000_000L
        private const val MAX_PACKET_INTERVAL_NANOS = 1_000_000L
    }
}

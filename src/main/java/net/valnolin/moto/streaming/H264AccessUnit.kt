/*
 * Holds one encoded frame with its header fields and flags; queuedAtNanos defaults to the
 * monotonic clock at construction.
 */
package net.valnolin.moto.streaming

data class H264AccessUnit(
    val streamId: Int,
    val frameId: Long,
    val timestampMs: Long,
    val width: Int,
    val height: Int,
    val flags: Byte,
    val payload: ByteArray,
    val queuedAtNanos: Long = System.nanoTime()
) {
    val isKeyFrame: Boolean
        get() = flags.toInt() and H264UdpPacketizer.FLAG_KEY_FRAME.toInt() != 0
}

package net.valnolin.moto.streaming

/**
 * Live stream status: session state, FPS, dropped frames.
 */
data class StreamStatusSnapshot(
    val state: String,
    val detail: String,
    val fps: Double,
    val droppedFrames: Long,
    val captureDroppedFrames: Long = 0L,
    val networkDroppedFrames: Long = 0L
)

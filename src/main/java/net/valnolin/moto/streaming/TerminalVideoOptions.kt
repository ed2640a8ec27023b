/*
 * Holds connection and encoding parameters for one video stream, with preview off unless
 * requested.
 */
package net.valnolin.moto.streaming

import android.net.Network

data class TerminalVideoOptions(
    val host: String,
    val port: Int,
    val streamId: Int,
    val width: Int,
    val height: Int,
    val fps: Int,
    val bitrate: Int,
    val codec: Int,
    val network: Network,
    val preview: Boolean = false,
)

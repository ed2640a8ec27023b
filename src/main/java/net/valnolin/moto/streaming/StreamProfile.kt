/*
 * Defines three fixed stream quality presets, each pairing a landscape resolution with an H.264
 * bitrate and a string key; fromWireValue maps that key back to its preset.
 */
package net.valnolin.moto.streaming

enum class StreamProfile(
    val wireValue: String,
    val landscapeWidth: Int,
    val landscapeHeight: Int,
    val h264Bitrate: Int
) {
    SMOOTH(
        wireValue = "smooth",
        landscapeWidth = 960,
        landscapeHeight = 540,
        h264Bitrate = 1_500_000
    ),
    BALANCED(
        wireValue = "balanced",
        landscapeWidth = 1280,
        landscapeHeight = 720,
        h264Bitrate = 3_000_000
    ),
    CLEAR(
        wireValue = "clear",
        landscapeWidth = 1920,
        landscapeHeight = 1080,
        h264Bitrate = 5_000_000
    );

    companion object {
        /**
         * Exact, case-sensitive match; an unknown string returns null.
         */
        fun fromWireValue(value: String): StreamProfile? =
            entries.firstOrNull { it.wireValue == value }
    }
}

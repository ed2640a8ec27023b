/*
 * Derives a stream's output size and density: fromDevice reads the device's display metrics and
 * hands them to fromMetrics, which takes dimensions from a StreamProfile and scales the density to
 * match.
 */
package net.valnolin.moto.streaming

import android.content.Context
import android.util.DisplayMetrics
import kotlin.math.roundToInt

data class StreamOutputSpec(
    val width: Int,
    val height: Int,
    val densityDpi: Int
) {
    companion object {
        private const val MIN_DENSITY_DPI = 120

        fun fromDevice(
            context: Context,
            landscape: Boolean,
            profile: StreamProfile
        ): StreamOutputSpec = fromMetrics(context.resources.displayMetrics, landscape, profile)

        internal fun fromMetrics(
            metrics: DisplayMetrics,
            landscape: Boolean,
            profile: StreamProfile
        ): StreamOutputSpec {
            // Floored at 1 so the division below never divides by zero.
            val shortSide = minOf(metrics.widthPixels, metrics.heightPixels).coerceAtLeast(1)
            // Scales density by target height over the real short side, e.g. 440 dpi, 1080 px
            // short side, BALANCED: 440*720/1080 rounds to 293; any result below 120 becomes 120.
            val scaledDensity =
                (metrics.densityDpi * profile.landscapeHeight.toDouble() / shortSide)
                    .roundToInt()
                    .coerceAtLeast(MIN_DENSITY_DPI)
            return if (landscape) {
                StreamOutputSpec(
                    width = profile.landscapeWidth,
                    height = profile.landscapeHeight,
                    densityDpi = scaledDensity
                )
            } else {
                StreamOutputSpec(
                    width = profile.landscapeHeight,
                    height = profile.landscapeWidth,
                    densityDpi = scaledDensity
                )
            }
        }
    }
}

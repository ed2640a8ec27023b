/*
 * Validates a route of (latitude, longitude) degree pairs, drops consecutive repeats, thins it
 * with an iterative Douglas-Peucker pass and writes the kept points as 8-byte records. The
 * simplification reruns from scratch with the tolerance doubled until at most 384 points remain,
 * so output is 16 to 3072 bytes; invalid input yields null.
 */
package net.valnolin.moto.terminal

import java.nio.ByteBuffer
import java.util.ArrayDeque
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.roundToInt

/**
 * Simplifies a route and packs it as big-endian pairs of offset microdegrees
 * (latitude, then longitude).
 */
object NavigationGeometry {
  private const val MAX_GEOMETRY_POINTS = 384
  private const val MAX_INPUT_POINTS = 100_000
  private const val INITIAL_TOLERANCE_DEGREES = 0.000030
  private const val LATITUDE_OFFSET = 90_000_000
  private const val LONGITUDE_OFFSET = 180_000_000
  private const val MICRODEGREES = 1_000_000.0

  fun encode(input: List<Pair<Double, Double>>): ByteArray? {
    if (input.size !in 2..MAX_INPUT_POINTS ||
      input.any { (lat, lon) ->
        !lat.isFinite() || !lon.isFinite() || lat < -90 || lat > 90 || lon < -180 || lon > 180
      }
    ) {
      return null
    }
    val deduplicated = input.distinctUntilChanged()
    if (deduplicated.size < 2) return null
    // Longitude differences are scaled by the cosine of the first point's latitude so distances
    // are roughly in latitude degrees; the 0.01 floor stops routes near a pole from collapsing
    // east-west offsets to zero.
    val longitudeScale = cos(Math.toRadians(deduplicated.first().first)).coerceAtLeast(0.01)
    var tolerance = INITIAL_TOLERANCE_DEGREES
    var selected: List<Int>
    // Douglas-Peucker simplification, doubling the tolerance until the result fits.
    do {
      val keep = BooleanArray(deduplicated.size)
      keep[0] = true
      keep[keep.lastIndex] = true
      val ranges = ArrayDeque<Pair<Int, Int>>()
      // An explicit stack of index ranges replaces recursion, so long routes cannot overflow the
      // call stack.
      ranges.add(0 to keep.lastIndex)
      while (ranges.isNotEmpty()) {
        val (start, end) = ranges.removeLast()
        val dx = (deduplicated[end].second - deduplicated[start].second) * longitudeScale
        val dy = deduplicated[end].first - deduplicated[start].first
        val lengthSquared = dx * dx + dy * dy
        var farthest = -1
        // Starting from tolerance squared means a point is kept only when its distance strictly
        // exceeds the tolerance; farthest stays -1 otherwise, which ends that range.
        var largestDistanceSquared = tolerance * tolerance
        for (index in start + 1 until end) {
          val px = (deduplicated[index].second - deduplicated[start].second) * longitudeScale
          val py = deduplicated[index].first - deduplicated[start].first
          val t =
            if (lengthSquared == 0.0) {
              0.0
            } else {
              ((px * dx + py * dy) / lengthSquared).coerceIn(0.0, 1.0)
            }
          val distanceSquared =
            (px - t * dx).pow(2) + (py - t * dy).pow(2)
          if (distanceSquared > largestDistanceSquared) {
            largestDistanceSquared = distanceSquared
            farthest = index
          }
        }
        if (farthest >= 0) {
          keep[farthest] = true
          ranges.add(start to farthest)
          ranges.add(farthest to end)
        }
      }
      selected = keep.indices.filter { keep[it] }
      // The loop ends: once the tolerance exceeds every distance only the two endpoints remain,
      // which is under the limit.
      tolerance *= 2.0
    } while (selected.size > MAX_GEOMETRY_POINTS)
    return ByteBuffer.allocate(selected.size * 8).apply {
      for (index in selected) {
        val point = deduplicated[index]
        // Offsets make both values non-negative: latitude 1.5 becomes 1_500_000 + 90_000_000 =
        // 91_500_000, longitude -2.25 becomes -2_250_000 + 180_000_000 = 177_750_000.
        putInt((point.first * MICRODEGREES).roundToInt() + LATITUDE_OFFSET)
        putInt((point.second * MICRODEGREES).roundToInt() + LONGITUDE_OFFSET)
      }
    }.array()
  }

  private fun <T> List<T>.distinctUntilChanged(): List<T> {
    val result = mutableListOf<T>()
    forEachIndexed { index, value ->
      if (index == 0 || value != this[index - 1]) result.add(value)
    }
    return result
  }
}

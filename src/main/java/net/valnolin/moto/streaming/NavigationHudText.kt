/*
 * Formats distances, remaining times and maneuver labels as Chinese text for the navigation HUD.
 */
package net.valnolin.moto.streaming

import java.util.Locale

internal object NavigationHudText {
    /**
     * Negative meters clamp to 0; 999 gives "999米", and 1500 gives "1.5公里" with one decimal.
     */
    fun formatDistance(meters: Int): String {
        val normalized = meters.coerceAtLeast(0)
        return if (normalized < 1_000) "${normalized}米" else String.format(Locale.CHINA, "%.1f公里", normalized / 1_000.0)
    }

    fun formatDuration(seconds: Int): String {
        // Seconds round up to whole minutes with a floor of one: 0 gives 1 minute, and 3661 gives
        // 62 minutes, shown as 1 hour 2 minutes.
        val totalMinutes = ((seconds.coerceAtLeast(0) + 59) / 60).coerceAtLeast(1)
        if (totalMinutes < 60) return "${totalMinutes}分钟"
        val hours = totalMinutes / 60
        val minutes = totalMinutes % 60
        return if (minutes == 0) "${hours}小时" else "${hours}小时${minutes}分钟"
    }

    /**
     * Unlisted codes get the default label.
     */
    fun maneuverAction(iconType: Int): String = when (iconType) {
        2, 3, 4, 5, 6, 7 -> "进入"
        8, 19 -> "掉头"
        9, 20 -> "直行"
        10 -> "到达途经点"
        11, 17, 21, 22, 23, 24, 25, 26, 27, 28 -> "进入环岛"
        12, 18 -> "驶出环岛"
        13 -> "到达服务区"
        14 -> "到达收费站"
        15 -> "到达目的地"
        16 -> "进入隧道"
        33 -> "进入停车区"
        46 -> "乘坐轮渡"
        65, 66 -> "进入"
        else -> "前行"
    }
}

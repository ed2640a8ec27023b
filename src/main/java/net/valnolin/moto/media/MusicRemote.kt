/*
 * Chooses one active media session and exposes it as a small map keyed by number, plus four
 * transport commands. Sessions are read only when music remote is enabled for an authorized
 * account and notification access is granted. snapshot alone picks the session and stores it in
 * controller, and status and command each call it first, so every call can change the held player.
 * playerId counts changes of the held session.
 */
package net.valnolin.moto.media

import android.content.ComponentName
import android.content.Context
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap
import net.valnolin.moto.account.AppAccountStore
import net.valnolin.moto.notifications.MotoNotificationListener
import net.valnolin.moto.notifications.NotificationRelayService
import net.valnolin.moto.notifications.limitUtf8

object MusicRemote {
  private var controller: MediaController? = null

  private var playerId = 0L

  private val commands = longArrayOf(
    PlaybackState.ACTION_PLAY,
    PlaybackState.ACTION_PAUSE,
    PlaybackState.ACTION_SKIP_TO_PREVIOUS,
    PlaybackState.ACTION_SKIP_TO_NEXT,
  )

  fun enabled(context: Context): Boolean {
    return AppAccountStore.authorized(context) &&
      AppAccountStore.devicePreferences(context).getBoolean("musicRemote", false)
  }

  fun status(context: Context): WritableMap {
    val data = snapshot(context)
    val map = Arguments.createMap()
    map.putBoolean("enabled", enabled(context))
    map.putBoolean("available", data[2] as Int > 0)
    map.putString("playerId", data[0].toString())
    map.putInt("state", data[2] as Int)
    map.putInt("actions", data[3] as Int)
    map.putString("title", data[5] as String)
    map.putString("artist", data[6] as String)
    return map
  }

  fun snapshot(context: Context): Map<Long, Any> {
    val sessions = if (enabled(context) && NotificationRelayService.hasAccess(context)) {
      runCatching {
        val manager = context.getSystemService(Context.MEDIA_SESSION_SERVICE) as MediaSessionManager
        manager.getActiveSessions(ComponentName(context, MotoNotificationListener::class.java))
      }.getOrElse { emptyList() }
    } else {
      emptyList()
    }
    val selected = sessions.firstOrNull {
      it.playbackState?.state == PlaybackState.STATE_PLAYING
    } ?: sessions.firstOrNull { it.sessionToken == controller?.sessionToken } ?: sessions.firstOrNull()
    // Any change bumps the counter, including a change to null. Example: the first call that finds
    // a session starts with a null controller, so playerId goes from 0 to 1.
    if (selected?.sessionToken != controller?.sessionToken) playerId++
    controller = selected
    val state = selected?.playbackState
    // Bit i is set when the player supports commands[i].
    var actions = 0
    val support = state?.actions ?: 0L
    // Example: a player supporting play and skip-to-next sets bits 0 and 3, so actions is 9.
    commands.forEachIndexed { index, action ->
      if (support and action != 0L) actions = actions or (1 shl index)
    }
    val metadata = selected?.metadata
    // State 2 means playing, 1 any other state, and 0 no session; a held session always reports an
    // id of at least 1, so 0 means none.
    return mapOf(
      0L to if (selected == null) 0L else playerId.coerceAtLeast(1L),
      2L to if (state == null) 0 else if (state.state == PlaybackState.STATE_PLAYING) 2 else 1,
      3L to if (state == null) 0 else actions,
      4L to 10000,
      5L to limitUtf8((metadata?.getString(MediaMetadata.METADATA_KEY_TITLE) ?: "").replace("\u0000", ""), 128),
      6L to limitUtf8((metadata?.getString(MediaMetadata.METADATA_KEY_ARTIST) ?: "").replace("\u0000", ""), 128),
    )
  }

  fun command(context: Context, expected: Long, action: Int): Boolean {
    val snapshot = snapshot(context)
    // The caller must pass the nonzero id from an earlier snapshot; this call selects again, so if
    // the session has switched since then, the ids differ and nothing is sent.
    if (expected == 0L || snapshot[0] != expected || action !in commands.indices) return false
    val actions = snapshot[3] as Int
    if (actions and (1 shl action) == 0) return false
    val transport = controller?.transportControls ?: return false
    // A transport call that throws gives false instead of propagating.
    return runCatching {
      when (action) {
        0 -> transport.play()
        1 -> transport.pause()
        2 -> transport.skipToPrevious()
        3 -> transport.skipToNext()
      }
      true
    }.getOrDefault(false)
  }
}

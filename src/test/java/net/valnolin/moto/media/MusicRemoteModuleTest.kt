/*
 * Checks that music remote commands go only to the player the module currently reports, and only
 * when that player lists the action. Each player is a MediaController over a proxied session
 * binder, so every transport call that reaches a session is recorded by method name. The Promise
 * proxy keeps the latest status map and records each outcome, including reject codes. Enabling
 * needs an account and notification-listener access, and it is refused until an activity has
 * resumed.
 */
package net.valnolin.moto.media

import android.app.Activity
import android.content.ComponentName
import android.media.session.ISessionController
import android.media.session.MediaController
import android.media.session.MediaSession
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.os.Binder
import android.os.Looper
import android.os.Process
import android.provider.Settings
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReadableMap
import java.lang.reflect.Proxy
import net.valnolin.moto.account.AppAccountStore
import net.valnolin.moto.notifications.MotoNotificationListener
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MusicRemoteModuleTest {
  private val context = RuntimeEnvironment.getApplication()
  private val calls = mutableListOf<String>()
  private var status: ReadableMap? = null
  /**
   * Any ReadableMap argument replaces status, so status holds the most recent map that was
   * resolved.
   */
  private val promise = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(Promise::class.java)) { _, method, args ->
    (args?.firstOrNull() as? ReadableMap)?.let { status = it }
    calls += if (method.name == "resolve") "resolve" else "reject:${args!![0]}"
    null
  } as Promise

  private fun idle() = shadowOf(Looper.getMainLooper()).idle()

  /** A phone player in a listed media session; the transport commands that reach the session go to [received]. */
  private fun player(state: Int, actions: Long, received: MutableList<String>): MediaController {
    val binder = Binder()
    // asBinder, hashCode and equals are answered directly. Every other session call returns null
    // and adds its name to received, which is how a forwarded pause or next becomes visible.
    val session = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ISessionController::class.java)) { self, method, args ->
      when (method.name) {
        "asBinder" -> binder
        "hashCode" -> 1
        "equals" -> self === args!![0]
        else -> null.also { received += method.name }
      }
    } as ISessionController
    return MediaController(context, MediaSession.Token(Process.myUid(), session)).also {
      // Sets the player's state and the actions it advertises, then registers it with the session
      // manager so the module can list it.
      shadowOf(it).setPlaybackState(PlaybackState.Builder().setState(state, 0, 1f).setActions(actions).build())
      shadowOf(context.getSystemService(MediaSessionManager::class.java)).addController(it)
    }
  }

  @Test
  fun commandsReachTheSelectedPlayerOnlyWithItsCurrentIdAndASupportedAction() {
    AppAccountStore.setAccount(context, "rider-1")
    Settings.Secure.putString(context.contentResolver, "enabled_notification_listeners",
      ComponentName(context, MotoNotificationListener::class.java).flattenToString())
    val react = BridgeReactContext(context)
    val module = MusicRemoteModule(react)
    // Before any activity has resumed, enabling is rejected with MEDIA_UNAVAILABLE.
    module.setEnabled(true, promise)
    idle()
    react.onHostResume(Robolectric.buildActivity(Activity::class.java).setup().get())
    module.setEnabled(true, promise)
    val radio = mutableListOf<String>()
    val radioPlayer = player(PlaybackState.STATE_PLAYING, PlaybackState.ACTION_PLAY or PlaybackState.ACTION_PAUSE, radio)
    module.getStatus(promise)
    idle()
    val radioId = status!!.getString("playerId")!!
    // Command 1 reaches the radio as pause. Command 3 is the one that later arrives as next, and
    // the radio refuses it because it lists only play and pause.
    module.command(radioId, 1, promise)
    module.command(radioId, 3, promise)
    idle()
    val music = mutableListOf<String>()
    player(PlaybackState.STATE_PLAYING, PlaybackState.ACTION_PLAY or PlaybackState.ACTION_SKIP_TO_NEXT, music)
    // The radio is paused while a second player plays, so the next status reports the new player.
    // The old radio id is then refused, and command 3 on the new id reaches that player as next.
    shadowOf(radioPlayer).setPlaybackState(PlaybackState.Builder().setState(PlaybackState.STATE_PAUSED, 0, 0f).build())
    module.getStatus(promise)
    idle()
    module.command(radioId, 0, promise)
    module.command(status!!.getString("playerId")!!, 3, promise)
    idle()
    assertEquals(
      listOf("reject:MEDIA_UNAVAILABLE", "resolve", "resolve", "resolve", "reject:MEDIA_UNAVAILABLE", "resolve",
        "reject:MEDIA_UNAVAILABLE", "resolve"),
      calls,
    )
    assertEquals(listOf("pause"), radio)
    assertEquals(listOf("next"), music)
  }
}

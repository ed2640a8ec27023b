/*
 * Keeps at most one H264 UDP streamer running, either for the navigation session or for a terminal
 * video request, and rebuilds it when the target or the options change. terminalVideo, setTarget
 * and onNavigationStopped detach the current streamer under the shared lock and stop it outside
 * the lock. startIfNeeded then decides whether a new streamer should run. A streamer that reports
 * an "error" status is cleared from the field, so the next start call can create a replacement.
 */
package net.valnolin.moto.streaming

import android.content.Context
import android.util.Log
import net.valnolin.moto.terminal.TerminalManager

internal object NavigationStreamController {
  private const val TAG = "NavigationStream"
  const val PORT = 5001
  const val DEFAULT_HOST = "192.168.31.148"

  private val lock = Any()
  private var navigationActive = false
  private var streamer: H264UdpStreamer? = null
  private var targetHost = DEFAULT_HOST
  private var terminalOptions: TerminalVideoOptions? = null

  @Volatile
  internal var nightMap: Boolean = false
    private set

  /**
   * The flag is stored even when no streamer exists; only a streamer that is already running is
   * told about the change directly.
   */
  fun setMapTheme(night: Boolean) {
    nightMap = night
    synchronized(lock) { streamer?.setMapTheme(night) }
  }

  internal fun terminalVideo(context: Context, options: TerminalVideoOptions?) {
    val old: H264UdpStreamer?
    synchronized(lock) {
      terminalOptions = options
      old = streamer
      streamer = null
    }
    old?.stop()
    // Null options only tear the stream down; no replacement stream is started here.
    if (options != null) startIfNeeded(context)
  }

  internal fun requestKeyFrame(stream: Int) {
    synchronized(lock) {
      // Requests for any other stream id are ignored, and so is any request made while no terminal
      // options are set.
      if (terminalOptions?.streamId == stream) streamer?.forceKeyFrame()
    }
  }

  fun setTarget(context: Context, host: String) {
    val normalized = normalizeIpv4(host)
    val old: H264UdpStreamer?
    synchronized(lock) {
      val changed = targetHost != normalized
      targetHost = normalized
      // The new host is stored even on this early return. It returns when navigation is inactive,
      // or when the host is unchanged and a streamer already runs; an unchanged host with no
      // streamer falls through and starts one.
      if (!navigationActive || !changed && streamer != null) return
      old = streamer
      streamer = null
    }
    old?.stop()
    startIfNeeded(context.applicationContext)
  }

  fun onNavigationStarted(context: Context) {
    synchronized(lock) { navigationActive = true }
    TerminalManager.onNavigationStarted(context.applicationContext)
    startIfNeeded(context.applicationContext)
  }

  fun onNavigationStopped() {
    TerminalManager.onNavigationStopped()
    val old: H264UdpStreamer?
    synchronized(lock) {
      navigationActive = false
      old = streamer
      streamer = null
    }
    old?.stop()
  }

  private fun startIfNeeded(context: Context) {
    // When a terminal is saved, navigation alone starts nothing; only terminal options do.
    if (TerminalManager.isSaved(context) && terminalOptions == null) return
    synchronized(lock) {
      // Reads as (inactive and no preview) or (already streaming). So with navigation inactive but
      // preview true, it still proceeds.
      if (!navigationActive && terminalOptions?.preview != true || streamer != null) return
      val profile = StreamProfile.BALANCED
      // lateinit lets the status lambda refer to the streamer before construction finishes, so
      // onStatus can compare identity.
      lateinit var candidate: H264UdpStreamer
      val option = terminalOptions
      candidate = H264UdpStreamer(
        context,
        option?.host ?: targetHost,
        option?.port ?: PORT,
        option?.let { StreamOutputSpec(it.width, it.height, 160) }
          ?: StreamOutputSpec.fromDevice(context, landscape = true, profile = profile),
        option?.bitrate ?: profile.h264Bitrate,
        terminal = option,
        status = { onStatus(candidate, it) }
      )
      streamer = candidate
      try {
        candidate.start()
      } catch (error: Throwable) {
        // The field is cleared only if it still holds this failed candidate.
        if (streamer === candidate) streamer = null
        Log.e(TAG, "Unable to start navigation stream", error)
      }
    }
  }

  private fun onStatus(owner: H264UdpStreamer, status: StreamStatusSnapshot) {
    Log.i(TAG, "state=${status.state}, detail=${status.detail}, fps=${status.fps}, dropped=${status.droppedFrames}")
    if (status.state != "error") return
    synchronized(lock) {
      // The identity check stops a late error from an already replaced streamer from clearing the
      // current one.
      if (streamer === owner) streamer = null
    }
  }

  /**
   * Accepts exactly four dot-separated parts of one to three digits, each from 0 to 255, after
   * trimming. An empty part, a fifth part or a value like 256 throws IllegalArgumentException
   * before setTarget changes any state.
   */
  private fun normalizeIpv4(host: String): String {
    val normalized = host.trim()
    val parts = normalized.split('.')
    require(
      parts.size == 4 &&
        parts.all { part -> part.length in 1..3 && part.all(Char::isDigit) && part.toInt() in 0..255 }
    ) { "Receiver IP must be a valid IPv4 address" }
    return normalized
  }
}

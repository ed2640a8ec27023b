/*
 * Foreground service that owns one screen capture. onStartCommand checks the requested stream id
 * against the terminal manager's mirror options and posts a notification. It then turns the
 * consent intent into a MediaProjection and starts an H264UdpStreamer on it. The companion exposes
 * the current instance so other code can stop it or request a key frame for a matching stream.
 * releaseCapture clears every field first, then stops the streamer, unregisters and stops the
 * projection, and ends the terminal mirror; stopCapture also leaves the foreground and stops the
 * service. A stream id of zero means nothing is captured.
 */
package net.valnolin.moto.streaming

import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import net.valnolin.moto.MainActivity
import net.valnolin.moto.R
import net.valnolin.moto.terminal.TerminalManager

class ScreenMirrorService : Service() {
  companion object {
    var running = false
      private set
    /**
     * Error code read by the module's getStatus; set to MIRROR_CAPTURE on capture failure and
     * cleared by the module.
     */
    var failure = ""
    private var instance: ScreenMirrorService? = null

    fun stop() {
      val service = instance ?: return
      val id = service.streamId
      // Off the main thread the stop is posted, and it is skipped if the instance or stream id has
      // changed by then.
      if (Looper.myLooper() == Looper.getMainLooper()) service.stopCapture()
      else service.main.post { if (instance === service && service.streamId == id) service.stopCapture() }
    }

    fun keyframe(id: Int) {
      // Nothing happens unless the running stream id matches.
      instance?.takeIf { it.streamId == id }?.streamer?.forceKeyFrame()
    }
  }

  private val main = Handler(Looper.getMainLooper())
  private var projection: MediaProjection? = null
  private var callback: MediaProjection.Callback? = null
  private var streamer: H264UdpStreamer? = null
  private var streamId = 0
  private var serviceStartId = 0

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // Kept so that stopCapture passes the latest start id; stopSelf with an older id does not stop
    // the service.
    serviceStartId = startId
    val requestedStream = intent?.getIntExtra("streamId", 0) ?: 0
    if (intent?.action == "stop") {
      // The notification's stop action only ends the stream it was built for, and the service
      // stops itself only when idle.
      if (requestedStream == streamId) stopCapture()
      if (streamId == 0) stopSelf(startId)
      return START_NOT_STICKY
    }
    val options = TerminalManager.mirrorVideo()
    // A start with no stream id, or with no matching mirror options, is ignored; an idle service
    // then stops.
    if (requestedStream == 0 || options == null || options.streamId != requestedStream) {
      if (streamId == 0) stopSelf(startId)
      return START_NOT_STICKY
    }
    // A repeated start for the same stream keeps the current capture.
    if (streamId == requestedStream) return START_NOT_STICKY
    // A different stream replaces the old capture, which also ends that stream's mirror in the
    // terminal manager.
    releaseCapture()
    instance = this
    streamId = requestedStream
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        getSystemService(NotificationManager::class.java).createNotificationChannel(
          NotificationChannel("screen_mirror", getString(R.string.mirror_title), NotificationManager.IMPORTANCE_LOW)
        )
      }
      val open = PendingIntent.getActivity(
        this,
        4302,
        Intent(this, MainActivity::class.java),
        PendingIntent.FLAG_IMMUTABLE
      )
      val stop = PendingIntent.getService(
        this,
        4303,
        Intent(this, ScreenMirrorService::class.java)
          .setAction("stop").putExtra("streamId", requestedStream),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
      )
      val notification =
        (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Notification.Builder(this, "screen_mirror")
        else Notification.Builder(this))
          .setSmallIcon(R.drawable.ic_bluetooth_notification)
          .setContentTitle(getString(R.string.mirror_title))
          .setContentText(getString(R.string.mirror_body))
          .setContentIntent(open)
          .setOngoing(true)
          .addAction(0, getString(R.string.mirror_stop), stop)
          .build()
      // The service enters the foreground with the media projection type before getMediaProjection
      // is called, as newer Android versions require.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        startForeground(4302, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION)
      } else startForeground(4302, notification)
      // A missing consent intent or a null projection throws and lands in the catch, which records
      // the failure.
      val capture = intent?.getParcelableExtra<Intent>("capture") ?: error("Missing screen consent")
      val manager = getSystemService(MediaProjectionManager::class.java)
      val mediaProjection = requireNotNull(manager.getMediaProjection(Activity.RESULT_OK, capture))
      projection = mediaProjection
      val projectionCallback =
        object : MediaProjection.Callback() {
          override fun onStop() {
            // Runs when the system ends the projection, and is ignored if this projection was
            // already replaced.
            if (projection === mediaProjection && this@ScreenMirrorService.streamId == requestedStream) stopCapture()
          }
        }
      callback = projectionCallback
      mediaProjection.registerCallback(projectionCallback, main)
      val activeService = this
      val activeStreamer = H264UdpStreamer(
        this,
        options.host,
        options.port,
        StreamOutputSpec(options.width, options.height, resources.configuration.densityDpi),
        options.bitrate,
        terminal = options,
        projection = mediaProjection
      ) { status ->
        if (status.state == "error") activeService.main.post {
          if (instance === activeService && streamId == requestedStream && projection === mediaProjection) {
            failure = "MIRROR_CAPTURE"
            activeService.stopCapture()
          }
        }
      }
      activeStreamer.start()
      streamer = activeStreamer
      running = true
    } catch (_: Exception) {
      failure = "MIRROR_CAPTURE"
      stopCapture()
    }
    return START_NOT_STICKY
  }

  override fun onBind(intent: Intent?): IBinder? = null

  private fun releaseCapture() {
    val id = streamId
    val activeStreamer = streamer
    val activeProjection = projection
    val activeCallback = callback
    // Fields are cleared before the stop calls, so any callback these stops trigger finds no
    // matching capture.
    streamId = 0
    streamer = null
    projection = null
    callback = null
    // Only the current instance resets the shared running flag.
    if (instance === this) {
      running = false
      instance = null
    }
    activeStreamer?.stop()
    if (activeCallback != null && activeProjection != null) {
      activeProjection.unregisterCallback(activeCallback)
    }
    activeProjection?.stop()
    // The terminal mirror is ended only when a stream was actually active.
    if (id != 0) TerminalManager.endMirror(id)
  }

  private fun stopCapture() {
    releaseCapture()
    stopForeground(STOP_FOREGROUND_REMOVE)
    stopSelf(serviceStartId)
  }

  override fun onDestroy() {
    // Releases the capture without calling stopSelf, since the service is already being destroyed.
    releaseCapture()
    stopForeground(STOP_FOREGROUND_REMOVE)
    super.onDestroy()
  }
}

/*
 * Bridges a JavaScript mirror request to screen capture. start asks the terminal manager to
 * prepare a mirror and then requests capture consent from the current activity. The activity
 * result launches ScreenMirrorService with the consent intent. One promise is pending at a time.
 * It resolves once the service is started, or it is rejected through finish on cancel, timeout,
 * missing options or an exception. The generation counter lets finish invalidate callbacks that
 * belong to an earlier start.
 */
package net.valnolin.moto.streaming

import android.app.Activity
import android.content.Intent
import android.media.projection.MediaProjectionConfig
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.BaseActivityEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import net.valnolin.moto.terminal.TerminalManager

class ScreenMirrorModule(private val context: ReactApplicationContext) :
  ReactContextBaseJavaModule(context) {
  private var pending: Promise? = null
  private val main = Handler(Looper.getMainLooper())
  /**
   * Bumped by start and by finish; a beginMirror callback whose captured value no longer matches
   * is dropped.
   */
  private var generation = 0
  /**
   * Request code of the consent screen currently awaited, or null when none is.
   */
  private var consentCode: Int? = null
  private var nextConsentCode = 7304
  /**
   * Fires 120 seconds after start unless the service was launched or finish already ran.
   */
  private val timeout = Runnable { finish("MIRROR_TIMEOUT") }

  private val listener =
    object : BaseActivityEventListener() {
      override fun onActivityResult(
        activity: Activity,
        requestCode: Int,
        resultCode: Int,
        data: Intent?
      ) {
        // Results for other request codes, or results that arrive after the promise was settled,
        // are ignored.
        if (requestCode != consentCode || pending == null) return
        consentCode = null
        if (resultCode != Activity.RESULT_OK || data == null) {
          finish("MIRROR_CANCELLED")
          return
        }
        // Options are checked again here, since stop or the timeout may have ended the mirror
        // while consent was shown.
        val options = TerminalManager.mirrorVideo()
        if (options == null) {
          finish("MIRROR_UNAVAILABLE")
          return
        }
        try {
          val intent =
            Intent(context, ScreenMirrorService::class.java)
              .putExtra("capture", data)
              .putExtra("streamId", options.streamId)
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(intent)
          else context.startService(intent)
          // This path resolves without calling finish, so the prepared mirror stays up for the
          // service to use.
          main.removeCallbacks(timeout)
          val promise = pending
          pending = null
          promise?.resolve(null)
        } catch (_: Exception) {
          finish("MIRROR_CAPTURE")
        }
      }
    }

  init {
    context.addActivityEventListener(listener)
  }

  override fun getName() = "MotoScreenMirror"

  @ReactMethod
  fun getStatus(promise: Promise) {
    main.post {
      promise.resolve(
        Arguments.createMap().apply {
          putBoolean("active", ScreenMirrorService.running)
          putBoolean(
            "preparing",
            pending != null || (!ScreenMirrorService.running && TerminalManager.mirrorVideo() != null)
          )
          putString("error", ScreenMirrorService.failure)
        }
      )
    }
  }

  @ReactMethod
  fun start(promise: Promise) {
    main.post {
      // Existing mirror options count as busy even when no promise is pending.
      if (pending != null || ScreenMirrorService.running || TerminalManager.mirrorVideo() != null) {
        promise.reject("MIRROR_BUSY", "Mirror already active")
        return@post
      }
      val activity = context.currentActivity
      if (activity == null) {
        promise.reject("MIRROR_UNAVAILABLE", "Foreground activity required")
        return@post
      }
      pending = promise
      ScreenMirrorService.failure = ""
      val localGeneration = ++generation
      // The timeout is armed before beginMirror, so a callback that never arrives still ends in
      // finish.
      main.postDelayed(timeout, 120_000)
      TerminalManager.beginMirror(context) { options ->
        if (localGeneration != generation || pending == null) return@beginMirror
        if (options == null) {
          finish("MIRROR_UNAVAILABLE")
          return@beginMirror
        }
        try {
          val manager = context.getSystemService(MediaProjectionManager::class.java)
          val request =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
              manager.createScreenCaptureIntent(MediaProjectionConfig.createConfigForDefaultDisplay())
            else manager.createScreenCaptureIntent()
          // Each consent request gets its own request code, cycling within a fixed range.
          val code = nextConsentCode
          // Codes count up from 7304 and wrap after 63000; the stored code is what
          // onActivityResult matches against.
          nextConsentCode = if (nextConsentCode >= 63_000) 7304 else nextConsentCode + 1
          consentCode = code
          activity.startActivityForResult(request, code)
        } catch (_: Exception) {
          finish("MIRROR_CAPTURE")
        }
      }
    }
  }

  @ReactMethod
  fun stop(promise: Promise) {
    main.post {
      // Clearing the failure first means a user stop leaves no error for getStatus to report.
      ScreenMirrorService.failure = ""
      // A start still waiting for consent is rejected as cancelled.
      finish("MIRROR_CANCELLED")
      promise.resolve(null)
    }
  }

  private fun finish(error: String?) {
    // With nothing pending, this still ends the mirror and stops the service. A rejection uses the
    // error code as its message too.
    generation++
    consentCode = null
    main.removeCallbacks(timeout)
    val promise = pending
    pending = null
    TerminalManager.endMirror()
    ScreenMirrorService.stop()
    if (error == null) promise?.resolve(null) else promise?.reject(error, error)
  }

  override fun invalidate() {
    context.removeActivityEventListener(listener)
    // Posted so that finish runs on the main looper like every other state change.
    main.post { finish(null) }
    super.invalidate()
  }
}

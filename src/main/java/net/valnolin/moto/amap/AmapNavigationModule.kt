/*
 * Exposes AMap navigation control to JavaScript through promise-based methods. The session-query
 * and stop methods run on the UI thread and first check privacy consent. Without consent they
 * resolve a fixed answer and never touch the navigation SDK. The stream-target method runs on the
 * calling thread and maps failures to reject codes. Demo navigation is handed to the navigation
 * view, which reports back through a callback.
 */
package net.valnolin.moto.amap

import com.amap.api.navi.AMapNavi
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.UiThreadUtil
import net.valnolin.moto.R
import net.valnolin.moto.privacy.PrivacyConsent
import net.valnolin.moto.streaming.NavigationStreamController

class AmapNavigationModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {
  /**
   * Lazy, so the SDK instance is only fetched the first time a method that passed the consent
   * check touches it.
   */
  private val navi by lazy { AMapNavi.getInstance(reactApplicationContext) }

  override fun getName(): String = NAME

  @ReactMethod
  fun getNavigationSessionState(promise: Promise) {
    UiThreadUtil.runOnUiThread {
      if (!PrivacyConsent.accepted(reactApplicationContext)) {
        promise.resolve("none")
        return@runOnUiThread
      }
      // Active only for GPS or emulator navigation types; any other type reads as "none".
      promise.resolve(if (navi.hasActiveNavigation()) "active" else "none")
    }
  }

  @ReactMethod
  fun stopNavigation(promise: Promise) {
    UiThreadUtil.runOnUiThread {
      if (!PrivacyConsent.accepted(reactApplicationContext)) {
        promise.resolve(string(R.string.amap_navigation_ended))
        return@runOnUiThread
      }
      // Teardown order: view first, then the stream controller, then the SDK's navigation and GPS,
      // and last the foreground service.
      AmapNavigationView.stopActiveNavigation()
      NavigationStreamController.onNavigationStopped()
      navi.stopNavi()
      navi.stopGPS()
      NavigationForegroundService.stop(reactApplicationContext)
      promise.resolve(string(R.string.amap_navigation_ended))
    }
  }

  @ReactMethod
  fun setNavigationStreamTarget(host: String, promise: Promise) {
    try {
      NavigationStreamController.setTarget(reactApplicationContext, host)
      promise.resolve(null)
    } catch (exception: IllegalArgumentException) {
      promise.reject("STREAM_BAD_HOST", exception.message, exception)
    } catch (exception: Throwable) {
      promise.reject("STREAM_TARGET_FAILED", exception.message, exception)
    }
  }

  @ReactMethod
  fun startDemoNavigation(promise: Promise) {
    UiThreadUtil.runOnUiThread {
      // The callback settles the promise later with the outcome of the demo route.
      val started = AmapNavigationView.startDemoNavigation { result ->
        result.fold(
          onSuccess = { promise.resolve(null) },
          onFailure = { promise.reject("AMAP_DEMO_NAVIGATION_FAILED", it.message, it) },
        )
      }
      // False means no view could take the request, so the promise is rejected at once.
      if (!started) {
        promise.reject("AMAP_NAVIGATION_VIEW_UNAVAILABLE", "Navigation view is unavailable")
      }
    }
  }

  private fun string(resourceId: Int): String = reactApplicationContext.getString(resourceId)

  companion object {
    const val NAME = "AmapNavigation"
  }

}

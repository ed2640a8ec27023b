/*
 * Keeps an AMap navigation session alive in the foreground with an ongoing notification that
 * reopens the main activity. Callers start it with the navigation type and stop it by stopping the
 * service. It registers a navigation listener on creation and removes it on destroy. Stopping,
 * emulator end or arrival all lead to one teardown routine. That routine notifies the stream
 * controller, stops the SDK's navigation and GPS, drops the notification and stops the service. It
 * also tears down right after starting when no GPS or emulator session exists, or when going
 * foreground throws.
 */
package net.valnolin.moto.amap

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log
import com.amap.api.navi.AMapNavi
import com.amap.api.navi.SimpleNaviListener
import com.amap.api.navi.enums.NaviType
import net.valnolin.moto.MainActivity
import net.valnolin.moto.R
import net.valnolin.moto.streaming.NavigationStreamController

class NavigationForegroundService : Service() {
  private val navi by lazy { AMapNavi.getInstance(applicationContext) }
  private val listener =
    object : SimpleNaviListener() {
      override fun onStopNavi() {
        // A stop callback can arrive while another session is still running, so teardown waits
        // until no active type remains.
        if (!navi.hasActiveNavigation()) finishNavigation()
      }

      override fun onEndEmulatorNavi() {
        finishNavigation()
      }

      override fun onArriveDestination() {
        finishNavigation()
      }
    }

  override fun onCreate() {
    super.onCreate()
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      getSystemService(NotificationManager::class.java)
        .createNotificationChannel(
          NotificationChannel(
            CHANNEL_ID,
            getString(R.string.amap_navigation_notification_channel),
            NotificationManager.IMPORTANCE_LOW,
          )
        )
    }
    navi.addAMapNaviListener(listener)
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // With a missing intent or extra, -1 never equals NaviType.GPS, so only the connected-device
    // type is requested.
    val navigationType = intent?.getIntExtra(EXTRA_NAVIGATION_TYPE, -1) ?: -1
    val activityIntent =
      Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
    // Immutable and update-current, so repeated starts reuse one intent that the system cannot
    // modify.
    val contentIntent =
      PendingIntent.getActivity(
        this,
        0,
        activityIntent,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
      )
    val notification = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        Notification.Builder(this, CHANNEL_ID)
      } else {
        @Suppress("DEPRECATION")
        Notification.Builder(this)
      })
      .setSmallIcon(R.drawable.ic_navigation_notification)
      .setContentTitle(getString(R.string.amap_navigation_notification_title))
      .setContentText(getString(R.string.amap_navigation_notification_body))
      .setContentIntent(contentIntent)
      .setCategory(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) Notification.CATEGORY_NAVIGATION else Notification.CATEGORY_SERVICE)
      .setOngoing(true)
      .setOnlyAlertOnce(true)
      .build()
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        // On Android Q and later, the declared foreground types decide which capabilities the
        // service may use.
        var foregroundServiceType = ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE
        // GPS navigation additionally needs location access in the foreground.
        if (navigationType == NaviType.GPS) {
          foregroundServiceType = foregroundServiceType or ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
        }
        startForeground(NOTIFICATION_ID, notification, foregroundServiceType)
      } else {
        startForeground(NOTIFICATION_ID, notification)
      }
      Log.i(TAG, "foreground navigation started: type=$navigationType")
      // Covers a start request that arrives after the session has already ended.
      if (!navi.hasActiveNavigation()) finishNavigation()
    } catch (exception: RuntimeException) {
      Log.e(TAG, "Unable to keep navigation in the foreground", exception)
      finishNavigation()
    }
    // The system will not recreate the service after killing it; a new session has to start it
    // again.
    return START_NOT_STICKY
  }

  override fun onDestroy() {
    navi.removeAMapNaviListener(listener)
    stopForeground(STOP_FOREGROUND_REMOVE)
    Log.i(TAG, "foreground navigation released")
    super.onDestroy()
  }

  private fun finishNavigation() {
    NavigationStreamController.onNavigationStopped()
    // Stops navigation only when a GPS or emulator session exists, while GPS is always stopped.
    if (navi.hasActiveNavigation()) navi.stopNavi()
    navi.stopGPS()
    stopForeground(STOP_FOREGROUND_REMOVE)
    stopSelf()
  }

  override fun onBind(intent: Intent?): IBinder? = null

  companion object {
    private const val CHANNEL_ID = "navigation"
    private const val EXTRA_NAVIGATION_TYPE = "navigationType"
    private const val NOTIFICATION_ID = 4101
    private const val TAG = "NavigationForeground"

    fun start(context: Context, navigationType: Int) {
      val intent = Intent(context, NavigationForegroundService::class.java).putExtra(EXTRA_NAVIGATION_TYPE, navigationType)
      // startForegroundService obliges onStartCommand to call startForeground promptly, which it
      // does on every path before any teardown.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(intent) else context.startService(intent)
    }

    fun stop(context: Context) {
      context.stopService(Intent(context, NavigationForegroundService::class.java))
    }
  }
}

/*
 * A foreground service keeps the terminal connection alive under an ongoing notification and
 * starts TerminalManager once privacy consent is accepted. onStartCommand builds the notification,
 * enters the foreground with a connected-device type plus a location type when requested, and then
 * starts or hands off to a saved terminal. The companion helpers start the service, restart it
 * with the location flag, or stop both the manager and the service.
 */
package net.valnolin.moto.terminal

import android.Manifest
import android.app.ActivityManager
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
import net.valnolin.moto.MainActivity
import net.valnolin.moto.R
import net.valnolin.moto.privacy.PrivacyConsent

public class TerminalService:Service(){
    /**
     * Once a start asks for location it stays set for the life of the service, unless the system
     * rejects the location type.
     */
    private var mapLocation=false
    override fun onCreate(){
        super.onCreate();if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O)getSystemService(NotificationManager::class.java).createNotificationChannel(NotificationChannel(CHANNEL,getString(R.string.terminal_channel),NotificationManager.IMPORTANCE_LOW))
    }
    override fun onStartCommand(intent:Intent?,flags:Int,startId:Int):Int{
        // Without consent the service stops and is not recreated.
        if(!PrivacyConsent.accepted(this)){stopSelf();return START_NOT_STICKY}
        val open=PendingIntent.getActivity(this,4301,Intent(this,MainActivity::class.java),PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        @Suppress("DEPRECATION")
        val notification=(if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O)Notification.Builder(this,CHANNEL) else Notification.Builder(this)).setSmallIcon(R.drawable.ic_bluetooth_notification).setContentTitle(getString(R.string.terminal_channel)).setContentText(getString(R.string.terminal_body)).setContentIntent(open).setOngoing(true).build()
        try{
            // The flag only turns on here; a later start without the extra keeps it on.
            mapLocation=mapLocation||intent?.getBooleanExtra("mapLocation",false)==true
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q){
                // A SecurityException here drops the location type and retries with the
                // connected-device type only.
                try{startForeground(4301,notification,ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE or if(mapLocation)ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION else 0)}
                catch(e:SecurityException){mapLocation=false;startForeground(4301,notification,ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE)}
            }else startForeground(4301,notification)
            // Only a saved terminal keeps the service running; a user-initiated start asks
            // TerminalManager for a handoff before starting it.
            if(TerminalManager.isSaved(this)){if(intent?.getBooleanExtra("userInitiated",false)==true)TerminalManager.requestHandoff();TerminalManager.start(this)}else stopSelf()
        }catch(e:Exception){stopSelf()}
        // Not sticky, so the system does not restart the service after killing it.
        return START_NOT_STICKY
    }
    /**
     * The manager is stopped before the notification is removed.
     */
    override fun onDestroy(){TerminalManager.stop();stopForeground(STOP_FOREGROUND_REMOVE);super.onDestroy()}
    override fun onBind(intent:Intent?):IBinder?=null
    public companion object{
        private const val CHANNEL="terminal_connection"
        fun start(context:Context,userRequested:Boolean=false){if(!PrivacyConsent.accepted(context))return;val intent=Intent(context,TerminalService::class.java).putExtra("userInitiated",userRequested);if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O)context.startForegroundService(intent)else context.startService(intent)}
        /**
         * Restarts the service with location only while this process has foreground importance and
         * fine location is granted; any start failure is swallowed.
         */
        fun mapLocation(context:Context){val foreground=ActivityManager.RunningAppProcessInfo();ActivityManager.getMyMemoryState(foreground);if(foreground.importance==ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND&&context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)==android.content.pm.PackageManager.PERMISSION_GRANTED)runCatching{val intent=Intent(context,TerminalService::class.java).putExtra("mapLocation",true);if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O)context.startForegroundService(intent)else context.startService(intent)}}
        /**
         * The manager is stopped directly, so it stops even when the service is not running.
         */
        fun stop(context:Context){TerminalManager.stop();context.stopService(Intent(context,TerminalService::class.java))}
    }
}

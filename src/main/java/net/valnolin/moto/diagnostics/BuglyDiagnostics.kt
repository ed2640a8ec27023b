/*
 * Starts Bugly crash reporting once privacy consent is accepted and the manifest carries a valid
 * app id, and stops it on revoke. The started and suspended flags live in this process-wide
 * object, so once a started session is revoked, initialize returns early for the rest of the
 * process. A random installation id kept in the moto_diagnostics preferences is passed as the
 * device id.
 */
package net.valnolin.moto.diagnostics

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import com.tencent.bugly.crashreport.CrashReport
import java.util.UUID
import net.valnolin.moto.privacy.PrivacyConsent

object BuglyDiagnostics {
    private var started = false
    private var suspended = false

    fun initialize(context: Context) {
        if (started || suspended || !PrivacyConsent.accepted(context)) return
        val metadata = context.packageManager.getApplicationInfo(
            context.packageName,
            PackageManager.GET_META_DATA
        ).metaData
        val appid = metadata?.getString("BUGLY_APPID").orEmpty()
        // Only exactly ten hex digits pass; a missing meta-data bundle or key yields an empty
        // string, which fails here.
        if (!appid.matches(Regex("[a-fA-F0-9]{10}"))) {
            Log.w("MotoDiagnostics", "Bugly configuration unavailable")
            return
        }
        val preferences = context.getSharedPreferences("moto_diagnostics", Context.MODE_PRIVATE)
        val installationId = preferences.getString("installationId", null) ?: UUID.randomUUID()
            .toString().also { generated ->
                if (!preferences.edit().putString("installationId", generated).commit()) return
            }
        val strategy = CrashReport.UserStrategy(context).apply {
            setDeviceID(installationId)
            setDeviceModel(Build.MODEL)
            setBuglyLogUpload(false)
            setEnableUserInfo(true)
            setEnableNativeCrashMonitor(true)
            setEnableANRCrashMonitor(true)
            setAppChannel("Android")
        }
        CrashReport.setCollectPrivacyInfo(context, false)
        CrashReport.initCrashReport(
            context.applicationContext,
            appid,
            false,
            strategy
        )
        started = true
        Log.i("MotoDiagnostics", "Bugly initialized after consent")
    }

    fun revoke(context: Context) {
        if (started) {
            // Suspension is set only after a real start; revoking earlier still deletes the stored
            // id but leaves initialize free to run later.
            CrashReport.closeBugly()
            CrashReport.enableBugly(false)
            suspended = true
        }
        context.getSharedPreferences("moto_diagnostics", Context.MODE_PRIVATE).edit()
            .remove("installationId").apply()
    }
}

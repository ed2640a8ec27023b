/*
 * Applies the AMap maps, location and search privacy flags once consent has been given, and
 * withdraws them on revoke. An atomic flag pairs the two calls.
 */
package net.valnolin.moto.amap

import android.content.Context
import com.amap.api.location.AMapLocationClient
import com.amap.api.maps.MapsInitializer
import com.amap.api.services.core.ServiceSettings
import net.valnolin.moto.privacy.PrivacyConsent
import java.util.concurrent.atomic.AtomicBoolean

object AmapSdkInitializer {
  private val initialized = AtomicBoolean(false)

  fun initialize(context: Context) {
    if (!PrivacyConsent.accepted(context)) return
    // Only one caller wins the swap, so concurrent or repeated calls apply the flags once until
    // revoke clears it.
    if (!initialized.compareAndSet(false, true)) return
    val application = context.applicationContext
    MapsInitializer.updatePrivacyShow(application, true, true)
    MapsInitializer.updatePrivacyAgree(application, true)
    AMapLocationClient.updatePrivacyShow(application, true, true)
    AMapLocationClient.updatePrivacyAgree(application, true)
    ServiceSettings.updatePrivacyShow(application, true, true)
    ServiceSettings.updatePrivacyAgree(application, true)
  }

  fun revoke(context: Context) {
    // Returns if never initialized, and clears the flag so a later initialize applies everything
    // again. Only the agree flags are reset.
    if (!initialized.getAndSet(false)) return
    MapsInitializer.updatePrivacyAgree(context.applicationContext, false)
    AMapLocationClient.updatePrivacyAgree(context.applicationContext, false)
    ServiceSettings.updatePrivacyAgree(context.applicationContext, false)
  }
}

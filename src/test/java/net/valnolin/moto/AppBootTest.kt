/*
 * Robolectric boot checks: the manifest application hands MotoNativePackage to React Native, and
 * MainActivity resumes with the label Moto. A second test checks that a restart with stored
 * privacy consent initializes the map SDK before a navigation module queries its session state.
 */
package net.valnolin.moto

import android.os.Looper
import com.amap.api.maps.MapsInitializer
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.PromiseImpl
import net.valnolin.moto.amap.AmapNavigationModule
import net.valnolin.moto.amap.AmapSdkInitializer
import net.valnolin.moto.nativebridge.MotoNativePackage
import net.valnolin.moto.privacy.PrivacyConsent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppBootTest {
  private val app = RuntimeEnvironment.getApplication()

  @Test
  fun manifestApplicationHandsMotoNativePackageToReactNative() {
    val host = (app as ReactApplication).reactNativeHost
    // getPackages is not public on ReactNativeHost, so it is reached through reflection.
    val packages = ReactNativeHost::class.java.getDeclaredMethod("getPackages")
      .apply { isAccessible = true }.invoke(host) as List<*>
    assertTrue(packages.any { it is MotoNativePackage })
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    // Idling the main looper runs work posted during startup before the checks.
    shadowOf(Looper.getMainLooper()).idle()
    assertTrue(activity.isResumed())
    assertEquals("Moto", activity.packageManager.getActivityInfo(activity.componentName, 0).loadLabel(activity.packageManager))
  }

  @Test
  fun aRestartWithConsentStoredStartsTheMapSdkBeforeAModuleTouchesIt() {
    // Clears SDK initialization and the map privacy flag, stores consent, then reruns onCreate as
    // a restart would.
    AmapSdkInitializer.revoke(app)
    MapsInitializer.updatePrivacyAgree(app, false)
    PrivacyConsent.save(app, true)
    app.onCreate()
    val outcomes = mutableListOf<Any?>()
    // Both resolve and reject append their first argument, so either outcome is recorded, and the
    // test expects "none".
    AmapNavigationModule(BridgeReactContext(app)).getNavigationSessionState(PromiseImpl({ outcomes += it[0] }, { outcomes += it[0] }))
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals(listOf("none"), outcomes)
  }
}

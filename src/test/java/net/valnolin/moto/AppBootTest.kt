package net.valnolin.moto

import android.content.pm.PackageManager
import android.os.Looper
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import net.valnolin.moto.nativebridge.MotoNativePackage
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
    val packages = ReactNativeHost::class.java.getDeclaredMethod("getPackages")
      .apply { isAccessible = true }.invoke(host) as List<*>
    assertTrue(packages.any { it is MotoNativePackage })
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    shadowOf(Looper.getMainLooper()).idle()
    assertTrue(activity.isResumed())
    assertEquals("Moto", activity.packageManager.getActivityInfo(activity.componentName, 0).loadLabel(activity.packageManager))
  }

  @Test
  fun resourcesResolveThroughTheGivenIds() {
    assertEquals("Terminal", app.getString(R.string.terminal_channel))
    assertTrue(app.getDrawable(R.drawable.ic_bluetooth_notification) != null)
    assertTrue(app.resources.getBoolean(R.bool.companion_presence_available))
    assertEquals("AppTheme", app.resources.getResourceEntryName(R.style.AppTheme))
    val meta = app.packageManager.getApplicationInfo(app.packageName, PackageManager.GET_META_DATA).metaData
    assertTrue(meta.getString("BUGLY_APPID")!!.matches(Regex("[a-fA-F0-9]{10}")))
  }
}

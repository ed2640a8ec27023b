/*
 * Serves the React Native host with MainReactPackage and MotoNativePackage, developer support off
 * and "index" as the JavaScript entry. At start it sets up SoLoader's native library mapping, then
 * initializes the AMap SDK.
 */
package net.valnolin.moto

import android.app.Application
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.shell.MainReactPackage
import com.facebook.react.soloader.OpenSourceMergedSoMapping
import com.facebook.soloader.SoLoader
import net.valnolin.moto.amap.AmapSdkInitializer
import net.valnolin.moto.nativebridge.MotoNativePackage

class MainApplication : Application(), ReactApplication {
  override val reactNativeHost: ReactNativeHost =
    object : ReactNativeHost(this) {
      override fun getPackages() = listOf(MainReactPackage(), MotoNativePackage())
      override fun getUseDeveloperSupport() = false
      override fun getJSMainModuleName() = "index"
    }

  override fun onCreate() {
    super.onCreate()
    // SoLoader must be set up before React Native loads its native libraries.
    SoLoader.init(this, OpenSourceMergedSoMapping)
    AmapSdkInitializer.initialize(this)
  }
}

/*
 * Registers the app's native bridge modules and two native view managers with React Native. Each
 * call to createNativeModules builds fresh module instances that all share the given application
 * context. The view managers are built without any context.
 */
package net.valnolin.moto.nativebridge

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager
import net.valnolin.moto.account.AppSessionModule
import net.valnolin.moto.account.CloudVehiclesModule
import net.valnolin.moto.amap.AmapNavigationModule
import net.valnolin.moto.amap.AmapNavigationViewManager
import net.valnolin.moto.amap.TripMapManager
import net.valnolin.moto.amap.TripModule
import net.valnolin.moto.amap.VehicleLocationsModule
import net.valnolin.moto.amap.WeatherModule
import net.valnolin.moto.devices.DevicePairingModule
import net.valnolin.moto.media.MusicRemoteModule
import net.valnolin.moto.notifications.NotificationRelayModule
import net.valnolin.moto.privacy.PrivacyConsentModule
import net.valnolin.moto.streaming.ScreenMirrorModule

class MotoNativePackage : ReactPackage {
  /**
   * A module is reachable from JavaScript only if it is constructed in this list.
   */
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
    listOf(
      AppInfoModule(reactContext),
      MusicRemoteModule(reactContext),
      PrivacyConsentModule(reactContext),
      ScreenMirrorModule(reactContext),
      VehicleLocationsModule(reactContext),
      WeatherModule(reactContext),
      TripModule(reactContext),
      AppSessionModule(reactContext),
      CloudVehiclesModule(reactContext),
      AmapNavigationModule(reactContext),
      DevicePairingModule(reactContext),
      NotificationRelayModule(reactContext),
    )

  /**
   * View managers are listed apart from modules; the Amap navigation view and the trip map become
   * native components only through this list.
   */
  override fun createViewManagers(reactContext: ReactApplicationContext) =
    listOf<ViewManager<*, *>>(
      AmapNavigationViewManager(),
      TripMapManager(),
    )
}

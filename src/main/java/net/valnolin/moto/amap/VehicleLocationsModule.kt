/*
 * Exposes VehicleLocations to React Native as "MotoVehicleLocations", passing each call and its
 * promise straight to the singleton. Creating the module attaches the React context so stored
 * events can signal JavaScript.
 */
package net.valnolin.moto.amap

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class VehicleLocationsModule(context: ReactApplicationContext) :
  ReactContextBaseJavaModule(context) {
  override fun getName(): String = "MotoVehicleLocations"

  init {
    // Attaching here lets finish() emit "MotoVehicleLocationReady" through this context.
    VehicleLocations.attach(context)
  }

  @ReactMethod
  fun configure(json: String, promise: Promise) {
    VehicleLocations.configure(json, promise)
  }

  @ReactMethod
  fun pending(user: String, promise: Promise) {
    VehicleLocations.pending(user, promise)
  }

  @ReactMethod
  fun acknowledge(user: String, event: String, promise: Promise) {
    VehicleLocations.acknowledge(user, event, promise)
  }

  /**
   * Empty subscription hooks so the JavaScript event emitter can register against this module.
   */
  @ReactMethod
  fun addListener(name: String) = Unit

  @ReactMethod
  fun removeListeners(count: Int) = Unit
}

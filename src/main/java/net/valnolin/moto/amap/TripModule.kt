/*
 * Exposes the MotoTrips native module to JavaScript. TripStore is initialized with the context
 * when the module is built, and each method then hands its arguments and promise to TripStore.
 */
package net.valnolin.moto.amap

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class TripModule(context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {
    init {
        TripStore.initialize(context)
    }

    override fun getName() = "MotoTrips"

    @ReactMethod
    fun configure(json: String, promise: Promise) {
        TripStore.configure(json, promise)
    }

    @ReactMethod
    fun pending(user: String, promise: Promise) {
        TripStore.pending(user, promise)
    }

    @ReactMethod
    fun preview(id: String, promise: Promise) {
        TripStore.preview(id, promise)
    }

    @ReactMethod
    fun acknowledge(
        user: String,
        id: String,
        count: Double,
        complete: Boolean,
        blocked: Boolean,
        promise: Promise,
    ) {
        // JavaScript numbers arrive as Double, and toInt truncates toward zero, so 3.9 becomes 3.
        TripStore.acknowledge(user, id, count.toInt(), complete, blocked, promise)
    }
}

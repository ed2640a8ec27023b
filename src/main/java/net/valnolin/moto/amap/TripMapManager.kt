/*
 * Exposes TripMap to React Native as the MotoTripMap view and passes the points and colorScheme
 * props straight to it.
 */
package net.valnolin.moto.amap

import com.facebook.react.bridge.ReadableArray
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp

class TripMapManager : SimpleViewManager<TripMap>() {
    override fun getName() = "MotoTripMap"

    override fun createViewInstance(context: ThemedReactContext) = TripMap(context)

    @ReactProp(name = "points")
    fun setPoints(view: TripMap, points: ReadableArray?) {
        view.points(points)
    }

    @ReactProp(name = "colorScheme")
    fun setTheme(view: TripMap, scheme: String?) {
        view.theme(scheme)
    }

    override fun onDropViewInstance(view: TripMap) {
        // The map is disposed before the base class drops the view, even when the host itself is
        // not being destroyed.
        view.dispose()
        super.onDropViewInstance(view)
    }
}

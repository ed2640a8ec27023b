/*
 * Registers the native navigation view with React Native. It creates one view per instance and
 * forwards each prop setter straight to that view. It disposes the view before React drops it. It
 * also maps the two native event names to the JavaScript callback props that receive them.
 */
package net.valnolin.moto.amap

import com.facebook.react.bridge.ReadableMap
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.ViewGroupManager
import com.facebook.react.uimanager.annotations.ReactProp

class AmapNavigationViewManager : ViewGroupManager<AmapNavigationView>() {
  override fun getName(): String = NAME

  override fun createViewInstance(reactContext: ThemedReactContext): AmapNavigationView {
    return AmapNavigationView(reactContext)
  }

  /**
   * Disposed before the base class releases the view, so its resources are freed while the view is
   * still registered.
   */
  override fun onDropViewInstance(view: AmapNavigationView) {
    view.dispose()
    super.onDropViewInstance(view)
  }

  @ReactProp(name = "previewFrame")
  fun setPreviewFrame(view: AmapNavigationView, frame: ReadableMap?) {
    view.setPreviewFrame(frame)
  }

  /**
   * When the prop is removed, React calls this with the default, so removal reads as inactive.
   */
  @ReactProp(name = "active", defaultBoolean = false)
  fun setActive(view: AmapNavigationView, active: Boolean) {
    view.setActive(active)
  }

  @ReactProp(name = "colorScheme")
  fun setColorScheme(view: AmapNavigationView, colorScheme: String?) {
    view.setColorScheme(colorScheme)
  }

  @ReactProp(name = "topInset", defaultDouble = 0.0)
  fun setTopInset(view: AmapNavigationView, topInset: Double) {
    view.setTopInset(topInset)
  }

  /**
   * Keys must match the names the two event classes return, or their dispatches never reach a
   * JavaScript handler.
   */
  override fun getExportedCustomDirectEventTypeConstants(): Map<String, Any> {
    return mapOf(
      "topLeaveNavigation" to mapOf("registrationName" to "onLeaveNavigation"),
      "topNavigationSessionChange" to mapOf("registrationName" to "onNavigationSessionChange"),
    )
  }

  companion object {
    const val NAME = "AmapNavigationView"
  }
}

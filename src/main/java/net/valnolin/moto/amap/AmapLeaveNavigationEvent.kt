/*
 * Carries an empty-payload React Native event telling the JavaScript side a navigation view was
 * left.
 */
package net.valnolin.moto.amap

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.events.Event

class AmapLeaveNavigationEvent(surfaceId: Int, viewId: Int) :
  Event<AmapLeaveNavigationEvent>(surfaceId, viewId) {
  override fun getEventName(): String = "topLeaveNavigation"

  override fun getEventData(): WritableMap = Arguments.createMap()

  /**
   * Never merged, so each dispatch reaches JavaScript.
   */
  override fun canCoalesce(): Boolean = false
}

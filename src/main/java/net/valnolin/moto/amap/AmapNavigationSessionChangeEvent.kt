/*
 * Tells JavaScript whether a navigation session is active, using a single boolean payload.
 */
package net.valnolin.moto.amap

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.events.Event

class AmapNavigationSessionChangeEvent(surfaceId: Int, viewId: Int, private val active: Boolean) :
  Event<AmapNavigationSessionChangeEvent>(surfaceId, viewId) {
  override fun getEventName(): String = "topNavigationSessionChange"

  /**
   * React merges only queued events with the same name, view and key, so a pending true and false
   * are never collapsed into each other.
   */
  override fun getCoalescingKey(): Short = if (active) 1 else 0

  override fun getEventData(): WritableMap = Arguments.createMap().apply {
    putBoolean("active", active)
  }

  override fun canCoalesce(): Boolean = true
}

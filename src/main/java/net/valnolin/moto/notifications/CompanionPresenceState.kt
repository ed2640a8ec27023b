package net.valnolin.moto.notifications

/**
 * Merges the two distinct presence signals Android can report for a paired
 * peripheral: BLE advertisements and classic Bluetooth connections. The
 * device counts as present while either signal is present, so a disconnect
 * clears only its own signal.
 */
internal class CompanionPresenceState {
  private var advertising = false
  private var connected = false

  /**
   * Records the BLE signal and returns combined presence; losing BLE while still connected returns
   * true.
   */
  fun ble(present: Boolean): Boolean {
    advertising = present
    return present || connected
  }

  fun bluetooth(present: Boolean): Boolean {
    connected = present
    return advertising || present
  }
}

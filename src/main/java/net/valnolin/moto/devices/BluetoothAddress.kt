/*
 * Checks that the text is a six-byte, colon-separated hex Bluetooth address and returns it
 * uppercased.
 */
package net.valnolin.moto.devices

import java.util.Locale

fun bluetoothAddress(address: String): String {
  require(Regex("[0-9a-fA-F]{2}(:[0-9a-fA-F]{2}){5}").matches(address)) { "Invalid Bluetooth address" }
  return address.uppercase(Locale.ROOT)
}

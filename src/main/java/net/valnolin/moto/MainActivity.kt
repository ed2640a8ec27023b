/*
 * Hosts the React Native root component registered as "Moto".
 */
package net.valnolin.moto

import com.facebook.react.ReactActivity

class MainActivity : ReactActivity() {
  override fun getMainComponentName() = "Moto"
}

/*
 * Exposes fixed version, build and development-build values to JavaScript as constants of the
 * module registered as MotoAppInfo.
 */
package net.valnolin.moto.nativebridge

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule

class AppInfoModule(context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {
  override fun getName(): String = "MotoAppInfo"

  override fun getConstants(): Map<String, Any> =
    mapOf(
      "version" to "1.0.4",
      "build" to "5",
      "isDevelopmentBuild" to true,
    )
}

/*
 * Tests that PrivacyConsentModule keeps the startup image cache closed until consent is accepted
 * and closes it again on revoke, and that it checks each cached image against its declared size,
 * digest and language. Every module call goes through one recording Promise. The run helper idles
 * the main looper after each step and returns the ordered "resolve:…" and "reject:…" entries. A
 * small PNG is built once in memory, and its byte count and SHA-256 fill the metadata JSON that
 * saveStartup compares against the decoded payload.
 */
package net.valnolin.moto.privacy

import android.graphics.Bitmap
import android.os.Looper
import android.util.Base64
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.Promise
import java.io.ByteArrayOutputStream
import java.lang.reflect.Proxy
import java.security.MessageDigest
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PrivacyConsentModuleTest {
  private val module = PrivacyConsentModule(BridgeReactContext(RuntimeEnvironment.getApplication()))
  private val calls = mutableListOf<String>()
  /**
   * Each call is recorded as "method:firstArgument", so resolve(null) shows as "resolve:null" and
   * reject(code, …) as "reject:CODE".
   */
  private val promise = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(Promise::class.java)) { _, method, args ->
    calls += "${method.name}:${args?.firstOrNull()}"
    null
  } as Promise
  private val png = ByteArrayOutputStream().also {
    // A 4×3 bitmap is compressed losslessly, and these bytes are the asset whose size and digest
    // the metadata declares.
    Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
  }.toByteArray()

  /**
   * By default this is the lowercase hex SHA-256 of png, so the metadata matches the bytes;
   * passing another string gives a digest that does not match.
   */
  private fun metadata(sha256: String = MessageDigest.getInstance("SHA-256").digest(png).joinToString("") { "%02x".format(it) }) =
    JSONObject().put("asset", JSONObject().put("sizeBytes", png.size).put("sha256", sha256)).toString()

  private fun run(vararg steps: () -> Unit): List<String> {
    // Clearing first means each assertion sees only its own steps, and idling after every step
    // keeps the entries in step order.
    calls.clear()
    steps.forEach { it(); shadowOf(Looper.getMainLooper()).idle() }
    return calls.toList()
  }

  @Test
  fun consentGatesTheStartupCacheUntilRevoked() {
    val encoded = Base64.encodeToString(png, Base64.NO_WRAP)
    // Before consent, getAccepted is false and the save is refused; accept(4) is rejected with
    // PRIVACY_STORAGE while accept(5) resolves, after which the same save succeeds.
    assertEquals(
      listOf("resolve:false", "reject:PRIVACY_STORAGE", "reject:STARTUP_CACHE", "resolve:null", "resolve:true", "resolve:null"),
      run({ module.getAccepted(promise) }, { module.accept(4, promise) }, { module.saveStartup("en", metadata(), encoded, promise) },
        { module.accept(5, promise) }, { module.getAccepted(promise) }, { module.saveStartup("en", metadata(), encoded, promise) }),
    )
    // This call is not idled, so the assertion reads the last entry, which is readStartup's
    // resolve payload, straight after the call.
    module.readStartup("en", promise)
    assertTrue(JSONObject(calls.last().removePrefix("resolve:")).getString("uri").endsWith(".png"))
    // After revoke, consent reads false and the image saved earlier can no longer be read.
    assertEquals(listOf("resolve:null", "resolve:false", "reject:STARTUP_CACHE"),
      run({ module.revoke(promise) }, { module.getAccepted(promise) }, { module.readStartup("en", promise) }))
  }

  @Test
  fun startupCacheRejectsWrongDigestSizeAndLanguage() {
    // Consent is given first so that the rejections below come only from the cache's own checks.
    run({ module.accept(5, promise) })
    val encoded = Base64.encodeToString(png, Base64.NO_WRAP)
    // A mismatched digest, a language containing "../", and a declared size of 1 are each
    // rejected; a valid save resolves, and so does a save with empty metadata and payload.
    assertEquals(
      listOf("reject:STARTUP_CACHE", "reject:STARTUP_CACHE", "reject:STARTUP_CACHE", "resolve:null", "resolve:null"),
      run({ module.saveStartup("en", metadata("0".repeat(64)), encoded, promise) },
        { module.saveStartup("../en", metadata(), encoded, promise) },
        { module.saveStartup("zh-CN", metadata().replace("\"sizeBytes\":${png.size}", "\"sizeBytes\":1"), encoded, promise) },
        { module.saveStartup("zh-CN", metadata(), encoded, promise) },
        { module.saveStartup("zh-CN", "", "", promise) }),
    )
    // After the empty save, reading zh-CN resolves null.
    assertEquals(listOf("resolve:null"), run({ module.readStartup("zh-CN", promise) }))
  }
}

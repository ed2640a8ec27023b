/*
 * Exposes privacy consent and a per-language startup image cache to React Native as
 * MotoPrivacyConsent. Consent calls run on the UI thread, save or clear the choice through
 * PrivacyConsent, and start or revoke the AMap and Bugly SDKs. The cache calls work only after
 * consent. saveStartup checks a JSON description and a Base64 image, writes the image, then writes
 * the JSON with the image's file URI added, and readStartup returns that JSON text or null.
 * Failures reject with a fixed code and message.
 */
package net.valnolin.moto.privacy

import android.graphics.BitmapFactory
import android.net.Uri
import android.util.AtomicFile
import android.util.Base64
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.UiThreadUtil
import java.io.File
import java.security.MessageDigest
import net.valnolin.moto.amap.AmapSdkInitializer
import net.valnolin.moto.diagnostics.BuglyDiagnostics
import org.json.JSONObject

class PrivacyConsentModule(private val context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {
  override fun getName() = "MotoPrivacyConsent"

  @ReactMethod
  fun getAccepted(promise: Promise) =
    UiThreadUtil.runOnUiThread {
      BuglyDiagnostics.initialize(context)
      promise.resolve(PrivacyConsent.accepted(context))
    }

  @ReactMethod
  fun accept(version: Int, promise: Promise) =
    UiThreadUtil.runOnUiThread {
      try {
        // Only PrivacyConsent.VERSION is accepted. Consent is stored before the SDKs start.
        check(version == PrivacyConsent.VERSION)
        PrivacyConsent.save(context, true)
        AmapSdkInitializer.initialize(context)
        BuglyDiagnostics.initialize(context)
        promise.resolve(null)
      } catch (_: Exception) {
        promise.reject("PRIVACY_STORAGE", "Unable to save privacy choice")
      }
    }

  private fun startupFile(language: String): File {
    // Only these two tags pass, so the language argument cannot add path characters to file names.
    check(language == "en" || language == "zh-CN")
    return File(context.filesDir, "startup-$language.json")
  }

  @ReactMethod
  fun readStartup(language: String, promise: Promise) {
    try {
      check(PrivacyConsent.accepted(context))
      val file = startupFile(language)
      val metadata = if (file.exists()) {
        AtomicFile(file).openRead().bufferedReader(Charsets.UTF_8).use { it.readText() }
      } else {
        null
      }
      promise.resolve(metadata)
    } catch (_: Exception) {
      promise.reject("STARTUP_CACHE", "Unable to read startup image")
    }
  }

  @ReactMethod
  fun saveStartup(language: String, json: String, encoded: String, promise: Promise) {
    try {
      check(PrivacyConsent.accepted(context))
      val file = startupFile(language)
      // An empty json deletes only the metadata file; cached images stay on disk.
      if (json.isEmpty()) {
        AtomicFile(file).delete()
        promise.resolve(null)
        return
      }
      // 2_796_204 is the unwrapped Base64 length of 2_097_152 bytes: 4 × ceil(2_097_152 / 3) = 4 ×
      // 699_051.
      check(json.length <= 16_384 && encoded.length <= 2_796_204)
      val metadata = JSONObject(json)
      val asset = metadata.getJSONObject("asset")
      val bytes = Base64.decode(encoded, Base64.DEFAULT)
      check(bytes.size in 1..2_097_152 && bytes.size == asset.getInt("sizeBytes"))

      val digest = MessageDigest.getInstance("SHA-256")
        .digest(bytes)
        .joinToString("") { "%02x".format(it) }
      // Each byte becomes two lowercase hex digits, 64 characters in all, compared exactly with
      // asset.sha256.
      check(digest == asset.getString("sha256"))

      // Only the image dimensions are decoded.
      val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
      BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
      // If the bytes are not a decodable image, outWidth and outHeight are -1, so this range check
      // rejects them.
      check(bounds.outWidth in 1..1_440 && bounds.outHeight in 1..3_200)

      // Naming the image by its digest means a new image never overwrites the file that the
      // current metadata still points to.
      val image = File(context.filesDir, "startup-$language-$digest.png")
      val imageFile = AtomicFile(image)
      val imageStream = imageFile.startWrite()
      try {
        imageStream.write(bytes)
        imageFile.finishWrite(imageStream)
      } catch (e: Exception) {
        imageFile.failWrite(imageStream)
        throw e
      }
      metadata.put("uri", Uri.fromFile(image).toString())

      // revoke posts its work to the UI thread and can interleave with this method, so consent is
      // checked again before the metadata is written.
      check(PrivacyConsent.accepted(context))
      val metadataFile = AtomicFile(file)
      val metadataStream = metadataFile.startWrite()
      try {
        metadataStream.write(metadata.toString().toByteArray(Charsets.UTF_8))
        metadataFile.finishWrite(metadataStream)
      } catch (e: Exception) {
        metadataFile.failWrite(metadataStream)
        throw e
      }
      // This removes older images for this language only; startup-en.json does not match the
      // prefix, because a dot follows the language instead of a dash.
      context.filesDir.listFiles()
        ?.filter { it.name.startsWith("startup-$language-") && it != image }
        ?.forEach(File::delete)
      promise.resolve(null)
    } catch (_: Exception) {
      promise.reject("STARTUP_CACHE", "Unable to cache startup image")
    }
  }

  @ReactMethod
  fun revoke(promise: Promise) =
    UiThreadUtil.runOnUiThread {
      try {
        // Bugly is revoked before consent is cleared, and AMap after. If the save throws, AMap is
        // not revoked and the promise is rejected.
        BuglyDiagnostics.revoke(context)
        PrivacyConsent.save(context, false)
        AmapSdkInitializer.revoke(context)
        promise.resolve(null)
      } catch (_: Exception) {
        promise.reject("PRIVACY_STORAGE", "Unable to save privacy choice")
      }
    }
}

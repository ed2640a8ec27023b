/*
 * Turns notifications posted by other apps into size-bounded JSON envelopes for the relay, and
 * drives the relay from listener connect and disconnect. Each posting is reduced to a title and
 * its latest text. It is fingerprinted with SHA-256 so an unchanged re-post under the same key is
 * skipped. It is trimmed until the encoded envelope fits 3000 UTF-8 bytes, then handed to
 * NotificationRelayService.enqueue. The recent map and the connected flag are reset on disconnect
 * and on destroy.
 */
package net.valnolin.moto.notifications

import android.app.Notification
import android.os.Handler
import android.os.Looper
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import android.util.Log
import androidx.core.app.NotificationCompat
import java.security.MessageDigest
import java.util.UUID
import net.valnolin.moto.devices.CompanionDevices
import org.json.JSONObject

class MotoNotificationListener : NotificationListenerService() {
  /**
   * Insertion order makes the first key the oldest accepted one, which is what the 128-entry trim
   * removes.
   */
  private val recent = LinkedHashMap<String, String>() // key -> content fingerprint

  override fun onListenerConnected() {
    connected = true
    NotificationRelayService.resumeAutomatic(this)
    Log.i(TAG, "Notification listener connected")
    if (CompanionDevices.enabled(this)) {
      try { NotificationRelayService.start(this) } catch (e: Exception) { Log.w(TAG, "Relay start failed", e) }
    }
  }

  override fun onListenerDisconnected() {
    connected = false
    recent.clear()
    // The relay stops only when access is gone and the feature is enabled; in every other case it
    // pauses.
    if (!NotificationRelayService.hasAccess(this) && CompanionDevices.enabled(this)) {
      NotificationRelayService.stop(this)
    } else {
      NotificationRelayService.pause(this)
    }

    // Check access again shortly after the disconnect.
    val applicationContext = applicationContext
    // The check captures the application context, so it does not rely on this service instance 500
    // ms later.
    Handler(Looper.getMainLooper()).postDelayed({
      if (!NotificationRelayService.hasAccess(applicationContext) &&
        CompanionDevices.enabled(applicationContext)
      ) {
        NotificationRelayService.stop(applicationContext)
      }
    }, 500)
  }

  override fun onDestroy() {
    connected = false
    recent.clear()
    NotificationRelayService.pause(this)
    super.onDestroy()
  }

  override fun onNotificationPosted(sbn: StatusBarNotification) {
    // Nothing is extracted or queued while the relay is not accepting.
    if (!NotificationRelayService.accepting) return
    val notification = sbn.notification
    // Skips this app's own notifications, group summaries and ongoing notifications.
    if (sbn.packageName == packageName || notification.flags and
      (Notification.FLAG_GROUP_SUMMARY or Notification.FLAG_ONGOING_EVENT) != 0)
      return

    try {
      val extras = notification.extras
      // Title is capped at 256 bytes on whole code points.
      val title = limitUtf8(extras.getCharSequence(Notification.EXTRA_TITLE)?.toString().orEmpty(), 256)
      val latestMessageText =
        NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(notification)
          ?.messages
          ?.lastOrNull()
          ?.text
          ?.toString()
      // The text source is picked in order: last MessagingStyle message, big text, text, then the
      // last text line. The result is capped at 1400 bytes.
      val text = limitUtf8(
        latestMessageText
          ?: extras.getCharSequence(Notification.EXTRA_BIG_TEXT)?.toString()
          ?: extras.getCharSequence(Notification.EXTRA_TEXT)?.toString()
          ?: extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)?.lastOrNull()?.toString()
          ?: "",
        1400,
      )

      if (title.isBlank() && text.isBlank()) return

      // The NUL separator keeps a title "ab" with text "c" distinct from title "a" with text "bc".
      val digest = MessageDigest.getInstance("SHA-256")
        .digest("$title\u0000$text".toByteArray(Charsets.UTF_8))
        .joinToString("") { "%02x".format(it) }
      if (recent[sbn.key] == digest) return

      val appName = try {
        packageManager.getApplicationLabel(packageManager.getApplicationInfo(sbn.packageName, 0))
          .toString()
      } catch (_: Exception) {
        sbn.packageName
      }
      val notificationJson = JSONObject()
        .put("packageName", limitUtf8(sbn.packageName, 180))
        .put("appName", limitUtf8(appName, 128))
        .put("title", title)
        .put("text", text)
        .put("postedAt", sbn.postTime)
      val envelope = JSONObject()
        .put("v", 1)
        .put("type", "notification")
        .put("id", UUID.randomUUID().toString())
        .put("notification", notificationJson)
      // Guarantee the final encoded protocol frame rather than merely the
      // individual fields. JSON quoting can expand a maximal body.
      while (envelope.toString().toByteArray(Charsets.UTF_8).size > 3000) {
        // Each pass halves the text's byte budget. For example, a 1400-byte text whose JSON
        // escaping pushes the frame past 3000 bytes is cut to 700 bytes, then to 350, and so on
        // until the frame fits.
        notificationJson.put(
          "text",
          limitUtf8(
            notificationJson.getString("text"),
            notificationJson.getString("text").toByteArray(Charsets.UTF_8).size / 2,
          ),
        )
      }
      // The fingerprint is recorded only when enqueue succeeds, so a rejected notification is
      // tried again if it is re-posted. Removing the key before putting it moves the key to the
      // newest position.
      if (NotificationRelayService.enqueue(envelope)) {
        recent.remove(sbn.key)
        recent[sbn.key] = digest
        while (recent.size > 128) recent.remove(recent.keys.first())
        Log.i(TAG, "Queued notification id=${envelope.getString("id")} package=${sbn.packageName}")
      }
    } catch (error: Exception) {
      Log.w(TAG, "Unable to extract notification: ${error.javaClass.simpleName}")
    }
  }

  override fun onNotificationRemoved(sbn: StatusBarNotification) {
    recent.remove(sbn.key)
  }

  companion object {
    private const val TAG = "MotoNotification"

    /**
     * Other classes can read this flag, but only the listener's callbacks change it.
     */
    var connected = false
      private set
  }
}

package net.valnolin.moto.terminal

import android.bluetooth.BluetoothManager
import android.os.Looper
import java.time.Duration
import net.valnolin.moto.account.AppAccountStore
import net.valnolin.moto.standin.TerminalStandIn
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScratchSixTest {
  private val context = RuntimeEnvironment.getApplication()
  private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
  @Test
  fun six() {
    val settings = TerminalStandIn.defaults()
    shadowOf(context).grantPermissions("android.permission.BLUETOOTH_CONNECT", "android.permission.BLUETOOTH_SCAN")
    shadowOf(context.getSystemService(BluetoothManager::class.java).adapter).setEnabled(true)
    AppAccountStore.setAccount(context, "rider-1")
    val terminal = TerminalStandIn(context, settings).apply { install() }
    TerminalCredentials.installConnection(context, JSONObject().put("terminalId", terminal.id)
      .put("identity", settings.getJSONObject("owner").getString("identity")).put("secret", settings.getJSONObject("owner").getString("secret")))
    AppAccountStore.devicePreferences(context).edit().putString("device", JSONObject().put("id", terminal.id)
      .put("name", terminal.name).put("model", "MT-5").put("secure", true).put("address", terminal.secureAddress).toString()).commit()
    TerminalManager.start(context); idle()
    val out = mutableListOf<Any?>()
    TerminalManager.sendNotification(JSONObject().put("id", "n1").put("notification", JSONObject().put("packageName", "p").put("appName", "A").put("title", "Hi").put("text", "there").put("postedAt", 5)), 12) { out += it }
    TerminalManager.cloudReport(ByteArray(32) { 1 }) { out += it }
    TerminalManager.cloudProof(ByteArray(32) { 2 }, true) { out += it }
    TerminalManager.onNavigationStarted(context)
    TerminalManager.beginMirror(context) { out += it }
    TerminalManager.ota(JSONObject().put("terminalId", terminal.id)) { out += it }
    idle()
    println("SIX " + out + " notes=" + terminal.notifications + " nav=" + terminal.navigation + " status=" + TerminalManager.status(context))
    println("req " + terminal.request(171, emptyMap()) + terminal.request(181, mapOf(0L to 1L, 1L to 0L)) + terminal.request(191, mapOf(0L to 3L)))
    idle()
    println("ANS " + terminal.answers)
    TerminalManager.stop(); idle()
  }
}

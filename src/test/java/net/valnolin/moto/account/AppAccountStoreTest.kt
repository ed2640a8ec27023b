/*
 * Checks that the account store keeps cloud values and device preferences apart by account and by
 * selected vehicle, and that signing out cuts off cloud access. Some tests go through the React
 * modules for session, cloud values, ad cache and ad records. Those tests record each promise
 * outcome in call order and drain the main looper before comparing. Other tests call the store
 * directly. Each test sets an account first, because every read and write depends on the current
 * one.
 */
package net.valnolin.moto.account

import android.os.Looper
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.Promise
import java.lang.reflect.Proxy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppAccountStoreTest {
  private val context = RuntimeEnvironment.getApplication()

  /** Records each promise call as "resolve:value" or "reject:code". */
  private fun promise(calls: MutableList<String>) =
    Proxy.newProxyInstance(javaClass.classLoader, arrayOf(Promise::class.java)) { _, method, args ->
      calls += "${method.name}:${args?.firstOrNull()}"
      null
    } as Promise

  @Test
  fun sessionModuleSignsInAndOutForCloudVehicles() {
    val react = BridgeReactContext(context)
    val session = AppSessionModule(react)
    val cloud = CloudVehiclesModule(react)
    val calls = mutableListOf<String>()
    session.signIn("rider-1", promise(calls))
    cloud.write("theme", "dark", promise(calls))
    cloud.read("theme", promise(calls))
    session.signOut(promise(calls))
    cloud.read("theme", promise(calls))
    // Drains the main looper so that promise settlements posted there are in the list before it is
    // compared.
    shadowOf(Looper.getMainLooper()).idle()
    // The read after sign-in returns the value just written. After sign-out the same read is
    // refused with CLOUD_DEVICE rather than resolving null.
    assertEquals(
      listOf("resolve:null", "resolve:null", "resolve:dark", "resolve:null", "reject:CLOUD_DEVICE"),
      calls,
    )
  }

  @Test
  fun accountsKeepTheirOwnCloudValuesAndDevicePreferences() {
    AppAccountStore.setAccount(context, "a")
    AppAccountStore.cloudWrite(context, "k", "from a")
    AppAccountStore.devicePreferences(context).edit().putString("device", "{}").commit()
    // Switching to account b hides both the cloud value and the device preference of account a.
    // Switching back restores both, so b's write under the same key did not overwrite a's.
    AppAccountStore.setAccount(context, "b")
    assertNull(AppAccountStore.cloudRead(context, "k"))
    assertFalse(AppAccountStore.devicePreferences(context).contains("device"))
    AppAccountStore.cloudWrite(context, "k", "from b")
    AppAccountStore.setAccount(context, "a")
    assertEquals("from a", AppAccountStore.cloudRead(context, "k"))
    assertTrue(AppAccountStore.devicePreferences(context).contains("device"))
  }

  @Test
  fun selectingAVehicleSwitchesDevicePreferencesButNotCloudValues() {
    AppAccountStore.setAccount(context, "a")
    AppAccountStore.cloudWrite(context, "k", "shared")
    AppAccountStore.selectLocal(context, "v1")
    AppAccountStore.devicePreferences(context).edit().putBoolean("musicRemote", true).commit()
    // Vehicle v2 starts with its own empty preferences, while the cloud value written before any
    // vehicle was selected stays visible, so cloud values follow the account only.
    AppAccountStore.selectLocal(context, "v2")
    assertFalse(AppAccountStore.devicePreferences(context).getBoolean("musicRemote", false))
    assertEquals("shared", AppAccountStore.cloudRead(context, "k"))
    AppAccountStore.setAccount(context, "b")
    // Account b's v1 does not see the flag set under account a's v1, so device preferences are
    // kept per account and per vehicle together.
    AppAccountStore.selectLocal(context, "v1")
    assertFalse(AppAccountStore.devicePreferences(context).getBoolean("musicRemote", false))
    AppAccountStore.setAccount(context, "a")
    AppAccountStore.selectLocal(context, "v1")
    assertTrue(AppAccountStore.devicePreferences(context).getBoolean("musicRemote", false))
  }

  @Test
  fun signedOutReadsNoAccountAndRefusesCloudValues() {
    AppAccountStore.setAccount(context, "a")
    AppAccountStore.devicePreferences(context).edit().putBoolean("relayEnabled", true).commit()
    // With no account, device preferences read as empty, and every cloud read, cloud write and
    // vehicle selection throws instead of returning.
    AppAccountStore.setAccount(context, null)
    assertFalse(AppAccountStore.authorized(context))
    assertFalse(AppAccountStore.devicePreferences(context).getBoolean("relayEnabled", false))
    assertTrue(runCatching { AppAccountStore.cloudRead(context, "k") }.isFailure)
    assertTrue(runCatching { AppAccountStore.cloudWrite(context, "k", "v") }.isFailure)
    assertTrue(runCatching { AppAccountStore.selectLocal(context, "v1") }.isFailure)
  }

  @Test
  fun adCacheTakesChunksInOrderAndAdRecordOnlyTheAccountsAdKeys() {
    AppAccountStore.setAccount(context, "a")
    val cloud = CloudVehiclesModule(BridgeReactContext(context))
    val calls = mutableListOf<String>()
    // Each ad-cache request carries these same user and task fields, with one action object
    // appended per call.
    val task = "\"user\":\"a\",\"task\":\"0f1e2d3c-4b5a-6978-8796-a5b4c3d2e1f0\""
    // Expected outcomes in order: the chunk at offset 0 and the chunk at offset 3 are accepted,
    // and the repeat at offset 3 is refused. A read of four bytes from offset 1 crosses the
    // boundary at offset 3 and resolves as the hex text 01020304. Clear resolves, and a read after
    // clear is refused.
    listOf(
      "\"action\":\"write\",\"offset\":0,\"total\":6,\"data\":\"AAEC\"",
      "\"action\":\"write\",\"offset\":3,\"total\":6,\"data\":\"AwQF\"",
      "\"action\":\"write\",\"offset\":3,\"total\":6,\"data\":\"AwQF\"",
      "\"action\":\"read\",\"offset\":1,\"count\":4",
      "\"action\":\"clear\"",
      "\"action\":\"read\",\"offset\":0,\"count\":1",
    ).forEach { cloud.adCache("{$task,$it}", promise(calls)) }
    // An adReceipt: key for the signed-in user can be written with a value and then read back
    // without one. The same key asked for as user b is refused, and so is a plain key such as
    // theme.
    cloud.adRecord("{\"user\":\"a\",\"key\":\"adReceipt:1\",\"value\":\"r\"}", promise(calls))
    cloud.adRecord("{\"user\":\"a\",\"key\":\"adReceipt:1\"}", promise(calls))
    cloud.adRecord("{\"user\":\"b\",\"key\":\"adReceipt:1\"}", promise(calls))
    cloud.adRecord("{\"user\":\"a\",\"key\":\"theme\"}", promise(calls))
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals(
      listOf("resolve:null", "resolve:null", "reject:CLOUD_DEVICE", "resolve:01020304", "resolve:null", "reject:CLOUD_DEVICE",
        "resolve:null", "resolve:r", "reject:CLOUD_DEVICE", "reject:CLOUD_DEVICE"),
      calls,
    )
  }

  @Test
  fun resumingACloudBoundVehicleNeedsItsConnection() {
    AppAccountStore.setAccount(context, "a")
    // Saves a device marked with cloudBinding while no connection is open. Resuming, which is
    // pause called with false, must then reject with CLOUD_DEVICE.
    AppAccountStore.devicePreferences(context).edit().putString("device", "{\"id\":\"T1\",\"cloudBinding\":true}").commit()
    val calls = mutableListOf<String>()
    CloudVehiclesModule(BridgeReactContext(context)).pause(false, promise(calls))
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals(listOf("reject:CLOUD_DEVICE"), calls)
  }
}

/*
 * Supplies a terminal's link identity and 32-byte secret, either from the in-memory bootstrap
 * while pairing or from the stored connection of the terminal saved in device preferences. Install
 * methods check the input's identity and secret and store them normalised. Policy and lease checks
 * read the expiry stored for a terminal id. Pairing loads work only for the account that installed
 * the bootstrap.
 */
package net.valnolin.moto.terminal

import android.content.Context
import net.valnolin.moto.account.AppAccountStore
import org.json.JSONObject

/**
 * Pre-shared keys of the secure link. The cloud installs a connection {terminalId, identity,
 * secret (64 hex digits)} per terminal and a policy {terminalId, leaseExpiresAtMs}, both kept as
 * the account's cloud values "connection:<id>" and "policy:<id>". The bootstrap credential
 * {identity, secret, development} that pairing uses lives in memory for the signed-in account.
 */
object TerminalCredentials {
  /**
   * secret holds the 32 bytes decoded from the stored hex.
   */
  class Material(val identity: String, val secret: ByteArray, val development: Boolean)

  private var bootstrap: JSONObject? = null
  private var bootstrapAccount: String? = null

  fun load(context: Context, pairing: Boolean): Material {
    val source =
      if (pairing) {
        // Throws IllegalStateException once the account has changed since installBootstrap,
        // including after sign-out.
        check(bootstrapAccount == AppAccountStore.accountId(context))
        checkNotNull(bootstrap)
      } else {
        JSONObject(checkNotNull(AppAccountStore.cloudRead(context, "connection:" + savedId(context))))
      }
    // A stored connection has no development key, so optBoolean reads it as false.
    return Material(source.getString("identity"), secret(source), source.optBoolean("development"))
  }

  fun installConnection(context: Context, json: JSONObject) {
    val id = json.getString("terminalId")
    require(id.isNotBlank())
    // The secret is stored in lower case, since it is decoded and re-encoded by hex.
    val connection = JSONObject().put("identity", identity(json)).put("secret", hex(secret(json)))
    AppAccountStore.cloudWrite(context, "connection:$id", connection.toString())
  }

  fun installBootstrap(context: Context, json: JSONObject) {
    bootstrap = JSONObject().put("identity", identity(json)).put("secret", hex(secret(json)))
      .put("development", json.optBoolean("development"))
    // Installing requires a signed-in account; otherwise checkNotNull throws and the bootstrap is
    // already replaced.
    bootstrapAccount = checkNotNull(AppAccountStore.accountId(context))
  }

  fun clearBootstrap() {
    bootstrap = null
    bootstrapAccount = null
  }

  fun applyPolicy(context: Context, json: JSONObject) {
    val id = json.getString("terminalId")
    require(id.isNotBlank())
    // Only the expiry is kept; the terminal id lives in the key.
    val policy = JSONObject().put("leaseExpiresAtMs", json.getLong("leaseExpiresAtMs"))
    AppAccountStore.cloudWrite(context, "policy:$id", policy.toString())
  }

  fun leaseValid(context: Context, id: String): Boolean {
    val policy = AppAccountStore.cloudRead(context, "policy:$id") ?: return false
    // The lease is valid only while its expiry lies strictly in the future; no stored policy means
    // no lease.
    return JSONObject(policy).getLong("leaseExpiresAtMs") > System.currentTimeMillis()
  }

  fun removeOwner(context: Context, id: String) {
    AppAccountStore.cloudWrite(context, "connection:$id", null)
    AppAccountStore.cloudWrite(context, "policy:$id", null)
  }

  /** Forgets the saved terminal's connection and policy and the bootstrap credential. */
  fun remove(context: Context) {
    savedId(context)?.let { removeOwner(context, it) }
    clearBootstrap()
  }

  private fun savedId(context: Context): String? =
    AppAccountStore.devicePreferences(context).getString("device", null)?.let { JSONObject(it).optString("id") }

  /**
   * Identities must have 1 to 128 characters, or require throws IllegalArgumentException.
   */
  private fun identity(json: JSONObject) = json.getString("identity").also { require(it.length in 1..128) }

  private fun secret(json: JSONObject): ByteArray {
    val text = json.getString("secret")
    require(text.matches(Regex("[0-9a-fA-F]{64}")))
    // Each pair of hex digits becomes one byte, for example ff to -1 and 0a to 10.
    return ByteArray(32) { text.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
  }

  /**
   * Masking with 255 keeps negative bytes from printing with a sign, for example -1 prints as ff,
   * so secret and hex round-trip.
   */
  internal fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it.toInt() and 255) }
}

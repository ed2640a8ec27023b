package net.valnolin.moto.account

import android.content.Context
import android.content.SharedPreferences
import java.security.MessageDigest

object AppAccountStore {
  private fun preferences(context: Context, name: String): SharedPreferences =
    context.getSharedPreferences(name, Context.MODE_PRIVATE)

  private fun session(context: Context) = preferences(context, "moto_session")

  /**
   * Ids come from JavaScript and name files only through their digest, so they never add path
   * segments.
   */
  private fun digest(id: String) =
    MessageDigest.getInstance("SHA-256")
      .digest(id.toByteArray(Charsets.UTF_8))
      .joinToString("") { "%02x".format(it) }

  /**
   * The digest of the signed-in account; throws when signed out.
   */
  private fun account(context: Context) = digest(checkNotNull(accountId(context)))

  fun accountId(context: Context): String? = session(context).getString("account", null)

  fun authorized(context: Context) = accountId(context) != null

  /**
   * A null id signs out. Every account keeps its values, so signing in again finds them.
   */
  fun setAccount(context: Context, id: String?) {
    check(session(context).edit().putString("account", id).commit())
  }

  fun cloudRead(context: Context, key: String): String? =
    preferences(context, "moto_cloud_" + account(context)).getString(key, null)

  fun cloudWrite(context: Context, key: String, value: String?) {
    check(preferences(context, "moto_cloud_" + account(context)).edit().putString(key, value).commit())
  }

  /**
   * The selection is kept apart from the cloud values, so no cloud key can overwrite it.
   */
  fun selectLocal(context: Context, id: String) {
    check(session(context).edit().putString("vehicle:" + account(context), id).commit())
  }

  /**
   * Preferences of the signed-in account's selected vehicle. Before any selection the account has
   * one space of its own; signed out, callers share a space that belongs to no account.
   */
  fun devicePreferences(context: Context): SharedPreferences {
    if (!authorized(context)) return preferences(context, "moto_device")
    val account = account(context)
    val vehicle = session(context).getString("vehicle:$account", "")!!
    return preferences(context, "moto_device_${account}_${digest(vehicle)}")
  }
}

/*
 * Persists privacy consent as a version number; it counts only when it equals VERSION.
 */
package net.valnolin.moto.privacy

import android.content.Context
import android.content.SharedPreferences

object PrivacyConsent {
  const val VERSION = 5

  private fun preferences(context: Context) =
    context.getSharedPreferences("moto_privacy", Context.MODE_PRIVATE)

  fun accepted(context: Context) = preferences(context).getInt("version", 0) == VERSION

  fun save(context: Context, accepted: Boolean) {
    // check throws when the synchronous commit fails, so callers see the save failure.
    check(preferences(context).edit()
      .putInt("version", if (accepted) VERSION else 0)
      .putLong("acceptedAt", if (accepted) System.currentTimeMillis() else 0L)
      .commit())
  }
}

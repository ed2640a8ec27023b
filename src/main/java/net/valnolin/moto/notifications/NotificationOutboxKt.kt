@file:JvmName("NotificationOutboxKt")

package net.valnolin.moto.notifications

/** Return only complete UTF-8 code points whose encoded bytes fit the cap. */
fun limitUtf8(value: String, maxBytes: Int): String {
  val output = StringBuilder()
  var used = 0
  var index = 0
  while (index < value.length) {
    val codePoint = value.codePointAt(index)
    val character = String(Character.toChars(codePoint))
    val width = character.toByteArray(Charsets.UTF_8).size
    // Stops before a code point that would overflow, so no surrogate pair is split. With cap 5,
    // "aé€" gives "aé".
    if (used + width > maxBytes) break
    output.append(character)
    used += width
    index += Character.charCount(codePoint)
  }
  return output.toString()
}

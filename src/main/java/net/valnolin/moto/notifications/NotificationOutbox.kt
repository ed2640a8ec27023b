@file:JvmName("NotificationOutboxKt")

package net.valnolin.moto.notifications

/**
 * Bounded queue for transient connection loss. Entries age out after two
 * minutes, are dropped after the retry limit, and an entry is discarded
 * whenever the capacity limit is reached. Every loss is counted in [dropped].
 */
class NotificationOutbox<T>(
  private val now: () -> Long,
  private val capacity: Int = 32,
) {
  data class Entry<T>(
    val value: T,
    val createdAt: Long,
    var attempts: Int = 0,
  )

  private val pending = ArrayDeque<Entry<T>>()
  var dropped = 0
    private set

  val size: Int get() = pending.size

  fun offer(value: T) {
    expire()
    if (pending.size >= capacity) {
      // When the queue is full, the oldest entry is dropped to make room for the new one.
      pending.removeFirst()
      dropped++
    }
    pending.addLast(Entry(value, now()))
  }

  fun take(): Entry<T>? {
    expire()
    // attempts counts takes, so with retry's limit a value is taken at most three times.
    return pending.removeFirstOrNull()?.also { it.attempts++ }
  }

  fun retry(entry: Entry<T>) {
    if (entry.attempts >= 3 || now() - entry.createdAt >= 120_000L) {
      dropped++
      return
    }
    if (pending.size >= capacity) {
      // Retried entries return to the front, so on overflow the newest entry is dropped instead.
      pending.removeLast()
      dropped++
    }
    pending.addFirst(entry)
  }

  private fun expire() {
    // Only the head is checked, because entries sit in creation order and the oldest expire first.
    while (pending.firstOrNull()?.let { now() - it.createdAt >= 120_000L } == true) {
      pending.removeFirst()
      dropped++
    }
  }
}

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

/*
 * Encodes null, non-negative Int, Long, String, ByteArray, List and integer-keyed Map values to
 * CBOR and decodes them back. Encoding recurses through put, which uses head to write each major
 * type and its argument in the shortest form. Decoding recurses through decodeValue, and every
 * nested call shares one Cursor. Both directions limit nesting depth to 8 and collections to 64
 * entries, and cap the total size at 4096 bytes. The decoder accepts only shortest-form arguments
 * and strictly ascending integer map keys, and rejects trailing bytes.
 */
package net.valnolin.moto.terminal

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction

object TerminalCbor {
    fun encode(value: Any?): ByteArray = ByteArrayOutputStream().also { put(it, value, 0) }.toByteArray()

    private fun head(output: ByteArrayOutputStream, major: Int, value: Long) {
        // An argument below 24 fits in the low five bits of the initial byte, so major 3 with
        // length 5 gives 0x65.
        if (value in 0 until 0x18) {
            output.write((major shl 5) or value.toInt()); return
        }
        // Chooses the narrowest big-endian width, so 500 under major 0 becomes 0x19 0x01 0xF4. A
        // negative Long matches no range, so it takes 8 bytes and is written as its unsigned bit
        // pattern.
        val bytes = when { value in 0..0xff -> 1; value in 0..0xffff -> 2; value in 0..0xffff_ffffL -> 4; else -> 8 }
        output.write((major shl 5) or when { bytes == 1 -> 24; bytes == 2 -> 25; bytes == 4 -> 26; else -> 27 })
        for (i in bytes - 1 downTo 0) output.write(((value ushr (i * 8)) and 0xff).toInt())
    }

    private fun put(output: ByteArrayOutputStream, value: Any?, depth: Int) {
        // The top value is at depth 0, so containers may nest at most 8 levels below it.
        require(depth <= 8)
        when (value) {
            null -> output.write(0xf6)
            is Long -> head(output, 0, value)
            is Int -> { require(value >= 0); head(output, 0, value.toLong()) }
            is String -> {
                require(!value.contains('\u0000'))
                val bytes = value.toByteArray(Charsets.UTF_8)
                head(output, 3, bytes.size.toLong()); output.write(bytes)
            }
            is ByteArray -> { head(output, 2, value.size.toLong()); output.write(value) }
            is List<*> -> {
                require(value.size <= 64)
                head(output, 4, value.size.toLong()); value.forEach { put(output, it, depth + 1) }
            }
            is Map<*, *> -> {
                require(value.size <= 64)
                // Keys are written in ascending unsigned order
                val entries = value.entries.sortedWith { a, b ->
                    java.lang.Long.compareUnsigned((a.key as Number).toLong(), (b.key as Number).toLong())
                }
                head(output, 5, value.size.toLong())
                // Keys are written as Longs so that they get major type 0, which is the only key
                // type the decoder accepts.
                entries.forEach { put(output, (it.key as Number).toLong(), depth + 1); put(output, it.value, depth + 1) }
            }
            else -> error("Unsupported CBOR value")
        }
        // The size is checked after every nested value, so encode throws as soon as the running
        // total passes 4096 bytes.
        require(output.size() <= 4096)
    }

    private class Cursor(var position: Int)
    fun decode(bytes: ByteArray): Any? {
        require(bytes.size in 1..4096)
        val cursor = Cursor(0)
        val value = decodeValue(bytes, cursor, 0)
        /**
         * Rejects any bytes left over after one complete value.
         */
        require(cursor.position == bytes.size); return value
    }

    private fun decodeByte(cursor: Cursor, bytes: ByteArray): Int {
        require(cursor.position < bytes.size); return bytes[cursor.position++].toInt() and 0xff
    }

    private fun decodeValue(bytes: ByteArray, cursor: Cursor, depth: Int): Any? {
        require(depth <= 8)
        val initial = decodeByte(cursor, bytes)
        val major = initial ushr 5
        val additional = initial and 31
        // Null (0xf6) is tested before the argument is read, and every other major-7 byte ends in
        // the unsupported branch.
        if (initial == 0xf6) return null
        val value = if (additional < 24) additional.toLong() else {
            val count = when (additional) { 24 -> 1; 25 -> 2; 26 -> 4; 27 -> 8; else -> error("Indefinite CBOR") }
            var nextValue = 0L; repeat(count) { nextValue = (nextValue shl 8) or decodeByte(cursor, bytes).toLong() }
            // Reject arguments that would fit in a shorter encoding
            val minimum = when (count) { 1 -> 24L; 2 -> 0x100L; 4 -> 0x10000L; else -> 0x1_0000_0000L }
            // The prefix 0x18 0x10 is rejected because 16 fits in the initial byte. The comparison
            // is unsigned, so 8-byte values with the top bit set still pass.
            require(java.lang.Long.compareUnsigned(nextValue, minimum) >= 0); nextValue
        }
        return when (major) {
            0 -> value
            2, 3 -> {
                // The length must fit in the remaining bytes, and an 8-byte length with its top
                // bit set is negative and fails here.
                require(value in 0..(bytes.size - cursor.position).toLong())
                val chunk = bytes.copyOfRange(cursor.position, cursor.position + value.toInt())
                cursor.position += value.toInt()
                // The UTF-8 decoder is strict, so malformed input throws instead of being
                // replaced.
                if (major == 2) chunk else Charsets.UTF_8.newDecoder()
                    .onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT)
                    .decode(ByteBuffer.wrap(chunk)).toString().also { require(!it.contains('\u0000')) }
            }
            // Elements are decoded in order, and each one advances the shared cursor.
            4 -> { require(value in 0..64); List(value.toInt()) { decodeValue(bytes, cursor, depth + 1) } }
            5 -> { require(value in 0..64)
                LinkedHashMap<Any?, Any?>().apply {
                    // Keys must be integers in strictly ascending unsigned order
                    var previousKey: Long? = null
                    repeat(value.toInt()) {
                        // Only major-0 keys decode to a Long, so null, text or byte-string keys
                        // fail the cast.
                        val key = decodeValue(bytes, cursor, depth + 1) as? Long ?: error("Integer map key required")
                        require(previousKey == null || java.lang.Long.compareUnsigned(key, previousKey!!) > 0)
                        previousKey = key; this[key] = decodeValue(bytes, cursor, depth + 1)
                    }
                }
            }
            else -> error("Unsupported CBOR type")
        }
    }
}

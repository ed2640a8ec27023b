package net.valnolin.moto.streaming

import java.io.ByteArrayOutputStream

internal object H264AnnexB {
    private val startCode = byteArrayOf(0, 0, 0, 1)

    fun normalize(data: ByteArray): ByteArray {
        if (data.isEmpty()) return data
        // If the whole buffer parses as 4-byte length-prefixed units, each unit gets a start code;
        // a length of 256 to 511 begins like a 3-byte start code, so this is tried first.
        parseAvcc(data)?.let { return join(it) }
        // Otherwise input already starting with a 3- or 4-byte start code is returned unchanged, as
        // the same array, and anything else is treated as one bare unit.
        if (startCodeLengthAt(data, 0) > 0) return data
        return startCode + data
    }

    fun join(parts: List<ByteArray>): ByteArray {
        // Capacity assumes every part needs a 4-byte start code, so it may overshoot slightly.
        val output = ByteArrayOutputStream(parts.sumOf { it.size + 4 })
        for (part in parts) {
            if (part.isEmpty()) continue
            if (startCodeLengthAt(part, 0) > 0) {
                output.write(part)
            } else {
                output.write(startCode)
                output.write(part)
            }
        }
        return output.toByteArray()
    }

    private fun parseAvcc(data: ByteArray): List<ByteArray>? {
        val result = mutableListOf<ByteArray>()
        var offset = 0
        while (offset + 4 <= data.size) {
            val length = ((data[offset].toInt() and 0xff) shl 24) or
                ((data[offset + 1].toInt() and 0xff) shl 16) or
                ((data[offset + 2].toInt() and 0xff) shl 8) or
                (data[offset + 3].toInt() and 0xff)
            offset += 4
            // A zero or overrunning length rejects the whole buffer, not just this unit.
            if (length <= 0 || offset + length > data.size) return null
            result += data.copyOfRange(offset, offset + length)
            offset += length
        }
        // Trailing bytes too short to hold a length also reject the buffer.
        return result.takeIf { offset == data.size && it.isNotEmpty() }
    }

    /**
     * Returns 3 for 00 00 01, 4 for 00 00 00 01, and 0 otherwise.
     */
    private fun startCodeLengthAt(data: ByteArray, offset: Int): Int {
        if (offset + 3 <= data.size &&
            data[offset] == 0.toByte() &&
            data[offset + 1] == 0.toByte()
        ) {
            if (data[offset + 2] == 1.toByte()) return 3
            if (offset + 4 <= data.size &&
                data[offset + 2] == 0.toByte() &&
                data[offset + 3] == 1.toByte()
            ) {
                return 4
            }
        }
        return 0
    }
}

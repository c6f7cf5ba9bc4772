// Stand-in for a Python-`struct` port that the app was built with (not served by any registry
// here). It unpacks the little-endian formats EnigmaVB reads.
package struct

import java.nio.ByteBuffer
import java.nio.ByteOrder

object Struct {
    /**
     * Unpacks [data] (one byte per char) by [format]: `<` little endian (the only byte order read),
     * a count before a letter repeats it, `Ns` gives a ByteArray of N bytes, `c` a Char,
     * `b`/`B`/`h`/`H`/`i` an Int, `I`/`q`/`Q` a Long, `x` skips a byte.
     */
    fun unpack(format: String, data: CharArray): Array<Any> {
        val buffer = ByteBuffer.wrap(ByteArray(data.size) { data[it].code.toByte() }).order(ByteOrder.LITTLE_ENDIAN)
        val values = ArrayList<Any>()
        var count = ""
        for (letter in format) {
            if (letter.isDigit()) {
                count += letter
                continue
            }
            val n = if (count.isEmpty()) 1 else count.toInt()
            count = ""
            when (letter) {
                '<' -> {}
                's' -> values.add(ByteArray(n).also { buffer.get(it) })
                else -> repeat(n) {
                    // 'c' gives a Char here, where Python's struct gives a one-byte bytes object.
                    when (letter) {
                        'x' -> buffer.get()
                        'c' -> values.add((buffer.get().toInt() and 0xFF).toChar())
                        'b' -> values.add(buffer.get().toInt())
                        'B' -> values.add(buffer.get().toInt() and 0xFF)
                        'h' -> values.add(buffer.short.toInt())
                        'H' -> values.add(buffer.short.toInt() and 0xFFFF)
                        'i' -> values.add(buffer.int)
                        'I' -> values.add(buffer.int.toLong() and 0xFFFFFFFFL)
                        'q', 'Q' -> values.add(buffer.long)
                        else -> throw IllegalArgumentException("Unsupported format letter $letter")
                    }
                }
            }
        }
        // The data length is never checked against the format: leftover bytes are ignored, and too
        // few throw BufferUnderflowException. Python's struct.unpack raises struct.error unless
        // the length equals the format's size.
        return values.toTypedArray()
    }
}

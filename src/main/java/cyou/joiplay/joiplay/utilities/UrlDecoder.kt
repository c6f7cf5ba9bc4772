package cyou.joiplay.joiplay.utilities

import java.io.UnsupportedEncodingException
import java.nio.charset.Charset

/**
 * Decodes %XX escapes as UTF-8. '+' and malformed escapes are copied unchanged.
 */
object UrlDecoder {
    private val defaultCharset: Charset = Charset.defaultCharset()

    @JvmStatic
    @Throws(UnsupportedEncodingException::class)
    fun decode(s: String): String {
        val numChars = s.length
        val sb = StringBuffer(if (numChars > 500) numChars / 2 else numChars)
        var needToChange = false

        if ("UTF-8".length == 0) {
            throw UnsupportedEncodingException(
                "URLDecoder: empty string enc parameter"
            )
        }

        var i = 0
        var c: Char
        var bytes: ByteArray? = null
        while (i < numChars) {
            c = s[i]
            if (c == '%') {
                /*
                 * Not followed by two valid hex digits -> leave as is
                 */
                if (i + 2 >= numChars
                    || !s[i + 1].toString().matches("^[0-9a-fA-F]+$".toRegex())
                    || !s[i + 2].toString().matches("^[0-9a-fA-F]+$".toRegex())
                ) {
                    sb.append(c)
                    i++
                    continue
                }

                try {
                    if (bytes == null) {
                        // Allocated once. Each escape takes three characters, so (numChars - i) /
                        // 3 is the most bytes that can still follow. For "%41%42" from i = 0 that
                        // is 2.
                        bytes = ByteArray((numChars - i) / 3)
                    }

                    var pos = 0

                    // Consecutive escapes are collected together so multi-byte UTF-8 sequences
                    // decode as one character, for example "%C3%A9" to "é". The run ends before
                    // a malformed escape, which the outer loop then copies unchanged.
                    while (i + 2 < numChars && c == '%'
                        && s[i + 1].toString().matches("^[0-9a-fA-F]+$".toRegex())
                        && s[i + 2].toString().matches("^[0-9a-fA-F]+$".toRegex())
                    ) {
                        val v = Integer.parseInt(s.substring(i + 1, i + 3), 16)
                        if (v < 0) {
                            break
                        }
                        bytes[pos++] = v.toByte()
                        i += 3
                        if (i < numChars) {
                            c = s[i]
                        }
                    }

                    // The buffer is reused across runs of escapes, so only the first pos bytes
                    // belong to this run.
                    sb.append(String(bytes, 0, pos, Charset.forName("UTF-8")))
                    needToChange = true
                } catch (e: NumberFormatException) {
                    // Bytes decoded so far are dropped; the escape is handled again by the outer loop
                }
                continue
            }
            sb.append(c)
            i++
        }

        // Returns the original string object when no escape was decoded.
        return if (needToChange) sb.toString() else s
    }
}

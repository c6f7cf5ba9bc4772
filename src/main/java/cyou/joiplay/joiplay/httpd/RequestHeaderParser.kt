package cyou.joiplay.joiplay.httpd

import java.io.BufferedReader

/**
 * Reads from the current reader position up to the first blank line; lines after it stay unread.
 */
internal class RequestHeaderParser(private val input: BufferedReader) : () -> Map<String, String> {
  override fun invoke(): Map<String, String> {
    val headers = mutableMapOf<String, String>()

    // headers end at the first blank line
    input.lineSequence()
      .constrainOnce()
      .takeWhile(NotBlankPredicate)
      .forEach { line ->
        // A line without a colon gives a name with an empty value.
        val (name, value) = line.split(":", limit = 2) + ""

        // Only the value is trimmed; a repeated name keeps the last value.
        headers[name] = value.trim()
      }

    return headers
  }
}

/*
 * Wraps the response stream in a new PrintWriter with the default charset, so callers must flush
 * it.
 */
package cyou.joiplay.joiplay.httpd

import java.io.OutputStreamWriter
import java.io.PrintWriter

internal class HttpResponsePrintWriter(private val response: HttpResponse) : () -> PrintWriter {
  override fun invoke(): PrintWriter {
    return PrintWriter(OutputStreamWriter(response.stream))
  }
}

/*
 * Answers with a bare Status.NotFound line and an empty header block, with no body.
 */
package cyou.joiplay.joiplay.httpd

import java.io.OutputStreamWriter
import java.io.PrintWriter

internal object NotFoundHandler : (HttpRequest, HttpResponse) -> Unit {
  override fun invoke(request: HttpRequest, res: HttpResponse) {
    val status = Status.NotFound
    val headers = emptyMap<String, String>()
    val writer = PrintWriter(OutputStreamWriter(res.stream))

    writer.print("HTTP/1.1 $status\r\n")
    headers.forEach { (name, value) -> writer.print("$name: $value\r\n") }
    writer.print("\r\n")
    // The writer is dropped without being closed, so only this flush sends the buffered bytes.
    writer.flush()
  }
}

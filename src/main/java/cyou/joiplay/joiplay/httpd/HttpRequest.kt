/*
 * Holds the parsed request line and headers, plus the socket stream for the body.
 */
package cyou.joiplay.joiplay.httpd

import java.io.InputStream

data class HttpRequest(
  val method: HttpMethod,
  val url: String,
  val httpVersion: String,
  val headers: Map<String, String>,
  val stream: InputStream
)

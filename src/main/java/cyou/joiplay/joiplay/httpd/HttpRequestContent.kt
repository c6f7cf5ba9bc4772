/*
 * Reads the rest of the request stream as text, up to end of stream.
 */
package cyou.joiplay.joiplay.httpd

internal class HttpRequestContent(private val request: HttpRequest) : () -> String {
  override fun invoke(): String {
    return request.stream.bufferedReader().readText()
  }
}

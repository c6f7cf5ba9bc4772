/*
 * Copies the whole file into the response stream and closes only the file afterwards.
 */
package cyou.joiplay.joiplay.httpd

import java.io.File

internal class StaticFileHandler(private val file: File) : (HttpRequest, HttpResponse) -> Unit {
  override fun invoke(request: HttpRequest, response: HttpResponse) {
    file.inputStream().use { it.copyTo(response.stream, DEFAULT_BUFFER_SIZE) }
  }
}

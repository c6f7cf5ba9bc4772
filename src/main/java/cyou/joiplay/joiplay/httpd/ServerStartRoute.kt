/*
 * Picks the action for a request. A GET for a regular file under the canonical root gets headers
 * and then the file's bytes. Anything else gets the not-found handler.
 */
package cyou.joiplay.joiplay.httpd

import cyou.joiplay.joiplay.utilities.FileUtils
import cyou.joiplay.joiplay.utilities.UrlDecoder
import java.io.File

class ServerStartRoute(private val server: Server) : (HttpRequest) -> ((HttpRequest, HttpResponse) -> Any) {
  override fun invoke(request: HttpRequest): (HttpRequest, HttpResponse) -> Any {
    // A file of the server's folder is sent with its headers; anything else is not found.
    val root = server.root.canonicalFile
    // The query is cut, the path goes through UrlDecoder.decode, and then dots and links are
    // resolved.
    val file = File(root, UrlDecoder.decode(request.url.substringBefore("?"))).canonicalFile
    // The added separator keeps root /g from matching /g2/a, and a URL of /../x resolves outside
    // the root and misses.
    if (request.method != HttpMethod.GET || !file.isFile || !file.path.startsWith(root.path + File.separator)) {
      return NotFoundHandlerFactory()
    }
    return ServerChainAction({ _, res ->
      val writer = HttpResponsePrintWriter(res)()
      writer.print("HTTP/1.1 ${Status.OK}\r\n")
      writer.print("Content-Type: ${FileUtils.getMimeType(file) ?: "application/octet-stream"}\r\n")
      writer.print("Content-Length: ${file.length()}\r\n")
      writer.print("Connection: close\r\n\r\n")
      writer.flush()
    }, StaticFileHandler(file))
  }
}

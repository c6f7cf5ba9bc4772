/*
 * Runs the wrapped route action and returns its result, passing any RuntimeException on unchanged.
 */
package cyou.joiplay.joiplay.httpd

internal class ServerBindFiltersAction(
  private val actionRef: (HttpRequest, HttpResponse) -> Any,
  server: Server
) :
  (HttpRequest, HttpResponse) -> Any {
  override fun invoke(req: HttpRequest, res: HttpResponse): Any {
    try {
      return actionRef(req, res)
    } catch (e: RuntimeException) {
      throw e
    }
  }
}

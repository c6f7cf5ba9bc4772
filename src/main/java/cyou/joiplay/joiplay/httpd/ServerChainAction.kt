/*
 * Runs two actions in order on one request and response, returning the second's result.
 */
package cyou.joiplay.joiplay.httpd

internal class ServerChainAction(
  val first: (HttpRequest, HttpResponse) -> Any,
  val second: (HttpRequest, HttpResponse) -> Any
) :
  (HttpRequest, HttpResponse) -> Any {
  override fun invoke(req: HttpRequest, res: HttpResponse): Any {
    first(req, res)
    return second(req, res)
  }
}

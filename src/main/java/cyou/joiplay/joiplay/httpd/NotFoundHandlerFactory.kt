/*
 * Hands back the one shared not-found handler for every route miss.
 */
package cyou.joiplay.joiplay.httpd

internal object NotFoundHandlerFactory : () -> (HttpRequest, HttpResponse) -> Any {
  override fun invoke() = NotFoundHandler
}

package cyou.joiplay.joiplay.httpd

class ServerStartRoute(server: Server) : (HttpRequest) -> ((HttpRequest, HttpResponse) -> Any) {
  override fun invoke(request: HttpRequest): (HttpRequest, HttpResponse) -> Any {
    // Every request gets the not-found handler, whatever its method or URL.
    return NotFoundHandlerFactory()
  }
}

/*
 * Methods a request line may name, matched case-sensitively by exact name.
 */
package cyou.joiplay.joiplay.httpd

enum class HttpMethod {
  GET,
  POST,
  PUT,
  DELETE,
  OPTIONS,
  HEAD,
  TRACE,
  CONNECT,
  PATCH
}

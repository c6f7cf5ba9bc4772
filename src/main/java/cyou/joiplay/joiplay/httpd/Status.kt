/*
 * Two HTTP statuses for the local server, for example NotFound.toString() gives "404 Not Found".
 */
package cyou.joiplay.joiplay.httpd

/** A response status; toString gives the status-line text after the HTTP version. */
enum class Status(private val code: Int, private val reason: String) {
  OK(200, "OK"),
  NotFound(404, "Not Found");

  override fun toString() = "$code $reason"
}

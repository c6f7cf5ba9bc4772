/*
 * Pairs a status with the socket output stream that handlers write to.
 */
package cyou.joiplay.joiplay.httpd

import java.io.OutputStream

data class HttpResponse(val status: Status, val stream: OutputStream)

package cyou.joiplay.joiplay.httpd

import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread

/**
 * Loopback HTTP server giving the files of a game folder: accepts on the loopback address, reads
 * the request line and headers, and answers each request on its own thread with the handler that
 * ServerStartRoute picks.
 */
class Server(val root: File, private val requestedPort: Int = DEFAULT_PORT) {
  private var socket: ServerSocket? = null

  val port: Int get() = socket?.localPort ?: requestedPort

  fun start() {
    val serverSocket = ServerSocket(requestedPort, 50, InetAddress.getLoopbackAddress())
    socket = serverSocket
    thread(isDaemon = true, name = "httpd") {
      while (!serverSocket.isClosed) {
        val client = try {
          serverSocket.accept()
        } catch (e: Exception) {
          break
        }
        thread(isDaemon = true) { serve(client) }
      }
    }
  }

  fun stop() {
    socket?.close()
    socket = null
  }

  private fun serve(client: Socket) {
    client.use {
      val input = BufferedReader(InputStreamReader(it.getInputStream()))
      val requestLine = input.readLine()?.split(" ") ?: return
      if (requestLine.size < 3) return
      val method = try {
        HttpMethod.valueOf(requestLine[0])
      } catch (e: IllegalArgumentException) {
        return
      }
      val headers = RequestHeaderParser(input)()
      val request = HttpRequest(method, requestLine[1], requestLine[2], headers, it.getInputStream())
      val response = HttpResponse(Status.OK, it.getOutputStream())
      ServerBindFiltersAction(ServerStartRoute(this)(request), this)(request, response)
      response.stream.flush()
    }
  }

  companion object {
    const val DEFAULT_PORT = 4263
  }
}

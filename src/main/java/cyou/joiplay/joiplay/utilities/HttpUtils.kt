package cyou.joiplay.joiplay.utilities

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * JSON POST helper.
 */
object HttpUtils {
    private val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()

    /**
     * The backend address setting: a URL of the app's servers (hub, service, updates, icons) keeps
     * its path, and its scheme, host and port become the system property joiplay.server when that is
     * set (for example http://127.0.0.1:8080 for the loopback stand-in).
     */
    fun serverUrl(url: String): String {
        val base = System.getProperty("joiplay.server")?.trimEnd('/') ?: return url
        return base + url.replace(Regex("^[a-z]+://[^/]+"), "")
    }

    @JvmName("postJsonWith")
    fun postJson(client: OkHttpClient, url: String, json: JSONObject): String? = client.postJson(url, json)

    /**
     * Sends a blocking call, so it must run off the main thread. The body is pretty-printed with a
     * 4-space indent. Returns null on a non-2xx status, any exception, or a response without a body.
     */
    fun OkHttpClient.postJson(url: String, json: JSONObject): String? {
        try {
            val body = json.toString(4).toRequestBody(JSON_MEDIA_TYPE)

            val request = Request.Builder()
                .url(url)
                .post(body)
                .build()

            val response = this.newCall(request).execute()

            // use closes the response on every return path.
            response.use {
                if (!response.isSuccessful) {
                    return null
                }

                return response.body?.string()
            }
        } catch (_: Exception) {
            return null
        }
    }
}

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
     * Sends a blocking call, so it must run off the main thread. The body is pretty-printed with a
     * 4-space indent. Returns null on a non-2xx status, any exception, or an empty body.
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

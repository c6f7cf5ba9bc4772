/*
 * Verifies an account from a deep link: on a VIEW intent whose "action" query parameter is
 * "verify", it posts the link's token and the device's Android ID to the server's user/verify
 * endpoint on an IO coroutine. The reply sets the status text, then the activity waits five
 * seconds and closes. Any other intent only shows the initial status text.
 */
package cyou.joiplay.joiplay.activities

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.textview.MaterialTextView
import cyou.joiplay.joiplay.JoiPlay
import cyou.joiplay.joiplay.R
import cyou.joiplay.joiplay.utilities.HttpUtils
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

class JoiHubActivity : AppCompatActivity() {
    lateinit var infoText: MaterialTextView
    val apiUrl = HttpUtils.serverUrl("https://service.example:4263/api")

    /**
     * Suppresses the lint warning for reading ANDROID_ID below.
     */
    @SuppressLint("HardwareIds")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_joihub)

        infoText = findViewById(R.id.joihub_info_text)

        infoText.text = "Processing data..."

        val deepLinkIntent = intent
        val action = deepLinkIntent.action
        val deepLinkData = deepLinkIntent.data

        // The safe call gives null when the link has no data, and Kotlin's null-aware equals then
        // yields false, so nothing is sent.
        if (Intent.ACTION_VIEW == action && deepLinkData?.getQueryParameter("action").equals("verify")) {
            infoText.text = "Verifying account..."
            // The handler keeps a failure (e.g. a reply that is not JSON) from crashing the app;
            // the completion callback below reports it.
            CoroutineScope(Dispatchers.IO).launch(CoroutineExceptionHandler { _, _ -> }) {
                val token = deepLinkData?.getQueryParameter("token")
                val deviceId = Settings.Secure.getString(
                    contentResolver,
                    Settings.Secure.ANDROID_ID
                )

                val json = JSONObject()
                json.put("token", token)
                json.put("device_id", deviceId)

                val res = HttpUtils.postJson(JoiPlay.httpClient, "$apiUrl/user/verify", json)
                if (res != null) {
                    // Any non-null "error" field counts as failure; a missing or JSON-null field
                    // counts as success.
                    if (!JSONObject(res).isNull("error")) {
                        runOnUiThread { infoText.text = "Could not verify the account. Please try again later." }
                    } else {
                        runOnUiThread { infoText.text = "Account is verified." }
                    }
                    // Sleeping on the IO thread keeps the message visible without blocking the UI
                    // before the activity closes.
                    Thread.sleep(5000)
                    finish()
                    return@launch
                }
                // No response from the server
                runOnUiThread { infoText.text = "Could not verify the account. Please try again later." }
                Thread.sleep(5000)
                finish()
            }.invokeOnCompletion {
                // A non-null cause means the coroutine threw or was cancelled, so neither success
                // path above ran finish.
                if (it != null) {
                    Log.d("JoiHub", Log.getStackTraceString(it))
                    runOnUiThread { infoText.text = "Could not verify the account. Please try again later." }
                    Thread.sleep(5000)
                    finish()
                }
            }
        }
    }
}

/*
 * Opens one of two fixed web pages in an external viewer when a view is clicked, chosen by type;
 * launch failures, such as no app able to handle the link, are logged instead of crashing.
 */
package cyou.joiplay.joiplay.activities

import android.content.Intent
import android.net.Uri
import android.util.Log
import android.view.View
import cyou.joiplay.joiplay.utilities.LogUtils

class LinkClickListener(private val activity: MainActivity, private val type: Int) : View.OnClickListener {
    companion object {
        const val IMAGE_CLICK_LISTENER = 0
    }

    override fun onClick(v: View) {
        when(type) {
            // IMAGE_CLICK_LISTENER opens the main page; every other type value falls through to
            // the licenses page below.
            IMAGE_CLICK_LISTENER -> {
                try {
                    activity.startActivity(
                        Intent(
                            Intent.ACTION_VIEW, Uri.parse("https://app.example")
                        )
                    )
                } catch (e: Exception) {
                    // Failures are only logged, so the click does nothing visible.
                    LogUtils.log("Launcher : " + Log.getStackTraceString(e))
                }
            }
            else -> {
                try {
                    activity.startActivity(
                        Intent(Intent.ACTION_VIEW).apply {
                            data = Uri.parse("https://app.example/licenses.html")
                        }
                    )
                } catch (e: Exception) {
                    LogUtils.log("Launcher : " + Log.getStackTraceString(e))
                }
            }
        }
    }
}

/*
 * Opens an email app addressed to the support address when clicked; if no app handles mailto,
 * nothing happens, and other launch errors are only logged.
 */
package cyou.joiplay.joiplay.activities

import android.content.Intent
import android.net.Uri
import android.util.Log
import android.view.View
import cyou.joiplay.joiplay.utilities.LogUtils

class SupportEmailClickListener(private val mainActivity: MainActivity) : View.OnClickListener {
    override fun onClick(view: View) {
        try {
            val intent = Intent(Intent.ACTION_SENDTO).apply {
                data = Uri.parse("mailto:")
                putExtra(Intent.EXTRA_EMAIL, arrayOf("support@app.example"))
            }

            // The resolveActivity check avoids a launch failure when no app can handle the mailto
            // intent.
            if (intent.resolveActivity(mainActivity.packageManager) != null) {
                mainActivity.startActivity(intent)
            }
        } catch (e: Exception) {
            LogUtils.log("Launcher : " + Log.getStackTraceString(e))
        }
    }
}

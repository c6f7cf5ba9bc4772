package cyou.joiplay.joiplay.utilities

import android.content.Intent
import android.net.Uri
import cyou.joiplay.joiplay.JoiPlay

object Utils {
    /**
     * Opens the address in the browser from the application context; throws when no app can open
     * it, so callers can show the address instead.
     */
    fun openInBrowser(url: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        JoiPlay.context.startActivity(intent)
    }
}

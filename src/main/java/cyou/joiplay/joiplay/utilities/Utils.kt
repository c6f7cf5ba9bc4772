/*
 * Opens a URL in another app from JoiPlay.appContext; the new-task flag lets a context that is not
 * an Activity start it.
 */
package cyou.joiplay.joiplay.utilities

import android.content.Intent
import android.net.Uri
import cyou.joiplay.joiplay.JoiPlay

object Utils {
    /** Opens the address in the user's browser; throws when no app can show it. */
    fun openInBrowser(url: String) {
        JoiPlay.appContext.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}

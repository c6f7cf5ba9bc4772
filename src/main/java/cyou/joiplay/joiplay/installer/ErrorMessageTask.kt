/*
 * Maps a throwable to one of three string resources, writes it to the installer's message view and
 * reveals the cancel button.
 */
package cyou.joiplay.joiplay.installer

import android.view.View
import cyou.joiplay.joiplay.R

class ErrorMessageTask(
    private val activity: InstallerActivity,
    private val error: Throwable
) : Runnable {
    override fun run() {
        object {
            fun Throwable.pick(): String = when (this) {
                is JGP.ManifestException ->
                    activity.resources.getString(R.string.manifest_error)

                is JGP.InvalidJGPException ->
                    activity.resources.getString(R.string.invalid_file)

                else ->
                    activity.resources.getString(R.string.unexpected_error)
            }
        }.run {
            activity.messageTextView.text = error.pick()
        }

        activity.cancelButton.visibility = View.VISIBLE
    }
}

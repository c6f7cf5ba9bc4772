/*
 * Switches a progress bar to indeterminate mode, and ResetProgressBarAction turns it back to
 * determinate.
 */
package cyou.joiplay.joiplay.fragments

import com.google.android.material.progressindicator.LinearProgressIndicator

class SetProgressIndeterminateAction(
    private val progressBar: LinearProgressIndicator
) : () -> Unit {
    override fun invoke() {
        progressBar.isIndeterminate = true
    }
}

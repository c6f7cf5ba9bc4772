/*
 * Puts a progress bar back into determinate mode, showing 0 on a 0 to 100 scale, which undoes
 * SetProgressIndeterminateAction.
 */
package cyou.joiplay.joiplay.fragments

import com.google.android.material.progressindicator.LinearProgressIndicator

class ResetProgressBarAction(
    private val progressBar: LinearProgressIndicator
) : () -> Unit {
    override fun invoke() {
        progressBar.isIndeterminate = false
        progressBar.progress = 0
        progressBar.max = 100
    }
}

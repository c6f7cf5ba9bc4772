/*
 * Main-thread update for the file-checking pass. It shows index out of the entry count as text and
 * as a rounded percentage on the bar.
 */
package cyou.joiplay.joiplay.fragments

import com.google.android.material.progressindicator.LinearProgressIndicator
import com.google.android.material.textview.MaterialTextView
import cyou.joiplay.joiplay.R
import kotlin.math.roundToInt

class UpdateProgressAction(
    private val progressText: MaterialTextView,
    private val index: Int,
    private val entries: List<String>,
    private val progressBar: LinearProgressIndicator
) : () -> Unit {
    override fun invoke() {
        progressText.text = progressText.context.resources.getString(
            R.string.dialog_archive_checking_files,
            index,
            entries.size
        )
        // Example: index 3 of 8 entries gives 3 / 8 * 100 = 37.5, which rounds to 38, and an index
        // equal to the size gives 100.
        progressBar.progress = (index.toFloat() / entries.size.toFloat() * 100).roundToInt()
    }
}

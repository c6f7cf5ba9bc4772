/*
 * Main-thread update for extraction. It turns a count of finished entries back into a percentage
 * for the bar and writes the counter text.
 */
package cyou.joiplay.joiplay.fragments

import com.google.android.material.progressindicator.LinearProgressIndicator
import com.google.android.material.textview.MaterialTextView
import cyou.joiplay.joiplay.R
import kotlin.Pair
import kotlin.math.roundToInt

class UpdateExtractProgressAction(
    private val progressBar: LinearProgressIndicator,
    private val progress: Int,
    private val entries: List<String>,
    private val progressText: MaterialTextView,
    private val entryPaths: List<Pair<String, Int>>
) : () -> Unit {
    override fun invoke() {
        // Example: with 74 of 200 entries, 74 / 200 * 100 = 37.0, so the bar shows 37. An empty
        // entries list gives 0 / 0 = NaN, and roundToInt throws on NaN.
        progressBar.progress = (progress.toFloat() / entries.size.toFloat() * 100).roundToInt()
        // The total shown in the text is entryPaths.size, while the bar divides by entries.size.
        progressText.text = progressText.context.resources.getString(
            R.string.dialog_archive_extracting_files,
            progress,
            entryPaths.size
        )
    }
}

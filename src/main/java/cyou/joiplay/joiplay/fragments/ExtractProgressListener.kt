/*
 * Passes extraction progress from the JoiDec decoder to the screen. Each report is turned into a
 * count of finished entries and wrapped in an UpdateExtractProgressAction, which the fragment runs
 * on the main thread. The listener never touches views itself, so all view changes happen inside
 * that posted action.
 */
package cyou.joiplay.joiplay.fragments

import com.google.android.material.progressindicator.LinearProgressIndicator
import com.google.android.material.textview.MaterialTextView
import cyou.joiplay.joiplay.joidec.JoiDec
import kotlin.Pair

class ExtractProgressListener(
    private val fragment: LauncherFragment,
    private val progressBar: LinearProgressIndicator,
    private val entries: List<String>,
    private val progressText: MaterialTextView,
    private val entryPaths: List<Pair<String, Int>>
) : JoiDec.ProgressListener {
    override fun onProgress(progress: Int) {
        // Example: with 200 entries and a report of 37, 37 * 200 / 100 = 74 entries. Integer
        // division truncates, so with 3 entries a report of 50 gives 1.
        fragment.runOnMainThread(
            UpdateExtractProgressAction(
                progressBar = progressBar,
                // The native side reports a percentage; the action takes the number of entries done.
                progress = progress * entries.size / 100,
                entries = entries,
                progressText = progressText,
                entryPaths = entryPaths
            )
        )
    }
}

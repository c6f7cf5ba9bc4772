/*
 * File-picker callback that records a chosen game file on the fragment and shows its name, then
 * creates marker files in its folder.
 */
package cyou.joiplay.joiplay.fragments

import com.afollestad.materialdialogs.MaterialDialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.io.File

internal class SelectGameFile(private val fragment: LauncherFragment) : (MaterialDialog, File) -> Unit {
    override fun invoke(dialog: MaterialDialog, file: File) {
        // Picking a directory does nothing, so gameFile stays unchanged.
        if (file.isFile) {
            fragment.gameFile = file.path
            fragment.gameFileText.text = file.getName()

            // Marker creation runs on IO in a separate scope. Errors are swallowed, and
            // createNewFile leaves existing markers untouched.
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    // Hide the game folder from media scanners.
                    File(file.parent + "/.nomedia").createNewFile()
                    File(file.parent + "/.noscan").createNewFile()
                } catch (e: Exception) { }
            }
        }
    }
}

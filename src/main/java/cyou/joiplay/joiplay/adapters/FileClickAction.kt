/*
 * Handles a tap on a file-manager entry. A folder becomes the adapter's currentDir and is listed
 * again, and any other file opens the rename/delete menu.
 */
package cyou.joiplay.joiplay.adapters

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.io.File
import kotlinx.coroutines.CoroutineScope

/**
 * Tap on an entry: a folder becomes the current folder and is listed; a file gets the file menu.
 */
class FileClickAction(
    private val file: File,
    private val adapter: FileManagerAdapter,
    private val context: Context
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Both branches post to the main looper, so the adapter and the dialog are touched on the
        // main thread whichever dispatcher runs invoke. currentDir is set before posting, so the
        // posted listing reads the new folder.
        val handler = Handler(Looper.getMainLooper())
        if (file.isDirectory) {
            adapter.currentDir = file
            handler.post(FileManagerRunnable(adapter, 0))
        } else {
            handler.post { adapter.showFileMenu(file, context) }
        }
    }
}

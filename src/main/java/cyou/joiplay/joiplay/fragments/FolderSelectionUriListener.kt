/*
 * Turns the folder picker's result into a folder choice dialog. On Android 11 and later it
 * rebuilds filesystem paths from the app's persisted URI permissions and lists them. Tapping a
 * path hands it to FolderSelectionItemListener, and the add button reopens the picker through
 * FolderSelectionAddFolderListener. Older versions instead get a single prompt handled by
 * FolderSelectionLegacyListener.
 */
package cyou.joiplay.joiplay.fragments

import android.content.Context
import android.net.Uri
import android.os.Build
import com.afollestad.materialdialogs.list.listItems
import cyou.joiplay.joiplay.JoiPlay
import cyou.joiplay.joiplay.R
import cyou.joiplay.joiplay.utilities.UrlDecoder
import com.afollestad.materialdialogs.MaterialDialog

/**
 * Called with the URI picked in the folder picker.
 *
 * On Android 11 and later it lists the folders the app holds persisted permissions for;
 * on older versions it shows the legacy folder selection dialog.
 */
class FolderSelectionUriListener(private val fragment: LauncherFragment, private val context: Context): (Uri) -> Unit {
    /**
     * The picked uri is not read here; the list comes only from the persisted permissions.
     */
    override fun invoke(uri: Uri) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val joiFile = JoiPlay.joiFile
            
            // List of folders to be shown
            val folders = context.applicationContext.contentResolver.persistedUriPermissions.map { it.uri }.map {
                // Example: a last segment of primary%3AGames gives volume primary, which becomes
                // emulated/0, and the path /storage/emulated/0/ followed by Games after
                // UrlDecoder.decode. Without %3A, the volume and the relative path are both the
                // whole segment.
                it.toString().let {
                    if (it.startsWith("content://")) {
                        val path = it.split("/").last()
                        var volume = path.split("%3A").first()

                        val relativePath = UrlDecoder.decode(path.split("%3A").last())

                        if (volume == "primary")
                            volume = "emulated/0"

                        "/storage/$volume/$relativePath"
                    } else { null }
                }.orEmpty()
            }

            // Non-content URIs come out as empty strings, so the list keeps one row per
            // permission.
            MaterialDialog(context)
                .message(R.string.game_folder_selection_message)
                .listItems(items = folders, waitForPositiveButton = false, selection = FolderSelectionItemListener(fragment, context))
                .positiveButton(R.string.game_folder_add_new_folder, click = FolderSelectionAddFolderListener(joiFile, fragment, context))
                .negativeButton(R.string.cancel, click = FolderSelectionCancelListener)
                .show()
        } else {
            MaterialDialog(context)
                .noAutoDismiss()
                .message(R.string.select_game_folder)
                .positiveButton(R.string.choose, click = FolderSelectionLegacyListener(fragment, context))
                .show()
        }
    }

}

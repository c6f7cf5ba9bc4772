/*
 * Both kinds start background or dialog work from a button. Kind 0 picks its starting folder from
 * the given path, then the folder of the current game file, then the configured default folder. It
 * opens a chooser that hands the chosen file and the dialog to FileChosenHandler. The other kind
 * reloads the default settings on the IO dispatcher in its own scope, and
 * ReloadSettingsFailureHandler runs when that job ends.
 */
package cyou.joiplay.joiplay.fragments

import android.os.Environment
import android.view.View
import androidx.fragment.app.Fragment
import com.afollestad.materialdialogs.files.fileChooser
import cyou.joiplay.commons.models.Settings
import cyou.joiplay.joiplay.JoiPlay
import cyou.joiplay.joiplay.R
import com.afollestad.materialdialogs.MaterialDialog
import java.io.File
import java.io.Serializable
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import utils.AppConfigUtils

/**
 * Kind 0 opens a file chooser for the add-game dialog, and any other kind resets the settings to
 * their defaults. owner
 * and target are cast to match the kind.
 */
class FileChooserClickListener(
    private val owner: Serializable?,
    private val target: Fragment,
    private val kind: Int
) : View.OnClickListener {

    override fun onClick(v: View) {
        when (kind) {
            0 -> {
                // owner is an optional path; null or blank means no path was given.
                val zipFile = owner as String?
                val fragment = target as LauncherFragment

                val dialog = MaterialDialog(v.context)
                    .title(R.string.chose_file)
                    .negativeButton(R.string.cancel) {
                        it.cancel()
                    }
                    .positiveButton(R.string.choose)

                // Start in the given path, else next to the current game file, else in the default folder.
                val initialPath = if (zipFile.isNullOrBlank()) {
                    if (fragment.gameFile.isNotBlank())
                        // For a game file "/sdcard/Games/a/game.zip" the chooser opens in
                        // "/sdcard/Games/a".
                        File(fragment.gameFile).parent
                    else
                        AppConfigUtils.getString(
                            JoiPlay.settings.app,
                            "defFolder",
                            Environment.getExternalStorageDirectory().absolutePath
                        )
                } else {
                    zipFile
                }

                dialog.fileChooser(
                    fragment.requireContext(),
                    File(initialPath),
                    filter = ExecutableFileFilter,
                    selection = FileChosenHandler(
                        fragment,
                        dialog
                    )
                )
                dialog.show()
            }

            else -> {
                val settings = owner as Ref.ObjectRef<Settings>
                val fragment = target as SettingsFragment

                // The job runs in a new scope of its own, and the completion handler is called
                // whether the reload succeeded, threw or was cancelled.
                CoroutineScope(Dispatchers.IO).launch {
                    reloadDefaultSettings(fragment, settings)
                }.invokeOnCompletion(ReloadSettingsFailureHandler(fragment))
            }
        }
    }
}

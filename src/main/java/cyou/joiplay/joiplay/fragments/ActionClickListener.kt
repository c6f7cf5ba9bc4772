/*
 * Handles three unrelated clicks in one View.OnClickListener, picked by kind, with owner and
 * target cast to whatever that kind needs. Kind 0 opens a file chooser on a LauncherFragment so a
 * game file can be picked. Kind 1 opens a TTF font chooser for a SettingsFragment and writes the
 * result into the shared settings holder. Any other kind expands or collapses a settings panel and
 * turns its arrow button. A wrong kind for the given objects fails at the cast with a
 * ClassCastException.
 */
package cyou.joiplay.joiplay.fragments

import android.os.Environment
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import com.afollestad.materialdialogs.files.fileChooser
import cyou.joiplay.commons.models.Settings
import cyou.joiplay.joiplay.JoiPlay
import cyou.joiplay.joiplay.R
import com.afollestad.materialdialogs.MaterialDialog
import java.io.File
import kotlin.jvm.internal.Ref
import utils.AppConfigUtils

class ActionClickListener(
    private val owner: Any?,
    private val kind: Int,
    private val target: Any
) : View.OnClickListener {

    override fun onClick(v: View) {
        when(kind) {
            0 -> {
                // For kind 0, owner is an optional starting path and target must be the launcher
                // fragment.
                val gameExecutable = owner as String?
                val fragment = target as LauncherFragment

                val dialog = MaterialDialog(v.context)
                    .title(R.string.chose_file)
                    .negativeButton(R.string.cancel) {
                        // Cancel closes the chooser without passing any file on.
                        it.cancel()
                    }
                    .positiveButton(R.string.choose)

                // Start in the given path, else next to the current game file, else in the default folder.
                val initialPath = if (gameExecutable.isNullOrBlank()) {
                    if (fragment.gameFile.isNotBlank())
                        // The folder of the current game file, so "/sdcard/Games/a/Game.exe" opens
                        // the chooser in "/sdcard/Games/a".
                        File(fragment.gameFile).parent
                    else
                        AppConfigUtils.getString(
                            JoiPlay.settings.app,
                            "defFolder",
                            Environment.getExternalStorageDirectory().absolutePath
                        )
                } else {
                    gameExecutable
                }

                // ExecutableFileFilter limits which files are listed, and SelectGameFile passes
                // the picked file back to the fragment.
                dialog.fileChooser(
                    fragment.requireContext(),
                    File(initialPath),
                    filter = ExecutableFileFilter,
                    selection = SelectGameFile(fragment)
                )
                dialog.show()
            }

            1 -> {
                val fragment = owner as SettingsFragment
                val settings = target as Ref.ObjectRef<Settings>

                val dialog = MaterialDialog(fragment.requireContext())
                dialog.title(R.string.choose)
                // Folders stay visible so the user can move through them, and the extension test
                // ignores case, so "Font.TTF" is listed.
                dialog.fileChooser(
                    fragment.requireContext(),
                    File(fragment.currentFolder),
                    filter = { file -> file.isDirectory || file.extension.lowercase() == "ttf" },
                    selection = NoOpFileSelectedListener
                )
                dialog.positiveButton(R.string.ok, click = CustomFontFileSelectedListener(
                    settings,
                    fragment
                ))
                // The negative button is labelled clear and resets the custom font instead of just
                // closing.
                dialog.negativeButton(R.string.clear, click = CustomFontResetListener(
                    settings,
                    fragment
                ))
                dialog.show()
            }

            else -> {
                val rpgmSetsLay = owner as LinearLayout
                val rpgmSetsBtn = target as ImageView

                // The visibility change happens at once, while the arrow turns over one second: to
                // 180 degrees when opening and back to 0 when closing.
                if (rpgmSetsLay.visibility == View.VISIBLE) {
                    rpgmSetsBtn.animate().rotation(0f).setDuration(1000).start()
                    rpgmSetsLay.visibility = View.GONE
                } else {
                    rpgmSetsBtn.animate().rotation(180f).setDuration(1000).start()
                    rpgmSetsLay.visibility = View.VISIBLE
                }
            }
        }
    }
}

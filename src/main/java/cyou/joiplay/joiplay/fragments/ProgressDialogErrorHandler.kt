/*
 * Completion callback for the add-game work. It reports a failure if one is passed, then always
 * refreshes the game list and closes the progress dialog. Both pieces of UI work are posted to the
 * main thread through runOnUiThread, so the callback can be invoked from a background thread.
 */
package cyou.joiplay.joiplay.fragments

import android.util.Log
import cyou.joiplay.joiplay.R
import cyou.joiplay.joiplay.adapters.GameListAdapter
import cyou.joiplay.joiplay.utilities.LauncherUtils
import cyou.joiplay.joiplay.utilities.LogUtils
import com.afollestad.materialdialogs.MaterialDialog
import java.io.File
import kotlin.jvm.internal.Ref

internal class ProgressDialogErrorHandler (
    private val fragment: LauncherFragment,
    private val progressDialog: Ref.ObjectRef<MaterialDialog?>,
    private val rgssaFile: Ref.ObjectRef<File?>
): (Throwable?) -> Unit  {

    override fun invoke(t: Throwable?) {
        // A non-null throwable means the work failed: SettingsSwitchUpdater is posted with code 0
        // and the stack trace is logged, but the cleanup below still runs.
        if (t != null) {
            val activity = fragment.requireActivity()
            activity.runOnUiThread(
                SettingsSwitchUpdater(
                    progressDialog,
                    0,
                    fragment
                )
            )
            LogUtils.log("Could not extract file. " + Log.getStackTraceString(t))
        }

        val activity = fragment.requireActivity()
        activity.runOnUiThread {
            // A fresh adapter over fragment.games is installed whether or not an error occurred,
            // so the list is rebuilt from the current games in either case.
            fragment.gListView.adapter = GameListAdapter(
                fragment.games,
                fragment.adapterMode
            )
            fragment.gListView.adapter?.notifyDataSetChanged()
            fragment.setLayoutMode(null, null)

            // The dialog must already be stored in the Ref, because a null element throws here.
            progressDialog.element!!.dismiss()
            // RGSSA handling follows only for rpgmxp or mkxp-z games whose setup stored a file in
            // the Ref; other types leave the file alone.
            if (rgssaFile.element != null &&
                (fragment.gameEntry.type.contentEquals("rpgmxp") || fragment.gameEntry.type.contentEquals(
                    "mkxp-z"
                ))
            ) {
                LauncherUtils.handleRgssaFile(
                    rgssaFile.element!!,
                    fragment.requireContext()
                )
            }
        }
    }


    internal companion object {
        fun dismissAndShowExtractError(progressDialog: Ref.ObjectRef<MaterialDialog?>, fragment: LauncherFragment) {
            progressDialog.element!!.dismiss()

            LauncherUtils.showSnackbar(
                fragment.requireContext(),
                fragment.requireView(),
                R.string.could_not_extract_game_files
            )
        }
    }

}

/*
 * Completion callback for game extraction that resets the launcher screen whatever the outcome. A
 * non-null throwable is logged with its stack trace. In every case, the list adapter is rebuilt
 * from fragment.games, the layout mode is reset, the dialog is dismissed and the add-game inputs
 * are cleared.
 */
package cyou.joiplay.joiplay.fragments

import android.util.Log
import com.afollestad.materialdialogs.MaterialDialog
import com.google.android.material.textfield.TextInputLayout
import cyou.joiplay.joiplay.adapters.GameListAdapter
import cyou.joiplay.joiplay.utilities.LauncherUtils
import cyou.joiplay.joiplay.utilities.LogUtils
import java.io.File
import kotlin.jvm.internal.Ref

internal class ExtractFailureHandler(private val progDialog: MaterialDialog, private val fragment: LauncherFragment, private val layout: TextInputLayout, private val rgssaFile: Ref.ObjectRef<File?>, private val gameType: Ref.ObjectRef<String>) : (Throwable?) -> Unit {
    override operator fun invoke(it: Throwable?) {
        if(it!=null) {
            progDialog.dismiss()
            LogUtils.log("Could not extract file. " + Log.getStackTraceString(it))
        }
        // All view changes go through runOnUiThread, so the callback can be invoked from any
        // thread.
        fragment.requireActivity().runOnUiThread {
            // A new adapter over fragment.games shows the list as it stands after the add step.
            fragment.gListView.adapter = GameListAdapter(fragment.games, fragment.adapterMode)
            fragment.gListView.adapter?.notifyDataSetChanged()
            fragment.setLayoutMode(null, null)
            progDialog.dismiss()
            fragment.gameTitleLay.editText?.editableText?.clear()
            layout.editText?.editableText?.clear()
            fragment.gameIconText.text = ""
            fragment.gameFileText.text = ""
            // The rgssa file is deleted only when one was found and the type is exactly "rpgmxp"
            // or "mkxp-z".
            if (rgssaFile.element != null && (gameType.element.contentEquals("rpgmxp") || gameType.element.contentEquals("mkxp-z"))) {
                LauncherUtils.deleteRgssaFile(rgssaFile.element!!, fragment.requireContext())
            }
        }
    }
}

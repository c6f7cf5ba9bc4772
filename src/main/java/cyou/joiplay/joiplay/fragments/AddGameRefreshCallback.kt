package cyou.joiplay.joiplay.fragments

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.afollestad.materialdialogs.MaterialDialog
import com.google.android.material.textfield.TextInputLayout
import cyou.joiplay.joiplay.adapters.GameListAdapter
import cyou.joiplay.joiplay.utilities.LauncherUtils
import cyou.joiplay.joiplay.utilities.LogUtils
import kotlin.jvm.internal.Ref
import java.io.File

/**
 * Updates the UI after extraction: refreshes the list view, resets dialog inputs, and hands a found RGSSA archive
 * of an "rpgmxp" or "mkxp-z" game to LauncherUtils.
 *
 * @property progDialog the progress dialog to dismiss when extraction is complete
 * @property fragment the fragment for accessing game list and adapter
 * @property gameTitleLay the input layout for the game title
 * @property gameVersionLay the input layout for the game version
 * @property rgssaFile holder of the RGSSA file, if any
 * @property gameType holder for the detected game type
 */
class AddGameRefreshCallback(
    private val progDialog: MaterialDialog,
    private val fragment: LauncherFragment,
    private val gameTitleLay: TextInputLayout,
    private val gameVersionLay: TextInputLayout,
    private val rgssaFile: Ref.ObjectRef<File?>,
    private val gameType: Ref.ObjectRef<String>
) : Function1<Throwable?, Unit> {
    /**
     * The UI refresh below also runs after an error, so the list and fields are reset either way.
     */
    override fun invoke(err: Throwable?) {
        if (err != null) {
            progDialog.dismiss()
            LogUtils.logError("Could not extract file. " + Log.getStackTraceString(err))
        }
        Handler(Looper.getMainLooper()).post {
            fragment.gListView.adapter = GameListAdapter(fragment.games, fragment.adapterMode)
            fragment.gListView.adapter?.notifyDataSetChanged()
            fragment.setLayoutMode(null, null)
            progDialog.dismiss()
            gameTitleLay.editText?.editableText?.clear()
            gameVersionLay.editText?.editableText?.clear()
            // Both sides of "and" and "or" are evaluated, so gameType is read even without an
            // archive. The !! is reached only when the null check passed.
            if ((rgssaFile.element != null) and
                (gameType.element.contentEquals("rpgmxp") or gameType.element.contentEquals("mkxp-z"))
            ) {
                LauncherUtils.deleteRgssaFile(rgssaFile.element!!, fragment.requireContext())
            }
        }
    }
}

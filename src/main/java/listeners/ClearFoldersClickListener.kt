/*
 * A settings-screen click listener that deletes the folders in a coroutine on the IO dispatcher,
 * then re-enables the button and shows a message on the main thread.
 */
package listeners

import android.view.View
import android.widget.Button
import cyou.joiplay.joiplay.R
import cyou.joiplay.joiplay.fragments.SettingsFragment
import cyou.joiplay.joiplay.utilities.LauncherUtils
import cyou.joiplay.joiplay.utilities.RTP
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Deletes the RTP folder of each engine type in folders (for example "rpgmxp"), off the main
 * thread; the button stays disabled until the folders are gone.
 */
class ClearFoldersClickListener(
    private val fragment: SettingsFragment,
    private val button: Button,
    private val folders: List<String>,
    private val kind: Int
) : View.OnClickListener {
    override fun onClick(v: View) {
        // Taken on the click's thread while the fragment is attached, since requireContext throws
        // when it is not.
        val context = fragment.requireContext()
        // Disabled first so a second click cannot start another deletion while this one runs.
        button.isEnabled = false
        // A new scope not tied to the fragment, so the deletion goes on even if the screen closes.
        CoroutineScope(Dispatchers.IO).launch {
            folders.forEach { File(RTP(context, it).getRtpPath()).deleteRecursively() }
            withContext(Dispatchers.Main) {
                button.isEnabled = true
                LauncherUtils.showMessage(context, button, R.string.rtp_folders_cleared)
            }
        }
    }
}

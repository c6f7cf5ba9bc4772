/*
 * Handles a click by type: 0 saves and closes the plugin editor on an IO coroutine; any other
 * value opens the main screen from the update screen.
 */
package cyou.joiplay.joiplay.activities

import android.content.Intent
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ButtonClickListener(private val activity: AppCompatActivity, private val type: Int) : View.OnClickListener {
    override fun onClick(v: View) {
        if (type == 0) {
            val editorActivity = activity as PluginEditorActivity

            // ErrorExceptionHandler gets errors, and PluginEditorOnCompletion runs when the job
            // ends, whether it succeeded or failed.
            CoroutineScope(Dispatchers.IO).launch(ErrorExceptionHandler(editorActivity)) {
                saveAndClosePluginEditor(editorActivity)
            }.invokeOnCompletion(PluginEditorOnCompletion(editorActivity))
        } else {
            val updateActivity = activity as UpdateActivity

            updateActivity.startActivity(Intent(updateActivity, MainActivity::class.java))
        }
    }
}

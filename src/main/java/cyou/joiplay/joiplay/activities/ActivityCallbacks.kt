/*
 * Bridges callbacks to two activities. For RuffleActivity it forwards JoiPad key events to the
 * WebView and closes the activity on exit. For MainActivity it handles the storage permission
 * result. Each method casts the stored activity to the type it needs, so a callback invoked for
 * the other activity throws ClassCastException.
 */
package cyou.joiplay.joiplay.activities

import android.app.Activity
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import androidx.activity.result.ActivityResultCallback
import cyou.joiplay.joipad.JoiPad

class ActivityCallbacks(val activity: Activity):
	JoiPad.KeyEventSender, JoiPad.ExitListener,
	ActivityResultCallback<Map<String, Boolean>> {

	override fun sendKeyEvent(key: Int) {
		activity as RuffleActivity
		activity.webview.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, key))
	}

	override fun onActivityResult(result: Map<String, Boolean>) {
		activity as MainActivity
		// all() is true for an empty map, so a result with no entries is treated as fully granted.
		if (result.values.all { e -> e }) {
			// On Android 11 and later, granted runtime permissions are not enough; all-files
			// access is checked as well before logging starts.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
				if (Environment.isExternalStorageManager()) {
					activity.initLog()
				} else {
					activity.runOnUiThread(MainActivityRunnable(activity, 3))
				}
			} else {
				activity.initLog()
			}
		} else {
			Handler(Looper.getMainLooper())
			activity.showStoragePermissionDialog()
		}
	}

	override fun onExit() {
		activity as RuffleActivity
		activity.finish()
	}
}

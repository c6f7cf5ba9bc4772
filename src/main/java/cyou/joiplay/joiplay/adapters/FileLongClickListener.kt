/*
 * Long-press handler that opens the adapter's menu for its file and returns true to consume the
 * event.
 */
package cyou.joiplay.joiplay.adapters

import android.content.Context
import android.view.View
import java.io.File

class FileLongClickListener(private val context: Context, private val file: File, private val adapter: FileManagerAdapter): View.OnLongClickListener {
	override fun onLongClick(v: View): Boolean {
		adapter.showFileMenu(file, context)
		return true
	}
}

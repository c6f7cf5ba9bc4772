/*
 * Runs FileClickAction for this file in a fresh coroutine on the IO dispatcher, off the main
 * thread; each click launches an independent coroutine and no handle to it is kept.
 */
package cyou.joiplay.joiplay.adapters

import android.content.Context
import android.view.View
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class FileClickListener(private val context: Context,
						private val file: File, private val adapter: FileManagerAdapter
): View.OnClickListener {
	override fun onClick(v: View?) {
		CoroutineScope(Dispatchers.IO).launch(
			block = FileClickAction(
				file, adapter, context))
	}
}

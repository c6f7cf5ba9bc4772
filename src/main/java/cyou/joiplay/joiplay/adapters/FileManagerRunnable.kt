/*
 * Posts either a full file-manager refresh (mode 0) or a plain adapter redraw.
 */
package cyou.joiplay.joiplay.adapters

class FileManagerRunnable(private val adapter: FileManagerAdapter, private val mode: Int): Runnable {
	override fun run() {
		when(mode) {
			0 -> FileManagerRefresh.refresh(adapter)
			else -> adapter.notifyDataSetChanged()
		}
	}
}

/*
 * Rebuilds the adapter's entries from currentDir as a fresh map and swaps it in whole before
 * notifyDataSetChanged, so the adapter never sees a half-built listing.
 */
package cyou.joiplay.joiplay.adapters

import java.io.File

/**
 * Lists currentDir again (folders first, then files, each sorted by name) and redraws. Runs on
 * the main thread.
 */
object FileManagerRefresh {
    fun refresh(adapter: FileManagerAdapter) {
        val entries = LinkedHashMap<String, File?>()
        // listFiles gives null for an unreadable folder, and that case lists as empty.
        val files = adapter.currentDir?.listFiles() ?: emptyArray()
        files.filter { it.isDirectory }.sortedBy { it.name }.forEach { entries[it.name] = it }
        files.filter { !it.isDirectory }.sortedBy { it.name }.forEach { entries[it.name] = it }
        adapter.entries = entries
        adapter.notifyDataSetChanged()
    }
}

/*
 * Shows one folder's entries as a RecyclerView list in a file browser held inside a game folder.
 * FileManagerRefresh fills entries from currentDir. Each bound row gets click and long-click
 * listeners, and the click path ends in showFileMenu, where both rename and delete trigger a fresh
 * listing.
 */
package cyou.joiplay.joiplay.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.input.input
import com.afollestad.materialdialogs.list.listItems
import com.google.android.material.textview.MaterialTextView
import cyou.joiplay.joiplay.R
import com.afollestad.materialdialogs.MaterialDialog
import java.io.File

/**
 * Lists one folder inside the game folder. rootPath is the game folder itself; currentDir moves
 * below it and entries holds the listing of currentDir, folders first.
 */
class FileManagerAdapter(gameFolderPath: String) :
    RecyclerView.Adapter<FileManagerAdapter.FileViewHolder>() {

    val rootPath: String = File(gameFolderPath).absolutePath
    /**
     * Nullable; a null currentDir is listed as empty by FileManagerRefresh.
     */
    var currentDir: File? = File(rootPath)
    /**
     * Keyed by file name in display order. Row positions index into values, so the map's insertion
     * order is the row order.
     */
    var entries = LinkedHashMap<String, File?>()

    class FileViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    override fun getItemCount(): Int {
        return entries.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FileViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_filemanager, parent, false)
        return FileViewHolder(view)
    }

    override fun onBindViewHolder(holder: FileViewHolder, position: Int) {
        // A null value returns before any view is set, leaving the row's views as they were.
        val file = entries.values.elementAt(position) ?: return
        val context: Context = holder.itemView.context
        holder.itemView.findViewById<MaterialTextView>(R.id.fileManagerItemName).text = file.name
        holder.itemView.findViewById<AppCompatImageView>(R.id.fileManagerItemIcon)
            .setImageResource(if (file.isDirectory) R.drawable.ic_folder else R.drawable.ic_file)
        holder.itemView.setOnClickListener(FileClickListener(context, file, this))
        holder.itemView.setOnLongClickListener(FileLongClickListener(context, file, this))
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        // The first listing happens here, when a RecyclerView takes the adapter.
        FileManagerRefresh.refresh(this)
    }

    /**
     * Rename or delete one entry of the listing. A new name must stay inside the current folder.
     */
    fun showFileMenu(file: File, context: Context) {
        MaterialDialog(context).show {
            title(text = file.name)
            listItems(R.array.file_manager_actions) { _, index, _ ->
                when (index) {
                    0 -> MaterialDialog(context).show {
                        message(R.string.file_name)
                        input(prefill = file.name) { _, text ->
                            val target = File(file.parentFile, text.toString())
                            // Compares canonical paths, with a trailing separator after the root.
                            // With root /g/a, "x" (/g/a/x) passes, while "../b" (/g/b) and a
                            // sibling such as /g/ab fail, as does a name that resolves to the root
                            // itself.
                            if (target.canonicalPath.startsWith(File(rootPath).canonicalPath + File.separator)) {
                                file.renameTo(target)
                            }
                            // Lists the folder again whether or not the rename went ahead.
                            FileManagerRefresh.refresh(this@FileManagerAdapter)
                        }
                        positiveButton(R.string.rename)
                    }
                    else -> {
                        // Removes a folder together with everything in it.
                        file.deleteRecursively()
                        FileManagerRefresh.refresh(this@FileManagerAdapter)
                    }
                }
            }
        }
    }
}

/*
 * Activity that browses files under the folder passed in the gameFolder extra, using a
 * FileManagerAdapter, with toolbar actions handled by MenuClickListener. It creates a JoiFile,
 * publishes it on JoiPlay and forwards activity results to it, so that requests started through it
 * get their answers. Back walks up one level at a time and never leaves the activity.
 */
package cyou.joiplay.joiplay.activities

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cyou.joiplay.commons.theme.ThemeManager
import cyou.joiplay.joiplay.JoiPlay
import cyou.joiplay.joiplay.R
import cyou.joiplay.joiplay.adapters.FileManagerAdapter
import cyou.joiplay.joiplay.adapters.FileManagerRunnable
import cyou.joiplay.joiplay.file.JoiFile
import cyou.joiplay.joiplay.utilities.LauncherUtils
import java.io.File
import java.util.LinkedHashMap

class FileManagerActivity : AppCompatActivity() {
    companion object {
        val REQUEST_CODE = 0
    }

    var adapter: FileManagerAdapter? = null
    private lateinit var toolbar: Toolbar
    private lateinit var fileListView: RecyclerView
    lateinit var joiFile: JoiFile
    private var gameFolderPath: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        // Setup and theme run before super.onCreate and setContentView, so they are in place
        // before the layout is inflated.
        LauncherUtils.setupActivity(this)

        ThemeManager.applyTheme(this, JoiPlay.getSettings().themeConfig)

        val jf = JoiFile(this)
        JoiPlay.joiFile = jf
        joiFile = jf

        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_filemanager)
        toolbar = findViewById(R.id.fileManagerToolbar)
        fileListView = findViewById(R.id.fileManagerList)

        // Without the extra the adapter stays null: the list is empty, Back does nothing, and
        // folder creation ends in the failure dialog.
        if (intent != null) {
            if (intent.hasExtra("gameFolder")) {
                gameFolderPath = intent.getStringExtra("gameFolder") ?: ""

                val linearLayoutManager = LinearLayoutManager(this)
                linearLayoutManager.orientation = RecyclerView.VERTICAL
                fileListView.layoutManager = linearLayoutManager

                adapter = FileManagerAdapter(gameFolderPath)
                fileListView.adapter = adapter
            }
        }

        toolbar.setOnMenuItemClickListener(MenuClickListener(this))
    }

    override fun onBackPressed() {
        // super.onBackPressed is never called, so Back stops at the root. For example, with root
        // /sdcard/G and current folder /sdcard/G/www, one press moves to /sdcard/G and the next
        // returns here.
        if (adapter == null || (adapter!!.currentDir != null && adapter!!.currentDir?.absolutePath.contentEquals(adapter!!.rootPath))) {
            return;
        }
        adapter?.let {
            it.currentDir = it.currentDir?.parentFile

            it.entries = LinkedHashMap()

            val fileList = LinkedHashMap<String, File>()
            val directoryList = LinkedHashMap<String, File>()

            // listFiles returns null for an unreadable folder, which leaves the list empty.
            it.currentDir?.listFiles()?.forEach { file ->
                if (file.isDirectory) {
                    directoryList[file.name] = file
                } else {
                    fileList[file.name] = file
                }
            }

            // Folders come first, then files, each in String order, which is case-sensitive. For
            // example, folders Data and img and file a.txt give Data, img, a.txt.
            directoryList.keys.sorted().forEach { key ->
                it.entries[key] = directoryList[key]
            }

            fileList.keys.sorted().forEach { key ->
                it.entries[key] = fileList[key]
            }

            // Posted to the main looper instead of running inline, with argument 1, where the
            // other callers pass 0.
            Handler(Looper.getMainLooper()).post(FileManagerRunnable(it, 1))
        }

    }

    /**
     * Forwarded before super so that JoiFile sees the results of the requests it started.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        joiFile.onActivityResult(requestCode, resultCode, intent)
        super.onActivityResult(requestCode, resultCode, intent)
    }
}

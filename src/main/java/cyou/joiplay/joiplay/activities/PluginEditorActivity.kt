/*
 * Lets the user view and edit the plugin list stored in a game's plugins.js and write it back.
 * onCreate reads the game folder from the intent. On an IO coroutine it picks www/js/plugins.js,
 * or js/plugins.js when that is missing, and parses the file with loadPlugins; on the main thread
 * it hands the result to setupList. isJsFolder records which file was read, so savePluginsAsync
 * writes back to it, taking the list from the adapter and passing it to savePlugins. A failed load
 * or save ends in a blocking error dialog that returns to MainActivity.
 */
package cyou.joiplay.joiplay.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.appcompat.widget.AppCompatButton
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cyou.joiplay.commons.theme.ThemeManager
import cyou.joiplay.joiplay.JoiPlay
import cyou.joiplay.joiplay.R
import cyou.joiplay.joiplay.adapters.PluginListAdapter
import cyou.joiplay.joiplay.models.MVPlugin
import cyou.joiplay.joiplay.utilities.LauncherUtils
import com.afollestad.materialdialogs.MaterialDialog
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

@Suppress("LocalVariableName", "PropertyName")
class PluginEditorActivity : AppCompatActivity() {
    private val job = Job()
    private val uiScope = CoroutineScope(Dispatchers.Main + job)
    private var gameFolder: String? = null
    private lateinit var pListView: RecyclerView
    private lateinit var saveBtn: AppCompatButton
    private lateinit var cancelBtn: AppCompatButton
    /**
     * Set during loading: true only when js/plugins.js was read; it stays false for
     * www/js/plugins.js or when neither file exists, and the save path is chosen from it.
     */
    private var isJsFolder = false

    // The save job's completion handler shows the error; this only keeps the failure from
    // crashing the app.
    private val errorHandler =
        CoroutineExceptionHandler { _, _ -> }

    companion object {
        private const val TAG = "PluginEditorActivity"

        const val DEFAULT_POSITION = 0

        /**
         * Returns an empty list when the file is missing; otherwise malformed content throws, and
         * the caller's completion handler turns that into the error dialog.
         */
        @Throws(Exception::class)
        private fun loadPlugins(@Suppress("unused_parameter") ctx: PluginEditorActivity, filePath: String): ArrayList<MVPlugin> {
            val file = File(filePath)
            val plugins = ArrayList<MVPlugin>()

            if (file.exists()) {
                var raw = ""
                // Only lines that start with // at column zero are dropped, and kept lines are
                // joined with no separator, so an array spread over many lines still parses.
                file.readLines().forEach { line ->
                    if (!line.startsWith("//"))
                        raw += line
                }

                // Keeps the text from the first [ to the last ], dropping the assignment and the
                // trailing semicolon: "var $plugins =[{...}];" becomes "[{...}]". With no [ in the
                // text, indexOf gives -1 and substring throws.
                raw = raw.substring(raw.indexOf("[", 0), raw.lastIndexOf("]") + 1)

                val arr = JSONArray(raw)
                (0 until arr.length()).forEach { i ->
                    val pluginObject = arr.getJSONObject(i)

                    // These org.json getters throw when a key is missing or has the wrong type, so
                    // one malformed entry fails the whole load.
                    val name = pluginObject.getString("name")
                    val status = pluginObject.getBoolean("status")
                    val description = pluginObject.getString("description")
                    val parameters = pluginObject.getJSONObject("parameters")

                    plugins.add(MVPlugin(name, status, description, parameters))
                }
            }

            return plugins
        }

        @Throws(Exception::class)
        private fun savePlugins(
            @Suppress("UNUSED_PARAMETER") ctx: PluginEditorActivity,
            filePath: String,
            pList: List<MVPlugin>
        ) {
            val file = File(filePath)
            // The file is only ever rewritten, not created, so a missing file makes the save fail.
            if (!file.exists())
                throw Exception("plugins.js does not exist.")

            val original = file.readText()

            val generatedContent = JSONArray()
            pList.forEach { plugin ->
                generatedContent.put(JSONObject().apply {
                    put("name", plugin.name)
                    put("status", plugin.status)
                    put("description", plugin.description)
                    put("parameters", plugin.parameters)
                })
            }

            // Rebuilds the whole file as one assignment of the array, indented by four spaces and
            // ended with a semicolon, so anything else the file held, comment lines included, is
            // replaced.
            val result = "var \$plugins = \r\n" + generatedContent.toString(4) + ";"

            file.writeText(result)
        }

        /**
         * Must run on the main thread; once the adapter is set, savePluginsAsync can read the list
         * back from it.
         */
        internal fun setupList(ctx: PluginEditorActivity, pList: List<MVPlugin>) {
            val llm = LinearLayoutManager(ctx)
            llm.orientation = LinearLayoutManager.VERTICAL

            ctx.pListView.layoutManager = llm

            val adapter = PluginListAdapter(pList)
            ctx.pListView.adapter = adapter
        }
    }

    /**
     * Left empty, so the back key does nothing; the screen is left through the cancel button or an
     * error dialog.
     */
    override fun onBackPressed() {

    }

    private fun showNotFoundError() {
        showError(this, R.string.edit_plugins_not_found_error)
    }

    private fun showError(ctx: Activity, messageId: Int) {
        MaterialDialog(ctx)
            .title(R.string.error)
            .message(messageId)
            .also {
                // Not cancelable, so OK is the only way out; it finishes this screen and opens
                // MainActivity, with CLEAR_TOP removing activities above an existing instance.
                it.cancelable(false)
                it.positiveButton(R.string.ok) {
                    Intent(ctx, MainActivity::class.java).also { it ->
                        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NO_ANIMATION)
                        ctx.finish()
                        startActivity(it)
                    }
                }
            }
            .show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Launcher setup and theme are applied before super.onCreate and setContentView, so the
        // inflated views use the chosen theme.
        LauncherUtils.prepareActivity(this)
        ThemeManager.applyTheme(this, JoiPlay.getSettings().themeConfig)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_plugineditor)

        val toolbar = this.findViewById<Toolbar>(R.id.pluginToolbar)
        this.setSupportActionBar(toolbar)
        this.title = getString(R.string.app_name)

        pListView = findViewById(R.id.pluginList)
        saveBtn = findViewById(R.id.pluginSaveButton)
        cancelBtn = findViewById(R.id.pluginCloseButton)

        // A missing intent or extra leaves gameFolder null and shows the error dialog.
        if (intent != null) {
            if (intent.hasExtra("gameFolder")) {
                gameFolder = intent.getStringExtra("gameFolder")
            } else {
                showError(this, R.string.edit_plugins_intent_error)
            }
        } else {
            showError(this, R.string.edit_plugins_intent_error)
        }


        var pList = listOf<MVPlugin>()

        // Load failures are logged and shown by the completion handler below
        CoroutineScope(Dispatchers.IO).launch(CoroutineExceptionHandler { _, _ -> }) {
            val wwwPluginsFile = File("${gameFolder}/www/js/plugins.js")
            val pluginsFile = File("${gameFolder}/js/plugins.js")

            // www/js is tried first. If neither file exists, the list stays empty, isJsFolder
            // stays false, and a later save targets the missing www/js file and fails.
            if (wwwPluginsFile.exists()) {
                pList = loadPlugins(this@PluginEditorActivity, wwwPluginsFile.absolutePath)
                isJsFolder = false
            } else if (pluginsFile.exists()) {
                pList = loadPlugins(this@PluginEditorActivity, pluginsFile.absolutePath)
                isJsFolder = true
            }
        }.invokeOnCompletion {
            if (it == null) {
                Log.d(TAG, "Plugin count = " + pList.size)
                runOnUiThread {
                    setupList(this@PluginEditorActivity, pList)
                }
            } else {
                Log.d(TAG, Log.getStackTraceString(it))
                runOnUiThread { showNotFoundError() }
            }
        }

        saveBtn.setOnClickListener { savePluginsAsync() }
        cancelBtn.setOnClickListener {
            val i = Intent(this, MainActivity::class.java)
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

            finish()
            startActivity(i)
        }
    }

    internal fun savePluginsAsync() = CoroutineScope(Dispatchers.IO).launch(errorHandler) {
        // Nothing is written until the adapter has been set by the load step; until then the
        // save fails.
        val adapter = pListView.adapter ?: throw Exception("The plugin list is not loaded.")
        var pList = (adapter as PluginListAdapter).getDisplayedPlugins()

        // Write failures are logged here and passed on, so the completion shows the error.
        try {
            savePlugins(
                this@PluginEditorActivity,
                if (isJsFolder) "$gameFolder/js/plugins.js" else "$gameFolder/www/js/plugins.js",
                pList
            )
        } catch (e: Exception) {
            Log.d(TAG, e.message ?: "")
            throw e
        }
    }.also {
        // Runs after the save finishes or fails. Success shows a plain saved dialog that leaves
        // the editor open; failure shows the blocking error dialog that returns to MainActivity.
        it.invokeOnCompletion {
            if (it == null) {
                runOnUiThread {
                    showSavedMessage(this@PluginEditorActivity)
                }
            } else {
                runOnUiThread {
                    showNotFoundError()
                }
            }
        }
    }

    private fun showSavedMessage(ctx: Activity) {
        MaterialDialog(ctx).title(R.string.edit_plugins).message(R.string.edit_plugins_saved).show()
    }

    override fun onDestroy() {
        job.cancel()
        super.onDestroy()
    }
}

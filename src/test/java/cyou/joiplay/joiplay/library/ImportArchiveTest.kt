/*
 * Exercises the import-archive menu flow on MainActivity: a plain zip written to downloads is
 * chosen from the in-app chooser, extracted under gamesDir, detected and saved. chooseArchive
 * drives the chooser by laying out its RecyclerView and clicking the row whose text matches the
 * file name, then confirms and lets the main looper run. The tests cover a successful MV import,
 * an activity recreate during a long extraction, and the detect error for a zip with no known
 * engine.
 */
package cyou.joiplay.joiplay.library

import android.Manifest
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.google.android.material.textfield.TextInputLayout
import cyou.joiplay.joiplay.JoiPlay
import cyou.joiplay.joiplay.R
import cyou.joiplay.joiplay.hub.uncaught
import cyou.joiplay.joiplay.joidec.JoiDec
import cyou.joiplay.joiplay.models.GameMapLoader
import cyou.joiplay.joiplay.utilities.putString
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class ImportArchiveTest {

    @Before
    fun setUp() {
        JoiDec.init()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        JoiPlay.settings.app.putString("defFolder", downloads.path)
    }

    private fun zip(name: String, vararg entries: Pair<String, String>) = File(downloads, name).apply { writeBytes(zipBytes(*entries)) }

    private fun latest() = ShadowDialog.getLatestDialog() as MaterialDialog

    /**
     * Depth-first search for the first view that is an instance of type, the view itself included;
     * null when none matches.
     */
    private fun find(view: View, type: Class<*>): View? =
        if (type.isInstance(view)) view else (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it), type) } }

    /** Picks [file] in the import-archive chooser the menu item opens; [whileExtracting] runs as soon as its extraction starts. */
    private fun chooseArchive(activity: cyou.joiplay.joiplay.activities.MainActivity, file: File, whileExtracting: () -> Unit = {}) {
        shadowOf(activity).clickMenuItem(R.id.actionbar_add)
        shadowOf(activity).clickMenuItem(R.id.add_fab_import_archive)
        val chooser = latest()
        val list = find(chooser.view, RecyclerView::class.java) as RecyclerView
        // The list is measured and laid out by hand at 320 by 2000 pixels so its rows are bound,
        // then the bound rows are scanned for one whose first TextView shows the file name.
        fun row() = list.run {
            measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
            layout(0, 0, 320, 2000)
            (0 until childCount).map { getChildAt(it) }.firstOrNull { (find(it, TextView::class.java) as TextView).text.toString() == file.name }
        }
        // The chooser fills its list some time after opening, so the row is waited for.
        waitFor { row() != null }
        row()!!.performClick()
        chooser.getActionButton(WhichButton.POSITIVE).performClick()
        // whileExtracting runs after the positive click and before the main looper is idled, so it
        // acts while extraction is under way.
        whileExtracting()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun importedMvArchiveIsExtractedDetectedAndSaved() {
        val archive = zip("mv.zip", "MyGame/www/js/rpg_core.js" to "//", "MyGame/www/data/System.json" to """{"gameTitle":"Archived Quest"}""", "MyGame/www/index.html" to "<html/>")
        val activity = startLibrary()

        chooseArchive(activity, archive)
        // as? keeps the wait from throwing while the latest dialog is still not the add-game one.
        waitFor { (ShadowDialog.getLatestDialog() as? MaterialDialog)?.view?.findViewById<TextInputLayout>(R.id.dialog_addgame_title_textinput) != null }
        val title = latest().view.findViewById<TextInputLayout>(R.id.dialog_addgame_title_textinput)
        // The title field is prefilled from gameTitle in System.json.
        assertEquals("Archived Quest", title.editText!!.text.toString())
        latest().getActionButton(WhichButton.POSITIVE).performClick()
        // The looper is idled between the two positive clicks so the second dialog is shown before
        // it is pressed.
        shadowOf(Looper.getMainLooper()).idle()
        latest().getActionButton(WhichButton.POSITIVE).performClick()
        val game = savedGames().single()
        assertEquals("Archived Quest" to "rpgmmv", game.title to game.type)
        assertTrue(File(game.folder, "www/js/rpg_core.js").exists())
        assertEquals(listOf("Archived Quest"), activity.shownTitles())
    }

    @Test
    fun screenRotatedWhileAnArchiveIsExtractedDoesNotCrashTheApp() {
        // 2000 maps plus the core script make 2001 files, long enough for the recreate to land
        // mid-extraction; the wait for more than 2000 files means all were written.
        val maps = (1..2000).map { "MyGame/www/data/Map$it.json" to "{}" }
        val archive = zip("big.zip", "MyGame/www/js/rpg_core.js" to "//", *maps.toTypedArray())
        val activity = startLibrary()

        // uncaught collects throwables raised inside its block, and the list must stay empty.
        val (_, crashes) = uncaught {
            chooseArchive(activity, archive) { activity.recreate() }
            waitFor { gamesDir.walk().count { it.isFile } > 2000 }
        }
        assertEquals(emptyList<Throwable>(), crashes)
    }

    @Test
    fun archiveWithoutKnownEngineShowsDetectErrorAndAddsNothing() {
        val archive = zip("notes.zip", "readme.txt" to "hello")
        val activity = startLibrary()

        chooseArchive(activity, archive)
        // The detect error is matched on the dialog's message view against the string resource.
        waitFor { latest().view.findViewById<TextView>(com.afollestad.materialdialogs.R.id.md_text_message)?.text?.toString() == activity.getString(R.string.dialog_archive_could_not_detect) }
        assertTrue(GameMapLoader.load().map.isEmpty())
        // Neither a saved game nor extracted files remain in gamesDir.
        assertTrue(gamesDir.list().isNullOrEmpty())
    }
}

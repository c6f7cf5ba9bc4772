/*
 * Opens each item of a library game's "more" menu in MainActivity and checks what it does:
 * dialogs, the saved library and settings, started intents, and files in the game folder. setUp
 * writes an RPG Maker MV game with one plugin into the app's internal files folder. When no
 * activity is given, openGameMenuItem first saves that game as the whole library and starts
 * MainActivity. Deletion runs in the background, so those tests wait for the saved library, the
 * folder and the list together.
 */
package cyou.joiplay.joiplay.screens

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.Switch
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.checkbox.getCheckBoxPrompt
import com.afollestad.materialdialogs.customview.getCustomView
import com.google.android.material.textfield.TextInputLayout
import cyou.joiplay.commons.models.Game
import cyou.joiplay.joiplay.R
import cyou.joiplay.joiplay.activities.MainActivity
import cyou.joiplay.joiplay.activities.PluginEditorActivity
import cyou.joiplay.joiplay.activities.TranslatorActivity
import cyou.joiplay.joiplay.library.savedGames
import cyou.joiplay.joiplay.models.GameMapLoader
import cyou.joiplay.joiplay.models.SettingsFactory
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GameMenuTest {
    @get:Rule val tmp = TemporaryFolder()
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var mv: Game

    @Before
    fun setUp() {
        freshConfig()
        // Inside app.filesDir, unlike the last test's temporary folder, where the plugin editor is
        // refused as outside primary storage.
        val folder = File(app.filesDir, "games/mv").apply { mkdirs() }
        File(folder, "www/js").mkdirs()
        // A plugins.js with a single plugin, Core, enabled; \$ keeps Kotlin from reading $plugins
        // as a string template.
        File(folder, "www/js/plugins.js").writeText("var \$plugins =\n[\n{\"name\":\"Core\",\"status\":true,\"description\":\"core\",\"parameters\":{}}\n];\n")
        mv = Game("Sky", "sky-1", folder.absolutePath, null, null, "1.2", "rpgmmv")
    }


    /** The delete has run to its end (the row is gone), so nothing of it reaches the next test. */
    private fun MainActivity.removed() = findViewById<RecyclerView>(R.id.gameListView).adapter!!.itemCount == 0


    @Test
    fun aboutShowsTitleVersionTypeAndPath() {
        val text = openGameMenuItem(mv, R.string.about).let { latestDialog().text() }
        // Each expected text is also the assertion message, so a failure names what was missing;
        // RPG Maker MV is the shown name of type rpgmmv.
        listOf("Sky", "1.2", "RPG Maker MV", mv.folder).forEach { assertTrue(it, text.contains(it)) }
    }

    @Test
    fun editedTitleIsSavedToTheLibrary() {
        openGameMenuItem(mv, R.string.edit)
        val view = latestDialog().getCustomView()
        view.findViewById<TextInputLayout>(R.id.joiEditGameViewTitleLay).editText!!.setText("Sky 2")
        view.findViewById<View>(R.id.joiEditGameViewSaveGameButton).performClick()
        idle()
        assertEquals("Sky 2", savedGames { games -> games.any { it.title == "Sky 2" } }.single { it.id == "sky-1" }.title)
    }

    @Test
    fun deleteRemovesTheEntryAndKeepsTheFolder() {
        val a = openGameMenuItem(mv, R.string.delete)
        latestDialog().press(WhichButton.POSITIVE)
        // Both the saved map and the shown list must be empty, so the background delete has
        // finished before the test ends.
        waitFor { GameMapLoader.load().map.isEmpty() && a.removed() }
        assertTrue(File(mv.folder).isDirectory)
    }

    @Test
    fun deleteWithTheBoxTickedRemovesTheFolderToo() {
        val a = openGameMenuItem(mv, R.string.delete)
        // Ticking the dialog's checkbox prompt asks for the folder to be removed with the entry.
        latestDialog().getCheckBoxPrompt().isChecked = true
        latestDialog().press(WhichButton.POSITIVE)
        waitFor { GameMapLoader.load().map.isEmpty() && !File(mv.folder).exists() && a.removed() }
    }

    @Test
    fun openFolderAsksForAViewerOfTheFolder() {
        openGameMenuItem(mv, R.string.open_game_folder)
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // The intent's data is the bare folder path, with no scheme added.
        assertEquals(mv.folder, intent.data.toString())
    }

    @Test
    fun mvOptionsAreSavedToTheGamesOwnSettings() {
        openGameMenuItem(mv, R.string.game_menu_settings_title)
        // Takes the first Switch found depth-first in the options view. It reflects uselocalsaves,
        // which starts on.
        val switch = (latestDialog().getCustomView() as ViewGroup).find(Switch::class.java) as Switch
        assertTrue(switch.isChecked)
        switch.performClick()
        latestDialog().press(WhichButton.POSITIVE)
        // The game's own settings now hold false. The global settings keep true or have no value,
        // which counts as true here.
        assertEquals(false, SettingsFactory.load(mv)!!.html["uselocalsaves"]!!.booleanValue)
        assertEquals(true, SettingsFactory.load().html["uselocalsaves"]?.booleanValue ?: true)
    }

    @Test
    fun pluginEditorDisablesAPluginInPluginsJs() {
        openGameMenuItem(mv, R.string.edit_plugins)
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(PluginEditorActivity::class.java.name, intent.component!!.className)
        val editor = Robolectric.buildActivity(PluginEditorActivity::class.java, intent).setup().get()
        val rv = editor.findViewById<RecyclerView>(R.id.pluginList)
        // The list binds in the background; row 0 is Core, the only plugin.
        waitFor { rv.findViewHolderForAdapterPosition(0) != null }
        rv.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // Tapping the row opens a dialog, and confirming it turns Core off before the save button
        // writes the file.
        latestDialog().press(WhichButton.POSITIVE)
        editor.findViewById<View>(R.id.pluginSaveButton).performClick()
        val js = File(mv.folder, "www/js/plugins.js")
        // Whitespace around the colon is allowed, so the check does not depend on how the written
        // file is formatted.
        waitFor { js.readText().contains(Regex("\"status\"\\s*:\\s*false")) }

        // a save that cannot write plugins.js says so
        js.delete()
        // With plugins.js gone, the same save must end in the not-found error dialog.
        editor.findViewById<View>(R.id.pluginSaveButton).performClick()
        waitFor { latestDialog().text().contains(editor.getString(R.string.edit_plugins_not_found_error)) }
    }

    @Test
    fun translatorOpensWithTheGame() {
        openGameMenuItem(mv, R.string.game_menu_translate_title)
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(TranslatorActivity::class.java.name, intent.component!!.className)
        // The game is passed as a string extra that contains its id.
        assertTrue(intent.getStringExtra("game")!!.contains("sky-1"))
        Robolectric.buildActivity(TranslatorActivity::class.java, intent).setup()
    }

    @Test
    fun pluginEditorIsRefusedForAGameOutsidePrimaryStorage() {
        // A copy of the game whose folder is a temporary folder outside the app's storage.
        val a = openGameMenuItem(mv.copy(folder = tmp.newFolder("sd").absolutePath), R.string.edit_plugins)
        // Drains every recorded start up to the first null and checks that none of them targets
        // the plugin editor.
        assertTrue(generateSequence { shadowOf(app).nextStartedActivity }.none { it.component?.className == PluginEditorActivity::class.java.name })
        assertTrue(latestDialog().text().contains(a.getString(R.string.sdcard_not_supported)))
    }
}

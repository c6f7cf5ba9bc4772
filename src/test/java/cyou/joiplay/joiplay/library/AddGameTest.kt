/*
 * Covers adding games to the library from a fresh configuration. Games arrive in four ways: an
 * executable picked from the menu with all-files access, a folder picked without it (the game is
 * then copied into app storage), a file opened from another app through the splash screen, and a
 * self-extracting archive. The helpers walk the dialog chain of menu item, choose dialog, picker
 * answer, title or add dialog, and confirmation. Tests then read the saved map back for title,
 * detected type, folder and executable. Detection rests on the fixture layouts: rpg_core.js under
 * www/js for rpgmmv, System.rxdata under Data for rpgmxp, and index.html for html.
 */
package cyou.joiplay.joiplay.library

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.widget.AutoCompleteTextView
import android.widget.Button
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.customview.getCustomView
import com.google.android.material.textfield.TextInputLayout
import cyou.joiplay.joiplay.JoiPlay
import cyou.joiplay.joiplay.R
import cyou.joiplay.joiplay.activities.MainActivity
import cyou.joiplay.joiplay.activities.SplashActivity
import cyou.joiplay.joiplay.host.startApp
import cyou.joiplay.joiplay.screens.allFilesAccess
import cyou.joiplay.joiplay.screens.freshConfig
import cyou.joiplay.joiplay.screens.screenText
import cyou.joiplay.joiplay.screens.startMain
import cyou.joiplay.joiplay.screens.text
import cyou.joiplay.joiplay.utilities.putBoolean
import cyou.joiplay.joiplay.models.GameMapLoader
import cyou.joiplay.joiplay.screens.await
import cyou.joiplay.joiplay.screens.idle
import cyou.joiplay.joiplay.screens.latestDialog
import cyou.joiplay.joiplay.screens.pick
import cyou.joiplay.joiplay.screens.press
import java.io.File
import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry
import org.apache.commons.compress.archivers.sevenz.SevenZMethod
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class AddGameTest {
    @get:Rule val temp = TemporaryFolder()

    @Before
    fun setUp() {
        // Storage permissions are granted for every test. All-files access is set separately on
        // each path through allFilesAccess.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }

    private fun mvFolder(name: String) = temp.newFolder(name).also {
        File(it, "www/js").mkdirs()
        File(it, "www/js/rpg_core.js").writeText("//")
        // Game.exe only needs to exist with an "MZ" start. Both the MV and XP fixtures have one,
        // so the engine is told apart by the other files.
        File(it, "Game.exe").writeText("MZ")
    }

    private fun xpFolder(name: String) = temp.newFolder(name).also {
        File(it, "Data").mkdirs()
        File(it, "Data/System.rxdata").writeText("")
        // The title field is expected to be prefilled from Title=Sky Tale in Game.ini.
        File(it, "Game.ini").writeText("[Game]\nTitle=Sky Tale\n")
        File(it, "Game.exe").writeText("MZ")
    }

    private fun htmlFolder(name: String) = temp.newFolder(name).also { File(it, "index.html").writeText("<html/>") }

    /**
     * Several dialogs can be open at once, so this takes the newest one still showing that holds
     * the title field.
     */
    private fun titleDialog() = org.robolectric.shadows.ShadowDialog.getShownDialogs().last { it.isShowing && it.findViewById<android.view.View>(R.id.dialog_addgame_title_textinput) != null } as MaterialDialog

    private fun titleField() = titleDialog().getCustomView().findViewById<TextInputLayout>(R.id.dialog_addgame_title_textinput).editText as AutoCompleteTextView

    /** The library on a fresh configuration, once its start's storage permission dialog is up. */
    private fun start(): MainActivity {
        freshConfig()
        return startMain()
    }

    private fun saved() = GameMapLoader.load().map.values.toList()

    /** With all-files access: menu Add game, Choose, the picker answers with [exe]: the title dialog. */
    private fun pickExecutable(activity: MainActivity, exe: File) = pickExecutable(activity, Uri.fromFile(exe))

    private fun pickExecutable(activity: MainActivity, exe: Uri) {
        // With access allowed, the picker answers a file uri and the title dialog follows.
        allFilesAccess(android.app.AppOpsManager.MODE_ALLOWED)
        shadowOf(activity).clickMenuItem(R.id.add_fab_add_game)
        idle()
        latestDialog().press(WhichButton.POSITIVE)
        activity.pick(exe)
    }

    /** Without all-files access: menu Add game, Choose, the folder picker answers with [folder], icon skipped: the add dialog. */
    private fun pickFolder(activity: MainActivity, folder: File): MaterialDialog {
        // Without access, the folder path is taken. NEGATIVE on the icon prompt skips the icon and
        // leaves the add dialog as the latest.
        allFilesAccess(android.app.AppOpsManager.MODE_IGNORED)
        shadowOf(activity).clickMenuItem(R.id.add_fab_add_game)
        idle()
        latestDialog().press(WhichButton.POSITIVE)
        activity.pick(Uri.fromFile(folder))
        latestDialog().press(WhichButton.NEGATIVE)
        return latestDialog()
    }

    private fun MaterialDialog.scopedTitle() = getCustomView().findViewById<TextInputLayout>(R.id.joiAddGameScopedViewTitleLay).editText as AutoCompleteTextView

    private fun MaterialDialog.add() {
        getCustomView().findViewById<Button>(R.id.joiAddGameScopedViewAddGameButton).performClick()
        idle()
    }

    /**
     * Scoped games are copied under games in the app's external files folder.
     */
    private val copies get() = File(RuntimeEnvironment.getApplication().getExternalFilesDir(""), "games")

    /** The app opened with [file] from another app: splash screen, main screen, title dialog. */
    private fun openWith(file: File): MainActivity {
        freshConfig()
        val activity = startApp(Uri.fromFile(file)) as MainActivity
        val permission = activity.getString(R.string.storage_permission_required)
        // Waits for both the storage permission message and the title field, since the opened
        // file's dialog comes up alongside that prompt.
        waitFor { org.robolectric.shadows.ShadowDialog.getShownDialogs().any { (it as MaterialDialog).text().contains(permission) } && runCatching { titleField() }.isSuccess }
        return activity
    }

    @Test
    fun executablePickedFromTheMenuIsSavedWithItsTypeUnderItsGameIniTitle() {
        val game = xpFolder("Sky")
        val activity = start()

        pickExecutable(activity, File(game, "Game.exe"))
        assertEquals("Sky Tale", titleField().text.toString())
        // POSITIVE on the title dialog, then POSITIVE on the confirmation that follows, before the
        // game is saved.
        titleDialog().press(WhichButton.POSITIVE)
        latestDialog().press(WhichButton.POSITIVE)
        waitFor { activity.shownTitles().isNotEmpty() }

        val saved = savedGames().single()
        // The saved folder is the picked folder itself, not a copy, and execFile is the name
        // relative to it.
        assertEquals(listOf("Sky Tale", "rpgmxp", game.path, "Game.exe"), listOf(saved.title, saved.type, saved.folder, saved.execFile))
        assertEquals(listOf("Sky Tale"), activity.shownTitles())
    }

    @Test
    fun executableWithItsTitleEmptiedIsRefused() {
        val activity = start()

        pickExecutable(activity, File(xpFolder("Sky"), "Game.exe"))
        // An emptied title is rejected only after both confirmations: an error text appears and
        // nothing is saved.
        titleField().setText("")
        titleDialog().press(WhichButton.POSITIVE)
        latestDialog().press(WhichButton.POSITIVE)

        waitFor { activity.screenText().contains(activity.getString(R.string.name_or_file_empty)) }
        assertTrue(saved().isEmpty())
    }

    /** A document of [file] in [DocumentsApp]. */
    private fun documentOf(file: File): Uri {
        // Registers DocumentsApp under the authority docs. The document number in the uri is never
        // read, because every query returns the same path.
        org.robolectric.Robolectric.setupContentProvider(DocumentsApp::class.java, "docs")
        DocumentsApp.file = file.path
        return Uri.parse("content://docs/document/42")
    }

    /** A documents app whose uris name no path; its _data column gives the file behind each. */
    class DocumentsApp : android.content.ContentProvider() {
        /**
         * One shared path answers for every uri, so it must be set before the pick.
         */
        companion object { var file = "" }
        override fun onCreate() = true
        /**
         * Projection, selection and sort order are ignored: the answer is always one row with one
         * _data column.
         */
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = android.database.MatrixCursor(arrayOf("_data")).apply { addRow(arrayOf(file)) }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: android.content.ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: android.content.ContentValues?, s: String?, a: Array<String>?) = 0
    }

    @Test
    fun executablePickedThroughADocumentsAppIsAddedFromTheFileBehindIt() {
        val game = mvFolder("Quest")
        val activity = start()
        pickExecutable(activity, documentOf(File(game, "Game.exe")))
        titleField().setText("My Quest")
        titleDialog().press(WhichButton.POSITIVE)
        latestDialog().press(WhichButton.POSITIVE)
        assertEquals(listOf(game.path, "rpgmmv"), savedGames().single().let { listOf(it.folder, it.type) })
    }

    @Test
    fun folderPickedInTheSystemPickerIsCopiedDetectedAndSaved() {
        // The 40 extra files make leaks visible: a copy that left each file handle open would
        // raise the descriptor count by at least 40.
        val source = htmlFolder("Gallery").also { repeat(40) { i -> File(it, "art$i.png").writeText("png") } }
        val activity = start()

        val dialog = pickFolder(activity, source)
        dialog.scopedTitle().setText("Art Gallery")
        // Open descriptors are counted before the add so the count after it can be compared.
        val openFiles = File("/proc/self/fd").list()!!.size
        dialog.add()

        waitFor { activity.shownTitles() == listOf("Art Gallery") }
        val game = savedGames().single()
        assertEquals(listOf("Art Gallery", "html", true), listOf(game.title, game.type, game.scoped))
        // The copy's parent folder is games, and index.html came along with it.
        assertTrue(File(game.folder).parentFile == copies && File(game.folder, "index.html").exists())
        // the copy closes each file it read and wrote
        assertTrue(File("/proc/self/fd").list()!!.size < openFiles + 40)
    }

    @Test
    fun fileOpenedWithTheAppIsAddedUnderItsFolderName() {
        // The title defaults to the name of the folder holding the file, Gallery.
        val page = File(htmlFolder("Gallery"), "index.html")
        val activity = openWith(page)

        assertEquals("Gallery", titleField().text.toString())
        titleDialog().press(WhichButton.POSITIVE)
        latestDialog().press(WhichButton.POSITIVE)

        val game = savedGames().single()
        assertEquals(listOf("Gallery", "html", page.parent, "index.html"), listOf(game.title, game.type, game.folder, game.execFile))
        assertEquals(listOf("Gallery"), activity.shownTitles())
    }

    @Test
    fun documentOpenedWithTheAppWhileItRunsIsSavedFromItsFolderUnderItsTitle() {
        val game = xpFolder("Sky")
        val activity = start()
        // the splash screen hands the file on to the running main screen
        val splash = org.robolectric.Robolectric.buildActivity(SplashActivity::class.java, Intent(Intent.ACTION_VIEW, documentOf(File(game, "Game.exe")))).setup().get()
        // Delivers the intent forwarded by the splash screen to the running main screen as a new
        // intent.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(activity, await { shadowOf(splash).nextStartedActivity })
        waitFor { runCatching { titleField() }.isSuccess }
        titleDialog().press(WhichButton.POSITIVE)
        latestDialog().press(WhichButton.POSITIVE)
        assertEquals(listOf("Sky Tale", "rpgmxp", game.path, "Game.exe"), savedGames().single().let { listOf(it.title, it.type, it.folder, it.execFile) })
    }

    @Test
    fun afterAFileOpenedWithTheAppTheMenuAddsThePickedExecutable() {
        val activity = openWith(File(htmlFolder("Gallery"), "index.html"))
        titleDialog().press(WhichButton.POSITIVE)
        latestDialog().press(WhichButton.POSITIVE)
        waitFor { activity.shownTitles() == listOf("Gallery") }

        val quest = mvFolder("Quest")
        pickExecutable(activity, File(quest, "Game.exe"))
        assertEquals("Quest", titleField().text.toString())
        titleDialog().press(WhichButton.POSITIVE)
        latestDialog().press(WhichButton.POSITIVE)
        // Waits until two games are saved. Map order isn't relied on, so the pairs are sorted by
        // title before comparing.
        val saved = savedGames { it.size == 2 }

        assertEquals(listOf("Gallery" to "html", "Quest" to "rpgmmv"), saved.map { it.title to it.type }.sortedBy { it.first })
        assertEquals(quest.path, saved.single { it.title == "Quest" }.folder)
    }

    @Test
    fun afterAFileOpenedWithTheAppIsCancelledTheMenuAddsThePickedExecutable() {
        val activity = openWith(File(htmlFolder("Gallery"), "index.html"))
        // After the first dialog is cancelled the menu flow must still work, and only Quest is
        // saved.
        titleDialog().press(WhichButton.NEGATIVE)

        val quest = mvFolder("Quest")
        pickExecutable(activity, File(quest, "Game.exe"))
        titleDialog().press(WhichButton.POSITIVE)
        latestDialog().press(WhichButton.POSITIVE)
        assertEquals(listOf("Quest", quest.path, "rpgmmv"), savedGames().single().let { listOf(it.title, it.folder, it.type) })
    }

    @Test
    fun selfExtracting7zExecutableIsUnpackedDetectedAndSaved() {
        val game = temp.newFolder("Packed")
        // a 7z of the game, its files stored as they are (over 15 MB with the filler), after a Windows stub
        val archive = temp.newFile("game.7z")
        SevenZOutputFile(archive).use { out ->
            out.setContentCompression(SevenZMethod.COPY)
            listOf("www/js/rpg_core.js" to "//".toByteArray(), "www/audio/filler.ogg" to ByteArray(16 shl 20)).forEach { (name, bytes) ->
                out.putArchiveEntry(SevenZArchiveEntry().apply { this.name = name })
                out.write(bytes)
                out.closeArchiveEntry()
            }
        }
        // The stub is "MZ" followed by zeros, 0x27000 bytes in all, and then the archive. Picking
        // it must find and unpack the archive into the game folder.
        File(game, "Game.exe").writeBytes("MZ".toByteArray() + ByteArray(0x27000 - 2) + archive.readBytes())
        val activity = start()

        pickExecutable(activity, File(game, "Game.exe"))
        titleDialog().press(WhichButton.POSITIVE)
        latestDialog().press(WhichButton.POSITIVE)
        assertEquals(listOf("Packed", "rpgmmv"), savedGames().single().let { listOf(it.title, it.type) })
        // Unpacked files land in the folder of the picked executable, which is then detected as
        // rpgmmv.
        assertTrue(File(game, "www/js/rpg_core.js").exists())
    }

    @Test
    fun folderOfNoKnownGameShowsTheMessageAndKeepsNothing() {
        val source = temp.newFolder("Notes").also { File(it, "readme.txt").writeText("hello") }
        val activity = start()

        val dialog = pickFolder(activity, source)
        dialog.scopedTitle().setText("Notes")
        dialog.add()

        waitFor { activity.screenText().contains(activity.getString(R.string.joiaddgameview_gametype_not_supported)) }
        assertTrue(saved().isEmpty())
        // Nothing is kept: the games folder is missing or empty after the refused copy.
        assertTrue(copies.list().isNullOrEmpty())
    }

    @Test
    fun blankTitleIsRefusedAndTheDialogStaysOpen() {
        val activity = start()

        val dialog = pickFolder(activity, mvFolder("Quest"))
        // A title of spaces only counts as blank. The dialog stays open with the error, and
        // nothing is saved.
        dialog.scopedTitle().setText("  ")
        dialog.add()

        assertTrue(dialog.isShowing)
        assertTrue(dialog.text().contains(activity.getString(R.string.name_or_file_empty)))
        assertTrue(saved().isEmpty())
    }

    @Test
    fun titleFieldSuggestsDatabaseTitlesUnlessTheContentFilterIsOn() {
        val activity = start()
        val field = pickFolder(activity, mvFolder("Quest")).scopedTitle()

        field.setText("Sample")
        // Suggestions arrive asynchronously. "Sample" matches two database titles, in the order
        // asserted.
        waitFor { field.adapter.count == 2 }
        assertEquals(listOf("Sample Quest", "Sample Quest 2"), (0 until 2).map { field.adapter.getItem(it).toString() })

        latestDialog().dismiss()
        // With the content filter on, the title field gets no suggestion adapter at all.
        JoiPlay.settings.app.putBoolean("contentFilter", true)
        assertNull(pickFolder(activity, mvFolder("Quest2")).scopedTitle().adapter)
    }
}

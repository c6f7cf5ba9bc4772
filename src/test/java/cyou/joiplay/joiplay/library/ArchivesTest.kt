/*
 * Drives the library screen through Robolectric to add games from archives and packed executables,
 * building every input byte by byte. Archive cases go through importArchive, then the password or
 * error dialog, and check the saved game map and the games folder. Executable cases go through
 * addExecutable, which walks the picker and add-game dialogs, then check the detected engine type
 * and the files unpacked beside the executable. The builders lockedZip, le and enigma make the
 * inputs, and each step waits with waitFor because dialogs and files appear some time after the
 * click that causes them.
 */
package cyou.joiplay.joiplay.library

import cyou.joiplay.joiplay.menu.rgssadV1
import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.input.getInputField
import com.google.android.material.textfield.TextInputLayout
import cyou.joiplay.joiplay.JoiPlay
import cyou.joiplay.joiplay.R
import cyou.joiplay.joiplay.activities.MainActivity
import cyou.joiplay.joiplay.joidec.JoiDec
import cyou.joiplay.joiplay.models.GameMapLoader
import cyou.joiplay.joiplay.screens.allFilesAccess
import cyou.joiplay.joiplay.screens.chooserTap
import cyou.joiplay.joiplay.screens.latestDialog
import cyou.joiplay.joiplay.screens.press
import cyou.joiplay.joiplay.screens.screenText
import cyou.joiplay.joiplay.screens.text
import cyou.joiplay.joiplay.utilities.putString
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.ZipOutputStream
import net.lingala.zip4j.model.ZipParameters
import net.lingala.zip4j.model.enums.EncryptionMethod
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Games from password-protected and broken archives, and games packed inside their executable. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class ArchivesTest {
    /**
     * Two entries under MyGame/www: a placeholder core script and a System.json whose gameTitle
     * becomes the saved title, as the password test asserts; the corrupt-archive test reuses the
     * same list.
     */
    private val mv = listOf("MyGame/www/js/rpg_core.js" to "//", "MyGame/www/data/System.json" to """{"gameTitle":"Locked Quest"}""")

    /**
     * Runs before each test: grants both storage permissions on the shadowed application and
     * points the defFolder setting at the downloads directory where the tests write their inputs.
     */
    @Before
    fun setUp() {
        JoiDec.init()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        JoiPlay.settings.app.putString("defFolder", downloads.path)
    }

    /** A ZipCrypto (traditional PKWARE) zip written with the app's zip library. */
    private fun lockedZip(file: File) = file.also {
        // The zip4j stream takes the password up front; use closes it after the loop, and only
        // then is the archive complete on disk.
        net.lingala.zip4j.io.outputstream.ZipOutputStream(it.outputStream(), "secret".toCharArray()).use { zip ->
            for ((name, text) in mv) {
                // Each entry is flagged for encryption with ZIP_STANDARD, so both files need the
                // password to be read.
                zip.putNextEntry(ZipParameters().apply { fileNameInZip = name; isEncryptFiles = true; encryptionMethod = EncryptionMethod.ZIP_STANDARD })
                zip.write(text.toByteArray())
                zip.closeEntry()
            }
        }
    }

    /**
     * Opens the add menu, picks the import-archive item, taps the archive in the file chooser and
     * confirms the chooser, which starts the import.
     */
    private fun importArchive(activity: MainActivity, archive: File) {
        shadowOf(activity).clickMenuItem(R.id.actionbar_add)
        shadowOf(activity).clickMenuItem(R.id.add_fab_import_archive)
        chooserTap(archive)
        latestDialog().press(WhichButton.POSITIVE)
    }

    private fun enterPassword(password: String) {
        // The password dialog comes some time after the chooser closes, so it is waited for by its
        // string resource before the input is filled.
        waitFor { latestDialog().text().contains(RuntimeEnvironment.getApplication().getString(R.string.dialog_archive_password_required)) }
        latestDialog().getInputField().setText(password)
        latestDialog().press(WhichButton.POSITIVE)
    }

    /** The archive error dialog's OK cleans up what was extracted: nothing is left and nothing saved. */
    private fun assertErrorLeavesNothing(activity: MainActivity) {
        // Pressing OK on the error dialog starts the clean-up, so the test waits for the games
        // folder to empty rather than checking it at once.
        waitFor { latestDialog().text().contains(activity.getString(R.string.dialog_archive_error)) }
        latestDialog().press(WhichButton.POSITIVE)
        waitFor { gamesDir.list().isNullOrEmpty() }
        assertTrue(GameMapLoader.load().map.isEmpty())
    }

    /**
     * The wrong password comes first, on the same activity and file, so the second import also
     * shows that a failed attempt does not stop a retry.
     */
    @Test
    fun passwordZipExtractsWithRightPasswordAndIsCleanedUpWithWrongOne() {
        val archive = lockedZip(File(downloads, "locked.zip"))
        val activity = startLibrary()

        importArchive(activity, archive)
        enterPassword("wrong")
        assertErrorLeavesNothing(activity)

        importArchive(activity, archive)
        enterPassword("secret")
        // With the right password the add-game dialog with its title field opens; the two positive
        // presses confirm it and the dialog that follows before the game is read back.
        waitFor { latestDialog().view.findViewById<TextInputLayout>(R.id.dialog_addgame_title_textinput) != null }
        latestDialog().press(WhichButton.POSITIVE)
        latestDialog().press(WhichButton.POSITIVE)
        val game = savedGames().single()
        assertEquals("Locked Quest", game.title)
        // The saved folder holds the contents of MyGame, so the path is read without the MyGame
        // prefix.
        assertEquals("//", File(game.folder, "www/js/rpg_core.js").readText())
    }

    @Test
    fun corruptArchiveShowsArchiveErrorAndLeavesNothing() {
        // Listed fine, but the first entry's deflate data starts with a reserved block type.
        val bytes = zipBytes(*mv.toTypedArray()).also { it[30 + mv[0].first.length] = 0xFF.toByte() }
        val archive = File(downloads, "broken.zip").apply { writeBytes(bytes) }
        val activity = startLibrary()

        importArchive(activity, archive)
        assertErrorLeavesNothing(activity)
    }

    /** Picks [exe] in the add-game flow (file picker, title, icon) and waits until the game is saved. */
    private fun addExecutable(exe: File, saved: Boolean = true): MainActivity {
        val activity = startLibrary()
        allFilesAccess(android.app.AppOpsManager.MODE_ALLOWED)
        shadowOf(activity).clickMenuItem(R.id.actionbar_add)
        shadowOf(activity).clickMenuItem(R.id.add_fab_add_game)
        latestDialog().press(WhichButton.POSITIVE)
        val pick = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(exe)))
        waitFor { latestDialog().view.findViewById<TextInputLayout>(R.id.dialog_addgame_title_textinput) != null }
        latestDialog().view.findViewById<TextInputLayout>(R.id.dialog_addgame_title_textinput).editText!!.setText("Packed")
        latestDialog().press(WhichButton.POSITIVE)
        latestDialog().press(WhichButton.POSITIVE)
        if (saved) savedGames()
        return activity
    }

    /**
     * Wipes and recreates a downloads subfolder so each executable starts in an empty folder and
     * only its own unpacked files are found.
     */
    private fun gameFolder(name: String) = File(downloads, name).apply { deleteRecursively(); mkdirs() }

    /**
     * Packs each int as four little-endian bytes in order, e.g. le(1, 2) gives 01 00 00 00 02 00
     * 00 00.
     */
    private fun le(vararg ints: Int) = ByteBuffer.allocate(4 * ints.size).order(ByteOrder.LITTLE_ENDIAN).apply { ints.forEach { putInt(it) } }.array()

    @Test
    fun zipAppendedToExecutableIsUnpackedIntoTheGameFolder() {
        // The zip follows a short MZ prefix, so it does not start at byte 0 of the file; its
        // entries have no top folder, so www lands directly beside Game.exe.
        val exe = File(gameFolder("sfx"), "Game.exe").apply { writeBytes("MZ stub".toByteArray() + zipBytes("www/js/rpg_core.js" to "//", "www/index.html" to "<html/>")) }

        addExecutable(exe)

        val game = savedGames().single()
        // The MV type comes from the unpacked www/js/rpg_core.js, while the title typed in the
        // dialog and the executable name are kept.
        assertEquals(listOf("Packed", "rpgmmv", "Game.exe"), listOf(game.title, game.type, game.execFile))
        assertEquals("<html/>", File(exe.parent, "www/index.html").readText())
    }

    @Test
    fun electronAsarIsUnpackedIntoTheGameFolder() {
        val folder = gameFolder("electron")
        val exe = File(folder, "Game.exe").apply { writeText("MZ") }
        val json = """{"files":{"index.html":{"size":7,"offset":"0"},"js":{"files":{"rpg_core.js":{"size":2,"offset":"7"}}}}}""".toByteArray()
        // Pads the JSON to a four-byte boundary: a 101-byte JSON gives (4 - 1) % 4 = 3, a 100-byte
        // one gives 0.
        val pad = (4 - json.size % 4) % 4
        // pickle of the header pickle: sizes, then the JSON string, then the file data
        File(folder, "resources").mkdirs()
        // With a 101-byte JSON the ints are 4, 112, 108 and 101; the offsets in the JSON count
        // from the data after the padding, so index.html is 7 bytes at 0 and rpg_core.js 2 bytes
        // at 7.
        File(folder, "resources/app.asar").writeBytes(le(4, json.size + pad + 8, json.size + pad + 4, json.size) + json + ByteArray(pad) + "<html/>//".toByteArray())

        addExecutable(exe)

        assertEquals("rpgmmv", savedGames().single().type)
        // Both files are unpacked straight into the game folder, the nested js entry becoming a js
        // subfolder.
        assertEquals("<html/>", File(folder, "index.html").readText())
        assertEquals("//", File(folder, "js/rpg_core.js").readText())
    }

    @Test
    fun rgssArchiveOfXpGameIsExtractedAfterAddingAndDeleted() {
        val folder = gameFolder("xp")
        val exe = File(folder, "Game.exe").apply { writeText("MZ") }
        // Entry names use backslashes inside the archive, while the assertions read them back with
        // forward slashes.
        File(folder, "Game.rgssad").writeBytes(rgssadV1("Data\\Scripts.rxdata" to "scripts!".toByteArray(), "Graphics\\Titles\\t.png" to "png".toByteArray()))

        val activity = addExecutable(exe)

        assertEquals("rpgmxp", savedGames().single().type)
        // The extraction prompt comes only after the game is saved; confirming it leads to the
        // archive-extracted message.
        waitFor { latestDialog().text().contains(activity.getString(R.string.rgssa_extract_prompt)) }
        latestDialog().press(WhichButton.POSITIVE)
        waitFor { latestDialog().text().contains(activity.getString(R.string.archive_extracted)) }
        assertEquals("scripts!", File(folder, "Data/Scripts.rxdata").readText())
        assertEquals("png", File(folder, "Graphics/Titles/t.png").readText())
        assertFalse(File(folder, "Game.rgssad").exists())
    }

    /** Enigma Virtual Box: "EVB\0" block, header, entry table (depth first, then [junk]), then the file data. */
    private fun enigma(vararg files: Pair<String, String>, junk: ByteArray = ByteArray(0)): ByteArray {
        // An entry is its child count in one byte plus three zero bytes, the UTF-16LE name with no
        // terminator, three zero bytes and a type byte, then a fixed info block; a file's info
        // holds its length as a little-endian int between 49 and 12 zero bytes.
        fun entry(name: String, count: Int, type: Int, info: ByteArray) =
            byteArrayOf(count.toByte(), 0, 0, 0) + name.toByteArray(Charsets.UTF_16LE) + byteArrayOf(0, 0, 0, type.toByte()) + info
        val table = ByteArrayOutputStream().apply {
            write(entry("%DEFAULT FOLDER%", files.size, 3, ByteArray(37)))
            files.forEach { (name, text) -> write(entry(name, 0, 2, ByteArray(49) + le(text.length) + ByteArray(12))) }
            write(junk)
        }.toByteArray()
        // EVB followed by 61 zero bytes makes a 64-byte block.
        val magic = "EVB".toByteArray() + ByteArray(61)
        // MZ and 100 zero bytes, the magic, four ints from table size plus 27 to file count, 11
        // zero bytes, the table, four zero bytes, then the file texts concatenated in argument
        // order; the table includes junk, so the size field counts it too.
        return "MZ".toByteArray() + ByteArray(100) + magic + le(table.size + 27, 0, 0, files.size) + ByteArray(11) + table + ByteArray(4) +
            files.joinToString("") { it.second }.toByteArray()
    }

    @Test
    fun enigmaVirtualBoxExecutableIsUnpackedIntoTheGameFolder() {
        val exe = File(gameFolder("evb"), "Game.exe").apply { writeBytes(enigma("index.html" to "<html/>", "package.nw" to "nw")) }

        addExecutable(exe)

        // The construct type is detected from the unpacked index.html and package.nw.
        assertEquals("construct", savedGames().single().type)
        assertEquals("<html/>", File(exe.parent, "index.html").readText())
        assertEquals("nw", File(exe.parent, "package.nw").readText())
    }

    @Test
    fun enigmaExecutableWithJunkAfterItsEntryTableIsUnpacked() {
        // 48 bytes of A follow the two real entries while the folder entry still counts two, so
        // unpacking has to stop after the counted entries and still write package.nw.
        val exe = File(gameFolder("evb"), "Game.exe").apply { writeBytes(enigma("index.html" to "<html/>", "package.nw" to "nw", junk = ByteArray(48) { 'A'.code.toByte() })) }

        addExecutable(exe)

        assertEquals("nw", File(exe.parent, "package.nw").readText())
    }

    @Test
    fun enigmaExecutableWithAFileThatCannotBeWrittenAddsNoBrokenGame() {
        val folder = gameFolder("evb")
        // a folder already stands where index.html would be written
        File(folder, "index.html/notes.txt").apply { parentFile!!.mkdirs(); writeText("") }
        val exe = File(folder, "Game.exe").apply { writeBytes(enigma("index.html" to "<html/>", "package.nw" to "nw")) }

        // saved is false because this add must end without storing a game.
        val activity = addExecutable(exe, saved = false)

        // The unsupported-type message is searched for in the whole screen's text rather than in a
        // dialog.
        waitFor { activity.screenText().contains(activity.getString(R.string.joiaddgameview_gametype_not_supported)) }
        // package.nw, the entry after the blocked one, is absent too, so one unwritable file
        // leaves no partial unpacking behind.
        assertFalse(File(folder, "package.nw").exists())
        assertTrue(GameMapLoader.load().map.isEmpty())
    }
}

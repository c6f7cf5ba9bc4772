/*
 * Robolectric tests that pick per-game tools from the launcher's game menu on game folders written
 * here. Each test then checks the files left on disk and the dialog that ends the run. The
 * archives are built byte by byte: rgssadV1 and rgssadV3 produce RGSSAD files using crypt's
 * stepping key, and the Ren'Py archive comes from rpa3 in GameToolsTest. freshConfig resets the
 * configuration before each test, game() empties the folder for a type, and showsDialog waits for
 * a resource string with its format arguments filled in. A failing run must show the error dialog
 * and leave the input archive byte for byte as it was.
 */
package cyou.joiplay.joiplay.menu

import cyou.joiplay.joiplay.screens.openGameMenuItem
import android.os.Environment
import com.afollestad.materialdialogs.WhichButton
import cyou.joiplay.commons.models.Game
import cyou.joiplay.joiplay.R
import cyou.joiplay.joiplay.screens.chooserTap
import cyou.joiplay.joiplay.screens.freshConfig
import cyou.joiplay.joiplay.screens.latestDialog
import cyou.joiplay.joiplay.screens.press
import cyou.joiplay.joiplay.screens.text
import cyou.joiplay.joiplay.screens.waitFor
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.ZipFile
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Appends v as four little-endian bytes; for example, 1 becomes 01 00 00 00.
 */
internal fun ByteArrayOutputStream.int4(v: Int) = write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(v).array())

/** RGSSAD data: XORed with [key] little-endian, the key stepping key * 7 + 3 every four bytes. */
internal fun crypt(data: ByteArray, key: Int): ByteArray {
    var k = key
    // Byte i is XORed with byte i % 4 of k, lowest first (k ushr 0, 8, 16 or 24, cut to eight bits
    // by toByte), and k steps after every fourth byte. For example, key 1000 (0x3E8) masks bytes 0
    // to 3 with E8, 03, 00, 00 and then becomes 7003. Int overflow simply wraps, and a final
    // partial word uses only its first bytes.
    return ByteArray(data.size) { i -> (data[i].toInt() xor (k ushr 8 * (i % 4))).toByte().also { if (i % 4 == 3) k = k * 7 + 3 } }
}

/** An XP/VX archive (version 1): every field XORed with one key stream from 0xDEADCAFE. */
internal fun rgssadV1(vararg files: Pair<String, ByteArray>) = ByteArrayOutputStream().apply {
    // Eight header bytes: the magic text, a zero byte and the version 1.
    write("RGSSAD\u0000\u0001".toByteArray())
    var key = 0xDEADCAFE.toInt()
    // step returns the current key and only then advances it, so the first field is masked with
    // the starting value itself.
    fun step() = key.also { key = key * 7 + 3 }
    for ((name, data) in files) {
        // The name length and each name character take one step each; write(Int) keeps only the
        // low eight bits of a masked character.
        int4(name.length xor step())
        name.forEach { write(it.code xor step()) }
        int4(data.size xor step())
        // The data is masked starting from the current key, but crypt steps its own copy. The
        // outer key therefore does not advance over the data, and the next file's length continues
        // from the step after this size.
        write(crypt(data, key))
    }
}.toByteArray()

/** Per-game tools picked from the game's menu in the launcher, on game folders the tests make. */
@RunWith(RobolectricTestRunner::class)
class GameMenuToolsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    // These 23 data bytes are not a multiple of four, so the last key word is used for only three
    // bytes. Names use backslashes, and the tests expect them to come out as folders under the
    // game.
    private val map = "Data\\Map001.rxdata" to ByteArray(23) { (it * 11).toByte() }
    private val scripts = "Data\\Scripts.rxdata" to "rgss_main".toByteArray()

    @Before
    fun setUp() = freshConfig()

    // The folder under filesDir/games is deleted and recreated, so each test starts from an empty
    // game folder for that type.
    private fun game(type: String) = Game("Sky", "sky-$type", File(app.filesDir, "games/$type").apply { deleteRecursively(); mkdirs() }.absolutePath, null, null, "1", type)

    // args fill the resource's format placeholders before matching, and the latest dialog is
    // polled until its text contains the result.
    private fun showsDialog(text: Int, vararg args: Any) = waitFor { latestDialog().text().contains(app.getString(text, *args)) }

    /** A VX Ace archive (version 3): a table XORed with seed * 9 + 3, then each file with its own key. */
    private fun rgssadV3(seed: Int, vararg files: Pair<String, ByteArray>) = ByteArrayOutputStream().apply {
        write("RGSSAD\u0000\u0003".toByteArray())
        int4(seed)
        // Seed 0x1234567 gives key 171798690 (0x1234567 * 9 + 3). The index fields, the names and
        // the closing word are all masked with it, while the file data uses keys 1000 + n.
        val key = seed * 9 + 3
        // Data starts after 8 header bytes, the 4-byte seed, 16 bytes plus the name for each
        // entry, and the 4-byte closing word. For the two test files, with names of 18 and 19
        // characters, that is 16 + 34 + 35 = 85.
        var offset = 16 + files.sumOf { 16 + it.first.length }
        // Each entry holds its offset, its size, its own key and its name length, all XORed with
        // key.
        files.forEachIndexed { n, (name, data) ->
            listOf(offset, data.size, 1000 + n, name.length).forEach { int4(it xor key) }
            // Name characters cycle through key's four bytes without stepping it.
            name.forEachIndexed { i, c -> write(c.code xor (key ushr 8 * (i % 4))) }
            offset += data.size
        }
        // Written unmasked, so XOR with key yields 0 where the next entry's offset would be read.
        int4(key)
        // File n is masked with key 1000 + n, the value its entry stored.
        files.forEachIndexed { n, (_, data) -> write(crypt(data, 1000 + n)) }
    }.toByteArray()

    private fun unpacks(type: String, archiveName: String, archive: ByteArray) {
        // execFile takes the archive's base name, so Sky.rgss3a pairs with Sky.exe.
        val game = game(type).copy(execFile = archiveName.substringBefore('.') + ".exe")
        val file = File(game.folder, archiveName).apply { writeBytes(archive) }
        openGameMenuItem(game, R.string.decrypt)
        showsDialog(R.string.archive_extracted)
        // Backslashed names from the archive must land as files under a Data/ folder, and the
        // archive itself must be deleted afterwards.
        assertArrayEquals(map.second, File(game.folder, "Data/Map001.rxdata").readBytes())
        assertArrayEquals(scripts.second, File(game.folder, "Data/Scripts.rxdata").readBytes())
        assertTrue(!file.exists())
    }

    @Test
    fun xpArchiveIsUnpackedAndRemoved() = unpacks("rpgmxp", "Game.rgssad", rgssadV1(map, scripts))

    /** The archive is named after the game's executable, as the game type detection allows. */
    @Test
    fun vxAceArchiveNamedAfterTheGameIsUnpackedAndRemoved() = unpacks("rpgmvxace", "Sky.rgss3a", rgssadV3(0x1234567, map, scripts))

    private fun refused(archive: ByteArray): File {
        val game = game("rpgmvx")
        // The archive is compared byte for byte afterwards, so a failed run must neither delete
        // nor rewrite it; the game folder is returned for checks next to it.
        val file = File(game.folder, "Game.rgss2a").apply { writeBytes(archive) }
        openGameMenuItem(game, R.string.decrypt)
        showsDialog(R.string.error_could_not_extract_archive)
        assertArrayEquals(archive, file.readBytes())
        return File(game.folder)
    }

    @Test
    fun truncatedArchiveEndsInTheErrorDialogAndIsKept() {
        // Dropping the last 5 bytes cuts into the only file's 23 data bytes, so the archive ends
        // before its data does.
        refused(rgssadV1(map).let { it.copyOf(it.size - 5) })
    }

    @Test
    fun entryLeavingTheGameFolderIsNotWritten() {
        // With its backslash read as a separator, "..\escaped.rb" would resolve into the game
        // folder's parent. The run must end in the error dialog and write nothing there.
        assertTrue(!File(refused(rgssadV1("..\\escaped.rb" to scripts.second, map)).parentFile, "escaped.rb").exists())
    }

    @Test
    fun patchAppliesThePatchesForTheGamesEngine() {
        val game = game("rpgmmv")
        File(game.folder, "www/js").mkdirs()
        val core = File(game.folder, "www/js/rpg_core.js").apply { writeText("Graphics._renderer = old(); other();") }
        // Of the two patches only the first names rpgmmv, the game's engine, so the done message
        // counts 1 and other() stays as it was.
        File(game.folder, "patches.json").writeText("""[{"find":"old()","replace":"fixed()","engine":"rpgmmv"},{"find":"other()","replace":"x()","engine":"html"}]""")
        openGameMenuItem(game, R.string.patch)
        showsDialog(R.string.patch_done, 1)
        assertEquals("Graphics._renderer = fixed(); other();", core.readText())
    }

    @Test
    fun exportWritesAnRgaWithGameCfgAndTheGameFiles() {
        // Storage permissions are granted so the export can write to external storage, and the
        // exports folder starts out empty.
        shadowOf(app).grantPermissions("android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE")
        val exports = File(Environment.getExternalStorageDirectory(), "exports").apply { deleteRecursively(); mkdirs() }
        val game = game("html")
        File(game.folder, "index.html").writeText("<html></html>")
        val own = File(game.folder, "game.cfg").apply { writeText("the game's own") }
        openGameMenuItem(game, R.string.export)
        // chooserTap picks exports as the target folder, and the positive button confirms it.
        chooserTap(exports)
        latestDialog().press(WhichButton.POSITIVE)
        // The archive is named after the title, Sky, with the .rga extension.
        val rga = File(exports, "Sky.rga")
        showsDialog(R.string.export_done, rga.absolutePath)
        ZipFile(rga).use { zip ->
            assertEquals("<html></html>", zip.getInputStream(zip.getEntry("index.html")).reader().readText())
            // The game.cfg inside the archive must carry the title, id and type lines, while the
            // game folder's own game.cfg on disk stays unchanged.
            val cfg = zip.getInputStream(zip.getEntry("game.cfg")).reader().readText()
            listOf("title=Sky", "id=sky-html", "type=html").forEach { assertTrue(cfg, cfg.contains(it)) }
        }
        assertEquals("the game's own", own.readText())
    }

    /** An MV game laid out without www/ (js/rpg_core.js at its top) keeps its data in data/. */
    @Test
    fun decryptOfAnMvGameWithoutWwwDecryptsItsImages() {
        val game = game("rpgmmv")
        File(game.folder, "data").mkdirs()
        // System.json sits in data/ at the top of the folder instead of www/data, and it marks
        // images as encrypted.
        File(game.folder, "data/System.json").writeText("""{"encryptionKey":"${"0".repeat(32)}","hasEncryptedImages":true,"x":1}""")
        File(game.folder, "img").mkdirs()
        // The .rpgmvp file is a 16-byte header followed by the image body; face.png must hold
        // exactly the text that follows the header.
        File(game.folder, "img/face.rpgmvp").writeBytes(ByteArray(16) + "sixteen png bytes".toByteArray())
        openGameMenuItem(game, R.string.decrypt)
        showsDialog(R.string.decrypt_done)
        assertEquals("sixteen png bytes", File(game.folder, "img/face.png").readText())
    }

    /** Python 3 pickles an empty prefix at protocol 2 as __builtin__.bytes called with no arguments. */
    @Test
    fun renpyArchiveWithAProtocol2EmptyPrefixIsUnpacked() {
        val game = game("renpy")
        File(game.folder, "game").mkdirs()
        // The pickled prefix is three opcodes: c loads the global __builtin__.bytes, ) pushes an
        // empty tuple, and R calls the first with the second.
        File(game.folder, "game/archive.rpa").writeBytes(rpa3("c__builtin__\nbytes\n)R".toByteArray()))
        openGameMenuItem(game, R.string.unpack_archives)
        showsDialog(R.string.unpack_archives_done)
        assertArrayEquals(rpaScript, File(game.folder, "game/script.rpy").readBytes())
    }

    @Test
    fun decompileThatFailsEndsInTheErrorDialog() {
        val game = game("renpy")
        File(game.folder, "game").mkdirs()
        // The .rpyc holds only the text "RENPY RPC2" and two zero bytes, with nothing after them,
        // so the tool must report failure and write no script.rpy.
        File(game.folder, "game/script.rpyc").writeBytes("RENPY RPC2\u0000\u0000".toByteArray())
        openGameMenuItem(game, R.string.decompile_scripts)
        showsDialog(R.string.decompile_scripts_failed)
        assertTrue(!File(game.folder, "game/script.rpy").exists())
    }
}

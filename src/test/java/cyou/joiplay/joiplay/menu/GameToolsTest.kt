/*
 * Calls the game-menu actions directly, without the launcher, on game folders in a JUnit temporary
 * folder, and checks the files they leave behind. The Application is the plain Android one, so
 * setUp fills JoiPlay.appContext and the default settings by hand and makes a bare View for
 * actions that take one. rpa3 and deflate build a Ren'Py archive byte by byte; GameMenuToolsTest
 * reuses them with other pickled prefixes.
 */
package cyou.joiplay.joiplay.menu

import android.app.Application
import android.content.pm.ShortcutManager
import android.os.Looper
import android.view.View
import cyou.joiplay.commons.models.Game
import cyou.joiplay.joiplay.JoiPlay
import cyou.joiplay.joiplay.adapters.saveOptions
import cyou.joiplay.joiplay.adapters.showMenuCreateShortcut
import cyou.joiplay.joiplay.adapters.showMenuDecryptAsync
import cyou.joiplay.joiplay.adapters.showMenuOptimizeMaps
import cyou.joiplay.joiplay.adapters.showMenuUnpackArchives
import cyou.joiplay.joiplay.adapters.showMenuUnpackRepack
import cyou.joiplay.joiplay.models.SettingsFactory
import cyou.joiplay.joiplay.options.EngineOptionLists
import cyou.joiplay.joiplay.options.Options
import cyou.joiplay.joiplay.utilities.RpgMakerScripts
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.DeflaterOutputStream
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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

/** The script that [rpa3] archives. */
internal val rpaScript = "label start:\n    \"Hello\"\n".toByteArray()

/**
 * DeflaterOutputStream writes a zlib stream; use closes it, which flushes the final block before
 * the buffer is read.
 */
internal fun deflate(bytes: ByteArray) = ByteArrayOutputStream().also { out -> DeflaterOutputStream(out).use { it.write(bytes) } }.toByteArray()

/** An RPA-3.0 archive holding script.rpy ([rpaScript]), its index entry's empty prefix pickled as [prefix]. */
internal fun rpa3(prefix: ByteArray): ByteArray {
  val content = rpaScript
  // Offsets and sizes in the index are stored XORed with this key, which the header carries in
  // hex.
  val key = 0x42424242L
  // 34 is the header length: "RPA-3.0 " (8) + 16 hex digits + a space + 8 hex digits + a newline.
  // The assert below checks it, and the script starts right after it.
  val offset = 34L
  // Four little-endian bytes of v.
  fun int4(v: Long) = byteArrayOf((v and 0xff).toByte(), (v shr 8 and 0xff).toByte(), (v shr 16 and 0xff).toByte(), (v shr 24 and 0xff).toByte())
  val name = "script.rpy".toByteArray()
  val pickle = ByteArrayOutputStream().apply {
    // A protocol 2 pickle of {name: [(offset ^ key, size ^ key, prefix)]}: 0x80 2 is PROTO, } an
    // empty dict, and X a length-prefixed UTF-8 string for the name.
    write(byteArrayOf(0x80.toByte(), 2, '}'.code.toByte(), 'X'.code.toByte())); write(int4(name.size.toLong())); write(name)
    // ] starts the list and ( marks where the tuple begins; each J is a signed four-byte int.
    write(byteArrayOf(']'.code.toByte(), '('.code.toByte(), 'J'.code.toByte())); write(int4(offset xor key))
    write('J'.code); write(int4(content.size.toLong() xor key))
    // prefix is pasted raw as the tuple's third item. Then t closes the tuple, a appends it to the
    // list, s stores the list under the name, and . ends the pickle.
    write(prefix); write(byteArrayOf('t'.code.toByte(), 'a'.code.toByte(), 's'.code.toByte(), '.'.code.toByte()))
  }.toByteArray()
  // The first field points past the header and the 25-byte script to the index: 34 + 25 = 59, or
  // 0x3b.
  val header = "RPA-3.0 %016x %08x\n".format(offset + content.size, key)
  assertEquals(offset.toInt(), header.length)
  // The layout is the header, then the script bytes, then the zlib-compressed index.
  return header.toByteArray() + content + deflate(pickle)
}

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class GameToolsTest {
  @get:Rule val tmp = TemporaryFolder()
  private lateinit var view: View

  @Before
  fun setUp() {
    // The plain Application set by @Config runs none of the app's startup, so the context and
    // default settings the actions read are placed in the globals here.
    JoiPlay.appContext = RuntimeEnvironment.getApplication()
    JoiPlay.settings = SettingsFactory.loadDefault()
    view = View(RuntimeEnvironment.getApplication())
  }

  /**
   * Each call makes a new temporary folder named after the type, so calling this twice with one
   * type in a test makes TemporaryFolder throw.
   */
  private fun game(type: String, folder: File = tmp.newFolder(type)) = Game("Test", "id-$type", folder.absolutePath, null, null, "1", type)

  @Test
  fun decryptTurnsEncryptedMvImagesIntoPngs() {
    val game = game("rpgmmv")
    val data = File(game.folder, "www/data").apply { mkdirs() }
    val key = "0123456789abcdef0123456789abcdef"
    File(data, "System.json").writeText("""{"encryptionKey":"$key","hasEncryptedImages":true,"hasEncryptedAudio":true,"x":1}""")
    val png = ByteArray(40) { (it * 7).toByte() }
    // 32 hex digits give 16 key bytes; for example, "01" is 1 and "23" is 0x23.
    val keyBytes = key.chunked(2).map { it.toInt(16) }
    // A 16-byte header, then the image with only its first 16 bytes XORed. For example, png[1] = 7
    // with key byte 0x23 becomes 0x24, and bytes from 16 on are left as they are.
    val encrypted = ByteArray(16) + png.mapIndexed { i, b -> if (i < 16) (b.toInt() xor keyBytes[i]).toByte() else b }.toByteArray()
    val img = File(game.folder, "www/img/pictures").apply { mkdirs() }
    File(img, "face.rpgmvp").writeBytes(encrypted)

    // The action reports success through this reference, and runBlocking is needed because the
    // action suspends.
    val decrypted = Ref.BooleanRef()
    runBlocking { showMenuDecryptAsync(decrypted, game) }

    assertTrue(decrypted.element)
    assertArrayEquals(png, File(img, "face.png").readBytes())
    assertFalse(File(img, "face.rpgmvp").exists())
    // System.json must be rewritten to say the images are no longer encrypted.
    assertFalse(JSONObject(File(data, "System.json").readText()).getBoolean("hasEncryptedImages"))
  }

  @Test
  fun optimizeMapsRewritesMapsWithoutWhiteSpace() {
    val game = game("rpgmmz")
    val data = File(game.folder, "data").apply { mkdirs() }
    // This game keeps data/ at the top of its folder. The map is pretty-printed JSON that must
    // come back with every space and newline outside strings removed.
    File(data, "Map001.json").writeText("{\n  \"width\": 17,\n  \"events\": [ null, { \"id\": 1 } ]\n}\n")
    File(data, "System.json").writeText("{\n  \"a\": 1\n}")

    showMenuOptimizeMaps(view, game)

    assertEquals("{\"width\":17,\"events\":[null,{\"id\":1}]}", File(data, "Map001.json").readText())
    // Only map files are rewritten; System.json keeps its layout.
    assertEquals("{\n  \"a\": 1\n}", File(data, "System.json").readText())
  }

  @Test
  fun renpyArchiveIsUnpackedAndRemoved() {
    val game = game("renpy")
    val gameDir = File(game.folder, "game").apply { mkdirs() }
    // U followed by length 0 is SHORT_BINSTRING: an empty byte string, as protocol 2 writes it.
    File(gameDir, "archive.rpa").writeBytes(rpa3(byteArrayOf('U'.code.toByte(), 0)))

    showMenuUnpackArchives(view, game)

    assertArrayEquals(rpaScript, File(gameDir, "script.rpy").readBytes())
    assertFalse(File(gameDir, "archive.rpa").exists())
  }

  @Test
  fun scriptsAreUnpackedAndRepackedToTheSameFile() {
    val game = game("rpgmvxace")
    val data = File(game.folder, "Data").apply { mkdirs() }
    // Two scripts with ids 12345678 and 7, their code zlib-compressed as the scripts file stores
    // it.
    val scripts = listOf(
      RpgMakerScripts.Script(12345678, "Main".toByteArray(), deflate("rgss_main { SceneManager.run }".toByteArray()), true),
      RpgMakerScripts.Script(7, "Vocab".toByteArray(), deflate("module Vocab; end".toByteArray()), true)
    )
    val original = RpgMakerScripts.write(scripts)
    val scriptsFile = File(data, "Scripts.rvdata2").apply { writeBytes(original) }

    // The first call unpacks into Scripts/, naming each file by a three-digit index and the
    // script's name.
    showMenuUnpackRepack(view, game)
    val folder = File(game.folder, "Scripts")
    assertEquals("rgss_main { SceneManager.run }", File(folder, "000 - Main.rb").readText())
    // Editing one file between the two calls is what the second call must pack back.
    File(folder, "001 - Vocab.rb").writeText("module Vocab; X = 1; end")

    // With Scripts/ present, the same action repacks it into the same file and removes the folder.
    showMenuUnpackRepack(view, game)
    assertFalse(folder.exists())
    val repacked = RpgMakerScripts.read(scriptsFile.readBytes())
    assertEquals(listOf(12345678L, 7L), repacked.map { it.id })
    assertEquals("module Vocab; X = 1; end", java.util.zip.InflaterInputStream(repacked[1].code.inputStream()).readBytes().toString(Charsets.UTF_8))
    // The first 40 bytes must come out identical, so the untouched start of the file is written
    // back as it was.
    assertArrayEquals(original.copyOfRange(0, 40), scriptsFile.readBytes().copyOfRange(0, 40))
  }

  @Test
  fun mvOptionsAreSavedToTheGamesOwnSettings() {
    val game = game("rpgmmv")
    val options = Options(game)
    // The option map is filled with the HTML and MV lists, so both webgl and usePIXI6 are present
    // to set.
    val lists = EngineOptionLists().apply { this.game = game }
    (lists.html + lists.mv).forEach { options.optionMap[it.key] = it }
    options.items["webgl"]!!.value = false
    options.items["usePIXI6"]!!.value = true

    saveOptions(options)

    val saved = SettingsFactory.load(game)!!
    assertEquals(false, saved.html["webgl"]!!.booleanValue)
    assertEquals(true, saved.rpg["usePIXI6"]!!.booleanValue)
    // The defaults loaded in setUp keep webgl true, so saving per-game options must leave the
    // global settings alone.
    assertEquals(true, JoiPlay.settings.html["webgl"]!!.booleanValue)
  }

  @Test
  fun createShortcutPinsOneWithTheGameId() {
    val game = game("html")
    showMenuCreateShortcut(view, game)
    // The pin request completes on the main looper, so the looper is idled before pinned shortcuts
    // are read; single() also fails if more than one was pinned.
    shadowOf(Looper.getMainLooper()).idle()
    val manager = RuntimeEnvironment.getApplication().getSystemService(ShortcutManager::class.java)
    val shortcut = manager.pinnedShortcuts.single()
    assertEquals(game.id, shortcut.id)
    assertEquals(game.id, shortcut.intent!!.getStringExtra("id"))
    assertEquals("cyou.joiplay.joiplay.activities.ShortcutActivity", shortcut.intent!!.component!!.className)
  }
}

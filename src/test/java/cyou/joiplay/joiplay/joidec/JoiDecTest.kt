/*
 * Checks the native JoiDec zip extractor, whose library is loaded before each test through init.
 * extract takes the archive path, an output folder, an empty third argument, a prefix to strip
 * from entry names, and a listener whose last reported value the test keeps. One test strips a
 * folder prefix and expects 100 at the end. The other expects an entry that climbs out of the
 * output folder to be skipped with HasErrors while the other entries are still written.
 */
package cyou.joiplay.joiplay.joidec

import android.app.Application
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class JoiDecTest {
  @get:Rule val tmp = TemporaryFolder()

  /**
   * Stays -1 until the first callback, so a test can tell whether progress was reported at all.
   */
  private var progress = -1
  private val listener = object : JoiDec.ProgressListener {
    override fun onProgress(progress: Int) {
      this@JoiDecTest.progress = progress
    }
  }

  @Before
  fun loadLibrary() {
    JoiDec.init()
  }

  /**
   * Writes the entries in order, each text as its bytes. A name ending in "/" with empty text
   * serves as a folder entry.
   */
  private fun zip(vararg entries: Pair<String, String>): File {
    val file = tmp.newFile("game.zip")
    ZipOutputStream(file.outputStream()).use { zip ->
      for ((name, text) in entries) {
        zip.putNextEntry(ZipEntry(name))
        zip.write(text.toByteArray())
        zip.closeEntry()
      }
    }
    return file
  }

  @Test
  fun extractsWithoutPrefixAndReportsFullProgress() {
    // With prefix "MyGame/" removed, "MyGame/Game.ini" lands as Game.ini directly in out.
    val archive = zip("MyGame/" to "", "MyGame/Game.ini" to "Title=Test")
    val out = tmp.newFolder("out")

    val result = JoiDec.extract(archive.path, out.path, "", "MyGame/", listener)

    assertEquals(JoiDec.Result.Success, result)
    assertEquals("Title=Test", File(out, "Game.ini").readText())
    assertEquals(100, progress)
  }

  @Test
  fun refusesEntryOutsideOutputFolder() {
    val archive = zip("../evil.txt" to "evil", "Game.ini" to "Title=Test")
    // out sits two levels below the root, so "../evil.txt" would resolve into games, where the
    // test checks it is absent.
    val out = File(tmp.root, "games/out").apply { mkdirs() }

    val result = JoiDec.extract(archive.path, out.path, "", "", listener)

    assertEquals(JoiDec.Result.HasErrors, result)
    assertFalse(File(tmp.root, "games/evil.txt").exists())
    assertTrue(File(out, "Game.ini").exists())
  }
}

/*
 * Drives MainActivity's backup and restore menu under Robolectric and checks the results on disk.
 * The restore helper and the first test follow one path. The menu item opens a dialog whose
 * positive button starts a backup and whose negative button starts a restore. The file chooser is
 * then walked to the backups folder and the choice is confirmed. The backups folder is emptied
 * before each test, so a backup made in a test is the only file there.
 */
package cyou.joiplay.joiplay.screens

import com.afollestad.materialdialogs.WhichButton
import cyou.joiplay.commons.models.Game
import cyou.joiplay.joiplay.JoiPlay
import cyou.joiplay.joiplay.R
import cyou.joiplay.joiplay.activities.MainActivity
import cyou.joiplay.joiplay.library.shownTitles
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BackupRestoreTest {
    /**
     * A getter, so the path is read from JoiPlay on each access; it lies two folders above the
     * external files folder.
     */
    private val backups get() = File(JoiPlay.externalFilesDir!!.parentFile!!.parentFile, "backups")

    @Before
    fun setUp() {
        freshConfig()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE")
        // The folder is emptied for each test, so single() below fails if a backup leaves more or
        // fewer than one file.
        backups.deleteRecursively()
        backups.mkdirs()
    }

    private fun restore(a: MainActivity, file: File) {
        shadowOf(a).clickMenuItem(R.id.actionbar_br)
        idle()
        latestDialog().press(WhichButton.NEGATIVE)
        chooserTap(backups)
        chooserTap(file)
        latestDialog().press(WhichButton.POSITIVE)
    }

    @Test
    fun backupOfGamesAndSavesRestoresTheSameFilesAndRestartListsTheGameAgain() {
        val game = Game("Test", "test-1", "/games/test", null, null, "1.0", "rpgmmv")
        saveGames(game)
        val games = File(JoiPlay.configurationDir, "games.json")
        val gamesText = games.readText()
        val save = File(JoiPlay.externalFilesDir, "saves/test-1/file1.rpgsave").apply { parentFile!!.mkdirs(); writeText("slot 1") }
        val a = startMain()

        shadowOf(a).clickMenuItem(R.id.actionbar_br)
        idle()
        latestDialog().press(WhichButton.POSITIVE)
        chooserTap(backups)
        latestDialog().press(WhichButton.POSITIVE)
        // backup_success is formatted with an empty argument, so only its fixed text is matched,
        // not the path that follows.
        waitFor { latestDialog().text().contains(a.getString(R.string.backup_success, "")) }
        val backup = backups.listFiles()!!.single()
        assertTrue(backup.name.matches(Regex("\\d{8}_\\d{6}\\.joiback")))

        // Both the game entry and its save are removed before restoring, so the restore has to
        // bring each one back.
        openGameMenuItem(game, R.string.delete, a)
        latestDialog().press(WhichButton.POSITIVE)
        waitFor { !games.readText().contains("test-1") }
        save.delete()
        restore(a, backup)
        waitFor { latestDialog().text().contains(a.getString(R.string.restore_success)) }
        assertEquals(gamesText, games.readText())
        assertEquals("slot 1", save.readText())
        assertFalse(File(a.cacheDir, "backup").exists())

        // Confirming the success dialog relaunches MainActivity. The recorded intent is replayed
        // in a fresh activity, which must list the restored game again.
        latestDialog().press(WhichButton.POSITIVE)
        val restart = shadowOf(a).nextStartedActivity
        assertEquals(MainActivity::class.java.name, restart.component!!.className)
        val again = Robolectric.buildActivity(MainActivity::class.java, restart).setup().get()
        waitFor { again.shownTitles() == listOf("Test") }
    }

    @Test
    fun restoringAFileThatIsNoBackupEndsInTheFailureDialog() {
        val bad = File(backups, "bad.joiback").apply { writeText("not a zip") }
        val a = startMain()
        restore(a, bad)
        waitFor { latestDialog().text().contains(a.getString(R.string.restore_failure)) }
    }
}

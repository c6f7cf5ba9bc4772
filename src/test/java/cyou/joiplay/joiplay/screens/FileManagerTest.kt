/*
 * Runs FileManagerActivity on a temporary game folder and checks its list, folder creation, back
 * navigation and a failed import. The helpers read the list from the adapter's entries and fire
 * toolbar menu items directly. Each helper drains the main looper, so dialogs are shown before the
 * next step.
 */
package cyou.joiplay.joiplay.screens

import android.content.Intent
import android.net.Uri
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.input.getInputField
import cyou.joiplay.joiplay.R
import cyou.joiplay.joiplay.activities.FileManagerActivity
import cyou.joiplay.joiplay.library.AddGameTest
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FileManagerTest {
    @get:Rule val tmp = TemporaryFolder()

    @Before
    fun setUp() = freshConfig()

    /**
     * Keys of the adapter's entries in display order; the assertions below expect folders first,
     * each group sorted by name.
     */
    private fun FileManagerActivity.names() = (findViewById<RecyclerView>(R.id.fileManagerList).adapter as cyou.joiplay.joiplay.adapters.FileManagerAdapter).entries.keys.toList()

    private fun FileManagerActivity.menu(id: Int) {
        findViewById<androidx.appcompat.widget.Toolbar>(R.id.fileManagerToolbar).menu.performIdentifierAction(id, 0)
        idle()
    }

    private fun FileManagerActivity.newFolder(name: String) {
        menu(R.id.fileManagerNewFolder)
        latestDialog().getInputField().setText(name)
        latestDialog().press(WhichButton.POSITIVE)
    }

    @Test
    fun importThatCannotBeCopiedClosesTheProgressAndShowsTheFailure() {
        // The gameFolder extra sets the root that the manager lists and, as the second test shows,
        // does not leave.
        val a = Robolectric.buildActivity(FileManagerActivity::class.java, Intent().putExtra("gameFolder", tmp.newFolder("game").path)).setup().get()
        idle()
        // a documents app that names its document notes.txt and opens none
        Robolectric.setupContentProvider(AddGameTest.DocumentsApp::class.java, "unreadable")
        AddGameTest.DocumentsApp.file = "notes.txt"
        a.menu(R.id.fileManagerImport)
        a.pick(Uri.parse("content://unreadable/document/1"))
        waitFor { latestDialog().text().contains(a.getString(R.string.operation_is_failed)) }
    }

    @Test
    fun foldersAreCreatedInsideOnlyAndBackStopsAtTheRoot() {
        val root = tmp.newFolder("game")
        File(root, "b.txt").writeText("b")
        File(root, "a").mkdir()
        val a = Robolectric.buildActivity(FileManagerActivity::class.java, Intent().putExtra("gameFolder", root.path)).setup().get()
        idle()
        assertEquals(listOf("a", "b.txt"), a.names())

        a.newFolder("www")
        assertTrue(File(root, "www").isDirectory)
        assertEquals(listOf("a", "www", "b.txt"), a.names())
        // This name climbs out of the root. Nothing may appear beside the root, and a failure
        // dialog must show.
        a.newFolder("../escape")
        assertFalse(File(root.parentFile, "escape").exists())
        assertTrue(latestDialog().text().contains(a.getString(R.string.operation_is_failed)))

        // Position 1 is www, since the list reads a, www, b.txt. The new folder is empty, so the
        // list clears.
        a.findViewById<RecyclerView>(R.id.fileManagerList).findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        waitFor { a.names() == emptyList<String>() }
        assertEquals(File(root, "www").absolutePath, a.adapter!!.currentDir!!.absolutePath)
        a.onBackPressed()
        idle()
        assertEquals(root.absolutePath, a.adapter!!.currentDir!!.absolutePath)
        // At the root, back neither moves up nor finishes the activity.
        a.onBackPressed()
        idle()
        assertEquals(root.absolutePath, a.adapter!!.currentDir!!.absolutePath)
        assertFalse(a.isFinishing)
    }
}

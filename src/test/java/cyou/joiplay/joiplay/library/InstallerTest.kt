/*
 * Covers two installer routes: an .rga zip imported from the add menu, extracted into a gamesDir
 * folder named after the id in its game.cfg, and a .jgp package whose manifest.json drives
 * InstallerActivity. The package tests differ only in how the installer is reached: from the menu,
 * from a file URI opened with the app, or from a Downloads documents URI. They share install,
 * which checks the started intent, runs the installer, presses Install and reads the saved game
 * back. One test feeds a package whose entry climbs out of its folder and checks that both failure
 * messages show and nothing is written.
 */
package cyou.joiplay.joiplay.library

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ProviderInfo
import android.net.Uri
import android.provider.DocumentsContract
import android.view.View
import com.afollestad.materialdialogs.WhichButton
import cyou.joiplay.joiplay.JoiPlay
import cyou.joiplay.joiplay.R
import cyou.joiplay.joiplay.activities.MainActivity
import cyou.joiplay.joiplay.installer.InstallerActivity
import cyou.joiplay.joiplay.screens.chooserTap
import cyou.joiplay.joiplay.screens.latestDialog
import cyou.joiplay.joiplay.screens.press
import cyou.joiplay.joiplay.utilities.putString
import java.io.File
import androidx.core.widget.doAfterTextChanged
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Games from .rga files and from .jgp packages. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class InstallerTest {

    @Before
    fun setUp() {
        // Storage permissions are granted and defFolder points at downloads, where zip writes
        // every input.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        JoiPlay.settings.app.putString("defFolder", downloads.path)
    }

    private fun zip(name: String, vararg entries: Pair<String, String>) = File(downloads, name).apply { writeBytes(zipBytes(*entries)) }

    /**
     * Opens the add menu, picks menuItem, taps file in the chooser and confirms it; both the rga
     * and package routes begin this way.
     */
    private fun choose(activity: MainActivity, menuItem: Int, file: File) {
        shadowOf(activity).clickMenuItem(R.id.actionbar_add)
        shadowOf(activity).clickMenuItem(menuItem)
        chooserTap(file)
        latestDialog().press(WhichButton.POSITIVE)
    }

    @Test
    fun importedRgaIsExtractedSavedAndShown() {
        // game.cfg is key=value lines; title, id, type, version and the folder are checked after
        // saving, and the id names the game's folder under gamesDir.
        val rga = zip("game.rga", "game.cfg" to "title=Rga Quest\nid=rgaquest\nexecFile=index.html\ntype=html\nversion=2.0", "index.html" to "<html/>")
        val activity = startLibrary()

        choose(activity, R.id.add_fab_import_rga, rga)
        // Waits on the titles shown on screen, so the check covers display as well as saving.
        waitFor { activity.shownTitles() == listOf("Rga Quest") }

        val game = savedGames().single { it.id == "rgaquest" }
        assertEquals(listOf("html", "2.0", File(gamesDir, "rgaquest").path), listOf(game.type, game.version, game.folder))
        assertEquals("<html/>", File(gamesDir, "rgaquest/index.html").readText())
    }

    /**
     * Shared by every package test: id pkg1 names the install folder, name is the title in the
     * installer messages, and executable becomes execFile.
     */
    private val manifest = """{"id":"pkg1","name":"Packaged","version":"1.1","description":"d","icon":"icon.png","executable":"index.html","type":"html"}"""

    /** Runs the installer the app started for the package at [data] and presses Install. */
    private fun install(started: Intent, data: Uri) {
        // The app must start InstallerActivity by class name with the package URI as its data,
        // unchanged.
        assertEquals(InstallerActivity::class.java.name to data, started.component!!.className to started.data)
        val installer = Robolectric.buildActivity(InstallerActivity::class.java, started).setup().get()
        // The Install button becomes visible only after some delay, so it is waited for before the
        // confirmation text is checked.
        waitFor { installer.installButton.visibility == View.VISIBLE }
        assertEquals(installer.getString(R.string.install_confirmation, "Packaged"), installer.messageTextView.text.toString())
        installer.installButton.performClick()
        // Success is recognised by the package-installed message with the manifest name.
        waitFor { installer.messageTextView.text.toString() == installer.getString(R.string.package_installed, "Packaged") }
        val game = savedGames().single { it.id == "pkg1" }
        assertEquals(listOf("Packaged", "html", "index.html", File(gamesDir, "pkg1").path), listOf(game.title, game.type, game.execFile, game.folder))
        assertEquals("<html/>", File(gamesDir, "pkg1/index.html").readText())
    }

    @Test
    fun packageChosenFromMenuIsInstalled() {
        val jgp = zip("game.jgp", "manifest.json" to manifest, "icon.png" to "png", "index.html" to "<html/>")
        val activity = startLibrary()

        choose(activity, R.id.add_fab_install_package, jgp)
        // The menu route makes the library start the installer, so its next started intent goes to
        // install with the file URI.
        install(shadowOf(activity).nextStartedActivity, Uri.fromFile(jgp))
    }

    @Test
    fun packageWithAnEntryClimbingOutShowsTheInstallersErrorAndWritesNothingOutside() {
        // ../outside.txt would resolve one level above the pkg1 folder, into gamesDir itself,
        // which the last assertion checks.
        val jgp = zip("bad.jgp", "manifest.json" to manifest, "icon.png" to "png", "../outside.txt" to "x")
        val activity = startLibrary()
        choose(activity, R.id.add_fab_install_package, jgp)
        val installer = Robolectric.buildActivity(InstallerActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        waitFor { installer.installButton.visibility == View.VISIBLE }

        val shown = mutableListOf<String>()
        // Every text the message view takes is recorded, since the final text alone would show
        // only one of the two messages.
        installer.messageTextView.doAfterTextChanged { shown += it.toString() }
        installer.installButton.performClick()

        // the error and the failure handler's clean-up message come in either order
        waitFor { shown.containsAll(listOf(installer.getString(R.string.invalid_file), installer.getString(R.string.package_not_installed))) }
        // Neither the escaped file nor the install folder exists afterwards.
        assertFalse(File(gamesDir, "outside.txt").exists() || File(gamesDir, "pkg1").exists())
    }

    @Test
    fun packageOpenedWithTheAppIsInstalled() {
        val jgp = zip("opened.jgp", "manifest.json" to manifest, "icon.png" to "png", "index.html" to "<html/>")
        startLibrary()
        // A second MainActivity is built with an ACTION_VIEW intent for the file, as when a
        // package is opened with the app.
        val activity = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.fromFile(jgp))).setup().get()

        // the start also asks for the notification permission
        install(generateSequence { shadowOf(activity).nextStartedActivity }.first { it.component != null }, Uri.fromFile(jgp))
    }

    @Test
    fun packageOpenedFromTheDownloadsAppIsInstalled() {
        val jgp = zip("downloaded.jgp", "manifest.json" to manifest, "icon.png" to "png", "index.html" to "<html/>")
        startLibrary()
        // the Downloads app's documents provider, whose ids on newer systems are not plain numbers
        val app = RuntimeEnvironment.getApplication()
        val authority = "com.android.providers.downloads.documents"
        // The provider is registered under the Downloads authority and given the jgp path to
        // serve, and the package manager also lists it as a documents provider so the URI resolves
        // to it.
        Robolectric.setupContentProvider(AddGameTest.DocumentsApp::class.java, authority)
        AddGameTest.DocumentsApp.file = jgp.path
        shadowOf(app.packageManager).addOrUpdateProvider(ProviderInfo().also { it.authority = authority; it.packageName = app.packageName; it.name = AddGameTest.DocumentsApp::class.java.name })
        shadowOf(app.packageManager).addIntentFilterForProvider(ComponentName(app, AddGameTest.DocumentsApp::class.java), IntentFilter(DocumentsContract.PROVIDER_INTERFACE))
        // msf:12 is a document id that is not a plain number, and install checks the installer
        // receives this content URI as is.
        val uri = DocumentsContract.buildDocumentUri(authority, "msf:12")
        val activity = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_VIEW, uri)).setup().get()

        // generateSequence stops at the first null; first skips started intents with no component
        // and throws if none has one.
        install(generateSequence { shadowOf(activity).nextStartedActivity }.first { it.component != null }, uri)
    }
}

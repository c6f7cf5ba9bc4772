/*
 * Exercises the app's online features against a local BackendServer started before each test. The
 * features are the hub web view and its link handling, the plugin update check that posts
 * notifications, and background work that saves the game map and reports newer game versions.
 * Notifications are read from Robolectric's notification manager, filtered by channel to those
 * carrying a tap intent. Each tap is replayed by building the target activity from the intent
 * saved in its PendingIntent. The game-update test first resets the WorkManager and
 * androidx.startup singletons, which otherwise stay bound to an earlier test's application.
 */
package cyou.joiplay.joiplay.hub

import cyou.joiplay.joiplay.screens.await
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Build
import android.widget.TextView
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import backend.BackendServer
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import cyou.joiplay.commons.models.Game
import cyou.joiplay.joiplay.JoiPlay
import cyou.joiplay.joiplay.R
import cyou.joiplay.joiplay.activities.MainActivity
import cyou.joiplay.joiplay.activities.UpdateActivity
import cyou.joiplay.joiplay.models.GameMap
import cyou.joiplay.joiplay.notification.GameUpdateWorker
import cyou.joiplay.joiplay.services.UpdateService
import cyou.joiplay.joiplay.utilities.LauncherUtils
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class OnlineTest {
    private lateinit var server: BackendServer
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Only notifications with a content intent count, so every result has a tap to replay.
     */
    private fun notifications(channel: String): List<Notification> =
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.filter { it.channelId == channel && it.contentIntent != null }

    @Before fun start() { server = BackendServer().start() }
    @After fun stop() = server.stop()


    /**
     * Blocking call whose body is read fully into a string. A missing body throws.
     */
    private fun call(request: Request.Builder) = OkHttpClient().newCall(request.build()).execute().body!!.string()

    @Test
    fun hubLinkVerifiesTheAccountAndSendsTheDeviceProfile() {
        val activity = Robolectric.buildActivity(HubActivity::class.java).setup().get()
        val web = activity.hubWebView
        // The hub opens the backend's games page, taken from the running server's address.
        assertEquals(server.address + "/app/games.html", shadowOf(web).lastLoadedUrl)
        assertEquals("JoiPlay/120023", web.settings.userAgentString)
        val page = call(Request.Builder().url(server.address + "/app/register").post(FormBody.Builder().add("email", "a@b.test").build()))
        // The register page's first href is the verification link. HTML escapes its ampersands, so
        // they are restored before the link goes to the client.
        val link = Regex("href=\"([^\"]+)\"").find(page)!!.groupValues[1].replace("&amp;", "&")
        val client = shadowOf(web).webViewClient

        // true means the client takes the link over instead of loading it. Verification then runs
        // and ends in a dialog.
        assertTrue(client.shouldOverrideUrlLoading(web, link))
        val dialog = await { (ShadowDialog.getLatestDialog() as? MaterialDialog)?.takeIf { it.isShowing } }
        assertEquals("Account is verified.", dialog.findViewById<TextView>(com.afollestad.materialdialogs.R.id.md_text_message).text.toString())
        // Confirming the dialog sends this device's profile. The backend's device map is polled
        // until an entry appears, and its model must equal Build.MODEL.
        dialog.getActionButton(WhichButton.POSITIVE).performClick()
        val device = await { server.devices.values.firstOrNull()?.firstOrNull() }
        assertEquals(Build.MODEL, device["model"]!!.jsonPrimitive.content)

        // Any other link is taken over too and handed to an outside activity as a view intent
        // carrying that address.
        assertTrue(client.shouldOverrideUrlLoading(web, "https://elsewhere.example/page"))
        assertEquals("https://elsewhere.example/page", shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun hubLinkAnsweredWithAPageShowsTheFailureWithoutCrashing() {
        val page = pageServer()
        try {
            val activity = Robolectric.buildActivity(HubActivity::class.java).setup().get()
            val (message, crashes) = uncaught {
                // A joihub verify link with a token. pageServer makes the answer HTML, so the
                // failure message must show with no crash.
                assertTrue(shadowOf(activity.hubWebView).webViewClient.shouldOverrideUrlLoading(activity.hubWebView, "joihub://127.0.0.1/verify?action=verify&token=t"))
                await { (ShadowDialog.getLatestDialog() as? MaterialDialog)?.takeIf { it.isShowing } }.findViewById<TextView>(com.afollestad.materialdialogs.R.id.md_text_message).text.toString()
            }
            assertEquals("Verification is failed. Please try again later." to emptyList<Throwable>(), message to crashes)
        } finally {
            page.stop(0)
        }
    }

    /**
     * Registers a package with the given version code in Robolectric's package manager, as if
     * installed.
     */
    private fun install(id: String, versionCode: Int) = shadowOf(app.packageManager).installPackage(PackageInfo().apply {
        packageName = id
        @Suppress("DEPRECATION")
        this.versionCode = versionCode
        applicationInfo = ApplicationInfo().apply { packageName = id }
    })

    @Test
    fun updateCheckNotifiesAnOlderInstalledPackageOnlyAndTheTapShowsTheUpdate() {
        // Replaces the backend's version list: Ren'Py at versionInt 20, RPG Maker at 10, and the
        // app's own package.
        call(Request.Builder().url(server.address + "/assets/json/version.json").put(("""[
            {"id":"cyou.joiplay.renpy","name":"Ren'Py","version":"2.0","versionInt":20,"changelog":"Faster.","url":"https://plugins.example/renpy"},
            {"id":"cyou.joiplay.rpgmaker","name":"RPG Maker","version":"1.0","versionInt":10,"changelog":"","url":"https://plugins.example/rpgmaker"},
            {"id":"${app.packageName}","name":"App","version":"1.20.023-patreon","versionInt":120023,"changelog":"","url":"https://updates.example/app"}]""").toRequestBody()))
        // Ren'Py is installed at 19, below 20, while RPG Maker is installed at exactly 10. Only
        // Ren'Py is behind, hence the single notification expected.
        install("cyou.joiplay.renpy", 19)
        install("cyou.joiplay.rpgmaker", 10)

        // Creating the service starts the check, and the test waits until something shows on the
        // JoiPlay.Update channel.
        Robolectric.buildService(UpdateService::class.java).create()
        val posted = await { notifications("JoiPlay.Update").takeIf { it.isNotEmpty() } }
        assertEquals(1, posted.size)

        // The tap opens the update screen, whose message is filled from the entry's name and
        // version and whose download button opens the entry's url.
        val activity = Robolectric.buildActivity(UpdateActivity::class.java, shadowOf(posted[0].contentIntent).savedIntent).setup().get()
        assertEquals(activity.getString(R.string.app_update_message, "Ren'Py", "2.0"), activity.messageTextView.text.toString())
        assertEquals("Faster.", activity.changelogTextView.text.toString())
        activity.downloadButton.performClick()
        assertEquals("https://plugins.example/renpy", shadowOf(activity).nextStartedActivity.dataString)
    }

    /** WorkManager and androidx.startup keep their instances for the process; an earlier test's are bound to its application. */
    private fun freshWorkManager() {
        // Clears WorkManager's static instances and AppInitializer's instance by reflection.
        // Setting up the startup provider again then initializes them for this test's application.
        for (name in listOf("sDelegatedInstance", "sDefaultInstance")) WorkManagerImpl::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        AppInitializer::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        Robolectric.setupContentProvider(InitializationProvider::class.java, "${app.packageName}.androidx-startup")
    }

    @Test
    fun gameMapIsSavedInTheBackgroundAndNewerGameVersionsNotifyUntilIgnoredAndTheTapOpensTheLink() {
        freshWorkManager()
        val game = Game("Sample Quest", "sample-quest", app.filesDir.absolutePath, version = "0.9", type = "html")
        // Assigning gameMap makes the app save games.json in the background, so the file is polled
        // until it holds the game id.
        JoiPlay.gameMap = GameMap(linkedMapOf(game.id to game))
        await { File(JoiPlay.configurationDir, "games.json").takeIf { it.exists() && it.readText().contains("sample-quest") } }

        LauncherUtils.scheduleNotifications(app)
        val posted = await { notifications("JoiPlay.GameUpdate").firstOrNull() }
        val tap = shadowOf(posted.contentIntent).savedIntent
        // The tap carries id 1 and version 1.0, reported for a game listed at 0.9.
        assertEquals(listOf(1, "1.0"), listOf(tap.getIntExtra("id", 0), tap.getStringExtra("version")))

        // The notification's first action ignores the update: it must write update-ignore.json and
        // clear the notification.
        posted.actions[0].actionIntent.send()
        await { File(app.filesDir, "update-ignore.json").takeIf { it.exists() } }
        assertTrue(notifications("JoiPlay.GameUpdate").isEmpty())
        // Running the worker once more must not post again after the ignore.
        val again = OneTimeWorkRequest.from(GameUpdateWorker::class.java)
        WorkManager.getInstance(app).enqueue(again)
        await { WorkManager.getInstance(app).getWorkInfoById(again.id).get()?.state?.takeIf { it.isFinished } }
        assertTrue(notifications("JoiPlay.GameUpdate").isEmpty())

        // The tap reaches the running main screen, which opens the game's link.
        shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS")
        // newIntent hands the tap to an already running main screen, which starts a view intent
        // for the game's page.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().newIntent(tap).get()
        val view = shadowOf(main).nextStartedActivity
        assertEquals(listOf(Intent.ACTION_VIEW, "https://games.example/sample-quest"), listOf(view.action, view.dataString))
    }
}

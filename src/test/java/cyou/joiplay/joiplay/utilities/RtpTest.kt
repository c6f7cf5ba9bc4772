/*
 * Checks the RTP helper under Robolectric with a plain Application. The cases are a failed
 * extraction, a successful one, and the download offer for an XP game without its RTP. Each case
 * ends in a MaterialDialog. awaitDialogMessage idles the looper until a dialog other than the
 * progress one shows, then reads its message. Extraction runs on other threads, so the waiting
 * uses real time.
 */
package cyou.joiplay.joiplay.utilities

import android.app.Application
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.afollestad.materialdialogs.MaterialDialog
import cyou.joiplay.joiplay.R
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import com.afollestad.materialdialogs.actions.getActionButton
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import uk.co.armedpineapple.innoextract.service.ExtractService

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RtpTest {
  @get:Rule val tmp = TemporaryFolder()

  private fun activity(): AppCompatActivity {
    val controller = Robolectric.buildActivity(AppCompatActivity::class.java)
    // The theme is set before setup creates the activity, so dialogs built on it inflate with the
    // app's theme.
    controller.get().setTheme(R.style.AppTheme)
    return controller.setup().get()
  }

  /** Idles the main looper until a dialog other than [than] is shown, and returns its message. */
  private fun awaitDialogMessage(than: MaterialDialog?): String {
    val end = System.currentTimeMillis() + 20000
    while (System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idle()
      val dialog = ShadowDialog.getLatestDialog()
      // Compared by identity, so the progress dialog is skipped while it is still the latest one.
      if (dialog is MaterialDialog && dialog !== than) {
        return dialog.findViewById<TextView>(com.afollestad.materialdialogs.R.id.md_text_message).text.toString()
      }
      Thread.sleep(50)
    }
    throw AssertionError("no dialog")
  }

  @Test
  fun fileThatIsNotAnInstallerEndsInFailureDialog() {
    val activity = activity()
    val rtp = RTP(activity, "rpgmxp")
    // Named like an installer but holding plain text, so extraction must fail.
    val setup = tmp.newFile("xp_rtp104e.exe").apply { writeText("not an Inno Setup installer") }
    val progressDialog = MaterialDialog(activity).message(R.string.rtp_extracting)
    progressDialog.show()

    val service = Robolectric.setupService(ExtractService::class.java)
    // The callback gets the progress dialog, the RTP and the setup file, and shows the result
    // dialog when the service finishes.
    service.extract(setup, File(rtp.getRtpPath()), RtpExtractCallback(progressDialog, "", rtp, setup))

    assertEquals(activity.getString(R.string.rtp_not_extracted), awaitDialogMessage(progressDialog))
    assertFalse(rtp.isExtracted())
  }

  @Test
  fun mkxpGetsOnlyTheSoundFont() {
    val activity = activity()
    val rtp = RTP(activity, "mkxp-z")
    // For mkxp-z the dialog leads to sf.sf2 being copied from the assets to app/sf.sf2 under the
    // RTP path. The latest dialog right after this call is the progress one.
    rtp.showRtpDialog()
    val progressDialog = ShadowDialog.getLatestDialog() as MaterialDialog

    assertEquals(activity.getString(R.string.rtp_extracted), awaitDialogMessage(progressDialog))
    val soundFont = File(rtp.getRtpPath() + "/app/sf.sf2")
    assertArrayEquals(activity.assets.open("sf.sf2").readBytes(), soundFont.readBytes())
  }

  @Test
  fun mkxpSoundFontThatCannotBeWrittenEndsInFailureDialog() {
    val activity = activity()
    val rtp = RTP(activity, "mkxp-z")
    // a file stands where the sound font's folder would be made
    File(rtp.getRtpPath()).apply { parentFile!!.mkdirs(); writeText("") }
    // The RTP path already exists as a file, so the folder for the sound font cannot be made and
    // the result is the failure message.
    rtp.showRtpDialog()
    val progressDialog = ShadowDialog.getLatestDialog() as MaterialDialog

    assertEquals(activity.getString(R.string.rtp_not_extracted), awaitDialogMessage(progressDialog))
  }

  @Test
  fun xpGameWithoutRtpIsOfferedTheRtpDownload() {
    val activity = activity()
    cyou.joiplay.joiplay.JoiPlay.appContext = activity.application
    cyou.joiplay.joiplay.JoiPlay.settings = cyou.joiplay.joiplay.models.SettingsFactory.loadDefault()
    // An rpgmxp game in an empty folder, so no RTP is present.
    LauncherUtils.launchGame(activity, cyou.joiplay.commons.models.Game("XP", "xp", tmp.newFolder("xp").absolutePath, type = "rpgmxp"))
    shadowOf(Looper.getMainLooper()).idle()

    // Nothing is launched; the RTP dialog shows instead.
    assertNull(shadowOf(activity).nextStartedActivity)
    val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
    assertEquals(activity.getString(R.string.rtp_dialog_message, "RPG Maker XP"), dialog.findViewById<TextView>(com.afollestad.materialdialogs.R.id.md_text_message).text.toString())
    dialog.getActionButton(com.afollestad.materialdialogs.WhichButton.POSITIVE).performClick()
    // The positive button opens the RTP download page through a view intent started on the
    // application.
    assertEquals("https://www.rpgmakerweb.com/run-time-package", shadowOf(activity.application).nextStartedActivity.dataString)
  }
}

/*
 * Reports the end of a sound font extraction on the main looper. It dismisses the progress dialog,
 * then shows the extracted dialog when the throwable is null and the failure dialog otherwise.
 */
package cyou.joiplay.joiplay.utilities

import android.os.Handler
import android.os.Looper
import com.afollestad.materialdialogs.MaterialDialog

internal class ExtractSoundFontCallback(private val progressDialog: MaterialDialog, private val owner: RTP) :
    (Throwable?) -> Unit {
    override fun invoke(s: Throwable?) {
        Handler(Looper.getMainLooper()).post {
            progressDialog.dismiss()
            if (s == null) {
                RTP.showExtractedDialog(owner)
            } else {
                RTP.showNotExtractedDialog(owner)
            }
        }
    }
}

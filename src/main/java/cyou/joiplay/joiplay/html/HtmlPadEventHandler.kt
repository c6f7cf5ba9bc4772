/*
 * Connects JoiPad callbacks to the player's game web view. Key releases become key-up events, the
 * toggle mutes or restores game audio, and finish closes the activity. gameWebView chooses the web
 * view by activity type and casts every activity that is not an HTMLActivity to TyranoActivity.
 */
package cyou.joiplay.joiplay.html

import android.app.Activity
import android.view.KeyEvent
import android.webkit.WebView
import cyou.joiplay.joipad.JoiPad

class HtmlPadEventHandler(
    private val activity: Activity,
) : JoiPad.KeyReleaseListener,
    JoiPad.ToggleListener, JoiPad.FinishListener {
    override fun onKeyRelease(keyCode: Int) {
        activity.gameWebView.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, keyCode))
    }

    override fun onToggle(isChecked: Boolean) {
        // Only an HTMLActivity running rpgmmv or rpgmmz reacts to the toggle. The try/catch inside
        // each script keeps a missing game object from raising an error in the page.
        if((activity as? HTMLActivity)?.engineType == "rpgmmv"){
            if (isChecked){
                activity.gameWebView.evaluateJavascript("try { WebAudio.setMasterVolume(1.0); Graphics.setVideoVolume(1.0); } catch(e) { }", null);
            } else {
                activity.gameWebView.evaluateJavascript("try { WebAudio.setMasterVolume(0.0); Graphics.setVideoVolume(0.0); } catch(e) { }", null);
            }
        } else if ((activity as? HTMLActivity)?.engineType == "rpgmmz"){
            if (isChecked){
                activity.gameWebView.evaluateJavascript("try { WebAudio.setMasterVolume(1.0); Video.setVolume(1.0); } catch(e) { }", null);
            } else {
                activity.gameWebView.evaluateJavascript("try { WebAudio.setMasterVolume(0.0); Video.setVolume(0.0); } catch(e) { }", null);
            }
        }
    }

    override fun onFinish() {
        activity.finish()
    }
}

/** The game view of the HTML or Tyrano player the pad handlers serve. */
internal val Activity.gameWebView: WebView
    get() = if (this is HTMLActivity) webview else (this as TyranoActivity).webview

/*
 * Flips the host's sound flag on each click, swaps the button's icon to match, and passes the new
 * flag to the sound controller.
 */
package ui.input;

import android.view.View;

import cyou.joiplay.joipad.JoiPad;
import cyou.joiplay.joipad.R;
import cyou.joiplay.joipad.view.GamePadButton;

public final class SoundToggleListener implements View.OnClickListener {
    public final JoiPad host;
    public final GamePadButton button;

    public SoundToggleListener(JoiPad host, GamePadButton button) {
        this.host = host;
        this.button = button;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        JoiPad joiPad = this.host;
        boolean enabled = !joiPad.soundEnabled;
        joiPad.soundEnabled = enabled;
        GamePadButton gamePadButton = this.button;
        if (enabled) {
            gamePadButton.setForegroundDrawableResource(R.drawable.sound_on);
        } else {
            gamePadButton.setForegroundDrawableResource(R.drawable.sound_off);
        }
        // The controller gets the value only after the flag and icon are updated. For example, a
        // click while on sets soundEnabled to false, shows sound_off, then calls
        // setSoundEnabled(false).
        joiPad.soundController.setSoundEnabled(joiPad.soundEnabled);
    }
}

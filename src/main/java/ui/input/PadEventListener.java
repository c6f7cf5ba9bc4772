/*
 * Handles presses from either a GamePadButton or a PadControl by restarting the host's screen
 * timeout and passing the key code to the host's press sender; no release is sent from here.
 */
package ui.input;

import cyou.joiplay.joipad.ScreenTimeout;

import controls.PadControl;
import cyou.joiplay.joipad.JoiPad;
import cyou.joiplay.joipad.view.GamePadButton;

public final class PadEventListener implements GamePadButton.ButtonPressListener, PadControl.PressListener {
    public final int listenerType;
    public final JoiPad host;

    public PadEventListener(JoiPad host, int listenerType) {
        this.listenerType = listenerType;
        this.host = host;
    }

    @Override // cyou.joiplay.joipad.view.GamePadButton.ButtonPressListener, controls.PadControl.PressListener
    public final void onPadPressed(int keyCode) {
        JoiPad joiPad = this.host;
        // Both branches run the same steps, so any listenerType value gives the same result.
        switch (this.listenerType) {
            case 0:
                // The reset happens before the press and is skipped when no tracker is set.
                ScreenTimeout tracker = joiPad.touchTracker;
                if (tracker != null) {
                    tracker.reset();
                }
                joiPad.pressSender.press(keyCode);
                return;
            default:
                ScreenTimeout padTracker = joiPad.touchTracker;
                if (padTracker != null) {
                    padTracker.reset();
                }
                joiPad.pressSender.press(keyCode);
                return;
        }
    }
}

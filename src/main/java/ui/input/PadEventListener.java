package ui.input;

import com.google.android.gms.measurement.internal.z6_2;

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

    /**
     * Both listenerType values behave the same: notify the tracker if present, then send the
     * press. The tracker is read from the host on each call, so it may be null.
     */
    @Override // cyou.joiplay.joipad.view.GamePadButton.ButtonPressListener, controls.PadControl.PressListener
    public final void onPadPressed(int keyCode) {
        JoiPad joiPad = this.host;
        switch (this.listenerType) {
            case 0:
                z6_2 tracker = joiPad.touchTracker;
                if (tracker != null) {
                    tracker.a();
                }
                joiPad.pressSender.press(keyCode);
                return;
            default:
                z6_2 padTracker = joiPad.touchTracker;
                if (padTracker != null) {
                    padTracker.a();
                }
                joiPad.pressSender.press(keyCode);
                return;
        }
    }
}

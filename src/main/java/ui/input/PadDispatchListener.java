/*
 * Adapts gamepad button callbacks to the host: a press goes to pressSender and a release to
 * releaseSender, each with the same key code it received.
 */
package ui.input;

import cyou.joiplay.joipad.JoiPad;
import cyou.joiplay.joipad.view.GamePadButton;

public final class PadDispatchListener implements GamePadButton.ButtonReleaseListener, GamePadButton.ButtonPressListener {
    public final int listenerType;
    public final JoiPad host;

    public PadDispatchListener(JoiPad host, int listenerType) {
        this.listenerType = listenerType;
        this.host = host;
    }

    @Override // cyou.joiplay.joipad.view.GamePadButton.ButtonReleaseListener
    public final void onPadReleased(int keyCode) {
        // Both listenerType values release the key the same way, and onPadPressed ignores the type
        // entirely, so the type changes no behavior here.
        switch (this.listenerType) {
            case 0:
                this.host.releaseSender.release(keyCode);
                return;
            default:
                this.host.releaseSender.release(keyCode);
                return;
        }
    }

    @Override // cyou.joiplay.joipad.view.GamePadButton.ButtonPressListener
    public final void onPadPressed(int keyCode) {
        this.host.pressSender.press(keyCode);
    }
}

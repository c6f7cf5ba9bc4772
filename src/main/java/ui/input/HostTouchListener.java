/*
 * Restarts the host's screen timeout on any touch of the view, without consuming the event.
 */
package ui.input;

import android.view.MotionEvent;
import android.view.View;

import cyou.joiplay.joipad.ScreenTimeout;

import cyou.joiplay.joipad.JoiPad;

public final class HostTouchListener implements View.OnTouchListener {
    public final JoiPad host;

    public HostTouchListener(JoiPad host) {
        this.host = host;
    }

    @Override // android.view.View.OnTouchListener
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        // The tracker may be null, in which case nothing is reset; either way, false lets the view
        // handle the touch itself.
        ScreenTimeout tracker = this.host.touchTracker;
        if (tracker != null) {
            tracker.reset();
            return false;
        }
        return false;
    }
}

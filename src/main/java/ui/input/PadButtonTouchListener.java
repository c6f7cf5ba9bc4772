/*
 * Turns raw touches on a pad button into key presses and releases through the host's senders. The
 * constructor chosen sets the mode. Type 0 drives a GamePadButton that sends page up and toggles a
 * color-filter highlight on each press. Type 1 sends the integer key of a map entry for a plain
 * Button. Both modes reset the host's screen timeout on every event and play the touch animation.
 */
package ui.input;

import android.content.Context;
import android.graphics.ColorFilter;
import android.graphics.PorterDuffColorFilter;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;

import cyou.joiplay.joipad.ScreenTimeout;

import cyou.joiplay.joipad.JoiPad;
import cyou.joiplay.joipad.R;
import cyou.joiplay.joipad.view.GamePadButton;

import java.util.Map;

public final class PadButtonTouchListener implements View.OnTouchListener {
    public final int listenerType;
    public final JoiPad host;
    /**
     * The two modes share fields: button holds the GamePadButton or the map entry, and filter
     * holds the color filter or the Button.
     */
    public final Object button;
    public final Object filter;
    public final Context context;

    public PadButtonTouchListener(JoiPad joiPad, GamePadButton gamePadButton, PorterDuffColorFilter colorFilter, Context context) {
        this.listenerType = 0;
        this.host = joiPad;
        this.button = gamePadButton;
        this.filter = colorFilter;
        this.context = context;
    }

    @Override // android.view.View.OnTouchListener
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        Object buttonObject = this.button;
        Context context = this.context;
        Object filterObject = this.filter;
        JoiPad joiPad = this.host;
        switch (this.listenerType) {
            case 0:
                GamePadButton gamePadButton = (GamePadButton) buttonObject;
                ColorFilter colorFilter = (ColorFilter) filterObject;
                ScreenTimeout tracker = joiPad.touchTracker;
                if (tracker != null) {
                    tracker.reset();
                }
                int action = motionEvent.getAction();
                // UP and CANCEL both release, so a cancelled gesture never leaves the key held.
                // MOVE sends nothing.
                if (action != MotionEvent.ACTION_DOWN) {
                    if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                        joiPad.releaseSender.release(KeyEvent.KEYCODE_PAGE_UP);
                    }
                } else {
                    joiPad.pressSender.press(KeyEvent.KEYCODE_PAGE_UP);
                    // The highlight flips on each press rather than following the hold. The first
                    // press applies the filter and sets highlighted to true; the next clears it
                    // and sets it false.
                    if (joiPad.highlighted) {
                        gamePadButton.getDrawable().setColorFilter(null);
                    } else {
                        gamePadButton.getDrawable().setColorFilter(colorFilter);
                    }
                    gamePadButton.invalidate();
                    joiPad.highlighted = !joiPad.highlighted;
                }
                // The animation restarts on every event that reaches this line, including MOVE,
                // not only on press.
                gamePadButton.startAnimation(AnimationUtils.loadAnimation(context, R.anim.button_touch));
                // Returning true consumes the event, so the view keeps getting the rest of the
                // gesture and its own touch handling does not run.
                return true;
            default:
                Map.Entry entry = (Map.Entry) buttonObject;
                Button button = (Button) filterObject;
                ScreenTimeout entryTracker = joiPad.touchTracker;
                if (entryTracker != null) {
                    entryTracker.reset();
                }
                int entryAction = motionEvent.getAction();
                if (entryAction != MotionEvent.ACTION_DOWN) {
                    if (entryAction == MotionEvent.ACTION_UP || entryAction == MotionEvent.ACTION_CANCEL) {
                        // The entry's key must be an Integer key code, or the cast throws
                        // ClassCastException; press and release use the same key.
                        joiPad.releaseSender.release((Integer) entry.getKey());
                    }
                } else {
                    joiPad.pressSender.press((Integer) entry.getKey());
                }
                button.startAnimation(AnimationUtils.loadAnimation(context, R.anim.button_touch));
                return true;
        }
    }

    /**
     * The entry goes into button and the Button into filter, matching the casts in the type 1
     * branch of onTouch.
     */
    public PadButtonTouchListener(JoiPad joiPad, Map.Entry entry, Context context, Button button) {
        this.listenerType = 1;
        this.host = joiPad;
        this.button = entry;
        this.context = context;
        this.filter = button;
    }
}

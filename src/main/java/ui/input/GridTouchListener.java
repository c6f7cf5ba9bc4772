/*
 * Passes each touch, with its callback and slot, to ViewUtils.handleGridTouch, fixing the movement
 * axis to X.
 */
package ui.input;

import android.view.MotionEvent;
import android.view.View;

import cyou.joiplay.joipad.util.ViewUtils;

public final class GridTouchListener implements View.OnTouchListener {
    public final ViewUtils.GridTouchCallback callback;
    public final int slot;

    public GridTouchListener(ViewUtils.GridTouchCallback callback, int slot) {
        this.callback = callback;
        this.slot = slot;
    }

    @Override // android.view.View.OnTouchListener
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        ViewUtils.handleGridTouch(view, motionEvent, this.callback, ViewUtils.GridMovement.X, this.slot);
        // False does not consume the touch, so the view itself goes on to process the event.
        return false;
    }
}

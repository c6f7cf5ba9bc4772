/*
 * Forwards every touch on a view to ViewUtils.handleGridTouch with the stored callback and slot,
 * always using X movement.
 */
package ui.input;

import android.view.MotionEvent;
import android.view.View;

import cyou.joiplay.joipad.util.ViewUtils;

public final class GridDragListener implements View.OnTouchListener {
    public final ViewUtils.GridTouchCallback callback;
    public final int slot;

    public GridDragListener(ViewUtils.GridTouchCallback callback, int slot) {
        this.callback = callback;
        this.slot = slot;
    }

    @Override // android.view.View.OnTouchListener
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        ViewUtils.handleGridTouch(view, motionEvent, this.callback, ViewUtils.GridMovement.X, this.slot);
        // Returning false leaves the event unconsumed, so the view's own touch handling still
        // receives it.
        return false;
    }
}

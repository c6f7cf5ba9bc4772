/*
 * Routes a click by listenerType. Type 0 treats host as a JoiPad and target as a Context, then
 * flips the pad's toggle state. Any other value hands a Game and a GameListAdapter to the
 * adapter's click handler.
 */
package ui.input;

import android.content.Context;
import android.view.View;
import android.view.animation.AnimationUtils;

import cyou.joiplay.joipad.ScreenTimeout;

import cyou.joiplay.commons.models.Game;
import cyou.joiplay.joipad.JoiPad;
import cyou.joiplay.joipad.R;
import cyou.joiplay.joiplay.adapters.GameListAdapter;

public final class GameMenuClickListener implements View.OnClickListener {
    public final int listenerType;
    public final Object host;
    public final Object target;

    public GameMenuClickListener(Object host, int listenerType, Object target) {
        this.listenerType = listenerType;
        this.host = host;
        this.target = target;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        Object target = this.target;
        Object host = this.host;
        // The casts depend on the constructor getting objects that match the type; a mismatch
        // throws ClassCastException only when the view is clicked.
        switch (this.listenerType) {
            case 0:
                JoiPad joiPad = (JoiPad) host;
                Context context = (Context) target;
                ScreenTimeout tracker = joiPad.touchTracker;
                if (tracker != null) {
                    tracker.reset();
                }
                joiPad.toggleButton.startAnimation(AnimationUtils.loadAnimation(context, R.anim.button_touch));
                // The new value is stored on the host before applyToggleState runs. For example,
                // false becomes true, and true is what gets applied.
                boolean open = !joiPad.toggleState;
                joiPad.toggleState = open;
                joiPad.applyToggleState(open);
                return;
            default:
                GameListAdapter.handleGameClick((Game) host, (GameListAdapter) target, view);
                return;
        }
    }
}

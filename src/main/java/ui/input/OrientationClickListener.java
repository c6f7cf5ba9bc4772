package ui.input;

import android.content.Context;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import cyou.joiplay.joipad.ScreenTimeout;

import cyou.joiplay.joipad.JoiPad;
import cyou.joiplay.joipad.R;
import cyou.joiplay.joipad.view.GamePadButton;

/**
 * listenerType 0 expects JoiPad, Context, GamePadButton and LinearLayout; it is the only kind (the
 * launcher's sort button has its own listener in LauncherFragment).
 */
public final class OrientationClickListener implements View.OnClickListener {
    public final int listenerType;
    public final Object target;
    public final Object context;
    public final Object button;
    public final View layout;

    public OrientationClickListener(Object target, Object context, Object button, View layout, int listenerType) {
        this.listenerType = listenerType;
        this.target = target;
        this.context = context;
        this.button = button;
        this.layout = layout;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.listenerType) {
            case 0:
                JoiPad joiPad = (JoiPad) this.target;
                Context context = (Context) this.context;
                GamePadButton gamePadButton = (GamePadButton) this.button;
                LinearLayout linearLayout = (LinearLayout) this.layout;
                ScreenTimeout tracker = joiPad.touchTracker;
                if (tracker != null) {
                    tracker.reset();
                }
                gamePadButton.startAnimation(AnimationUtils.loadAnimation(context, R.anim.button_touch));
                int requestedOrientation = joiPad.activity.getRequestedOrientation();
                // Landscape orientations switch to portrait, portrait orientations to landscape
                if (requestedOrientation == 0 || requestedOrientation == 11) {
                    joiPad.activity.setRequestedOrientation(7);
                    // Portrait lays out for the shorter display side and landscape for the longer.
                    // On a 1080 by 2400 display that is 1080 and 2400.
                    joiPad.arrangeButtons(context, linearLayout, Math.min(joiPad.displayWidth, joiPad.displayHeight), joiPad.expanded);
                    return;
                } else if (requestedOrientation == 1 || requestedOrientation == 12) {
                    joiPad.activity.setRequestedOrientation(6);
                    joiPad.arrangeButtons(context, linearLayout, Math.max(joiPad.displayWidth, joiPad.displayHeight), joiPad.expanded);
                    return;
                }
                // Sensor landscape (6) and reverse landscape (8) switch to portrait. Sensor
                // portrait (7) and reverse portrait (9) switch to landscape.
                switch (requestedOrientation) {
                    case 6:
                    case 8:
                        joiPad.activity.setRequestedOrientation(7);
                        joiPad.arrangeButtons(context, linearLayout, Math.min(joiPad.displayWidth, joiPad.displayHeight), joiPad.expanded);
                        return;
                    case 7:
                    case 9:
                        joiPad.activity.setRequestedOrientation(6);
                        joiPad.arrangeButtons(context, linearLayout, Math.max(joiPad.displayWidth, joiPad.displayHeight), joiPad.expanded);
                        return;
                    // Any other request, such as unspecified, leaves orientation and layout
                    // unchanged, though the tap animation has already run.
                    default:
                        return;
                }
            default:
                return;
        }
    }
}

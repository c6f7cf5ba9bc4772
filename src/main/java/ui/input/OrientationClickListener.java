/*
 * Flips the activity between portrait and landscape when a gamepad button is clicked, then lays
 * out the pad again for the new shape. It first restarts the host's screen timeout and plays the
 * touch animation on the button. It then reads the requested orientation and requests the sensor
 * variant of the opposite orientation. Finally it calls arrangeButtons with the display's shorter
 * side for portrait or its longer side for landscape, passing the host's expanded flag through
 * unchanged.
 */
package ui.input;

import android.content.Context;
import android.content.pm.ActivityInfo;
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

    /**
     * The fields are Object and onClick casts them, so wrong types throw ClassCastException only
     * at click time; note that listenerType is the last constructor parameter.
     */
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
                // This reads the orientation last requested of the activity, not the device's
                // physical rotation.
                int requestedOrientation = joiPad.activity.getRequestedOrientation();
                // Landscape orientations switch to portrait, portrait orientations to landscape
                if (requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE || requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE) {
                    joiPad.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                    // For a 1080 by 2340 display, portrait passes the min, 1080, as the screen
                    // size.
                    joiPad.arrangeButtons(context, linearLayout, Math.min(joiPad.displayWidth, joiPad.displayHeight), joiPad.expanded);
                    return;
                } else if (requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT || requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT) {
                    joiPad.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                    // For the same 1080 by 2340 display, landscape passes the max, 2340.
                    joiPad.arrangeButtons(context, linearLayout, Math.max(joiPad.displayWidth, joiPad.displayHeight), joiPad.expanded);
                    return;
                }
                // Sensor landscape and reverse landscape switch to portrait. Sensor portrait and
                // reverse portrait switch to landscape.
                switch (requestedOrientation) {
                    case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
                    case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
                        joiPad.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                        joiPad.arrangeButtons(context, linearLayout, Math.min(joiPad.displayWidth, joiPad.displayHeight), joiPad.expanded);
                        return;
                    case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:
                    case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
                        joiPad.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                        joiPad.arrangeButtons(context, linearLayout, Math.max(joiPad.displayWidth, joiPad.displayHeight), joiPad.expanded);
                        return;
                    // Any other request, such as unspecified or full sensor, leaves the
                    // orientation and buttons alone, though the timeout reset and animation have
                    // already run.
                    default:
                        return;
                }
            default:
                return;
        }
    }
}

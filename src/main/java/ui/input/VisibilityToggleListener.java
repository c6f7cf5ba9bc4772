/*
 * Swaps which of two views is shown on each click: the pad layout or a second relative layout. It
 * restarts the host's screen timeout first, when a tracker is set.
 */
package ui.input;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import cyou.joiplay.joipad.ScreenTimeout;

import cyou.joiplay.joipad.JoiPad;

public final class VisibilityToggleListener implements View.OnClickListener {
    public final JoiPad host;
    public final LinearLayout padLayout;
    public final RelativeLayout showLayout;

    public VisibilityToggleListener(JoiPad host, LinearLayout padLayout, RelativeLayout showLayout) {
        this.host = host;
        this.padLayout = padLayout;
        this.showLayout = showLayout;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        ScreenTimeout tracker = this.host.touchTracker;
        if (tracker != null) {
            tracker.reset();
        }
        // Only VISIBLE counts as shown. If the pad is GONE or INVISIBLE, the later path makes it
        // VISIBLE and hides the other layout.
        LinearLayout linearLayout = this.padLayout;
        // INVISIBLE keeps layout space. After each click exactly one of the two views is visible.
        if (linearLayout.getVisibility() == View.VISIBLE) {
            linearLayout.setVisibility(View.INVISIBLE);
            this.showLayout.setVisibility(View.VISIBLE);
            return;
        }
        linearLayout.setVisibility(View.VISIBLE);
        this.showLayout.setVisibility(View.INVISIBLE);
    }
}

package ui.input;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import cyou.joiplay.joipad.ScreenTimeout;

import cyou.joiplay.joipad.JoiPad;

public final class VisibilityToggleListener implements View.OnClickListener {
    public final JoiPad host;
    public final LinearLayout first;
    public final RelativeLayout second;

    public VisibilityToggleListener(JoiPad host, LinearLayout first, RelativeLayout second) {
        this.host = host;
        this.first = first;
        this.second = second;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        ScreenTimeout tracker = this.host.touchTracker;
        if (tracker != null) {
            tracker.reset();
        }
        LinearLayout linearLayout = this.first;
        // INVISIBLE keeps layout space. After each click exactly one of the two views is visible.
        if (linearLayout.getVisibility() == View.VISIBLE) {
            linearLayout.setVisibility(View.INVISIBLE);
            this.second.setVisibility(View.VISIBLE);
            return;
        }
        linearLayout.setVisibility(View.VISIBLE);
        this.second.setVisibility(View.INVISIBLE);
    }
}

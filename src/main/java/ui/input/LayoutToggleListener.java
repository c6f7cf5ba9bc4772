/*
 * Rearranges the host's buttons in the given layout at the stored screen size, flipping the
 * expanded flag captured when the listener was built.
 */
package ui.input;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import cyou.joiplay.joipad.JoiPad;

public final class LayoutToggleListener implements View.OnClickListener {
    public final JoiPad host;
    public final Context context;
    public final LinearLayout layout;
    public final int screenSize;
    public final boolean expanded;

    public LayoutToggleListener(JoiPad host, Context context, LinearLayout layout, int screenSize, boolean expanded) {
        this.host = host;
        this.context = context;
        this.layout = layout;
        this.screenSize = screenSize;
        this.expanded = expanded;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // expanded is final, so every click passes the same inverted value. For example, a
        // listener built with false requests true on each click and never requests false.
        this.host.arrangeButtons(this.context, this.layout, this.screenSize, !this.expanded);
    }
}

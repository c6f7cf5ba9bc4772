/*
 * Closes the clicked dialog and then tells the host's dialog handler, so the handler runs only
 * after the dismiss; which button was clicked is ignored.
 */
package ui.input;

import android.content.DialogInterface;

import cyou.joiplay.joipad.JoiPad;

public final class DialogDismissListener implements DialogInterface.OnClickListener {
    public final JoiPad host;

    public DialogDismissListener(JoiPad host) {
        this.host = host;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int which) {
        JoiPad joiPad = this.host;
        joiPad.getClass();
        dialogInterface.dismiss();
        joiPad.dialogHandler.onDismissed();
    }
}

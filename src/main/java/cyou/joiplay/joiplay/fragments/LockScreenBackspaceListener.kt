/*
 * A long-press handler on the lock screen backspace key that removes the password one character at
 * a time until the field is empty.
 */
package cyou.joiplay.joiplay.fragments

import android.view.View

class LockScreenBackspaceListener(private val fragment: LockScreenFragment) :
    View.OnLongClickListener {

    // A long press on backspace clears the whole password field.
    override fun onLongClick(v: View?): Boolean {
        // Each pass drops the last character, so "1234" takes four setText calls.
        while(fragment.passwordField.text.isNotEmpty()) {
            fragment.passwordField.setText(
                fragment.passwordField.text.subSequence(
                    0,
                    fragment.passwordField.text.length - 1
                )
            )
        }
        // Returning true consumes the long press.
        return true
    }
}

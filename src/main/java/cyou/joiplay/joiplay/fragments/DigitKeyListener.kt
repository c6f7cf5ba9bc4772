/*
 * Appends one fixed digit character to a lock-screen fragment's password field on each tap. The
 * character is picked once, from the digitIndex given at construction, and the fragment's
 * passwordLength caps how many characters can be entered.
 */
package cyou.joiplay.joiplay.fragments

import android.view.View

class DigitKeyListener(
    private val fragment: LockScreenFragment,
    private val digitIndex: Int
) : View.OnClickListener {
    /**
     * The clicked view is not consulted. Index 0 appends "0", index 1 appends "3" and index 2
     * appends "6".
     */
    override fun onClick(view: View?) {
        when (digitIndex) {
            0 -> {
                // Input stops growing once its length reaches fragment.passwordLength; further
                // taps are ignored.
                if (fragment.passwordField.getText().length < fragment.passwordLength) {
                    fragment.passwordField.append("0")
                }
            }
            1 -> {
                if (fragment.passwordField.getText().length < fragment.passwordLength) {
                    fragment.passwordField.append("3")
                }
            }
            2 -> {
                if (fragment.passwordField.getText().length < fragment.passwordLength) {
                    fragment.passwordField.append("6")
                }
            }
            else -> {
                // Every other index, negatives included, lands here and appends "9".
                if (fragment.passwordField.getText().length < fragment.passwordLength) {
                    fragment.passwordField.append("9")
                }
            }
        }
    }
}

/*
 * Handles taps on one column of the lock screen keypad. The action given at construction chooses
 * between deleting the last character of the fragment's password field and appending the digit 2,
 * 5 or 8. Digits are added only while the field is shorter than passwordLength.
 */
package cyou.joiplay.joiplay.fragments

import android.view.View

class LockScreenDeleteKeyListener(
    private val fragment: LockScreenFragment,
    private val action: Int,
) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (action) {
            // del
            0 -> {
                // Deleting from an empty field does nothing; for "1234" the field becomes "123".
                if (fragment.passwordField.text?.length!! > 0) {
                    fragment.passwordField.setText(
                        fragment.passwordField.text?.subSequence(
                            0,
                            fragment.passwordField.text?.length!! - 1,
                        ),
                    )
                }
            }
            // 2
            1 -> {
                if (fragment.passwordField.text.length < fragment.passwordLength) fragment.passwordField.append("2")
            }
            // 5
            2 -> {
                if (fragment.passwordField.text.length < fragment.passwordLength) fragment.passwordField.append("5")
            }
            // 8
            else -> {
                if (fragment.passwordField.text.length < fragment.passwordLength) fragment.passwordField.append("8")
            }
        }
    }
}

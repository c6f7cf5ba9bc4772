/*
 * Copies a checkbox's checked state into the accepted flag of the owner, which must be a
 * PrivacyPolicyFragment or the cast throws.
 */
package app.ui

import android.widget.CompoundButton
import cyou.joiplay.joiplay.fragments.PrivacyPolicyFragment

/**
 * Stores the checkbox state in PrivacyPolicyFragment.accepted.
 */
class PrivacyCheckListener(val owner: Any?, val kind: Int) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        (this.owner as PrivacyPolicyFragment).accepted = isChecked
    }
}

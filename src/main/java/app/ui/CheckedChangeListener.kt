package app.ui

import android.widget.CompoundButton
import callbacks.CheckedCallback
import com.afollestad.materialdialogs.checkbox.a
import com.google.android.material.chip.Chip
import cyou.joiplay.joiplay.fragments.PrivacyPolicyFragment

/**
 * 0 forwards to a CheckedCallback, 1 relays to the Chip's C listener, and any other kind stores
 * the state in PrivacyPolicyFragment.accepted.
 */
class CheckedChangeListener(val owner: Any?, val kind: Int) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        when (this.kind) {
            0 -> a(this.owner as CheckedCallback, buttonView, isChecked)
            1 -> run {
                val oncheckedChangeListener = (this.owner as Chip).C
                // When C is null, the change is ignored.
                oncheckedChangeListener?.onCheckedChanged(buttonView, isChecked)
            }
            else -> (this.owner as PrivacyPolicyFragment).accepted = isChecked
        }
    }
}

/*
 * Mirrors a checkbox into TOSFragment.tosAccepted on each change, setting it back to false when
 * unchecked.
 */
package cyou.joiplay.joiplay.fragments

import android.widget.CompoundButton

class TosCheckListener(
    private val tosFragment: TOSFragment
) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        tosFragment.tosAccepted = isChecked
    }
}

/*
 * Stores a checkable button's new state as the value of the options.items entry under this
 * option's key; a missing key stores nothing.
 */
package cyou.joiplay.joiplay.options

import android.widget.CompoundButton

class CheckedChangeListener(
    private val options: Options,
    private val option: Options.OptionItem
) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(v: CompoundButton?, isChecked: Boolean) {
        options.items[option.key]?.value = isChecked
    }
}

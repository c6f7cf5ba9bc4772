/*
 * Opens a single-choice dialog listing the option's choices with the current value preselected,
 * and passes the pick, with the options and the button, to choiceSelectedCallback.
 */
package cyou.joiplay.joiplay.options

import android.view.View
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.list.listItemsSingleChoice
import com.google.android.material.button.MaterialButton

class ListChoiceClickListener(
    private val option: Options.OptionItem,
    private val view: View,
    private val options: Options,
    private val button: MaterialButton
) : View.OnClickListener {
    override fun onClick(v: View?) {
        val choices = option.choices

        // A value not among the choices gives -1; null choices give 0 against the empty list shown
        // below.
        val currentValueIndex = choices?.indexOf(option.value) ?: 0
        val context = view.context

        val dialog = MaterialDialog(context)
            .listItemsSingleChoice(
                items = choices ?: emptyList(),
                initialSelection = currentValueIndex,
                selection = choiceSelectedCallback(options, option, button)
            )

        dialog.show()
    }
}

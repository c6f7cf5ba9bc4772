/*
 * Dialog callback that flips one plugin's status in the adapter list, refreshes that row and
 * dismisses the dialog.
 */
package cyou.joiplay.joiplay.adapters

import com.afollestad.materialdialogs.MaterialDialog
import cyou.joiplay.joiplay.models.MVPlugin

class PluginToggleAction(private val adapter: PluginListAdapter, private val position: Int, private val item: MVPlugin, private val dialog: MaterialDialog) : Function1<MaterialDialog, Unit> {
	override fun invoke(it: MaterialDialog) {
		// The new value is the negation of the captured item's status, written to the entry at
		// position.
		adapter.plugins[position].status = !item.status
		adapter.notifyItemChanged(position)

		dialog.dismiss()
	}
}

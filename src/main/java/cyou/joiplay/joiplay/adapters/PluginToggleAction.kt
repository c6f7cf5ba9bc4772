package cyou.joiplay.joiplay.adapters

import com.afollestad.materialdialogs.MaterialDialog

class PluginToggleAction(private val adapter: cyou.joiplay.joiplay.adapters.PluginListAdapter, private val position: Int, private val item: cyou.joiplay.joiplay.models.MVPlugin, private val dialog: MaterialDialog) : Function1<MaterialDialog, Unit> {
	/**
	 * The new status is the opposite of item.status, so item must be the entry at position. Only
	 * that row is redrawn.
	 */
	override fun invoke(it: MaterialDialog) {
		adapter.plugins[position].status = !item.status
		adapter.notifyItemChanged(position)

		dialog.dismiss()
	}
}

/*
 * Opens a MaterialDialog with a plugin's name and description when its row is clicked. The single
 * button reads Disable when plugin.status is true and Enable otherwise. That button runs
 * PluginToggleAction with the adapter, the row position, the plugin and the dialog.
 */
package cyou.joiplay.joiplay.adapters

import android.content.Context
import android.view.View
import cyou.joiplay.joiplay.R
import cyou.joiplay.joiplay.models.MVPlugin
import com.afollestad.materialdialogs.MaterialDialog

class PluginClickListener(
    val context: Context,
    val plugin: MVPlugin,
    val adapter: PluginListAdapter,
    val position: Int
) : View.OnClickListener {
    override fun onClick(v: View?) {
        val dialog = MaterialDialog(context)
        dialog.title(text = plugin.name)
        dialog.message(text = plugin.description)

        dialog.positiveButton(
            text = context.getString(if (plugin.status) R.string.disable else R.string.enable),
            click = PluginToggleAction(adapter, position, plugin, dialog)
        )

        dialog.show()
    }
}

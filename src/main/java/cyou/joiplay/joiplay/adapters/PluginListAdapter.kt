/*
 * Shows MVPlugin entries as card_plugin cards with a name, a description and an upper-cased
 * enabled or disabled label, and gives each card a PluginClickListener. plugins and
 * displayedPlugins both refer to the list passed in. getDisplayedPlugins therefore returns that
 * same list, including any status changes made to its items.
 */
package cyou.joiplay.joiplay.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textview.MaterialTextView
import cyou.joiplay.joiplay.R
import cyou.joiplay.joiplay.models.MVPlugin
import java.util.Locale

class PluginListAdapter(pluginList: List<MVPlugin>) :
    RecyclerView.Adapter<PluginListAdapter.PluginViewHolder>() {

    val plugins = pluginList
    /**
     * Assigns the same list reference as plugins, not a copy.
     */
    private val displayedPlugins = plugins

    class PluginViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    override fun getItemCount(): Int {
        return plugins.size
    }

    /**
     * PluginViewHolder caches no views, so each bind looks them up again. The new click listener
     * captures this bind's position, so a row must be rebound before that position matches a
     * changed list.
     */
    override fun onBindViewHolder(holder: PluginViewHolder, position: Int) {
        val plugin = plugins[position]

        val context: Context = holder.itemView.context
        val pluginName = holder.itemView.findViewById<MaterialTextView>(R.id.pluginName)
        val description = holder.itemView.findViewById<MaterialTextView>(R.id.pluginDescription)
        val status = holder.itemView.findViewById<MaterialTextView>(R.id.pluginStatusButton)
        pluginName.text = plugin.name
        description.text = plugin.description
        // The label is upper-cased with the device's default locale, so its casing follows that
        // locale's rules.
        status.text =
            holder.itemView.context.getString(if (plugin.status) R.string.enabled else R.string.disabled)
                .uppercase(Locale.getDefault())

        holder.itemView.setOnClickListener(
            PluginClickListener(context, plugin, this, position)
        )
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PluginViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.card_plugin, parent, false)
        return PluginViewHolder(view)
    }

    /** The plugins as shown, with the statuses toggled in the list. */
    fun getDisplayedPlugins(): List<MVPlugin> = displayedPlugins
}

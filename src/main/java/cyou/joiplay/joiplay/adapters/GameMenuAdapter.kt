/*
 * Supplies GameMenuItem entries to a list widget as item_game_menu rows, each showing a title and
 * a text. Rows are recycled. A newly inflated row stores a ViewHolder in its tag, and a recycled
 * convertView gets that holder back from the tag, so findViewById runs only once per row view.
 */
package cyou.joiplay.joiplay.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import com.google.android.material.textview.MaterialTextView
import cyou.joiplay.joiplay.R
import cyou.joiplay.joiplay.models.GameMenuItem

class GameMenuAdapter(context: Context,
                      private val items: ArrayList<GameMenuItem>) : BaseAdapter() {

    private val inflater: LayoutInflater = LayoutInflater.from(context)

    override fun getCount(): Int {
        return items.size
    }

    override fun getItem(position: Int): Any {
        return items[position]
    }

    /**
     * Every item reports id 0, so ids cannot tell items apart.
     */
    override fun getItemId(position: Int): Long {
        return 0
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view: View
        val holder: ViewHolder

        if (convertView == null) {
            // Inflated with no parent, so the layout params on the row's root are not resolved
            // against the list.
            view = inflater.inflate(R.layout.item_game_menu, null)
            holder = ViewHolder(view)
            view.tag = holder
        } else {
            view = convertView
            holder = convertView.tag as ViewHolder
        }

        // Title and text are string resource ids
        holder.titleView.setText(items[position].title)
        holder.textView.setText(items[position].text)

        return view
    }

    internal class ViewHolder(view: View) {
        val titleView: MaterialTextView = view.findViewById(R.id.item_game_menu_title)
        val textView: MaterialTextView = view.findViewById(R.id.item_game_menu_text)
    }
}

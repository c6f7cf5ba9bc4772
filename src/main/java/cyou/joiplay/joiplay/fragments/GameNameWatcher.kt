/*
 * Watches the game-name field and reacts once the typed text exactly matches a known entry title.
 * The matched entry's id becomes the fragment's filter, its version fills the version dropdown,
 * and its icon is loaded into the fragment's icon view. IconLoadCallback reports how that load
 * ends. Each edit first clears the filter, so text that matches no title leaves it cleared.
 */
package cyou.joiplay.joiplay.fragments

import android.text.Editable
import android.text.TextWatcher
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.ImageView
import coil.imageLoader
import coil.request.CachePolicy
import coil.request.ImageRequest
import coil.size.Scale
import coil.transform.RoundedCornersTransformation
import com.google.android.material.textfield.TextInputLayout
import cyou.joiplay.joiplay.R
import cyou.joiplay.joiplay.utilities.GameEntry

class GameNameWatcher(
    private val layout: TextInputLayout,
    private val fragment: LauncherFragment,
    private val entries: List<GameEntry>,
) : TextWatcher {

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

    }

    override fun afterTextChanged(editable: Editable?) {
        // Cleared before matching so that an id from an earlier match never outlives the edit.
        fragment.currentFilter = ""

        val query = editable?.toString()

        val filteredList: MutableList<GameEntry> = mutableListOf()

        entries.forEach {
            // The match is case-sensitive and covers the whole title. A null query matches
            // nothing, and if titles repeat, only the first in list order is used.
            if (it.title.equals(query)) {
                filteredList.add(it)
            }
        }

        if (filteredList.isNotEmpty()) {
            val gameId = filteredList[0].id.toString()

            fragment.currentFilter = gameId

            updateAutoCompleteVersion(filteredList[0], layout)

            updateGameIcon(filteredList[0], fragment)
        }
    }

    private fun updateAutoCompleteVersion(
        entry: GameEntry,
        layout: TextInputLayout,
    ) {
        // The dropdown offers exactly one choice, the matched entry's version.
        val adapter = ArrayAdapter(
            fragment.requireContext(),
            R.layout.autocomplete_list_item,
            arrayListOf(entry.version)
        )

        val editText = layout.editText

        // If the layout's field is not an AutoCompleteTextView, the cast yields null and no
        // adapter is attached.
        val versions = editText as? AutoCompleteTextView

        versions?.apply {
            setAdapter(adapter)
        }
    }

    private fun updateGameIcon(
        entry: GameEntry,
        fragment: LauncherFragment,
    ) {
        val imgUrl =
            cyou.joiplay.joiplay.utilities.HttpUtils.serverUrl("https://launcher-assets.example/f95/image/${entry.id}/icon.webp")

        // Stored before the load starts; IconLoadCallback clears it again if the request fails.
        fragment.gameIcon = imgUrl

        val imageView: ImageView = fragment.gameIconImageView

        val loader = imageView.context.imageLoader

        val request = ImageRequest.Builder(imageView.context).apply {
            data(imgUrl)
            target(imageView)
            diskCachePolicy(CachePolicy.ENABLED)
            crossfade(false)
            transformations(
                RoundedCornersTransformation(
                    fragment.cornerRadius,
                    fragment.cornerRadius,
                    fragment.cornerRadius,
                    fragment.cornerRadius
                )
            )
            scale(Scale.FILL)
            listener(IconLoadCallback(fragment))
        }.build()

        loader.enqueue(request)
    }
}

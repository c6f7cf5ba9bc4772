/*
 * Clears the type filter, restores the launcher list to all items, re-sorts it by the saved sort
 * key, then closes the progress dialog.
 */
package cyou.joiplay.joiplay.fragments

import android.content.Context
import com.afollestad.materialdialogs.MaterialDialog
import com.google.android.material.button.MaterialButton
import utils.AppConfigUtils
import cyou.joiplay.joiplay.JoiPlay

class SortListRefreshTask(
    private val fragment: LauncherFragment,
    private val sortList: List<String>,
    private val sortingButton: MaterialButton,
    private val progressDialog: MaterialDialog
) {

    fun run() {
        fragment.selectedTypes.clear()
        val sort =
            AppConfigUtils.getString(JoiPlay.settings.app, "sort", sortList[0])
        sortingButton.text = sort
        val currentAdapter = fragment.adapter
        val items = currentAdapter.visibleItems
        items.clear()
        // Refills the visible items from the full list, which drops any earlier type filtering.
        items.addAll(0, currentAdapter.allItems)
        currentAdapter.notifyDataSetChanged()
        val context: Context = fragment.requireContext()
        fragment.adapter.sortBy(context, sort)
        progressDialog.dismiss()
    }
}

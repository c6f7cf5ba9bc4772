/*
 * Handles two clicks through one listener class. Each constructor stores its arguments in shared
 * untyped fields and sets kind, and onClick casts them back. Kind 0 closes the sort dialog and
 * shows a progress dialog that cannot be dismissed. It then runs SortListRefreshTask on the main
 * dispatcher, and an exception handler closes the progress dialog if the task throws. Kind 1 opens
 * a single-choice theme list with the current theme preselected, and ThemeSelectedListener handles
 * the pick.
 */
package cyou.joiplay.joiplay.fragments

import android.view.View
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.list.listItemsSingleChoice
import com.google.android.material.button.MaterialButton
import cyou.joiplay.commons.models.Settings
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class DialogClickListener : View.OnClickListener {
    constructor(
        settingsFragment: SettingsFragment,
        themeNames: List<String>,
        themeList: List<String>,
        themeMap: Map<String, String>,
        settings: Ref.ObjectRef<Settings>
    ) {
        // For the theme kind, button holds the theme list, list holds the display names, target
        // holds the key-to-name map and progressRef holds the settings.
        this.kind = 1
        this.owner = settingsFragment
        this.progressRef = settings
        this.button = themeList
        this.list = themeNames
        this.target = themeMap
    }

    constructor(
        dialog: MaterialDialog,
        progressDialog: Ref.ObjectRef<MaterialDialog>,
        fragment: LauncherFragment,
        sortList: List<String>,
        sortingButton: MaterialButton
    ) {
        // For the sort kind, each field holds the argument whose name it suggests.
        this.kind = 0
        this.owner = dialog
        this.progressRef = progressDialog
        this.target = fragment
        this.list = sortList
        this.button = sortingButton
    }

    /**
     * The meaning and type of these fields depend on kind, so each branch of onClick must cast
     * them exactly as its constructor filled them.
     */
    private val kind: Int
    private val owner: Any
    private val progressRef: Ref.ObjectRef<*>
    private val target: Any
    private val list: List<Any>
    private val button: Any

    override fun onClick(v: View) {
        when (kind) {
            0 -> {
                val dialog = owner as MaterialDialog
                val progressDialog = progressRef as Ref.ObjectRef<MaterialDialog>
                val fragment = target as LauncherFragment
                val sortList = list as List<String>
                val sortingButton = button as MaterialButton

                dialog.dismiss()

                // Set to not cancelable so the user cannot close the progress dialog while the
                // list refreshes.
                val progress = progressDialog.element.cancelable(false)
                progress.show()

                // If the refresh throws, the exception handler closes the progress dialog so it
                // does not stay on screen.
                CoroutineScope(Dispatchers.Main).launch(
                    CoroutineExceptionHandler { _, _ ->
                        progressDialog.element.dismiss()
                    }) {
                    SortListRefreshTask(fragment, sortList, sortingButton, progressDialog.element).run()
                }
            }

            else -> {
                val fragment = owner as SettingsFragment
                val themeList = button as List<String>
                val themeNames = list as List<String>
                val themeMap = target as Map<String, String>
                val settings = progressRef as Ref.ObjectRef<Settings>

                val dialog = MaterialDialog(fragment.requireContext())
                // Preselection goes from the stored theme key to its display name, then to that
                // name's index. If the key "dark" maps to "Dark" at index 2, item 2 is checked. A
                // null or unknown key falls back to the first name, which is index 0.
                dialog.listItemsSingleChoice(
                    items = themeNames,
                    initialSelection = themeNames.indexOf(
                        themeMap[settings.element.themeConfig?.themeKey]
                            ?: themeNames[0]
                    ),
                    selection = ThemeSelectedListener(themeList, fragment, settings)
                )
                dialog.show()
            }
        }
    }
}

/*
 * Adds a dismissDialog extension to MaterialDialog that simply calls dismiss.
 */
package cyou.joiplay.joiplay.html

import com.afollestad.materialdialogs.MaterialDialog

fun MaterialDialog.dismissDialog() {
    dismiss()
}

package dialogs

import com.afollestad.materialdialogs.MaterialDialog

/**
 * The app's dialogs are material-dialogs' MaterialDialog: `DialogBuilder(context)` builds one, and
 * the type names it wherever a dialog is passed on.
 */
typealias DialogBuilder = MaterialDialog

typealias AppDialog = MaterialDialog

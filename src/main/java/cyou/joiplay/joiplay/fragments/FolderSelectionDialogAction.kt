/*
 * Handles the folder-picking step of adding a game. When invoked with the folder dialog, it
 * installs a folder-selected callback on the shared JoiPlay.joiFile and then opens the picker
 * through JoiFile.pickFolder. The callback closes the folder dialog and maps each external storage
 * root to the app's files directory on it. If more than one storage exists, the user picks one;
 * otherwise the primary external files directory is used. Either way a games subfolder with a
 * random 12-character name is created, and the chosen uri and that directory go to
 * LauncherFragment.showIconSelectionDialog. When JoiPlay.joiFile is null, nothing is installed or
 * opened.
 */
package cyou.joiplay.joiplay.fragments

import android.content.Context
import android.util.Log
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.list.listItems
import cyou.joiplay.joiplay.JoiPlay
import cyou.joiplay.joiplay.R
import cyou.joiplay.joiplay.file.JoiFile
import java.io.File
import kotlin.random.Random

class FolderSelectionDialogAction(
    private val fragment: LauncherFragment,
    private val context: Context,
) : Function1<MaterialDialog, Unit> {

    override fun invoke(folderDialog: MaterialDialog) {
        val joiFile = JoiPlay.joiFile
        // The callback is assigned before pickFolder is called below, so it is already in place
        // when a folder is chosen.
        joiFile?.onFolderSelected = { uri ->

            folderDialog.dismiss()

            Log.d("ScopedStorage", "Folder Uri = $uri")

            // Storage root -> app files directory on that storage
            val volumes: HashMap<String, String>?
            if (joiFile != null) {
                val storageVolumes = joiFile.context.getExternalFilesDirs("")
                volumes = HashMap()
                try {
                    storageVolumes.forEach {
                        // Stripping the app-specific suffix gives the storage root, which becomes
                        // the list label:
                        // /storage/emulated/0/Android/data/cyou.joiplay.joiplay/files becomes the
                        // key /storage/emulated/0, with the full path as its value.
                        val path = it.absolutePath.replace("/Android/data/cyou.joiplay.joiplay/files", "")
                        volumes[path] = it.absolutePath
                    }
                } catch (e: Exception) {
                    Log.d("JoiFile", e.message ?: "Could not get external file directories.")
                }
            } else {
                volumes = null
            }
            if ((volumes?.size ?: 0) > 1) {
                val storageDialog = MaterialDialog(context)
                // Auto-dismiss is off, so the list stays open until the selection handler
                // dismisses it itself.
                storageDialog.noAutoDismiss()
                storageDialog.message(R.string.select_storage)
                storageDialog.listItems(
                    items = volumes?.keys?.toList(),
                    selection = { dialog, _, text ->

                        val volumePath = volumes?.get(text.toString())

                        Log.d("ScopedStorage", "Storage Volume Uri = $volumePath")

                        val alphabet: List<Char> = ('a'..'z') + ('A'..'Z')
                        val alphanumeric: List<Char> = ('0'..'9') + alphabet
                        val randomNumbers = mutableListOf<Int>()
                        for (i in 1..12) {
                            // Indices span all 62 characters (10 digits and 26 lower-case and 26
                            // upper-case letters), so each of the 12 positions draws uniformly
                            // from them.
                            val randomNumber = Random.nextInt(from = 0, until = alphanumeric.size)
                            randomNumbers.add(randomNumber)
                        }
                        val randomId =
                            randomNumbers.map { randNum -> alphanumeric[randNum] }.joinToString("")

                        val gameDir = File("$volumePath/games/$randomId")
                        if (!gameDir.exists()) {
                            gameDir.mkdirs()
                        }

                        dialog.dismiss()
                        fragment.showIconSelectionDialog(
                            context,
                            uri,
                            gameDir
                        )
                    }
                )
                storageDialog.show()
            } else {
                val alphabet: List<Char> = ('a'..'z') + ('A'..'Z')
                val alphanumeric: List<Char> = ('0'..'9') + alphabet
                val randomNumbers = mutableListOf<Int>()
                for (i in 1..12) {
                    val randomNumber = Random.nextInt(from = 0, until = alphanumeric.size)
                    randomNumbers.add(randomNumber)
                }
                val randomId =
                    randomNumbers.map { randNum -> alphanumeric[randNum] }.joinToString("")

                // This branch resolves the primary external files directory through the fragment's
                // own context.
                val gameDir = File("${fragment.requireContext().getExternalFilesDir("")?.absolutePath}/games/$randomId")
                if (!gameDir.exists()) {
                    gameDir.mkdirs()
                }

                fragment.showIconSelectionDialog(
                    context,
                    uri,
                    gameDir
                )
            }
        }

        if (joiFile != null) {
            try {
                JoiFile.pickFolder(joiFile)
            } catch (e: Exception) {
                // Any exception while opening the picker is shown as a generic error dialog on the
                // fragment's context.
                val ctx = fragment.requireContext()
                MaterialDialog(ctx).apply {
                    message(R.string.error)
                    positiveButton(R.string.ok) {
                        dismiss()
                    }
                }.show()
            }
        }
    }
}

package cyou.joiplay.joiplay.fragments

import cyou.joiplay.joiplay.utilities.FileUtils
import kotlin.jvm.internal.Ref
import java.io.File

/**
 * Locates the game’s icon file by inspecting the executable location.
 *
 * @property iconFile holder for the icon file reference (mutable)
 * @property execFile the executable file to search relative to for an icon
 */
class LoadIconFileCoroutine(
    private val iconFile: Ref.ObjectRef<File?>,
    private val execFile: File
) {
    /**
     * Runs synchronously on the calling thread. A null result is later treated as nothing to
     * preview.
     */
    fun execute() {
        iconFile.element = FileUtils.findGameIcon(execFile)
    }
}

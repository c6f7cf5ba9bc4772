/*
 * Sets gameType.element to the type detected for the fragment's gameFile within gameFolder. If
 * that file is missing, the ref keeps its prior value.
 */
package cyou.joiplay.joiplay.fragments

import cyou.joiplay.joiplay.utilities.FileUtils
import java.io.File
import kotlin.jvm.internal.Ref

internal suspend fun LauncherFragment.resolveGameType(gameType: Ref.ObjectRef<String>, gameFolder: String) {
    val file = File(this.gameFile)
    if(file.exists()) {
        gameType.element = FileUtils.findGameTypeAsync(File(gameFolder), file)
    }
}

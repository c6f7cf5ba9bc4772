/*
 * Reads the intro flag back from the path Intro.save writes. With no file yet, it reports the
 * intro as not finished; a file that does not parse throws.
 */
package cyou.joiplay.joiplay.models

import cyou.joiplay.joiplay.JoiPlay
import java.io.File
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

object IntroLoader {
    fun load(): Intro {
        val file = File(JoiPlay.configurationDir.absolutePath + Intro.relativePath)
        if (file.exists()) {
            return Json.decodeFromString(file.readText())
        }
        return Intro(false);
    }
}

/*
 * Records whether the intro has been finished and saves that flag as JSON in intro.json under the
 * configuration directory, replacing any earlier file.
 */
package cyou.joiplay.joiplay.models

import cyou.joiplay.joiplay.JoiPlay
import java.io.File
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

@Serializable
data class Intro(val finished: Boolean)

val Intro.Companion.relativePath: String
    get() = "/intro.json"

fun Intro.save() {
    val file = File(JoiPlay.configurationDir.absolutePath + Intro.relativePath)
    file.writeText(Json.encodeToString(this))
}

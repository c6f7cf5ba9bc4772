/*
 * Mutable plugin record that keeps its parameters as a raw JSONObject and implements
 * java.io.Serializable.
 */
package cyou.joiplay.joiplay.models

import java.io.Serializable
import org.json.JSONObject

class MVPlugin(
    var name: String,
    var status: Boolean,
    var description: String,
    var parameters: JSONObject,
) : Serializable

/*
 * Holds one user record from the API, binding user_id, user_name, user_password and user_key to
 * JSON keys of the same names.
 */
package cyou.joiplay.joiplay.api.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class User(
    @SerialName("user_id")
    val user_id: Int,
    @SerialName("user_name")
    val user_name: String,
    @SerialName("user_password")
    val user_password: String,
    @SerialName("user_key")
    val user_key: String
)

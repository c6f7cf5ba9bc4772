/*
 * Holds one review record from the API, with the game and compatibility ratings as strings
 * alongside their review texts and a time. Each snake_case property is bound to a JSON key of the
 * same name, and time uses its property name as its key.
 */
package cyou.joiplay.joiplay.api.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Review(
    @SerialName("review_id")
    val review_id: Int,
    @SerialName("user_id")
    val user_id: Int,
    @SerialName("game_id")
    val game_id: Int,
    @SerialName("game_rating")
    val game_rating: String,
    @SerialName("game_review")
    val game_review: String,
    @SerialName("compatibility_rating")
    val compatibility_rating: String,
    @SerialName("compatibility_review")
    val compatibility_review: String,
    val time: String
)

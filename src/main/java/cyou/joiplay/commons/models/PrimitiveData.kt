package cyou.joiplay.commons.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * No property has a default, so kotlinx decoding needs all three keys by default, though each may
 * be null.
 */
@Serializable
data class PrimitiveData (
    @SerialName("int") val intValue: Int?,
    @SerialName("string") val stringValue: String?,
    @SerialName("boolean") val booleanValue: Boolean?
) {
    // Labels follow the serial names rather than the property names
    override fun toString(): String =
        "PrimitiveData(int=$intValue, string=$stringValue, boolean=$booleanValue)"
}

/*
 * Masks off alpha and formats the RGB bits as six lowercase hex digits, so 0xFF00FF00 gives
 * "00ff00".
 */
package cyou.joiplay.commons.theme

object Colors {
    /** The colour as six hex digits (RRGGBB), without '#' or alpha, as the theme config stores it. */
    fun toHex(color: Int): String = String.format("%06x", color and 0xFFFFFF)
}

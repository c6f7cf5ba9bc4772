/*
 * Holds app settings as separate mutable maps from string keys to PrimitiveData, one per engine or
 * area, plus a nullable theme config that starts as ThemeConfig(0).
 */
package cyou.joiplay.commons.models

import cyou.joiplay.commons.theme.ThemeManager
import kotlinx.serialization.Serializable

/**
 * The class can go through both kotlinx serialization and Java serialization; because data-class
 * copy() is shallow, a copied Settings shares these same mutable maps with the original.
 */
@Serializable
data class Settings(
    // General
    val app: MutableMap<String, PrimitiveData> = mutableMapOf(),
    var themeConfig: ThemeManager.ThemeConfig? = ThemeManager.ThemeConfig(0),
    // Gamepad
    val gamepad: MutableMap<String, PrimitiveData> = mutableMapOf(),
    // Ren'Py
    val renpy: MutableMap<String, PrimitiveData> = mutableMapOf(),
    // HTML
    val html: MutableMap<String, PrimitiveData> = mutableMapOf(),
    // RPG Maker
    val rpg: MutableMap<String, PrimitiveData> = mutableMapOf(),
    // RPGMaker Essentials
    val essentials: MutableMap<String, PrimitiveData> = mutableMapOf(),
    // Ruffle
    val ruffle: MutableMap<String, PrimitiveData> = mutableMapOf(),
    // Other
    val others: MutableMap<String, PrimitiveData> = mutableMapOf(),
) : java.io.Serializable

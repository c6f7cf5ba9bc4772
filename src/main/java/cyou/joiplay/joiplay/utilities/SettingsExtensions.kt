/*
 * Extension forms of the AppConfigUtils readers and writers for a settings section, with the same
 * rule: a missing key, or an entry whose typed field is empty, gives the default. valueOrDefault
 * has two overloads. A PrimitiveData default picks the first, more specific one, which returns the
 * stored entry or the default unchanged; any other default picks the second, which converts.
 */
package cyou.joiplay.joiplay.utilities

import cyou.joiplay.commons.models.PrimitiveData
import utils.AppConfigUtils

/** Typed reads and writes on a settings section, for callers that use the extension form. */
fun Map<String, PrimitiveData>.getBoolean(key: String, def: Boolean) = AppConfigUtils.getBoolean(this, key, def)

fun Map<String, PrimitiveData>.getInt(key: String, def: Int) = AppConfigUtils.getInt(this, key, def)

fun Map<String, PrimitiveData>.getString(key: String, def: String) = AppConfigUtils.getString(this, key, def)

fun Map<String, PrimitiveData>.valueOrDefault(key: String, def: PrimitiveData) = this[key] ?: def

fun MutableMap<String, PrimitiveData>.putBoolean(key: String, value: Boolean) {
    this[key] = AppConfigUtils.primitiveOfBoolean(value)
}

fun MutableMap<String, PrimitiveData>.putString(key: String, value: String) {
    this[key] = AppConfigUtils.primitiveOfString(value)
}

/** The stored value of key as a plain Boolean, Int or String of def's kind; def when none is stored. */
fun Map<String, PrimitiveData>.valueOrDefault(key: String, def: Any?): Any? {
    val data = this[key] ?: return def
    // Worked example for a stored PrimitiveData(5, null, null): def "x" gives "5", def false gives
    // false, and def null gives 5.
    return when (def) {
        is Boolean -> data.booleanValue ?: def
        is Int -> data.intValue ?: def
        is String -> data.stringValue ?: data.intValue?.toString() ?: data.booleanValue?.toString() ?: def
        else -> data.booleanValue ?: data.intValue ?: data.stringValue ?: def
    }
}

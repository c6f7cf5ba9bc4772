/*
 * Turns settings entries into plain values and back, and wraps coroutine launching. Each builder
 * fills one field of PrimitiveData's (int, string, boolean) constructor. Each reader takes only
 * its own field, so an entry of the wrong kind reads as the default. Several builders give the
 * same result.
 */
package utils

import cyou.joiplay.commons.models.PrimitiveData
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

/**
 * Reads and writes the typed values of a settings section (a map of PrimitiveData), and starts the
 * coroutines the settings screens save them in.
 */
object AppConfigUtils {
    fun getBoolean(map: Map<String, PrimitiveData>, key: String, def: Boolean): Boolean =
        map[key]?.booleanValue ?: def

    fun getInt(map: Map<String, PrimitiveData>, key: String, def: Int): Int =
        map[key]?.intValue ?: def

    fun getString(map: Map<String, PrimitiveData>, key: String, def: String): String =
        map[key]?.stringValue ?: def

    fun primitiveOfBoolean(value: Boolean) = PrimitiveData(null, null, value)

    fun primitiveOfString(value: String) = PrimitiveData(null, value, null)

    fun primitiveOfInt(value: Int) = PrimitiveData(value, null, null)

    fun toPrimitiveData(value: String) = primitiveOfString(value)

    fun stringData(value: String) = primitiveOfString(value)

    fun intData(value: Int) = primitiveOfInt(value)

    /**
     * Any value becomes a string entry: 5 becomes "5", which getInt then reads as the default, and
     * null becomes "null".
     */
    fun toSettingString(value: Any?): PrimitiveData = primitiveOfString(value.toString())

    /**
     * When context has no Job, CoroutineScope adds one, so a coroutine that fails cancels the
     * scope for later launches in it.
     */
    fun scopeOf(context: CoroutineContext) = CoroutineScope(context)

    /**
     * The handler, plus context when given, is layered over the scope's own context.
     */
    fun launch(scope: CoroutineScope, handler: CoroutineExceptionHandler, block: suspend CoroutineScope.() -> Unit): Job =
        launchJob(scope, handler, null, block)

    fun launchJob(
        scope: CoroutineScope,
        handler: CoroutineExceptionHandler,
        context: CoroutineContext?,
        block: suspend CoroutineScope.() -> Unit,
        @Suppress("UNUSED_PARAMETER") defaults: Int = 0
    ): Job = scope.launch(handler + (context ?: EmptyCoroutineContext), block = block)
}

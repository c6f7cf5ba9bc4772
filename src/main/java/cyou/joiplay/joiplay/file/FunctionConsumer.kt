/*
 * Wraps a Kotlin function as a Java Consumer that passes each value, including null, straight to
 * it.
 */
package cyou.joiplay.joiplay.file

import java.util.function.Consumer

class FunctionConsumer(val function: (Any?) -> Unit) : Consumer<Any?> {
    override fun accept(o: Any?) {
        function.invoke(o)
    }
}

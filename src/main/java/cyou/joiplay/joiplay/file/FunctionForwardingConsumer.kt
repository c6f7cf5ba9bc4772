/*
 * Exposes a Kotlin function as a Java Consumer whose accept forwards its argument, including null,
 * unchanged.
 */
package cyou.joiplay.joiplay.file

import java.util.function.Consumer

class FunctionForwardingConsumer(val function: (Any?) -> Unit) : Consumer<Any?> {
    override fun accept(o: Any?) {
        function.invoke(o)
    }
}

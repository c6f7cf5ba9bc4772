package cyou.joiplay.joiplay.file

import java.util.function.Consumer

import u6.l_2

/**
 * Lets function be passed as a java.util.function.Consumer that forwards every value, null
 * included.
 */
class FunctionForwardingConsumer(val function: l_2) : Consumer<Any?> {
    override fun accept(o: Any?) {
        function.invoke(o)
    }
}

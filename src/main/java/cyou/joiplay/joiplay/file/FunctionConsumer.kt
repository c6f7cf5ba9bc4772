package cyou.joiplay.joiplay.file

import java.util.function.Consumer

import u6.l_2

class FunctionConsumer(val function: l_2) : Consumer<Any?> {
    override fun accept(o: Any?) {
        // Each accepted value, null included, reaches function unchanged.
        function.invoke(o)
    }
}

package app.util

import android.graphics.Typeface
import android.util.Log
import androidx.fragment.app.strictmode.Violation
import deferred.Value
import events.Event
import events.Listener
import provider.ProviderHolder

/**
 * One Runnable covers several dispatch kinds. `kind` decides how `first` and `second` are cast, so
 * each caller must pair them exactly as its branch expects.
 */
class DispatchRunnable(
    val first: Any?,
    val kind: Int,
    val second: Any?
) : Runnable {
    override fun run() {
        when (this.kind) {
            0 -> FontCallbacks.ResultCallback.onFontLoaded(this.first as FontCallbacks.ResultCallback, this.second as Typeface)
            1 -> {
                val fragmentName = first as String
                val violation = second as Violation
                val violation1: Violation = violation
                Log.e("FragmentStrictMode", "Policy violation with PENALTY_DEATH in $fragmentName", violation1)
                // The violation is logged and then rethrown, so it crashes whatever thread runs
                // this, which is what PENALTY_DEATH requires.
                throw violation1
            }

            2 -> {
                val dispatcher = first as androidx.lifecycle.e_2
                val runnable = second as Runnable
                // offer returns false when the queue refuses the item. Throwing here means a
                // runnable is never silently dropped.
                if (!dispatcher.d.offer(runnable)) throw IllegalStateException("cannot enqueue any more runnables".toString())
                dispatcher.a()
            }
            3 -> {
                val holder = first as ProviderHolder
                val value = second as Value

                if (holder.state !== ProviderHolder.UNSET) {
                    throw IllegalStateException("provide() can be called only once.")
                }

                // Taking the pending handler and setting the state under the same lock makes those
                // two updates a single step for anything else synchronizing on the holder.
                val pending = synchronized(holder) {
                    val pending = holder.pending
                    holder.pending = null
                    holder.state = value
                    pending
                }
                // Throws NullPointerException when no handler was pending.
                pending!!.handle(value)
            }

            else -> {
                // Every kind other than 0 to 3 lands here, and the entry key must be a Listener.
                val entry = first as Map.Entry<*, *>
                val event = second as Event
                (entry.key as Listener).onEvent(event)
            }
        }
    }
}

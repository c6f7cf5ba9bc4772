package cyou.joiplay.joiplay.activities

import androidx.fragment.app.Fragment
import kotlin.jvm.internal.Ref

// Busy-waits until the fragment manager reports a top fragment.
fun awaitTopFragment(fragment: Ref.ObjectRef<Fragment>, activity: MainActivity) {
    while (fragment.element == null) {
        // The loop exits only when a non-null fragment comes back, and spins for as long as it
        // gets null.
        fragment.element = activity.getTopFragment(activity.supportFragmentManager)
    }
}

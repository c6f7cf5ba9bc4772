/*
 * Describes the navigation action from the launcher screen to the lock screen, carrying one
 * enableSetup flag. The companion factory builds the action, and the navigation controller reads
 * actionId and arguments from it.
 */
package cyou.joiplay.joiplay.fragments

import android.os.Bundle
import androidx.navigation.NavDirections
import cyou.joiplay.joiplay.R

class LauncherFragmentDirections {
    class ActionLauncherFragmentToLockScreenFragment(
        val enableSetup: Boolean = false
    ) : NavDirections {
        override val actionId: Int
            get() = R.id.action_launcherFragment_to_lockScreenFragment

        /**
         * A fresh Bundle is built on each read, with the flag stored under the key "enableSetup".
         */
        override val arguments: Bundle
            get() {
                val result = Bundle()
                result.putBoolean("enableSetup", this.enableSetup)
                return result
            }

        override fun equals(other: Any?): Boolean {
            if (this === other) {
                return true
            } else if (other !is LauncherFragmentDirections.ActionLauncherFragmentToLockScreenFragment) {
                return false
            } else {
                return this.enableSetup == other.enableSetup
            }
        }

        /**
         * Returns 1 or 0 from the only field that equals compares, so equal actions hash alike.
         */
        override fun hashCode(): Int = if (this.enableSetup) 1 else 0

        override fun toString(): String =
            "ActionLauncherFragmentToLockScreenFragment(enableSetup=${this.enableSetup})"
    }

    companion object {
        fun actionLauncherFragmentToLockScreenFragment(enableSetup: Boolean = false): NavDirections =
            ActionLauncherFragmentToLockScreenFragment(enableSetup)
    }
}

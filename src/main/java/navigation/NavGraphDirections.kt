/*
 * Builds NavDirections for two global actions: one with no arguments, and one carrying an
 * enableSetup flag in its Bundle.
 */
package navigation

import android.os.Bundle
import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import cyou.joiplay.joiplay.R

/** The global actions of the navigation graph. */
object NavGraphDirections {
    private data class ActionGlobalLockScreenFragment(val enableSetup: Boolean) : NavDirections {
        override val actionId: Int get() = R.id.action_global_lockScreenFragment
        /**
         * A new Bundle on every read; its key must match the argument's name in the graph for the
         * destination to receive it.
         */
        override val arguments: Bundle get() = Bundle().apply { putBoolean("enableSetup", enableSetup) }
    }

    fun actionGlobalLauncherFragment(): NavDirections = ActionOnlyNavDirections(R.id.action_global_launcherFragment)

    fun actionGlobalLockScreenFragment(enableSetup: Boolean): NavDirections = ActionGlobalLockScreenFragment(enableSetup)
}

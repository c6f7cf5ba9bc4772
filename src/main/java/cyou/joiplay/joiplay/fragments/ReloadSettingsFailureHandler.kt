/*
 * Callback that ignores the Throwable it receives and re-applies the fragment's settings for its
 * game. If that call throws an Exception, it logs a fixed message and does not rethrow.
 */
package cyou.joiplay.joiplay.fragments

import cyou.joiplay.joiplay.utilities.LogUtils

internal class ReloadSettingsFailureHandler(
    private val settingsFragment: SettingsFragment
) : Function1<Throwable?, Unit> {
    override fun invoke(e: Throwable?) {
        try {
            settingsFragment.applySettingsOnMain(settingsFragment.game)
        } catch (e: Exception) {
            LogUtils.error("Can't reload settings.")
        }
    }
}

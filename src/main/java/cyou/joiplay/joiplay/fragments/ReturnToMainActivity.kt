/*
 * Callback that ignores the Throwable it receives, finishes the fragment's activity, and starts
 * MainActivity in a new, cleared task with no animation.
 */
package cyou.joiplay.joiplay.fragments

import android.content.Intent
import cyou.joiplay.joiplay.activities.MainActivity

internal class ReturnToMainActivity(
    private val fragment: SettingsFragment
) : Function1<Throwable?, Unit> {
    override fun invoke(e: Throwable?) {
        // requireContext and requireActivity throw if the fragment is no longer attached when this
        // runs.
        val intent = Intent(fragment.requireContext(), MainActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NO_ANIMATION)
        fragment.requireActivity().finish()
        fragment.startActivity(intent)
    }
}

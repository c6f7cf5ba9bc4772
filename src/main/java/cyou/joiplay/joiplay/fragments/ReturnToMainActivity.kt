package cyou.joiplay.joiplay.fragments

import android.content.Intent
import cyou.joiplay.joiplay.activities.MainActivity

internal class ReturnToMainActivity(
    private val fragment: SettingsFragment
) : Function1<Throwable?, Unit> {
    /**
     * The throwable is ignored. The context is read before the activity finishes.
     */
    override fun invoke(e: Throwable?) {
        val intent = Intent(fragment.requireContext(), MainActivity::class.java)
        // NEW_TASK | CLEAR_TOP | NO_ANIMATION
        intent.addFlags(0x14010000)
        fragment.requireActivity().finish()
        fragment.startActivity(intent)
    }
}

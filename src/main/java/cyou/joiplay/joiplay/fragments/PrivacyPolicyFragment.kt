/*
 * Shows the privacy policy intro slide with a checkbox and, through SlidePolicy, blocks leaving it
 * while accepted is false.
 */
package cyou.joiplay.joiplay.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.Toast
import androidx.fragment.app.Fragment
import app.ui.PrivacyCheckListener
import com.github.appintro.SlidePolicy
import cyou.joiplay.joiplay.R

/** Intro slide with the privacy policy; the intro goes on only once it is accepted. */
class PrivacyPolicyFragment : Fragment(), SlidePolicy {
    /**
     * Starts false, so the slide blocks moving on until something sets it to true.
     */
    var accepted = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_privacy_policy, container, false)
        view.findViewById<CheckBox>(R.id.privacyCheckBox).setOnCheckedChangeListener(PrivacyCheckListener(this, 2))
        return view
    }

    override val isPolicyRespected: Boolean get() = accepted

    /**
     * The intro calls this when the user tries to go on before acceptance; it only shows a short
     * toast.
     */
    override fun onUserIllegallyRequestedNextPage() {
        Toast.makeText(requireContext(), R.string.privacy_accept_required, Toast.LENGTH_SHORT).show()
    }
}

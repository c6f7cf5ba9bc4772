/*
 * Shows the terms of service as an intro slide and keeps the intro from moving on until they are
 * accepted. The checkbox listener is given this fragment. AppIntro reads isPolicyRespected on
 * every forward move and calls onUserIllegallyRequestedNextPage when it is false.
 */
package cyou.joiplay.joiplay.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.github.appintro.SlidePolicy
import cyou.joiplay.joiplay.R

/** Intro slide with the terms of service; the intro goes on only once they are accepted. */
class TOSFragment : Fragment(), SlidePolicy {
    /**
     * Starts false, so a fresh slide blocks the intro. It is not saved in savedInstanceState, so a
     * recreated fragment starts blocked again.
     */
    var tosAccepted = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_tos, container, false)
        view.findViewById<CheckBox>(R.id.tosCheckBox).setOnCheckedChangeListener(TosCheckListener(this))
        return view
    }

    override val isPolicyRespected: Boolean get() = tosAccepted

    /**
     * Uses requireContext, so it needs the fragment to be attached, which holds while its slide is
     * showing.
     */
    override fun onUserIllegallyRequestedNextPage() {
        Toast.makeText(requireContext(), R.string.tos_accept_required, Toast.LENGTH_SHORT).show()
    }
}

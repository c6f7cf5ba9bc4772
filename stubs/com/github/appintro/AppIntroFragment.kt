// Stand-in for the AppIntro library (not served by any registry here): a slide with a title, an
// image and a description on a coloured background.
package com.github.appintro

import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView


import androidx.fragment.app.Fragment

class AppIntroFragment : Fragment() {
    companion object {
        /**
         * Only these four arguments are taken. The library's newInstance also accepts optional
         * title and description colours and typefaces, and this stub always draws white text.
         */
        fun newInstance(
            title: CharSequence,
            description: CharSequence,
            imageDrawable: Int,
            backgroundColor: Int
        ) = AppIntroFragment().apply {
            arguments = Bundle().apply {
                putCharSequence("title", title)
                putCharSequence("description", description)
                putInt("image", imageDrawable)
                putInt("background", backgroundColor)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val args = requireArguments()
        val context = requireContext()
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setPadding(48, 48, 48, 48)
            setBackgroundColor(args.getInt("background"))
            addView(TextView(context).apply {
                text = args.getCharSequence("title")
                textSize = 24f
                setTextColor(Color.WHITE)
                gravity = Gravity.CENTER
            })
            addView(ImageView(context).apply { setImageResource(args.getInt("image")) }, LinearLayout.LayoutParams(384, 384))
            addView(TextView(context).apply {
                text = args.getCharSequence("description")
                setTextColor(Color.WHITE)
                gravity = Gravity.CENTER
            })
        }
    }
}

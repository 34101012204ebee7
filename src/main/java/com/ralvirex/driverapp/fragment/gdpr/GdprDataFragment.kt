/*
 * Shows a data-usage consent screen with agree and disagree buttons above a description in which
 * the policy link text opens a web page and the profile word is bold. Disagreeing finishes the
 * host activity. Agreeing hands control to the host through GdprHost.onAccepted, so the host
 * activity must implement that interface. While the fragment is started it tints the status bar,
 * and onStop resets it to transparent. The header is looked up in onCreateView, so onMeterVisible
 * can only pad it after the view exists.
 */
package com.ralvirex.driverapp.fragment.gdpr

import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.cardview.widget.CardView

import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.fragment.BaseFragment
import com.ralvirex.driverapp.interfaces.GdprHost
import com.google.firebase.crashlytics.FirebaseCrashlytics

class GdprDataFragment : BaseFragment() {

    private lateinit var rootView: View
    private lateinit var header: View

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.fragment_gdpr_data, container, false)
        val disagreeButton: CardView = rootView.findViewById(R.id.disagreeButton)
        val agreeButton: CardView = rootView.findViewById(R.id.agreeButton)
        val bottomDescription: TextView = rootView.findViewById(R.id.dataUsageBottomDescription)
        disagreeButton.setOnClickListener {
            // Closes the whole host activity, not just this fragment, so no consent is recorded.
            requireActivity().finish()
        }
        // The cast throws if the host activity does not implement GdprHost.
        agreeButton.setOnClickListener {
            (requireActivity() as GdprHost).onAccepted()
        }

        val privacyLink = requireContext().getString(R.string.data_usage_policy_link)
        val privacyWord = requireContext().getString(R.string.data_usage_policy_profile)

        // The word and the link are passed in as format arguments, so both substrings occur in the
        // text the spans below index into.
        val description = requireContext().getString(
            R.string.data_usage_policy,
            privacyWord, privacyLink
        )

        // The link text opens the privacy policy; the profile word is shown in bold.
        val spannableString = SpannableString(description)
        // Uses the last occurrence of the link text; for example, a link starting at index 40 with
        // length 4 gives a span over 40 to 44, end exclusive.
        val startTerm = description.lastIndexOf(privacyLink)
        val endTerm = startTerm + privacyLink.length
        spannableString.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                // Starting the view intent can throw, for example when no app handles the URL, so
                // the error is recorded instead of crashing on tap.
                try {
                    val browserIntent = Intent(Intent.ACTION_VIEW)
                    browserIntent.data = Uri.parse(getString(R.string.privacy_policy_ralvirex_url))
                    startActivity(browserIntent)
                } catch (e: Exception) {
                    FirebaseCrashlytics.getInstance().recordException(e)
                }
            }
        }, startTerm, endTerm, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        // Uses the first occurrence of the word, unlike the link above, which uses the last.
        val termStart = description.indexOf(privacyWord)
        val termEnd = termStart + privacyWord.length
        spannableString.setSpan(
            StyleSpan(Typeface.BOLD), termStart, termEnd,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        // Without this movement method the ClickableSpan receives no taps.
        bottomDescription.movementMethod = LinkMovementMethod.getInstance()
        bottomDescription.text = spannableString

        header = rootView.findViewById(R.id.header)
        return rootView
    }

    override fun onStart() {
        super.onStart()
        requireActivity().window.statusBarColor = resources.getColor(R.color.app_background_two_color)
    }

    override fun onStop() {
        super.onStop()
        requireActivity().window.statusBarColor = resources.getColor(R.color.transparent)
    }

    override fun getRootView(): View = rootView

    /**
     * Applies the given insets as the header's padding.
     */
    override fun onMeterVisible(left: Int, top: Int, right: Int, bottom: Int) {
        header.setPadding(left, top, right, bottom)
    }

}

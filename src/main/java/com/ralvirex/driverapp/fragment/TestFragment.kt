/*
 * Inflates the test layout, which holds a swipe layout, a draggable card, penalty and action
 * views, and an arrow animation. It starts the arrow animation and gives the card to the swipe
 * layout to move.
 */
package com.ralvirex.driverapp.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.cardview.widget.CardView
import com.airbnb.lottie.LottieAnimationView
import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.view.JobOfferSwipeLayout

class TestFragment : BaseFragment() {

    /**
     * Assigned only in onCreateView, so calling getRootView earlier throws because the lateinit
     * field is not initialized.
     */
    private lateinit var rootView: View
    private lateinit var penaltyText: TextView
    private lateinit var penaltyTextLabel: View
    private lateinit var actionHolder: View

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fragment_test, container, false)

        val layout = rootView.findViewById<JobOfferSwipeLayout>(R.id.swipe)
        val dragCard = rootView.findViewById<CardView>(R.id.drag_card)
        penaltyText = rootView.findViewById(R.id.penalty_time)
        penaltyTextLabel = rootView.findViewById(R.id.penalty_text)
        actionHolder = rootView.findViewById(R.id.job_action_holder)

        val arrow = rootView.findViewById<LottieAnimationView>(R.id.acceptArrow)
        arrow.playAnimation()

        // Hands the card to the swipe layout as the view that it moves.
        layout.viewToMove = dragCard

        return rootView
    }

    override fun getRootView(): View {
        return rootView
    }
}

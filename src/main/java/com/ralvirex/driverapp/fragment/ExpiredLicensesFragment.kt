/*
 * Shows the expired-licenses screen and hands each user action to an ExpiredLicensesViewModel that
 * is registered as a lifecycle observer. onCreateView creates the view model before inflating and
 * wiring the views, because the click handlers and the loading observer call it. The on-screen
 * back button, the system back route through onBackPressed, and the confirm button all delegate to
 * the view model. The view model's loading LiveData switches between the progress spinner and the
 * confirm button, so exactly one of them is visible.
 */
package com.ralvirex.driverapp.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import com.airbnb.lottie.LottieAnimationView
import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.interfaces.OnBackPressedListener
import com.ralvirex.driverapp.viewmodel.expieredLicenses.ExpiredLicensesViewModel
import com.google.android.material.floatingactionbutton.FloatingActionButton

class ExpiredLicensesFragment : BaseFragment(), OnBackPressedListener {
    private lateinit var viewModel: ExpiredLicensesViewModel
    private lateinit var rootView: View
    private lateinit var fab: FloatingActionButton
    private lateinit var animationView: LottieAnimationView
    private lateinit var backBtn: View
    private lateinit var loading: ProgressBar

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)
        // A ViewModelProvider scoped to this fragment returns the same view model across
        // configuration changes. It must exist before setupViews and setupObservers attach code
        // that calls it.
        viewModel = ViewModelProvider(this)[ExpiredLicensesViewModel::class.java]
        lifecycle.addObserver(viewModel)
        rootView = inflater.inflate(R.layout.fragment_expired_liceneses, container, false)
        setupViews()
        setupObservers()
        return rootView
    }

    /**
     * The color is set here and reset in onStop, so it applies only while this screen is started.
     */
    override fun onStart() {
        super.onStart()
        requireActivity().window.statusBarColor = ContextCompat.getColor(requireContext(), R.color.app_background_two_color)
    }

    override fun onStop() {
        super.onStop()
        requireActivity().window.statusBarColor = ContextCompat.getColor(requireContext(), R.color.transparent)
    }

    override fun getRootView(): View {
        return rootView
    }

    /**
     * The view model's Boolean is returned as the back-press result, while the on-screen back
     * button ignores it.
     */
    override fun onBackPressed(): Boolean {
        return viewModel.onBackClicked(requireActivity(), isVisible)
    }

    private fun setupViews(){
        animationView = rootView.findViewById(R.id.expired_anim)
        backBtn = rootView.findViewById(R.id.navigate_back)
        backBtn.setOnClickListener {
            viewModel.onBackClicked(requireActivity(), isVisible)
        }
        fab = rootView.findViewById(R.id.confirm)
        fab.setOnClickListener {
            viewModel.onContinueClicked(requireActivity())
        }
        loading = rootView.findViewById(R.id.loading)

    }

    private fun setupObservers() {
        // Observing with viewLifecycleOwner stops updates once the view is destroyed. The
        // fragment's own field is reached through this because the lambda parameter shadows it.
        viewModel.loading.observe(viewLifecycleOwner) { loading ->
            this.loading.visibility = if (loading) View.VISIBLE else View.GONE
            fab.visibility = if (loading) View.GONE else View.VISIBLE
        }
    }
}

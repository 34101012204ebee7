/*
 * Presents a two-step voice screen: an intro layout with enable and maybe-later buttons, then an
 * enabled layout with a description and a got-it button. VoiceIntroViewModel is created in
 * onCreateView and added as a lifecycle observer. It receives every click and drives the view
 * through three LiveData streams: one sets the description text, one swaps the intro layout for
 * the enabled layout, and one asks the fragment to request microphone permission. The permission
 * answer returns through a launcher registered at construction. A grant calls onEnableClicked
 * again, and a denial shows a toast. The status bar takes the card background color while the
 * fragment is started.
 */
package com.ralvirex.driverapp.fragment

import android.Manifest
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.interfaces.OnBackPressedListener
import com.ralvirex.driverapp.viewmodel.VoiceIntroViewModel

class VoiceIntroFragment : BaseFragment(), OnBackPressedListener {
    private lateinit var viewModel: VoiceIntroViewModel
    private lateinit var rootView: View
    private lateinit var introLayout: View
    private lateinit var enableBtn: View
    private lateinit var maybeLaterBtn: View
    private lateinit var enabledLayout: View
    private lateinit var gotItBtn: View
    private lateinit var enabledDescription: TextView
    /**
     * registerForActivityResult has to be called before the fragment reaches the created state,
     * which is why this is a property initializer rather than setup inside onCreateView.
     */
    private val activityResultLauncher: ActivityResultLauncher<String> = registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted: Boolean ->
        if (!isGranted) {
            Toast.makeText(requireContext(), R.string.mic_permission_denied, Toast.LENGTH_SHORT).show()
        } else {
            // With RECORD_AUDIO now granted, this re-runs the same handler that the enable button
            // calls.
            viewModel.onEnableClicked()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)
        viewModel = ViewModelProvider(this)[VoiceIntroViewModel::class.java]
        lifecycle.addObserver(viewModel)
        rootView = inflater.inflate(R.layout.fragment_voice_intro, container, false)
        initViews()
        setupClickListeners()
        setupObservers()
        return rootView
    }

    override fun onStart() {
        super.onStart()
        requireActivity().window.statusBarColor = ContextCompat.getColor(requireContext(), R.color.card_background)
    }

    override fun onStop() {
        super.onStop()
        requireActivity().window.statusBarColor = ContextCompat.getColor(requireContext(), R.color.transparent)
    }

    override fun getRootView(): View {
        return rootView
    }

    override fun onBackPressed(): Boolean {
        return viewModel.onBackClicked(requireActivity(), isVisible)
    }

    private fun setupObservers() {
        viewModel.enabledDescriptionSpannable.observe(viewLifecycleOwner) { spannableStr ->
            enabledDescription.text = spannableStr
        }
        // The emitted value is ignored, so any emission hides the intro and shows the enabled
        // layout. Nothing in this fragment switches back.
        viewModel.showEnabledLayout.observe(viewLifecycleOwner) {
            introLayout.visibility = View.GONE
            enabledLayout.visibility = View.VISIBLE
        }
        // Each emission opens the system permission prompt, and the result arrives in the launcher
        // callback above.
        viewModel.requestMicPermission.observe(viewLifecycleOwner) {
            activityResultLauncher.launch(Manifest.permission.RECORD_AUDIO)
        }
    }

    /**
     * The buttons and the description are looked up inside their parent layouts, so each one must
     * be a descendant of the intro or the enabled layout.
     */
    private fun initViews() {
        introLayout = rootView.findViewById(R.id.voice_intro_layout);
        enableBtn = introLayout.findViewById(R.id.voice_intro_enable_btn)
        maybeLaterBtn = introLayout.findViewById(R.id.voice_intro_maybe_later_btn)
        enabledLayout = rootView.findViewById(R.id.voice_enabled_layout)
        gotItBtn = enabledLayout.findViewById(R.id.voice_enabled_ok_btn)
        enabledDescription = enabledLayout.findViewById(R.id.voice_enabled_description)
    }

    private fun setupClickListeners() {
        enableBtn.setOnClickListener { viewModel.onEnableClicked() }
        maybeLaterBtn.setOnClickListener { viewModel.onMaybeLaterClicked(requireActivity()) }
        gotItBtn.setOnClickListener { viewModel.onGotItClicked(requireActivity()) }
    }

}

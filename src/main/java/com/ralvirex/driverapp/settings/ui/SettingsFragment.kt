/*
 * Builds the settings screen as a ComposeView that runs SettingsComposable over the fragment's
 * SettingsViewModel. The view model also observes the fragment lifecycle. Its two LiveData signals
 * are observed for the view's lifetime: a dev mode change is handed back with the parent fragment
 * manager, and a microphone check launches the RECORD_AUDIO permission request, whose result
 * returns to the view model.
 */
package com.ralvirex.driverapp.settings.ui

import android.Manifest
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.ui.platform.ComposeView
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import com.ralvirex.driverapp.settings.viewmodels.SettingsViewModel

/**
 * The settings screen SettingsActivity shows: the settings list composable, with the view model's
 * one-off requests (developer code dialog, microphone permission) answered here.
 */
class SettingsFragment : Fragment() {

    private val settingsViewModel: SettingsViewModel by viewModels()

    /**
     * Registered as a property so it exists before the fragment is created, as
     * registerForActivityResult requires; the callback passes the granted flag along with the
     * context.
     */
    private val micPermissionLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
        settingsViewModel.onMicPermissionResult(requireContext(), isGranted)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        lifecycle.addObserver(settingsViewModel)
        settingsViewModel.devModeChangeLiveData.observe(viewLifecycleOwner) { settingsViewModel.onDevModeChange(parentFragmentManager) }
        settingsViewModel.checkMicroPhonePermissionLiveData.observe(viewLifecycleOwner) { micPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO) }
        return ComposeView(requireContext()).apply {
            setContent { SettingsComposable(settingsViewModel) }
        }
    }
}

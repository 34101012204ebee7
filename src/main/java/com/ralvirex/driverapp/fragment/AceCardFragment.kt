/*
 * Builds the screen as a ComposeView driven by AceCardViewModel's LiveData. Typing goes to
 * onNumberChange, and the buttons call onCloseClicked and onOkClicked with the activity. Two
 * observers turn the end of a check into a toast and, when the card is accepted, a close. The view
 * model is also added as an observer of this fragment's lifecycle, so it receives its lifecycle
 * events.
 */
package com.ralvirex.driverapp.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModelProvider
import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.viewmodel.AceCardViewModel

/**
 * The ACE card screen (NavigationViewModel.FragmentDetail.ACE_CARD_ENTRY): the driver types the
 * passenger's ACE card number, AceCardViewModel checks it against the current booking, and the
 * screen closes once the office accepts it.
 */
class AceCardFragment : BaseFragment() {
    /**
     * Kept so getRootView returns the same view; it is null until onCreateView has run, and
     * getRootView throws if called before that.
     */
    private var rootView: View? = null
    private lateinit var viewModel: AceCardViewModel

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        viewModel = ViewModelProvider(this)[AceCardViewModel::class.java]
        lifecycle.addObserver(viewModel)

        rootView = ComposeView(requireContext()).apply {
            // The composition is disposed when the view lifecycle is destroyed rather than when
            // the view detaches, so it lives as long as the fragment's view.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnLifecycleDestroyed(viewLifecycleOwner))
            setContent {
                val number by viewModel.cardNumber.observeAsState("")
                val canSubmit by viewModel.canSubmit.observeAsState(false)
                val loading by viewModel.loading.observeAsState(false)
                // meterHeight already arrives in dp, while snackBarHeight is a float turned into
                // dp at use; together they keep the column clear of the meter above and the snack
                // bar below.
                val meterHeight by viewModel.meterHeight.observeAsState(0.dp)
                val snackBarHeight by viewModel.snackBarHeight.observeAsState(0f)
                Column(
                    modifier = Modifier.fillMaxSize()
                        .padding(top = meterHeight, bottom = snackBarHeight.dp)
                        .padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                ) {
                    Text(stringResource(R.string.navigation_ace_card))
                    OutlinedTextField(
                        value = number,
                        onValueChange = { viewModel.onNumberChange(it) },
                        label = { Text(stringResource(R.string.ace_card_number)) },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                        TextButton(onClick = { viewModel.onCloseClicked(requireActivity()) }) {
                            Text(stringResource(R.string.close))
                        }
                        // OK can be pressed only with a submittable number and no check running,
                        // so a tap cannot start a second check while one is loading.
                        Button(enabled = canSubmit && !loading, onClick = { viewModel.onOkClicked(requireActivity()) }) {
                            Text(stringResource(R.string.ok))
                        }
                        if (loading) CircularProgressIndicator()
                    }
                }
            }
        }

        // The check ends as successful (the card is accepted: close) or not (say so and stay).
        var checking = false
        // Marks that a check has begun; only the success observer clears it, so a success value
        // delivered on subscription, before any check, is ignored.
        viewModel.loading.observe(viewLifecycleOwner) { isLoading ->
            if (isLoading) checking = true
        }
        viewModel.success.observe(viewLifecycleOwner) { accepted ->
            if (!checking || viewModel.loading.value == true) return@observe
            // Cleared first so one check gives only one toast.
            checking = false
            if (accepted) {
                Toast.makeText(requireContext(), R.string.ace_card_accepted, Toast.LENGTH_SHORT).show()
                // Closes through the same view model call as the Close button.
                viewModel.onCloseClicked(requireActivity())
            } else {
                Toast.makeText(requireContext(), R.string.ace_card_not_accepted, Toast.LENGTH_SHORT).show()
            }
        }
        return rootView!!
    }

    override fun getRootView(): View = rootView!!
}

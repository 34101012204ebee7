/*
 * Dialog that lets the user toggle whether bookings outside the bid radius are shown, backed by
 * BidRadiusViewModel. The switch is set from the view model's value, and OK sends the switch state
 * back to it. Loading, success and failure arrive through observed LiveData. While loading, the OK
 * button is swapped for a progress bar. Success dismisses the dialog, and failure restores the
 * button and shows a toast.
 */
package com.ralvirex.driverapp.workfilters.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.Toast

import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.util.DataStore
import com.ralvirex.driverapp.workfilters.viewmodels.BidRadiusViewModel

class BidRadiusDialogFragment : DialogFragment() {
    lateinit var radius: SwitchCompat
    lateinit var loader: ProgressBar
    lateinit var okButton: Button
    private lateinit var viewModel: BidRadiusViewModel

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        // Scoped to this fragment, so the view model lives as long as this dialog instance.
        viewModel = ViewModelProvider(this).get(BidRadiusViewModel::class.java)
        return inflater.inflate(R.layout.fragment_dialog_bid_radius, container)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        radius = view.findViewById(R.id.bid_radius_switch)
        loader = view.findViewById(R.id.bid_radius_loading)
        okButton = view.findViewById(R.id.bid_radius_ok)
        // The observers use the views found above, so they are registered only after those
        // lookups.
        setupObservers()
        // The progress bar starts hidden until the loading LiveData says otherwise.
        loader.visibility = View.GONE

        okButton.setOnClickListener {
            viewModel.onOkClicked(radius.isChecked)
        }
    }

    private fun setupObservers() {
        viewModel.showBookingsOutsideBidRadius.observe(viewLifecycleOwner, Observer { radius.isChecked = it })
        viewModel.loading.observe(viewLifecycleOwner, Observer { loading ->
            okButton.visibility = if (loading) View.GONE else View.VISIBLE
            loader.visibility = if (loading) View.VISIBLE else View.GONE
        })
        viewModel.onSuccess.observe(viewLifecycleOwner, Observer { dismiss() })
        viewModel.onFail.observe(viewLifecycleOwner, Observer { onFail() })
    }

    private fun onFail() {
        okButton.visibility = View.VISIBLE
        loader.visibility = View.GONE
        Toast.makeText(DataStore.getMainApplication(), R.string.bid_radius_fail, Toast.LENGTH_LONG).show()
    }
}

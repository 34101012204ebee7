/*
 * Shows the driver's documents from DataStore as a vertical list, or a no-content view when there
 * are none. onCreateView binds the views and fills the list once, and updateUI refills it from
 * DataStore later. Tapping a row or the back arrow hands control to MainActivity. The status bar
 * gets the screen's background colour while the fragment is started and is set back to transparent
 * when it stops.
 */
package com.ralvirex.driverapp.fragment.profile.driverdocuments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ralvirex.driverapp.MainActivity
import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.adapter.DriverDocumentsAdapter
import com.ralvirex.driverapp.fragment.BaseFragment
import com.ralvirex.driverapp.interfaces.OnBackPressedListener
import com.ralvirex.driverapp.util.DataStore

class DriverDocumentsFragment : BaseFragment(), OnBackPressedListener {

    private lateinit var noContentView: View
    private lateinit var header: View
    private lateinit var rootView: View
    private lateinit var driverDocumentsList: RecyclerView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        rootView = inflater.inflate(R.layout.fragment_driver_documents, container, false)
        header = rootView.findViewById(R.id.header)
        driverDocumentsList = rootView.findViewById(R.id.driver_documents_recycler_view)
        // The layout manager is set before setUpAdapter attaches an adapter, so the list can lay
        // out its rows as soon as it has data.
        driverDocumentsList.layoutManager = LinearLayoutManager(requireContext())
        noContentView = rootView.findViewById(R.id.no_content)
        setUpAdapter()
        rootView.findViewById<View>(R.id.navigate_back).setOnClickListener {
            val activity = requireActivity() as MainActivity
            activity.hideDriverDocuments()
        }
        return rootView
    }

    private fun setUpAdapter() {
        val documents = DataStore.getDriverDocuments()
        // A null list and an empty list both take the no-content branch. The two visibilities are
        // always set as opposites, so exactly one of the list and the placeholder shows.
        if(documents != null && documents.isNotEmpty()) {
            // Only the clicked document's id is passed to MainActivity, which opens the detail
            // screen.
            driverDocumentsList.adapter = DriverDocumentsAdapter(DataStore.getDriverDocuments()) { driverDocument ->
                val activity = requireActivity() as MainActivity
                activity.showDriverDocumentDetail(driverDocument.id)
            }
            driverDocumentsList.visibility = View.VISIBLE
            noContentView.visibility = View.GONE
        } else {
            driverDocumentsList.visibility = View.GONE
            noContentView.visibility = View.VISIBLE
        }

    }

    override fun onBackPressed(): Boolean = false

    override fun getRootView(): View = rootView

    override fun onStart() {
        super.onStart()
        requireActivity().window.statusBarColor = ContextCompat.getColor(requireContext(), R.color.app_background_two_color)
    }

    override fun onStop() {
        super.onStop()
        // This undoes the colour set in onStart, so other screens don't keep this screen's status
        // bar colour.
        requireActivity().window.statusBarColor = ContextCompat.getColor(requireContext(), R.color.transparent)
    }

    /**
     * The given insets pad only the header, so the list below it keeps its own spacing.
     */
    override fun onMeterVisible(left: Int, top: Int, right: Int, bottom: Int) {
        header.setPadding(left, top, right, bottom)
    }

    /**
     * A fresh adapter is built, so if the data went from empty to non-empty or back, the visible
     * view also switches between list and placeholder.
     */
    fun updateUI() {
        setUpAdapter()
    }

}

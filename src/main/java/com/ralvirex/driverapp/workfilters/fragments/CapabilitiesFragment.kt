/*
 * Shows a drag-to-reorder list of capabilities plus a colour picker overlay, and hands every user
 * action to CapabilitiesViewModel. onCreateView inflates the layout, gets the view model and
 * registers it as a lifecycle observer, then binds views before subscribing observers, because the
 * observers write into adapters that setupLists creates. Drag moves and clicks flow to the view
 * model. LiveData streams flow back: the list, picker visibility, the selected colour, loading
 * state, failures and the colour palette. The status bar colour is changed on start, on stop and
 * whenever the picker opens or closes.
 */
package com.ralvirex.driverapp.workfilters.fragments

import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.fragment.BaseFragment
import com.ralvirex.driverapp.util.DataStore
import com.ralvirex.driverapp.workfilters.adapters.CapabilitiesAdapter
import com.ralvirex.driverapp.workfilters.adapters.CapabilitiesColourPickerAdapter
import com.ralvirex.driverapp.workfilters.utils.CapabilitiesCallbackItemTouch
import com.ralvirex.driverapp.workfilters.utils.CapabilitiesItemTouchHelperCallback
import com.ralvirex.driverapp.workfilters.viewmodels.CapabilitiesViewModel
import com.ralvirex.driverapp.workfilters.viewmodels.CapabilitiesViewModel.UICapabilitiesModel
import com.ralvirex.driverapp.workfilters.viewmodels.getColourStateList

class CapabilitiesFragment : BaseFragment() {
    private lateinit var viewModel: CapabilitiesViewModel

    private lateinit var rootView : View
    private lateinit var recyclerView : RecyclerView
    private lateinit var loading : ProgressBar
    private lateinit var submit : CardView
    private lateinit var okText : TextView
    private lateinit var back : View
    private lateinit var header : View
    private lateinit var cancelColourPicker : TextView
    private lateinit var selectedCapabilitiesColor : View

    //region objects for color picker
    private lateinit var recyclerColourPickerView : RecyclerView
    private lateinit var colourPickerHolder : View
    private lateinit var adapterColourPicker : CapabilitiesColourPickerAdapter
    //endregion

    private lateinit var adapter : CapabilitiesAdapter

    /**
     * Built when the fragment is constructed, but it only touches viewModel and recyclerView
     * during a drag, and by then onCreateView has assigned both.
     */
    private val touchCallback = CapabilitiesItemTouchHelperCallback(object : CapabilitiesCallbackItemTouch {
        override fun itemTouchOnMove(oldPosition: Int, newPosition: Int) {
            // The view model is updated first so its order matches the rows. notifyItemMoved then
            // animates just the two positions instead of rebinding the list.
            viewModel.onCapabilityMoved(oldPosition, newPosition)
            recyclerView.adapter?.notifyItemMoved(oldPosition, newPosition)
        }

        override fun onMovement(move: Boolean, viewHolder : RecyclerView.ViewHolder) {
            // Assumes the row root's background is a GradientDrawable. That same drawable is
            // mutated and assigned back, so the stroke change stays with that row view.
            val background = viewHolder.itemView.findViewById<LinearLayout>(R.id.root).background as GradientDrawable
            val colourModel = (viewHolder as CapabilitiesAdapter.CapabilitiesViewHolder).colourModel
            val root = viewHolder.itemView.findViewById<LinearLayout>(R.id.root)

            // While dragging, the row is raised and outlined with a 2-pixel stroke in its
            // capability colour. On release, the elevation and stroke width return to 0 with a
            // transparent colour.
            if (move) {
                root.elevation = 5F
                background.setStroke(2, colourModel.getColourStateList())
                root.background = background
            }
            else  {
                root.elevation = 0F
                background.setStroke(0, ColorStateList.valueOf(Color.TRANSPARENT))
                root.background = background
            }
        }
    })

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // Inflate the layout for this fragment
        rootView =  inflater.inflate(R.layout.fragment_capabilities, container, false)
        // Scoped to this fragment, so the same view model instance is returned whenever the view
        // is recreated.
        viewModel = ViewModelProvider(this).get(CapabilitiesViewModel::class.java)
        lifecycle.addObserver(viewModel)

        setUpView(rootView)
        setupObservers()
        return rootView
    }

    /**
     * change colour of status bar
     * when this fragment is active
     */
    override fun onStart() {
        super.onStart()

        // Paired with onStop, which sets the status bar to transparent while the fragment is not
        // started.
        requireActivity().window.statusBarColor = ContextCompat.getColor(requireContext(), R.color.app_background_two_color)
    }

    //region reset colours
    /**
     * change colour of status bar back
     * when this fragment is NOT active
     */
    override fun onStop() {
        super.onStop()

        requireActivity().window.statusBarColor = ContextCompat.getColor(requireContext(), R.color.transparent)
    }

    private fun setupObservers() {
        // Every emission replaces the whole list and calls notifyDataSetChanged, so all visible
        // rows rebind.
        viewModel.capabilities.observe(viewLifecycleOwner, Observer {
            adapter.items = it
            adapter.notifyDataSetChanged()
        })

        viewModel.showColourPicker.observe(viewLifecycleOwner, Observer {
            // The pair's first value is the capability being edited, which may be null; the second
            // says whether the picker is shown.
            val model = it.first
            val visible = it.second
            setColourPicker(model, visible)
        })

        viewModel.selectedColor.observe(viewLifecycleOwner, Observer {
            selectedCapabilitiesColor.backgroundTintList = it
        })

        viewModel.loading.observe(viewLifecycleOwner, Observer {
            // The progress bar and the submit card are kept mutually exclusive, so submit cannot
            // be tapped while loading.
            loading.visibility = if (it) View.VISIBLE else View.GONE
            submit.visibility = if (it) View.GONE else View.VISIBLE
        })

        viewModel.onFail.observe(viewLifecycleOwner, Observer {
            onFail()
        })

        viewModel.colours.observe(viewLifecycleOwner, Observer {
            // Items are set before the adapter is attached, so the grid lays out with the new
            // palette on each emission.
            adapterColourPicker.items = it
            recyclerColourPickerView.adapter = adapterColourPicker
        })
    }

    private fun setColourPicker(model : UICapabilitiesModel?, visible : Boolean) {
        colourPickerHolder.visibility = if (visible) View.VISIBLE else View.GONE

        //set color of status bar depending on if the color picker is visible
        val backGroundColor = ContextCompat.getColor(requireContext(), R.color.app_background_two_color)
        val blackBackground = ContextCompat.getColor(requireContext(), R.color.black)
        // A ratio of 0.6 gives 60% black and 40% background colour, darkening the status bar to
        // sit behind the overlay.
        val blendColor = ColorUtils.blendARGB(backGroundColor, blackBackground, 0.6F)
        requireActivity().window.statusBarColor = if (visible) blendColor else backGroundColor

        // With a null model, only visibility and the status bar change; the name and swatch keep
        // their previous values.
        if (model == null) return

        // set name and current colour in the color picker section
        val name = rootView.findViewById<TextView>(R.id.capabilities_selected_name)
        name.text = model.name
        selectedCapabilitiesColor.backgroundTintList = model.colour
    }
    //endregion

    //region setup view and click listeners
    private fun setUpView(view: View) {
        selectedCapabilitiesColor = rootView.findViewById(R.id.capabilities_color)
        recyclerView = view.findViewById(R.id.capabilities_list)
        colourPickerHolder = view.findViewById(R.id.capabilities_colour_picker_holder)
        // The picker starts hidden until the view model emits a visible state.
        colourPickerHolder.visibility = View.GONE

        recyclerView.layoutManager = LinearLayoutManager(requireContext())

        recyclerColourPickerView = view.findViewById(R.id.capabilities_colour_picker_list)
        // The colours are laid out in three columns.
        recyclerColourPickerView.layoutManager = GridLayoutManager(requireContext(), 3)

        loading = view.findViewById(R.id.capabilities_loading)
        submit = view.findViewById(R.id.capabilities_ok_holder)
        okText = rootView.findViewById(R.id.confirm)
        // The or keeps the existing paint flags and adds underlining to the confirm text.
        okText.paintFlags = okText.paintFlags or Paint.UNDERLINE_TEXT_FLAG
        back = rootView.findViewById(R.id.navigate_back)
        cancelColourPicker = rootView.findViewById(R.id.colour_picker_cancel)
        header = rootView.findViewById(R.id.header)

        setupLists()
        setupOnClicks()
    }

    private fun setupLists() {
        // Attaching the helper lets touchCallback receive drag events for this list's rows.
        ItemTouchHelper(touchCallback).attachToRecyclerView(recyclerView)

        adapter = CapabilitiesAdapter {
            // The row's view tag is cast to String, so a row whose tag is not a String would throw
            // here.
            viewModel.onCapabilitiesClicked(it.tag as String)
        }
        recyclerView.adapter = adapter

        adapterColourPicker = CapabilitiesColourPickerAdapter { it ->
            viewModel.onColourClicked(it.tag)
        }
    }

    private fun setupOnClicks() {
        okText.setOnClickListener {
            viewModel.onColourPickerOkClicked()
        }

        submit.setOnClickListener {
            viewModel.onSubmitClicked()
        }

        back.setOnClickListener {
            // The hosting activity is passed so the view model can act on navigation itself.
            viewModel.onBackClicked(requireActivity())
        }

        cancelColourPicker.setOnClickListener {
            viewModel.onCancelColourPicker()
        }
    }
    //endregion

    private fun onFail()
    {
        // Restores the non-loading state that the loading observer would otherwise set, before
        // showing the failure toast.
        loading.visibility = View.GONE
        submit.visibility = View.VISIBLE

        // The toast uses the application from DataStore as its context rather than the fragment's
        // context.
        Toast.makeText(DataStore.getMainApplication(), R.string.bid_radius_fail, Toast.LENGTH_LONG).show()
    }

    override fun getRootView(): View {
        return rootView
    }

    /**
     * Called when meter is visible
     */
    override fun onMeterVisible(left: Int, top: Int, right: Int, bottom: Int) {
        // The padding values received are applied to the header, so it can move clear of the
        // meter.
        header.setPadding(left, top, right, bottom)
    }
}

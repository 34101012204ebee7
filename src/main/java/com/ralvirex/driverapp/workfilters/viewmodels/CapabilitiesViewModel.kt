/*
 * Drives a capabilities list where each capability can be given a colour from a fixed palette,
 * reordered, and submitted through the injected controller. Tapping a capability opens the colour
 * picker and records it as the pending target. Palette taps only update selectedColourModel and
 * the preview, and confirming passes both to the controller. showColourPicker carries the picker's
 * header model and whether it is visible, and each emission from the capabilities flow hides it.
 * Back first closes an open picker; otherwise it leaves the screen and discards the controller's
 * changes.
 */
package com.ralvirex.driverapp.workfilters.viewmodels

import android.content.res.ColorStateList
import android.graphics.Color

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.asLiveData

import com.ralvirex.driverapp.MainActivity
import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.businesslogic.base.models.ApiResponse
import com.ralvirex.driverapp.businesslogic.workfilters.controller.WorkFiltersController
import com.ralvirex.driverapp.businesslogic.workfilters.models.CapabilitiesModel
import com.ralvirex.driverapp.businesslogic.workfilters.models.ColourModel
import com.ralvirex.driverapp.interfaces.ContextProvider
import com.ralvirex.driverapp.util.SingleObserverConsumableLiveData
import com.ralvirex.driverapp.util.post
import com.ralvirex.driverapp.viewmodel.BaseInjectionViewModel
import com.ralvirex.driverapp.viewmodel.NavigationViewModel

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class CapabilitiesViewModel : BaseInjectionViewModel(), KoinComponent {

    data class UICapabilitiesModel(val colour: ColorStateList, val name: String)

    override fun getScreenName(): () -> String = { "Capabilities" }
    override fun getClassName(): String = javaClass.name

    /**
     * The capability the open picker edits; it is set on tap and cleared on confirm.
     */
    private var selectedCapabilityToChange: CapabilitiesModel? = null

    /**
     * Pairs the picker's header model (null when hidden) with whether the picker is shown.
     */
    val showColourPicker = SingleObserverConsumableLiveData<Pair<UICapabilitiesModel?, Boolean>>()
    val selectedColor = SingleObserverConsumableLiveData<ColorStateList>()
    var loading = MutableLiveData(false)
    var onFail = SingleObserverConsumableLiveData<Unit>()

    val capabilities get() = controller.capabilitiesFlow.asLiveData()
    private val controller: WorkFiltersController by inject()
    private val contextProvider: ContextProvider by inject()
    var selectedColourModel: ColourModel? = null
    /**
     * Seven parsed palette colours followed by one null entry.
     */
    val colours = MutableLiveData<List<ColourModel?>>()

    override fun onCreate(owner: LifecycleOwner) {
        super.onCreate(owner)
        // Each emission from the capabilities flow hides the picker.
        capabilities.observe(owner) { showColourPicker.postValue(null to false) }
        selectedColourModel = null
        setupColours()
        showColourPicker.postValue(null to false)
    }

    private fun setupColours() {
        val colourValues = listOf(
            R.color.cap_1_v3,
            R.color.cap_2_v3,
            R.color.cap_3_v3,
            R.color.cap_4_v3,
            R.color.cap_5_v3,
            R.color.cap_6_v3,
            R.color.cap_7_v3,
        )

        val coloursArray = colourValues.map {
            val colorHex = contextProvider.context.resources.getString(it)
            // Each resource string is parsed as a colour and split into red, green and blue. Alpha
            // is dropped, so getColour rebuilds the colour as opaque.
            val color: Int = Color.parseColor(colorHex)
            val model = ColourModel()
            model.r = Color.red(color)
            model.g = Color.green(color)
            model.b = Color.blue(color)
            model
        }.toMutableList<ColourModel?>()
        // Trailing null entry acts as a "no colour" option
        coloursArray += listOf(null)
        colours.postValue(coloursArray)
    }

    fun onCapabilitiesClicked(itemSelected: String) {
        // Matches on code, so an unknown code leaves the picker and selection unchanged.
        val selectedCapability = controller.capabilitiesFlow.value.firstOrNull { it.code == itemSelected }
        selectedCapability?.let {
            // A null capability name is shown as empty text.
            val uiModel = UICapabilitiesModel(colour = selectedCapability.colour.getColourStateList(), name = selectedCapability.name ?: "")
            showColourPicker.postValue(uiModel to true)
            selectedCapabilityToChange = selectedCapability
            selectedColourModel = selectedCapability.colour
        }
    }

    fun onCancelColourPicker() {
        showColourPicker.postValue(null to false)
    }

    fun onColourClicked(tag: Any?) {
        // A null tag is the trailing no-colour palette entry and gives a transparent preview.
        val colourModel = tag as ColourModel?
        selectedColourModel = colourModel
        val colorStateList = colourModel.getColourStateList()
        selectedColor.postValue(colorStateList)
    }

    fun onColourPickerOkClicked() {
        // Does nothing unless a capability was picked first. selectedColourModel starts as the
        // picked capability's own colour, so confirming without choosing keeps it.
        selectedCapabilityToChange?.let {
            controller.changeColorForCapability(selectedColourModel, it)
            // Clearing the target makes a second confirm do nothing until another capability is
            // tapped.
            selectedCapabilityToChange = null
            showColourPicker.postValue(null to false)
        }
    }

    fun onSubmitClicked() {
        loading.postValue(true)
        // Loading is cleared for every result. Success posts nothing, and only an error raises
        // onFail.
        controller.sendWorkFilters {
            loading.postValue(false)
            when (it) {
                is ApiResponse.Success -> Unit
                is ApiResponse.Error -> onFail.post()
                else -> Unit
            }
        }
    }

    fun onCapabilityMoved(oldPosition: Int, newPosition: Int) {
        controller.swapCapabilitiesOrder(oldPosition, newPosition)
    }

    fun onBackClicked(requireActivity: FragmentActivity) {
        // Reads the last posted picker state: true means the picker is open, so back only closes
        // it.
        if (showColourPicker.value?.second == true) {
            showColourPicker.postValue(null to false)
        } else {
            (requireActivity as MainActivity).removeFragment(NavigationViewModel.FragmentDetail.CAPABILITIES)
            controller.resetChanges()
        }
    }
}

/** The colour as an opaque colour int; no colour (null) is transparent. */
fun ColourModel?.getColour(): Int = if (this == null) Color.TRANSPARENT else Color.rgb(r, g, b)

/**
 * Uses the one colour from getColour for every state. For example, null gives a transparent list.
 */
fun ColourModel?.getColourStateList(): ColorStateList = ColorStateList.valueOf(getColour())

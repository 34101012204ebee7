/*
 * Drives a screen for choosing or registering a CloverDevice by id and then starting a shift.
 * Known devices come from SettingsController. A pick or a new id leads to a token fetch through
 * GetCloverToken when no token is held, then a status check through DeviceStatusClover, and only a
 * successful check stores the device and its id. Results reach the view through the loading,
 * error, state, devices, selectedDeviceTitle and topPadding LiveData. Shift start goes through
 * RalvirexMessenger: the UUID of each pending request is kept so doAfter can route the reply.
 * Handlers then close the screen with the context from ContextProvider, so setContextProvider must
 * be called before those replies arrive.
 */
package com.ralvirex.driverapp.clover

import android.content.Context
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import com.ralvirex.driverapp.MainActivity
import com.ralvirex.driverapp.MainApplication
import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.businesslogic.base.models.ApiResponse
import com.ralvirex.driverapp.businesslogic.base.settings.controllers.SettingsController
import com.ralvirex.driverapp.businesslogic.base.utils.ApiConfiguration
import com.ralvirex.driverapp.businesslogic.clover.CloverSettings
import com.ralvirex.driverapp.businesslogic.clover.models.CloverDevice
import com.ralvirex.driverapp.businesslogic.clover.models.CloverStatusResponse
import com.ralvirex.driverapp.businesslogic.clover.services.DeviceStatusClover
import com.ralvirex.driverapp.businesslogic.clover.services.GetCloverToken
import com.ralvirex.driverapp.businesslogic.clover.services.GoToWelcomeScreenClover
import com.ralvirex.driverapp.controllers.MeterController
import com.ralvirex.driverapp.controllers.StatusController
import com.ralvirex.driverapp.interfaces.ContextProvider
import com.ralvirex.driverapp.util.RalvirexMessenger
import com.ralvirex.driverapp.util.Connection
import com.ralvirex.driverapp.util.DataStore
import com.ralvirex.driverapp.util.SingleObserverConsumableLiveData
import com.ralvirex.driverapp.util.UtilMethods
import com.ralvirex.driverapp.viewmodel.BaseInjectionViewModel
import com.ralvirex.driverapp.viewmodel.NavigationViewModel
import com.ralvirex.driverapp.viewmodel.interfaces.RetryProvider
import com.ralvirex.driverservice.RalvirexMeterState
import java.util.UUID

/**
 * Implementing CommandListener and attaching in init is what lets RalvirexMessenger replies reach
 * doAfter.
 */
class CloverConnectViewModel : BaseInjectionViewModel(), RalvirexMessenger.CommandListener {

    /**
     * Each value picks which panel the view shows; it is only ever set through state.
     */
    enum class State {
        HasKnowDevices,
        NoKnowDevices,
        SuccessfullySelectedDevice,
        FailedToConnect
    }

    /**
     * Starts true so the view shows progress until onCreate clears it.
     */
    var loading = MutableLiveData(true)
    /**
     * Carries a string resource id, posted together with FailedToConnect when a token fetch or
     * status check fails.
     */
    var error = SingleObserverConsumableLiveData<Int>()
    var state = MutableLiveData<State>()
    var devices = MutableLiveData<List<CloverDevice>>()
    var selectedDeviceTitle = MutableLiveData<String>()
    var topPadding = MutableLiveData<Int>()
    /**
     * The current choice; stays null until a stored id matches, the user taps a device or
     * addDevice runs.
     */
    private var selectedDevice: CloverDevice? = null
    /**
     * UUID of the pending start-shift request; doAfter matches replies against it, and
     * handleStartShift resets it so a second reply with the same UUID is not handled.
     */
    private var startShiftUUID: UUID? = null
    /**
     * UUID of the pending meter timetable request, cleared by handleMeterTimeTable just like
     * startShiftUUID.
     */
    private var meterTimetableUUID: UUID? = null
    /**
     * Working copy of the stored list; it is written back to SettingsController only when a status
     * check succeeds for a device not already in it.
     */
    private var listOfKnowDevices = mutableListOf<CloverDevice>()
    private var contextProvider: ContextProvider? = null
    private var retryProvider: RetryProvider? = null

    /**
     * Top padding depends on meter visibility, so it is recomputed on every StatusController
     * change.
     */
    private var onStatusChange = StatusController.Listener {
        calTopPadding()
    }

    /**
     * The initial panel depends only on whether any devices are stored.
     */
    init {
        setupDeviseList()
        if (listOfKnowDevices.isNotEmpty()) {
            devices.value = listOfKnowDevices
            state.value = State.HasKnowDevices
        } else {
            state.value = State.NoKnowDevices
        }
        RalvirexMessenger.attach(this)

        // Prefers cloverAPIURL, falls back to cloverURL, and uses an empty string when both are
        // null.
        CloverSettings.cloverUrl = ApiConfiguration.getDriverSettings().cloverAPIURL ?: ApiConfiguration.getDriverSettings().cloverURL ?: ""
        StatusController.attach(onStatusChange)
    }

    /**
     * Both listeners are detached here, so messenger replies and status changes no longer reach
     * this cleared ViewModel.
     */
    override fun onCleared() {
        super.onCleared()
        RalvirexMessenger.remove(this)
        StatusController.remove(onStatusChange)
    }

    override fun onCreate(owner: LifecycleOwner) {
        super.onCreate(owner)
        loading.postValue(false)
        calTopPadding()
    }

    fun setContextProvider(context: ContextProvider) {
        contextProvider = context
    }

    private fun setupDeviseList() {
        listOfKnowDevices = SettingsController.cloverDeviceList.toMutableList()
        // Only the entry whose id equals the stored id is marked and selected; with no match,
        // selectedDevice keeps its previous value and no update is sent.
        listOfKnowDevices.firstOrNull { it.id == SettingsController.cloverDeviceId }?.let {
            it.selected = true
            selectedDevice = it
            DataStore.getPaymentSubject().deviceIdUpdated()
        }
    }

    fun setRetryProvider(retry: RetryProvider) {
        retryProvider = retry
    }

    /**
     * A blank id only shows a toast; otherwise the device becomes selected before any network
     * call, and the outcome arrives later in handleCheckDeviceStatus.
     */
    fun addDevice(name: String?, id: String, requireActivity: Context) {
        when {
            id.isBlank() -> {
                Toast.makeText(
                    requireActivity,
                    requireActivity.getString(R.string.clover_connect_enter_id_error),
                    Toast.LENGTH_LONG
                ).show()
            }
            else -> {
                loading.postValue(true)
                // A known id keeps its stored entry, so a successful check does not store it twice.
                selectedDevice = listOfKnowDevices.firstOrNull { it.id == id } ?: CloverDevice(name, id)
                // Only entries with this id end up selected; the new device is not in the list
                // yet, so for a new id every entry is cleared.
                listOfKnowDevices.forEach { it.selected = it.id == id }
                // A known device with a token only needs a status check; otherwise a token is fetched first
                when {
                    listOfKnowDevices.any { it.id == id } && ApiConfiguration.cloverToken.isNotBlank() -> DeviceStatusClover.perform(id, ApiConfiguration.terminalUniqueId, ::handleCheckDeviceStatus)
                    else -> getToken()
                }
            }
        }
    }

    /**
     * Stores the choice without any network check; a null device clears every selection flag and
     * stores an empty id.
     */
    fun onDeviceClicked(cloverDevice: CloverDevice?) {
        selectedDevice = cloverDevice
        listOfKnowDevices.forEach { it.selected = it.id == cloverDevice?.id }
        SettingsController.cloverDeviceId = cloverDevice?.id ?: ""
    }

    /**
     * Unlike onDeviceClicked, this stores null rather than an empty id, then tells the payment
     * subject the id changed.
     */
    fun onCloseClicked(requireActivity: Context) {
        close(requireActivity)
        SettingsController.cloverDeviceId = null
        DataStore.getPaymentSubject().deviceIdUpdated()
    }

    private fun close(requireActivity: Context) {
        // Every path out of the screen runs the status query and the warning refresh before the
        // fragment is removed.
        RalvirexMessenger.queryStatus(null)
        Connection.updateUserWarnings()
        // MainActivity removes the fragment itself and rechecks what to show; any other context is
        // cast to FragmentActivity and pops the back stack, which throws if the cast fails.
        when (requireActivity) {
            is MainActivity -> {
                requireActivity.removeFragment(NavigationViewModel.FragmentDetail.CLOVER_CONNECT)
                requireActivity.checkWhatToShowOnStartUp()
            }
            else -> (requireActivity as FragmentActivity).supportFragmentManager.popBackStack()
        }
    }

    fun onSuccessCloseClicked(requireActivity: FragmentActivity) {
        close(requireActivity)
    }

    /**
     * With a shift already running the screen just closes; otherwise a start command is sent and
     * its UUID kept for doAfter. In both cases a selected device is also told to show its welcome
     * screen, and the callback ignores the result.
     */
    fun onStartShiftClicked(requireActivity: Context) {
        when {
            StatusController.isWorking -> close(requireActivity)
            else -> {
                loading.postValue(true)
                startShiftUUID = RalvirexMessenger.start()
            }
        }
        selectedDevice?.let {
            GoToWelcomeScreenClover.perform(it.id, ApiConfiguration.terminalUniqueId) { }
        }
    }

    /**
     * Reloads from SettingsController and shows the known-devices panel even when the stored list
     * is empty.
     */
    fun onDeviceNameCloseClicked() {
        setupDeviseList()
        devices.postValue(listOfKnowDevices)
        state.postValue(State.HasKnowDevices)
    }

    /**
     * Needs a selection first; with no token held, the status check runs only after getToken
     * succeeds.
     */
    fun onConnectToExistingDeviceClicked(requireActivity: Context) {
        when {
            selectedDevice == null -> {
                Toast.makeText(
                    requireActivity,
                    requireActivity.getString(R.string.clover_connect_select_device_error),
                    Toast.LENGTH_LONG
                ).show()
            }
            else -> {
                loading.postValue(true)
                when {
                    ApiConfiguration.cloverToken.isBlank() -> getToken()
                    else -> DeviceStatusClover.perform(selectedDevice!!.id, ApiConfiguration.terminalUniqueId, ::handleCheckDeviceStatus)
                }
            }
        }
    }

    fun showConnectNewDeviceClicked() {
        state.postValue(State.NoKnowDevices)
    }

    /**
     * Returns to the device list when any devices are known, otherwise to the add-device panel.
     */
    fun onFailCloseClicked() {
        when {
            listOfKnowDevices.isNotEmpty() -> {
                devices.value = listOfKnowDevices
                state.postValue(State.HasKnowDevices)
            }
            else -> state.postValue(State.NoKnowDevices)
        }
    }

    /**
     * Repeats the last attempt for selectedDevice, fetching a token first when none is held.
     */
    fun onTryAgainClicked() {
        loading.postValue(true)
        when {
            ApiConfiguration.cloverToken.isBlank() -> getToken()
            else -> {
                DeviceStatusClover.perform(selectedDevice!!.id, ApiConfiguration.terminalUniqueId, ::handleCheckDeviceStatus)
            }
        }
    }

    /**
     * Builds the title from id and name, e.g. id "A1" and name "Front" give "A1(Front)", while a
     * null or empty name gives just "A1".
     */
    private fun setToSuccessfullySelectedDevice() {
        val sb = StringBuilder()
        sb.append(selectedDevice?.id)
        if (!selectedDevice?.name.isNullOrEmpty())
            sb.append("(")
            .append(selectedDevice?.name)
            .append(")")
        selectedDeviceTitle.postValue(sb.toString())
        state.postValue(State.SuccessfullySelectedDevice)
    }

    /**
     * Returns false for a null response or a null UUID. A reply is handled, and true returned,
     * only when its UUID equals one of the two pending request UUIDs.
     */
    override fun doAfter(responseObject: RalvirexMessenger.ResponseObject?): Boolean {
        return when (responseObject?.getUuid() ?: return false) {
            startShiftUUID -> {
                handleStartShift(responseObject!!)
                true
            }
            meterTimetableUUID -> {
                handleMeterTimeTable(responseObject!!)
                true
            }
            else -> {
                false
            }
        }
    }

    private fun calTopPadding() {
        // With the meter showing, the padding is the meter height plus 30 dp in pixels; otherwise 0.
        val topPadding = if (UtilMethods.isMeterVisible) {
            UtilMethods.getMeterHeight(MainApplication.getContext()) + UtilMethods.dpToPx(30)
        } else {
            0
        }
        this.topPadding.postValue(topPadding)
    }

    /**
     * After a successful start, an internal meter still in NOT_INITIALISED needs a timetable
     * request, and loading stays on until that reply. A retry reply is passed to retryProvider
     * when one is set, and loading stays on. Every other outcome turns loading off and closes.
     */
    private fun handleStartShift(responseObject: RalvirexMessenger.ResponseObject) {
        startShiftUUID = null
        when {
            responseObject.isSuccess() -> {
                when {
                    MeterController.isUsingInternalMeter() && MeterController.meterState?.State == RalvirexMeterState.Mode.NOT_INITIALISED -> {
                        meterTimetableUUID = RalvirexMessenger.requestMeterTimetable()
                    }
                    else -> {
                        loading.postValue(false)
                        close(contextProvider?.getContext()!!)
                    }
                }
            }
            responseObject.isRetry() -> {
                when {
                    retryProvider != null -> retryProvider?.retry(responseObject)
                    else -> {
                        loading.postValue(false)
                        close(contextProvider?.getContext()!!)
                    }
                }
            }
            else -> {
                loading.postValue(false)
                close(contextProvider?.getContext()!!)
            }
        }
    }

    /**
     * Mirrors handleStartShift's retry handling; every reply, successful or not, closes the screen
     * unless retryProvider takes a retry.
     */
    private fun handleMeterTimeTable(responseObject: RalvirexMessenger.ResponseObject) {
        meterTimetableUUID = null
        when {
            responseObject.isSuccess() -> {
                loading.postValue(false)
                close(contextProvider?.getContext()!!)
            }
            responseObject.isRetry() -> {
                when {
                    retryProvider != null -> retryProvider?.retry(responseObject)
                    else -> {
                        loading.postValue(false)
                        close(contextProvider?.getContext()!!)
                    }
                }
            }
            else -> {
                loading.postValue(false)
                close(contextProvider?.getContext()!!)
            }
        }
    }

    /**
     * On success the title and SuccessfullySelectedDevice are posted before storing. A device not
     * yet in the list is appended and the whole list is saved. The id is stored and the payment
     * subject is notified.
     */
    private fun handleCheckDeviceStatus(responseObject: ApiResponse<CloverStatusResponse>) {
        when (responseObject) {
            is ApiResponse.Success -> {
                loading.postValue(false)
                selectedDevice?.apply {
                    setToSuccessfullySelectedDevice()
                    // addDevice reuses the stored instance for a known id, so a known device is
                    // not appended again.
                    if (!listOfKnowDevices.contains(this)) {
                        listOfKnowDevices.add(this)
                        SettingsController.cloverDeviceList = listOfKnowDevices
                    }
                    SettingsController.cloverDeviceId = id
                    DataStore.getPaymentSubject().deviceIdUpdated()
                }
            }
            else -> {
                error.postValue(R.string.clover_connect_error)
                state.postValue(State.FailedToConnect)
                loading.postValue(false)
            }
        }
    }

    /**
     * Double quotes are stripped from the token, e.g. "abc" wrapped in quotes becomes abc, before
     * it goes to the payment subject and the status check runs.
     */
    private fun handleGetTokenResponse(responseObject: ApiResponse<String>) {
        when (responseObject) {
            is ApiResponse.Success -> {
                val token = responseObject.data.replace("\"", "")
                DataStore.getPaymentSubject().provideAuthKey(token)
                DeviceStatusClover.perform(selectedDevice!!.id, ApiConfiguration.terminalUniqueId, ::handleCheckDeviceStatus)
            }
            else -> {
                error.postValue(R.string.error_message)
                state.postValue(State.FailedToConnect)
                loading.postValue(false)
            }
        }
    }

    private fun getToken() {
        GetCloverToken.perform {
            handleGetTokenResponse(it)
        }
    }

    /**
     * Returns a lambda that yields the screen name, not the string itself.
     */
    override fun getScreenName() = { "Clover Connect" }

    /**
     * Uses the runtime class, so a subclass reports its own name.
     */
    override fun getClassName(): String = javaClass.name
}

/*
 * Tracks the one FOB booking assigned to this driver and stores it as JSON through
 * SettingsController so it survives restarts. It exposes the booking's presence, removal results
 * and loading state as LiveData. A booking arrives either from an accepted user enquiry flagged as
 * a new FOB offer or from a booking-details request. Removal and details requests are matched to
 * their replies by the UUID that each perform call returns. Status changes clear the booking once
 * the driver is no longer busy; while the driver is busy and the app is in the background, they
 * post one eligibility notification.
 */
package com.ralvirex.driverapp.controllers

import android.widget.Toast
import androidx.lifecycle.MutableLiveData
import com.ralvirex.driverapp.MainActivity
import com.ralvirex.driverapp.MainApplication
import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.businesslogic.base.settings.controllers.SettingsController
import com.ralvirex.driverapp.businesslogic.jobhistory.models.Job
import com.ralvirex.driverapp.data.responce.AssignedFobBookingDetails
import com.ralvirex.driverapp.meter.BackgroundManager
import com.ralvirex.driverapp.services.AssignedFobBookingDetail
import com.ralvirex.driverapp.services.FobRemove
import com.ralvirex.driverapp.services.WebAPIConnection
import com.ralvirex.driverapp.util.SingleObserverConsumableLiveData
import com.ralvirex.driverapp.util.UtilMethods
import com.ralvirex.driverapp.view.MessageSnackBar
import com.google.gson.Gson
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import java.util.UUID

object FobController : UserEnquiryController.Listener, WebAPIConnection.CommandListener,
    StatusController.Listener, KoinComponent {

    private val notificationController: NotificationController by inject()
    private val gson = Gson()
    var booking: Job? = null
    private var snackBar = MessageSnackBar()

    private var removeFob: UUID? = null

    private var bookingDetailsUuid: UUID? = null

    val loading = MutableLiveData<Boolean>()

    val statusHeight = MutableLiveData<Int>()

    private var notifiedEligibleForFOB = false

    val hasRemovedJob =
        SingleObserverConsumableLiveData<Boolean>()

    val showHasAssignedJob = MutableLiveData<Boolean>()

    var onFobDisabledActive = SingleObserverConsumableLiveData<Boolean>()

    /**
     * Runs on first access of the object: it restores any stored booking and then registers with
     * the three controllers, so no callbacks arrive until something touches FobController.
     */
    init {
        val storedBooking: String? = SettingsController.storedBooking
        if (storedBooking != null) {
            booking = gson.fromJson(storedBooking, Job::class.java)
            // postValue can be called from any thread and delivers the value on the main thread
            // later.
            showHasAssignedJob.postValue(true)
        }
        StatusController.attach(this)
        WebAPIConnection.attach(this)
        UserEnquiryController.attach(this)
    }

    override fun onJobDetails() = Unit

    override fun onUserEnquired() = Unit

    /**
     * A null id sends nothing; otherwise the returned UUID is kept so doAfter can recognise the
     * reply, and a second call before that reply replaces it.
     */
    fun onJobAssigned(bookingId: Long?) {
        bookingId?.let { bookingDetailsUuid = AssignedFobBookingDetail.perform(it) }
    }

    fun setStatusHeight(height: Int) = statusHeight.postValue(height)

    fun onFobDisabled(success: Boolean) {
        onFobDisabledActive.postValue(false)

        // Only a successful disable clears FOB eligibility; a failure leaves eligibility set and
        // shows a generic error toast.
        if (success) StatusController.isEligibleForFOB = false else Toast.makeText(
            MainApplication.getContext(),
            R.string.error_message,
            Toast.LENGTH_LONG
        ).show()
    }

    fun disableFobEligibility(activity: MainActivity) = activity.sendFobDisabled()

    /**
     * loading stays true until handleRemoveFob receives the reply that matches this UUID.
     */
    fun removeFob(bookingId: Long) {
        loading.postValue(true)
        removeFob = FobRemove.perform(bookingId)
    }

    override fun onUserEnquiryTick() = Unit

    override fun onUserEnquiryRejected() = Unit

    override fun onUserEnquiryCanceled() = Unit

    override fun onUserEnquiryAccepted() {
        // Accepted enquiries that are not new FOB offers leave the current booking untouched.
        if (!UserEnquiryController.isNewFOBOffer)
            return
        booking = UserEnquiryController.job
        val gson = gson
        SettingsController.storedBooking = gson.toJson(booking)
        showHasAssignedJob.postValue(true)
    }

    /**
     * The removal UUID is checked before the details UUID; replies matching neither are ignored,
     * and false is returned in every case.
     */
    override fun doAfter(responseObject: WebAPIConnection.ResponseObject): Boolean {
        if (UtilMethods.isMessage(removeFob, responseObject)) {
            handleRemoveFob(responseObject)
        } else if (UtilMethods.isMessage(bookingDetailsUuid, responseObject)) {
            handleBookingDetails(responseObject)
        }
        return false
    }

    override fun onStatusChanged() {
        // Leaving the busy state ends the booking and resets the flag, so a later busy period can
        // notify again.
        if (!StatusController.isBusy) {
            if (notifiedEligibleForFOB)
                notificationController.cancelNotification(NotificationController.Type.FobEligible)
            notifiedEligibleForFOB = false
            finishedCurrentBooking()
        } else if (StatusController.isEligibleForFOB && !notifiedEligibleForFOB && BackgroundManager.get()
                .isInBackground
        ) {
            // The flag is set before notifying, so further status changes during the same busy
            // period post no second notification.
            notifiedEligibleForFOB = true
            notifyFobEligible()
        }
    }

    private fun handleRemoveFob(responseObject: WebAPIConnection.ResponseObject) {
        removeFob = null
        loading.postValue(false)
        if (responseObject.isSuccess) {
            hasRemovedJob.postValue(true)
            onRemoved()
        } else {
            hasRemovedJob.postValue(false)
        }
    }

    private fun handleBookingDetails(responseObject: WebAPIConnection.ResponseObject) {
        // The UUID is cleared before success is checked, so a failed reply also ends the wait.
        bookingDetailsUuid = null
        if (responseObject.isSuccess()) {
            val assignedFobBookingDetails =
                responseObject.response as AssignedFobBookingDetails
            // An empty bookings list returns here and keeps whatever booking was stored before.
            booking = assignedFobBookingDetails.bookings.firstOrNull() ?: return
            SettingsController.storedBooking = gson.toJson(booking)
            showHasAssignedJob.postValue(true)
        }
    }

    private fun notifyFobEligible() =
        notificationController.showNotification(NotificationController.Type.FobEligible)

    fun onCancelled() {
        snackBar.show(R.string.fob_cancelled)
        removeBooking()
        showHasAssignedJob.postValue(false)
    }

    fun onReassigned() {
        snackBar.show(R.string.fob_reassigned)
        removeBooking()
        showHasAssignedJob.postValue(false)
    }

    fun finishedCurrentBooking() {
        showHasAssignedJob.postValue(false)
        removeBooking()
    }

    private fun onRemoved() {
        snackBar.show(R.string.fob_rejected)
        removeBooking()
        showHasAssignedJob.postValue(false)
    }

    /**
     * Clearing storedBooking means the init block finds nothing to restore on the next process
     * start.
     */
    private fun removeBooking() {
        booking = null
        SettingsController.storedBooking = null
    }
}

/*
 * Shows the customer pay-by-link QR code for the current job. It requests a link through
 * GetCustomerPayByLink, hands it to PayByLinkListener observers, runs a one-minute on-screen
 * countdown and asks for a new link shortly before the server expiry. Cancelling goes through
 * RalvirexMessenger, and its reply may lead to a second clear message before clear() resets
 * everything. Replies from both connections arrive in the two doAfter overloads and are matched by
 * the stored UUIDs. init() must run first so those replies reach this object.
 */
package com.ralvirex.driverapp.controllers

import android.os.CountDownTimer
import android.widget.Toast
import com.ralvirex.driverapp.MainApplication
import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.data.responce.PayByLinkCustomerResponse
import com.ralvirex.driverapp.services.GetCustomerPayByLink
import com.ralvirex.driverapp.services.WebAPIConnection
import com.ralvirex.driverapp.util.RalvirexMessenger
import com.ralvirex.driverapp.util.Connection
import com.ralvirex.driverapp.util.Timer
import com.ralvirex.driverapp.util.UtilMethods
import java.util.TimerTask
import java.util.UUID
import java.util.concurrent.TimeUnit

object PayByLinkController : WebAPIConnection.CommandListener, RalvirexMessenger.CommandListener {
    // counts down from 1 minute to the user
    private const val TIMER_MAX = 60000L

    private val observers: MutableList<PayByLinkListener> = mutableListOf()
    private val cancelObservers: MutableList<CancelListener> = mutableListOf()
    var timerFinished = false
        private set
    /**
     * Set while a clear message is pending. Only the reply with this UUID is accepted, and the
     * UUID is then reset to null.
     */
    private var clearUUID: UUID? = null
    private var cancelUUID: UUID? = null
    var qrCodeRequestUUID: UUID? = null
    private var countDownTimer: CountDownTimer? = null
    @JvmStatic
    var hasPayByLinkQrCode = false
        private set
    @JvmStatic
    var gettingPayByLinkQrCode = false
        private set
    /**
     * True once a web link was requested. It decides whether a successful cancel can clear at once
     * or must first send a clear message.
     */
    var gotWebPayByLink = false
        private set
    private var expiryTimer: TimerTask? = null
    @JvmStatic
    var qrLink: String? = null
        private set

    @JvmStatic
    fun init() {
        WebAPIConnection.attach(this)
        RalvirexMessenger.attach(this)
    }

    fun attach(aListener: PayByLinkListener) {
        observers.add(aListener)
    }

    fun remove(aListener: PayByLinkListener) {
        observers.remove(aListener)
    }

    @JvmStatic
    fun attach(aListener: CancelListener) {
        cancelObservers.add(aListener)
    }

    @JvmStatic
    fun remove(aListener: CancelListener) {
        cancelObservers.remove(aListener)
    }

    fun clear() {
        // Listeners are iterated over a copy, so one can attach or remove itself inside its
        // callback. Every notification here uses this pattern.
        observers.toList().forEach { it.clearQrCode() }

        hasPayByLinkQrCode = false
        gettingPayByLinkQrCode = false
        timerFinished = false
        qrLink = null
        gotWebPayByLink = false
        qrCodeRequestUUID = null

        countDownTimer?.cancel()
        expiryTimer?.cancel()
        StatusController.notifyAllObservers()

        // Cancel listeners run last, so they see the reset state and the stopped timers.
        cancelObservers.toList().forEach { it.onCancel() }
    }

    @JvmStatic
    fun qrLinkReceived(url: String?) {
        // A null url still counts as a received code. The countdown restarts for every link,
        // including automatic refreshes.
        hasPayByLinkQrCode = true
        gettingPayByLinkQrCode = false
        qrLink = url
        observers.toList().forEach { it.qrLinkReceived(url) }
        startTimer()
    }

    @JvmStatic
    fun cancelPayByLink() {
        // Listeners stay in a loading state until doAfter gets the cancel reply, and possibly a
        // follow-up clear reply.
        this.cancelUUID = RalvirexMessenger.cancelPayByLink(null)
        observers.toList().forEach { it.loadingCancel(true) }
    }

    // request a new Pay by Link QR Code from the web
    fun getCustomerPayByLink() {
        JobController.getJob()?.let { job ->
            val bookingId = job.BookingID
            // prevent spamming web requests
            if (gettingPayByLinkQrCode) return

            this.gotWebPayByLink = true
            this.gettingPayByLinkQrCode = true
            this.hasPayByLinkQrCode = false
            this.timerFinished = false
            this.qrLink = null

            WebAPIConnection.attach(this)
            this.qrCodeRequestUUID = GetCustomerPayByLink.perform(bookingId)
        }
    }

    override fun doAfter(responseObject: WebAPIConnection.ResponseObject): Boolean {
        // Only the reply to the latest link request is handled here, and returning true marks it
        // as consumed.
        if (UtilMethods.isMessage(qrCodeRequestUUID, responseObject)) {
            qrCodeRequestUUID = null
            val context = MainApplication.getContext()

            if (responseObject.isSuccess) {
                // notify user of successful link refresh
                Toast.makeText(
                        context,
                        context.getString(R.string.refreshed_text),
                        Toast.LENGTH_SHORT
                ).show()

                val response = (responseObject.response) as PayByLinkCustomerResponse
                qrLinkReceived(response.url)

                setUpExpiryTimer(response.expiry)
            } else {
                Toast.makeText(
                        context,
                        context.getString(R.string.error_message),
                        Toast.LENGTH_SHORT
                ).show()
                clear()
            }
            return true
        }
        return false
    }

    override fun doAfter(responseObject: RalvirexMessenger.ResponseObject): Boolean {
        if (UtilMethods.isMessage(cancelUUID, responseObject)) {
            cancelUUID = null
            if (responseObject.isSuccess) {
                Connection.setPayByLinkAtEnd(false)

                // When no web link was requested, a clear message is sent and clear() waits for
                // its reply. Otherwise the state is cleared at once.
                if (!gotWebPayByLink) {
                    clearUUID = RalvirexMessenger.clear(StatusController.paymentRequired())
                } else {
                    observers.toList().forEach { it.loadingCancel(false) }
                    clear()
                }
            } else {
                // A failed cancel ends the loading state but keeps the QR state.
                observers.toList().forEach { it.loadingCancel(false) }
            }
            return true
        } else if (UtilMethods.isMessage(clearUUID, responseObject)) {
            clearUUID = null
            observers.toList().forEach { it.loadingCancel(false) }

            if (responseObject.isSuccess) {
                clear()
            }
            return true
        }
        return false
    }

    private fun startTimer() {
        timerFinished = false
        countDownTimer?.cancel()
        // Only one countdown runs at a time. The old one is cancelled first, and with 1000 ms
        // ticks over 60000 ms, listeners get about 60 onTick calls before onFinish sets
        // timerFinished.
        countDownTimer = object : CountDownTimer(
                TIMER_MAX,
                TimeUnit.SECONDS
                        .toMillis(1)
        ) {
            override fun onTick(millisUntilFinished: Long) {
                observers.toList().forEach { it.onTimerTick(millisUntilFinished) }
            }

            override fun onFinish() {
                timerFinished = true
                observers.toList().forEach { it.onTimerFinish() }
            }
        }.apply {
            start()
        }
    }

    private fun setUpExpiryTimer(expiry: Int) {
        JobController.getJob()?.let { job ->
            val bookingId = job.BookingID
            expiryTimer?.cancel()
            // The refresh fires 20 seconds before expiry, with expiry read as seconds: for
            // example, expiry 300 gives 1000 * 280 = 280000 ms. The booking id is captured now,
            // but the request runs only if a job still exists. Its reply goes through doAfter like
            // a manual refresh.
            expiryTimer = Timer.schedule(1000L * (expiry - 20)) {
                JobController.getJob()?.let {
                    qrCodeRequestUUID = GetCustomerPayByLink.perform(bookingId)
                }
            }
        }
    }

    interface PayByLinkListener {
        fun onTimerTick(millisUntilFinished: Long)

        fun onTimerFinish()

        fun qrLinkReceived(toEncode: String?)

        fun loadingCancel(loading: Boolean)

        fun clearQrCode()
    }

    interface CancelListener {
        fun onCancel()
    }
}

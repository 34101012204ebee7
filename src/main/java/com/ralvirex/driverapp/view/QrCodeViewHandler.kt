/*
 * Overlays a pay-by-link QR code panel on a host ViewGroup and keeps it in step with
 * PayByLinkController, which reports progress through the listener methods. The init block
 * inflates the overlay once. onResume attaches to the controller and rebuilds the panel from its
 * flags, and onPause detaches it. onDestroy nulls _view, so every callback and posted runnable
 * checks _view first, because the view getter throws once it is null. The enlarged QR fragment
 * survives pause and resume in interruptFragment: it is removed on pause and added back on resume.
 */
package com.ralvirex.driverapp.view

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.ralvirex.driverapp.MainActivity
import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.controllers.JobController
import com.ralvirex.driverapp.controllers.PayByLinkController
import com.ralvirex.driverapp.interrupt.LargeQrCodeInterrupt
import com.ralvirex.driverapp.util.UtilMethods
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/**
 * The constructor argument must be non-null and its context must be an AppCompatActivity, and a
 * MainActivity for the refresh calls, or the casts below throw.
 */
class QrCodeViewHandler(_view: ViewGroup?) : PayByLinkController.PayByLinkListener, DefaultLifecycleObserver {
    private var _view: ViewGroup? = _view
    /**
     * Non-null access that throws after onDestroy, which is why callers test _view for null before
     * using it.
     */
    private val view: ViewGroup
        get() = _view!!
    /**
     * Kept so the same dialog can be re-shown after a pause; its dismiss listener sets this back
     * to null.
     */
    private var interruptFragment: LargeQrCodeInterrupt? = null
    private var qrCodeHolder: ImageView? = null
    private var resendText: TextView? = null
    private var resentButton: CardView? = null

    private var loader: ProgressBar? = null
    private var cancelPayByLink: CardView? = null

    override fun onDestroy(owner: LifecycleOwner) {
        super.onDestroy(owner)
        _view = null
    }

    override fun onResume(owner: LifecycleOwner) {
        interruptFragment?.let { fragment ->
            view?.post {
                // The runnable can run after onDestroy, so the view may already be gone.
                if (_view == null) return@post
                (view!!.context as AppCompatActivity).supportFragmentManager
                    .beginTransaction()
                    .add(fragment, LargeQrCodeInterrupt::class.java.name)
                    .commitAllowingStateLoss()
            }
        }

        super.onResume(owner)
        PayByLinkController.attach(this)

        // Ticks are missed while detached, so the resend button state is restored from the
        // controller's flag; while the timer still runs the button stays gray and disabled until
        // the next tick writes the countdown.
        if (PayByLinkController.timerFinished) {
            onTimerFinish()
        } else {
            resendText?.text = view?.context?.getString(R.string.resend)
            resentButton?.isEnabled = false
            resentButton?.setCardBackgroundColor(ContextCompat.getColor(view!!.context, R.color.gray))
        }

        // An existing link is shown at once, a pending request shows the loader, and otherwise the
        // panel is hidden.
        if (PayByLinkController.hasPayByLinkQrCode) {
            qrLinkReceived(PayByLinkController.qrLink)
        } else if (PayByLinkController.gettingPayByLinkQrCode) {
            showFreshQrCode()
        } else {
            view!!.findViewById<View>(R.id.payByLinkHolder).visibility = View.GONE
        }
    }

    override fun onPause(owner: LifecycleOwner) {
        interruptFragment?.let { fragment ->
            view?.post {
                if (_view == null) return@post
                // Removing a fragment that was never added is skipped.
                if (fragment.isAdded) {
                    (view!!.context as AppCompatActivity).supportFragmentManager
                        .beginTransaction()
                        .remove(fragment)
                        .commitAllowingStateLoss()
                }
            }
        }
        super.onPause(owner)
        PayByLinkController.remove(this)
    }

    /**
     * Swaps the QR image for the loader and requests a new link; the result arrives later through
     * qrLinkReceived.
     */
    fun showFreshQrCode() {
        if (_view == null) return
        view!!.findViewById<View>(R.id.payByLinkHolder).visibility = View.VISIBLE
        loader?.visibility = View.VISIBLE
        qrCodeHolder?.visibility = View.GONE

        PayByLinkController.getCustomerPayByLink()
        (view!!.context as MainActivity).mainFragment?.refreshSecondaryFrag()
    }

    override fun qrLinkReceived(toEncode: String?) {
        if (_view == null) return
        val payByLinkHolder = view!!.findViewById<View>(R.id.payByLinkHolder)
        payByLinkHolder.visibility = View.VISIBLE
        loader?.visibility = View.GONE
        (view!!.context as MainActivity).mainFragment?.refreshSecondaryFrag()

        val passengerPhone = JobController.getPassengerPhoneNumber()
        val bookedByText =
            view!!.findViewById<TextView>(R.id.pay_by_link_qr_title)
        val qrText =
            view!!.findViewById<TextView>(R.id.pay_by_link_qr_text)
        // The title and explanation show only when the passenger has a phone number.
        val showText = !passengerPhone.isNullOrEmpty()

        bookedByText.visibility = if (showText) View.VISIBLE else View.GONE
        qrText.visibility = if (showText) View.VISIBLE else View.GONE

        // Looked up here rather than in init, so loadingCancel leaves the QR image untouched until
        // the first link arrives.
        qrCodeHolder = view!!.findViewById(R.id.qr_code_view)
        qrCodeHolder?.visibility = View.VISIBLE

        // If building the bitmap throws, only a toast appears and the cancel and resend buttons
        // get no listeners.
        try {
            val qrCode =
                UtilMethods.getQrCodeForUrl(view!!.context as Activity, toEncode)
            qrCodeHolder?.setImageBitmap(qrCode)
            qrCodeHolder?.setOnClickListener {
                // Taps reuse the existing fragment, and the isAdded check stops it from being
                // added twice.
                if (interruptFragment == null) {
                    interruptFragment = LargeQrCodeInterrupt.newInstance(toEncode)
                }

                interruptFragment?.let { fragment ->
                    fragment.setOnDismissListener { interruptFragment = null }
                    if (!fragment.isAdded) {
                        (view!!.context as AppCompatActivity).supportFragmentManager
                            .beginTransaction()
                            .add(fragment, LargeQrCodeInterrupt::class.java.name)
                            .commitAllowingStateLoss()
                    }
                }
            }

            // re-layout the holder and the parent once the holder has been posted
            payByLinkHolder.post {
                // The post can run after the handler was destroyed.
                if (_view == null) return@post
                payByLinkHolder.invalidate()
                payByLinkHolder.requestLayout()

                view!!.invalidate()
                view!!.requestLayout()
            }

            setUpCancelButton()
            setUpRetry()
        } catch (exception: Exception) {
            Toast.makeText(view!!.context, view!!.context.getString(R.string.try_again_btn), Toast.LENGTH_SHORT).show()
        }
    }

    private fun setUpCancelButton() {
        if (_view == null) return
        cancelPayByLink?.setOnClickListener {
            // The dialog is created on each tap, and only the positive button cancels the link.
            MaterialAlertDialogBuilder(view!!.context)
                .setTitle(R.string.pick_card_payment_type)
                .setMessage(R.string.cancel_pay_by_link_disclaimer_2)
                .setPositiveButton(view!!.context.getString(R.string.confirm)) { dialog, _ ->
                    dialog.dismiss()
                    PayByLinkController.cancelPayByLink()
                }
                .setNegativeButton(view!!.context.getString(R.string.close)) { dialog, _ -> dialog.dismiss() }.show()
        }
    }

    private fun setUpRetry() {
        if (_view == null) return
        // Bound here, not in init, so timer callbacks before the first link update nothing.
        resendText = view!!.findViewById(R.id.resend_text)

        resentButton = view!!.findViewById<CardView>(R.id.resend_button).apply {
            setOnClickListener {
                // Unlike showFreshQrCode, this requests a link without showing the loader or
                // hiding the current code.
                PayByLinkController.getCustomerPayByLink()
            }

            // after that freezing button until the timeout has finished
            isEnabled = PayByLinkController.timerFinished
        }
    }

    override fun clearQrCode() {
        // Clearing the bitmap releases the displayed code, and commitNow removes the enlarged view
        // synchronously, unlike the posted removal in onPause.
        if (_view == null) return
        view!!.findViewById<View>(R.id.payByLinkHolder).visibility = View.GONE
        val qrCode: ImageView = view!!.findViewById(R.id.qr_code_view)
        qrCode.setImageBitmap(null)

        interruptFragment?.let { fragment ->
            (view!!.context as AppCompatActivity).supportFragmentManager
                .beginTransaction()
                .remove(fragment)
                .commitNow()
        }
    }

    override fun onTimerTick(millisUntilFinished: Long) {
        if (_view == null) return
        // Integer division truncates, so 4999 ms remaining shows as 4.
        val timerSeconds = ((millisUntilFinished / 1000).toInt())
        resendText?.text =  view!!.context.getString(R.string.resend_in, timerSeconds)
        resentButton?.isEnabled = false
        resentButton?.setCardBackgroundColor(ContextCompat.getColor(view!!.context, R.color.gray))
    }

    override fun onTimerFinish() {
        if (_view == null) return
        resendText?.text = view!!.context.getString(R.string.resend)
        resentButton?.isEnabled = true
        resentButton?.setCardBackgroundColor(ContextCompat.getColor(view!!.context, R.color.primary))
    }

    override fun loadingCancel(loading: Boolean) {
        // The loader and the action controls are always toggled in opposite directions.
        loader?.visibility = if (loading) View.VISIBLE else View.GONE
        resentButton?.visibility =  if (loading) View.GONE else View.VISIBLE
        cancelPayByLink?.visibility = if (loading) View.GONE else View.VISIBLE
        qrCodeHolder?.visibility = if (loading) View.GONE else View.VISIBLE
    }


    init {
        // The overlay is inflated with no parent, so the attributes of its root layout are not
        // applied as layout params; the init block runs after the property initializers, so _view
        // is already set.
        view!!.addView((view!!.context as Activity).layoutInflater.inflate(R.layout.pay_by_link_overlay, null))
        loader = view!!.findViewById(R.id.qr_code_loader)
        cancelPayByLink = view!!.findViewById<CardView>(R.id.cancel_button)
    }
}

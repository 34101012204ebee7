/*
 * Shows a booking's detail screen where the driver confirms a job-code booking and then waits up
 * to 30 seconds for the matching job offer. Confirm sends a request through WebAPIConnection, and
 * the returned UUID is kept in uuidJobCodeRelease. doAfter matches the response by that UUID and,
 * on success, starts the waiting state, which shows a loading indicator keyed by
 * uuidBookingWaiting and schedules a timeout on a main-thread handler. An offer that JobController
 * reports as the expected booking-code job ends the wait; otherwise the timeout adds a custom
 * message interrupt. Listeners and loading indicators are attached in onResume and dropped in
 * onPause, and the request UUID and waiting flag survive recreation through the saved state.
 */
package com.ralvirex.driverapp.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.ralvirex.driverapp.R;
import com.ralvirex.driverapp.businesslogic.jobhistory.models.Job;
import com.ralvirex.driverapp.controllers.JobController;
import com.ralvirex.driverapp.controllers.JobOfferController;
import com.ralvirex.driverapp.interfaces.JobCodeBookingDetailInterface;
import com.ralvirex.driverapp.interrupt.BaseInterrupt;
import com.ralvirex.driverapp.interrupt.CustomMessageInterrupt;
import com.ralvirex.driverapp.services.WebAPIConnection;
import com.ralvirex.driverapp.util.Connection;
import com.ralvirex.driverapp.util.JobCodeBookingClickListener;
import com.ralvirex.driverservice.RalvirexJob;
import com.google.gson.Gson;

import java.util.UUID;

public class NoneJobCodeBookingDetailFragment extends NoneExpandedJobPreviewFragment implements View.OnClickListener, JobOfferController.Listener, JobCodeBookingDetailInterface {

    private static final String JOB_CODE_RELEASE_UUID = "JOB_CODE_RELEASE_UUID";
    private static final String BOOKING_WAITING_UUID = "BOOKING_WAITING_UUID";

    /**
     * Null when no confirm request is outstanding; it is set from confirmJobCodeBooking and
     * cleared in doAfter once its response arrives.
     */
    private UUID uuidJobCodeRelease;
    /**
     * Generated once per instance and not saved, so it only keys this instance's waiting
     * indicator.
     */
    private UUID uuidBookingWaiting = UUID.randomUUID();

    String bookingId;
    boolean isBookingWaiting = false;
    /**
     * The job travels as JSON in the arguments; onCreateView parses it back only to get the
     * booking id.
     */
    public static NoneJobCodeBookingDetailFragment newInstance(int pivotY, Job job)
    {
        Bundle args = new Bundle();
        args.putInt("layoutResID", R.layout.fragment_none_job_code_booking_detail);
        args.putInt("PIVOT_Y", pivotY);
        args.putString("JOB", new Gson().toJson(job));

        NoneJobCodeBookingDetailFragment fragment = new NoneJobCodeBookingDetailFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // A missing or unparsable JOB argument leaves job null, so bookingId stays null.
        Job job = null;
        try {
            job = new Gson().fromJson(getArguments().getString("JOB"), Job.class);
        } catch (Exception ignored) {}
        if(job != null)
            bookingId = String.valueOf(job.getBookingID());

        View view =super.onCreateView(inflater, container, savedInstanceState);

        // Restoring a waiting state restarts the full 30 second timeout rather than the remaining
        // time. portraitConfirm is not assigned yet here, so startBookingWaiting skips the button
        // and onResume disables it later.
        if(savedInstanceState!=null)
        {
            uuidJobCodeRelease = (UUID)savedInstanceState.getSerializable(JOB_CODE_RELEASE_UUID);
            isBookingWaiting = savedInstanceState.getBoolean("isBookingWaiting");
            if(isBookingWaiting)
                startBookingWaiting();
        }


        // The cancel button is shown when fromMain is true or absent, since the lookup defaults to
        // true.
        if (getArguments().getBoolean("fromMain",true)){
            Button cancel = getRootView().findViewById(R.id.cancel_button);
            cancel.setOnClickListener(this);
            cancel.setVisibility(View.VISIBLE);
        }


        portraitConfirm = getRootView().findViewById(R.id.confirm_button);
        portraitConfirm.setOnClickListener(this);

        return view;
    }

    View portraitConfirm;

    @Override
    public void onPause() {
        super.onPause();

        JobOfferController.remove(this);
        WebAPIConnection.remove(this);

        // The indicators are stopped but uuidJobCodeRelease and isBookingWaiting are kept, so
        // onResume can start them again. stopBookingWaiting cancels the pending timeout without
        // clearing the flag.
        if(uuidJobCodeRelease!=null)
            getBaseActivity().stopLoading(uuidJobCodeRelease);

        stopBookingWaiting();
    }

    @Override
    public void onBack() {
        super.onBack();
        // Leaving by back resets the reject setting, as the cancel button does.
        if (getArguments().getBoolean("fromMain",true)){
            Connection.setRejectNonCodeBookings(false);
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(JOB_CODE_RELEASE_UUID, uuidJobCodeRelease);
        outState.putBoolean("isBookingWaiting",isBookingWaiting);
    }

    @Override
    public void onResume() {
        super.onResume();
        JobOfferController.attach(this);
        WebAPIConnection.attach(this);

        // Priority: an outstanding confirm request first, then a waiting state, then an already
        // shown timeout message, which keeps confirm disabled.
        if(uuidJobCodeRelease!=null)
        {
            if(portraitConfirm!=null)
            {
                portraitConfirm.setEnabled(false);
                portraitConfirm.setAlpha(0.5F);
            }
            getBaseActivity().startLoading(uuidJobCodeRelease);
        }
        else if(isBookingWaiting)
            startBookingWaiting();
        else if(getBaseActivity().getSupportFragmentManager().findFragmentByTag(BaseInterrupt.InterruptTags.CUSTOM_MESSAGE.name()) != null
                && portraitConfirm != null)
        {
            portraitConfirm.setEnabled(false);
            portraitConfirm.setAlpha(0.5F);
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()){
            case R.id.cancel_button:
                // Removing the timeout before leaving stops it from adding a message after the
                // screen is gone.
                getBaseActivity().stopLoading(uuidBookingWaiting);
                bookingTimeoutHandler.removeCallbacks(bookingTimeoutAction);
                Connection.setRejectNonCodeBookings(false);
                getActivity().onBackPressed();
                break;
            case R.id.confirm_button:
                // The button stays disabled until doAfter handles the response. The indicator of
                // any earlier request is stopped before its UUID is replaced.
                v.setEnabled(false);
                v.setAlpha(0.5F);
                getBaseActivity().stopLoading(uuidJobCodeRelease);
                uuidJobCodeRelease = WebAPIConnection.confirmJobCodeBooking(bookingId);

                getBaseActivity().startLoading(uuidJobCodeRelease);
                break;
        }
    }

    @Override
    public void onJobOfferTick() {

    }

    @Override
    public void onJobOffered(RalvirexJob job) {
        // Offers that are not the expected booking-code job leave the timer running. The flag is
        // cleared here because stopBookingWaiting leaves it set.
        if(JobController.isExpectedBookingCodeJob())
        {
            isBookingWaiting = false;
            stopBookingWaiting();
        }
    }

    @Override
    public void onJobRejecting() {

    }

    @Override
    public void onJobAccepted(RalvirexJob job) {

    }

    @Override
    public void onJobRejected() {

    }

    /**
     * Removing the callback before posting keeps at most one pending timeout. Repeated calls from
     * onCreateView and onResume therefore restart the 30 second window instead of stacking it.
     */
    public void startBookingWaiting()
    {
        isBookingWaiting = true;
        if(portraitConfirm!=null)
        {
            portraitConfirm.setEnabled(false);
            portraitConfirm.setAlpha(0.5f);
        }
        getBaseActivity().startLoading(uuidBookingWaiting);
        bookingTimeoutHandler.removeCallbacks(bookingTimeoutAction);
        bookingTimeoutHandler.postDelayed(bookingTimeoutAction, 30 * DateUtils.SECOND_IN_MILLIS);
    }

    /**
     * Used when confirming fails without a retry. It resets only the flag and the button, because
     * no waiting indicator was started.
     */
    public void cancelBookingWaiting()
    {
        isBookingWaiting = false;
        if(portraitConfirm!=null)
        {
            portraitConfirm.setEnabled(true);
            portraitConfirm.setAlpha(1f);
        }
    }

    /**
     * Unlike cancelBookingWaiting, this leaves isBookingWaiting as it is; onPause relies on that
     * to resume the wait later.
     */
    private void stopBookingWaiting()
    {
        getBaseActivity().stopLoading(uuidBookingWaiting);
        bookingTimeoutHandler.removeCallbacks(bookingTimeoutAction);
        if(portraitConfirm!=null)
        {
            portraitConfirm.setEnabled(true);
            portraitConfirm.setAlpha(1f);
        }
    }

    @Override
    public boolean doAfter(WebAPIConnection.ResponseObject result) {
        super.doAfter(result);
        // The UUID is cleared before branching so that the retry branch can store a new one.
        // Responses for other requests return false.
        if(result.getUuid().equals(uuidJobCodeRelease))
        {

            getBaseActivity().stopLoading(uuidJobCodeRelease);
            uuidJobCodeRelease = null;

            if(result.isSuccess())
            {
                startBookingWaiting();
            }
            else if(result.isRetry())
            {
                // The UUID returned by retryDialog is tracked just like the original request, so
                // its response comes back through this same branch.
                uuidJobCodeRelease = getBaseActivity().retryDialog(result);
                getBaseActivity().startLoading(uuidJobCodeRelease);
            }
            else
            {
                cancelBookingWaiting();
            }
            return true;
        }

        return false;
    }

    /**
     * Bound to the main looper so the timeout runs on the UI thread.
     */
    Handler bookingTimeoutHandler = new Handler(Looper.getMainLooper());
    final Runnable bookingTimeoutAction = new Runnable() {
        @Override
        public void run() {
            // The confirm button stays disabled here, and onResume keeps it disabled while the
            // message fragment exists. commitAllowingStateLoss lets the message be added even
            // after the state has been saved.
            isBookingWaiting = false;
            getBaseActivity().stopLoading(uuidBookingWaiting);
            CustomMessageInterrupt mCustomMessageInterrupt = CustomMessageInterrupt.newInstance(null, getString(R.string.job_code_detail_booking_waiting_message), getString(R.string.wait), null, new JobCodeBookingClickListener());
            getBaseActivity().getSupportFragmentManager().beginTransaction().add(mCustomMessageInterrupt, BaseInterrupt.InterruptTags.CUSTOM_MESSAGE.name()).commitAllowingStateLoss();
        }
    };
}

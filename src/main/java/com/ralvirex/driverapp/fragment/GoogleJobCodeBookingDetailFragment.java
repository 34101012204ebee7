/*
 * Adds booking confirmation to the map job preview. The confirm button sends confirmJobCodeBooking
 * for the job's booking id and keeps the returned request UUID to drive a loader. doAfter acts
 * only on the response carrying that UUID: success starts a wait that disables confirm, shows a
 * second loader and arms a 30 second timeout that opens a custom message dialog. An offer that
 * JobController reports as the expected booking code job ends the wait early. The request UUID and
 * the waiting flag survive recreation through saved state, and onResume rebuilds the button,
 * loader and timer from them.
 */
package com.ralvirex.driverapp.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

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

public class GoogleJobCodeBookingDetailFragment extends GoogleExpandedJobPreviewFragment
        implements  View.OnClickListener, JobOfferController.Listener,
        JobCodeBookingDetailInterface {
    // VARIABLES
    private static final String JOB_CODE_RELEASE_UUID = "JOB_CODE_RELEASE_UUID";
    /**
     * Set while a confirm request or its retry is outstanding and null otherwise; onResume uses it
     * to restore the loader and the disabled button.
     */
    private UUID uuidJobCodeRelease;
    String bookingId;
    View portraitConfirm;
    private static final String BOOKING_WAITING_UUID = "BOOKING_WAITING_UUID";
    /**
     * Stays fixed for the fragment's life, so every startLoading and stopLoading for the wait
     * refers to the same loader.
     */
    private final UUID uuidBookingWaiting = UUID.randomUUID();
    boolean isBookingWaiting = false;
    /**
     * Runs bookingTimeoutAction on the main thread. startBookingWaiting arms it, and
     * stopBookingWaiting and the cancel button disarm it.
     */
    Handler bookingTimeoutHandler = new Handler(Looper.getMainLooper());

    public static GoogleJobCodeBookingDetailFragment newInstance(int PIVOT_Y, Job job) {
        GoogleJobCodeBookingDetailFragment fragment = new GoogleJobCodeBookingDetailFragment();
        Bundle args = new Bundle();
        args.putInt("layoutResID", R.layout.fragment_google_job_code_booking_detail);
        args.putInt("PIVOT_Y", PIVOT_Y);
        // Uses the same argument keys as the parent's newInstance. No "fromMain" is set, so
        // fragments made here show the cancel button.
        args.putSerializable("JOB", new Gson().toJson(job));
        args.putBoolean("needsToolbarSetup", true);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Job job = null;
        try {
            // A parse failure leaves job and bookingId null. bookingId is read before the parent
            // builds the view.
            job = new Gson().fromJson(getArguments().getString("JOB", ""), Job.class);
        } catch (Exception ignored) {}
        if(job != null) {
            bookingId = String.valueOf(job.getBookingID());
        }

        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        // After recreation the pending request UUID and the waiting state come back, and an
        // interrupted wait restarts its full 30 seconds.
        if(savedInstanceState != null) {
            uuidJobCodeRelease = (UUID) savedInstanceState.getSerializable(JOB_CODE_RELEASE_UUID);
            this.isBookingWaiting = savedInstanceState.getBoolean("isBookingWaiting");
            if(isBookingWaiting) {
                startBookingWaiting();
            }
        }
        // setting up cancel button
        if(getArguments().getBoolean("fromMain", true)) {
            Button cancelView = getRootView().findViewById(R.id.cancel_button);
            cancelView.setOnClickListener(this);
            cancelView.setVisibility(View.VISIBLE);
        }
        portraitConfirm = getRootView().findViewById(R.id.confirm_button);
        portraitConfirm.setOnClickListener(this);

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        JobOfferController.remove(this);
        WebAPIConnection.remove(this);
        // The loader of a pending request is hidden while paused, but uuidJobCodeRelease is kept
        // so onResume shows it again.
        if (uuidJobCodeRelease != null) getBaseActivity().stopLoading(uuidJobCodeRelease);
        // Stops the wait's loader and timer and re-enables confirm without clearing
        // isBookingWaiting, so onResume restarts the wait.
        stopBookingWaiting();
    }

    @Override
    public void onBack() {
        super.onBack();
        if(getArguments().getBoolean("fromMain", true)) {
            // Only a fragment opened with fromMain true clears the flag that rejects non-code
            // bookings.
            Connection.setRejectNonCodeBookings(false);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(JOB_CODE_RELEASE_UUID, uuidJobCodeRelease);
        outState.putBoolean("isBookingWaiting", isBookingWaiting);
    }

    @Override
    public void onResume() {
        super.onResume();
        JobOfferController.attach(this);
        WebAPIConnection.attach(this);
        // Checked in order: a pending request, then an ongoing wait, then a visible CUSTOM_MESSAGE
        // dialog, which is the one the timeout adds. Each case leaves confirm disabled.
        if (uuidJobCodeRelease != null) {
            if(portraitConfirm != null) {
                portraitConfirm.setEnabled(false);
                portraitConfirm.setAlpha(0.5f);
            }
            getBaseActivity().startLoading(uuidJobCodeRelease);
        } else if(isBookingWaiting) {
            startBookingWaiting();
        } else {
            Fragment fragmentByTag = getBaseActivity().getSupportFragmentManager().findFragmentByTag(BaseInterrupt.InterruptTags.CUSTOM_MESSAGE.name());
            if(fragmentByTag != null) {
                if(portraitConfirm != null) {
                    portraitConfirm.setEnabled(false);
                    portraitConfirm.setAlpha(0.5f);
                }
            }
        }
    }

    @Override
    public void onJobOfferTick() {

    }

    // LISTENERS
    @Override
    public void onJobRejecting() {
    }

    @Override
    public void onJobRejected() {
    }

    @Override
    public void onJobOffered(RalvirexJob suspendedJob) {
        // Only an offer that JobController marks as the expected booking code job ends the wait;
        // other offers leave it running.
        if (JobController.isExpectedBookingCodeJob()) {
            isBookingWaiting = false;
            stopBookingWaiting();
        }
    }

    @Override
    public void onJobAccepted(RalvirexJob acceptedJob) {
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.confirm_button) {
            // Disabled at once so a second tap can't send another request before the response
            // arrives.
            v.setEnabled(false);
            v.setAlpha(0.5f);
            // Any loader tied to an earlier request UUID is stopped before the new UUID replaces
            // it.
            getBaseActivity().stopLoading(uuidJobCodeRelease);
            uuidJobCodeRelease = WebAPIConnection.confirmJobCodeBooking(bookingId);
            getBaseActivity().startLoading(uuidJobCodeRelease);
        } else if (id == R.id.cancel_button) {
            // Cancelling drops the wait's loader and timeout and clears the non-code rejection
            // flag before going back.
            getBaseActivity().stopLoading(uuidBookingWaiting);
            bookingTimeoutHandler.removeCallbacks(bookingTimeoutAction);
            Connection.setRejectNonCodeBookings(false);
            getActivity().onBackPressed();
        }
    }

    @Override
    public void startBookingWaiting() {
        isBookingWaiting = true;
        if(portraitConfirm != null) {
            portraitConfirm.setEnabled(false);
            portraitConfirm.setAlpha(0.5f);
        }
        getBaseActivity().startLoading(uuidBookingWaiting);
        // Removing first keeps a single pending timeout even when the wait starts twice, as
        // onCreateView and onResume both can after recreation.
        bookingTimeoutHandler.removeCallbacks(bookingTimeoutAction);
        bookingTimeoutHandler.postDelayed(bookingTimeoutAction, 30000);
    }

    @Override
    public void cancelBookingWaiting() {
        // Resets only the flag and the button; the wait's loader and timer are left to
        // stopBookingWaiting.
        isBookingWaiting = false;
        if(portraitConfirm != null) {
            portraitConfirm.setEnabled(true);
            portraitConfirm.setAlpha(1f);
        }
    }

    /**
     * Fires after 30 seconds without the expected offer. It ends the wait and adds the waiting
     * message dialog under the CUSTOM_MESSAGE tag, which onResume looks for; confirm stays
     * disabled. commitAllowingStateLoss lets the transaction run even after the activity has saved
     * its state.
     */
    final Runnable bookingTimeoutAction = () -> {
        isBookingWaiting = false;
        getBaseActivity().stopLoading(uuidBookingWaiting);
        CustomMessageInterrupt dialogFragment = CustomMessageInterrupt.newInstance(null,
                getString(R.string.job_code_detail_booking_waiting_message),
                getString(R.string.wait),
                null, new JobCodeBookingClickListener());
         getBaseActivity().getSupportFragmentManager()
                    .beginTransaction().add(dialogFragment,
                            BaseInterrupt.InterruptTags.CUSTOM_MESSAGE.name())
                    .commitAllowingStateLoss();
    };

    private void stopBookingWaiting() {
        getBaseActivity().stopLoading(uuidBookingWaiting);
        bookingTimeoutHandler.removeCallbacks(bookingTimeoutAction);
        if(portraitConfirm != null) {
            portraitConfirm.setEnabled(true);
            portraitConfirm.setAlpha(1f);
        }
    }

    @Override
    public boolean doAfter(WebAPIConnection.ResponseObject response) {
        // The parent sees the response first. This method returns true only for the response to
        // this fragment's own request.
        super.doAfter(response);
        if (response.getUuid().equals(uuidJobCodeRelease)) {
            getBaseActivity().stopLoading(uuidJobCodeRelease);
            uuidJobCodeRelease = null;
            if (response.isSuccess()) {
                startBookingWaiting();
            } else if (response.isRetry()) {
                // On a retryable failure, retryDialog supplies a new request UUID, which becomes
                // the tracked request with its own loader.
                uuidJobCodeRelease = getBaseActivity().retryDialog(response);
                getBaseActivity().startLoading(uuidJobCodeRelease);
            } else {
                // Any other failure re-enables confirm so the user can try again.
                cancelBookingWaiting();
            }
            return true;
        }
        return false;
    }
}

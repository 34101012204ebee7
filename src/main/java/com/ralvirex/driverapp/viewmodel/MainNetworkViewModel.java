/*
 * Runs driver-app server requests and shares their results with the screens. Most request methods
 * send a request through the messenger or the web API, record the UUID it returns as an active
 * loading entry, and get the result back through a DoAfterHolder tied to one MutableLiveData
 * channel. The holder's flags decide whether it stops the loading entry, checks the web API token,
 * publishes the result to its channel, or sends it to the shared retry stream. Loading state lives
 * in currentLoading and is mirrored to the loading LiveData as start and stop events keyed by
 * UUID, and the lifecycle callbacks clear whatever is still outstanding. Other helpers read
 * controller state to decide whether document data has finished loading, or build an intent that
 * launches an external app for bookings tagged with a marker.
 */
package com.ralvirex.driverapp.viewmodel;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.ralvirex.driverapp.businesslogic.base.utils.ApiConfiguration;
import com.ralvirex.driverapp.controllers.JobController;
import com.ralvirex.driverapp.controllers.JobOfferController;
import com.ralvirex.driverapp.controllers.LicencesController;
import com.ralvirex.driverapp.controllers.LoyaltyCardController;
import com.ralvirex.driverapp.controllers.StatusController;
import com.ralvirex.driverapp.controllers.TaxiStateController;
import com.ralvirex.driverapp.services.FobDisabled;
import com.ralvirex.driverapp.services.GetFOBDetails;
import com.ralvirex.driverapp.services.GetLynkPayToken;
import com.ralvirex.driverapp.services.WebAPIConnection;
import com.ralvirex.driverapp.util.RalvirexMessenger;
import com.ralvirex.driverapp.util.Configuration;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class MainNetworkViewModel extends ViewModel implements DefaultLifecycleObserver {

    /**
     * One loading event. It pairs the on/off flag with the UUID of the call it belongs to, so
     * observers can tell which request started or stopped.
     */
    public static class LoadingData {
        public boolean startLoading;
        public UUID webCall;

        public LoadingData(boolean startLoading, UUID webCall) {
            this.startLoading = startLoading;
            this.webCall = webCall;
        }
    }

    /**
     * Receives one start event per tracked call and one stop event per stop request. Observers
     * therefore see a sequence of events, not a single combined busy flag.
     */
    public MutableLiveData<LoadingData> loading = new MutableLiveData<>();
    /**
     * A single stream shared by every channel, fed by any holder that receives a response marked
     * for retry.
     */
    public MutableLiveData<BaseResponse> retry = new MutableLiveData<>();

    public MutableLiveData<WebAPIConnection.ResponseObject> logoutNetworkCall = new MutableLiveData<>();
    public MutableLiveData<WebAPIConnection.ResponseObject> driverImageNetworkCall = new MutableLiveData<>();
    public MutableLiveData<WebAPIConnection.ResponseObject> uploadImageNetworkCall = new MutableLiveData<>();
    public MutableLiveData<WebAPIConnection.ResponseObject> settingsNetworkCall = new MutableLiveData<>();
    public MutableLiveData<WebAPIConnection.ResponseObject> vehicleDetailsNetworkCall = new MutableLiveData<>();
    public MutableLiveData<WebAPIConnection.ResponseObject> driverDetailsNetworkCall = new MutableLiveData<>();
    public MutableLiveData<WebAPIConnection.ResponseObject> authoriseNetworkCall = new MutableLiveData<>();
    public MutableLiveData<WebAPIConnection.ResponseObject> resetPasswordNetworkCall = new MutableLiveData<>();
    public MutableLiveData<WebAPIConnection.ResponseObject> getLynkPayTokenNetworkCall = new MutableLiveData<>();
    public MutableLiveData<WebAPIConnection.ResponseObject> jobSearchCodeNetworkCall = new MutableLiveData<>();
    public MutableLiveData<WebAPIConnection.ResponseObject> authoriseDetailsNetworkCall = new MutableLiveData<>();
    public MutableLiveData<WebAPIConnection.ResponseObject> uploadDriverImageNetworkCall = new MutableLiveData<>();
    public MutableLiveData<WebAPIConnection.ResponseObject> workFiltersNetworkCall = new MutableLiveData<>();
    public MutableLiveData<WebAPIConnection.ResponseObject> workFiltersBidAreaNetworkCall = new MutableLiveData<>();
    public MutableLiveData<RalvirexMessenger.ResponseObject> startMeterNetworkCall = new MutableLiveData<>();
    public MutableLiveData<RalvirexMessenger.ResponseObject> shortBreakNetworkCall = new MutableLiveData<>();
    public MutableLiveData<RalvirexMessenger.ResponseObject> longBreakOfferNetworkCall = new MutableLiveData<>();
    public MutableLiveData<RalvirexMessenger.ResponseObject> loyaltyCardNetworkCall = new MutableLiveData<>();
    public MutableLiveData<RalvirexMessenger.ResponseObject> userEnquiryNetworkCall = new MutableLiveData<>();
    public MutableLiveData<RalvirexMessenger.ResponseObject> addViaNetworkCall = new MutableLiveData<>();
    public MutableLiveData<RalvirexMessenger.ResponseObject> queryNearestJobsNetworkCall = new MutableLiveData<>();
    public MutableLiveData<RalvirexMessenger.ResponseObject> yesNetworkCall = new MutableLiveData<>();
    public MutableLiveData<RalvirexMessenger.ResponseObject> noNetworkCall = new MutableLiveData<>();
    public MutableLiveData<RalvirexMessenger.ResponseObject> soonToClearNetworkCall = new MutableLiveData<>();
    public MutableLiveData<RalvirexMessenger.ResponseObject> ringBackNetworkCall = new MutableLiveData<>();
    public MutableLiveData<RalvirexMessenger.ResponseObject> phoneCustomerNetworkCall = new MutableLiveData<>();
    public MutableLiveData<RalvirexMessenger.ResponseObject> limitedWorkNetworkCall = new MutableLiveData<>();
    public MutableLiveData<RalvirexMessenger.ResponseObject> voiceRequestNetworkCall = new MutableLiveData<>();
    public MutableLiveData<RalvirexMessenger.ResponseObject> cancelRequestsNetworkCall = new MutableLiveData<>();
    public MutableLiveData<RalvirexMessenger.ResponseObject> extendBookingOfferNetworkCall = new MutableLiveData<>();
    public MutableLiveData<RalvirexMessenger.ResponseObject> shortBreakOfferNetworkCall = new MutableLiveData<>();
    public MutableLiveData<RalvirexMessenger.ResponseObject> finishBreakOfferNetworkCall = new MutableLiveData<>();
    public MutableLiveData<RalvirexMessenger.ResponseObject> finishMeterNetworkCall = new MutableLiveData<>();
    public MutableLiveData<RalvirexMessenger.ResponseObject> pickUpNetworkCall = new MutableLiveData<>();
    public MutableLiveData<RalvirexMessenger.ResponseObject> noJobNetworkCall = new MutableLiveData<>();
    public MutableLiveData<RalvirexMessenger.ResponseObject> recoverJobNetworkCall = new MutableLiveData<>();
    public MutableLiveData<RalvirexMessenger.ResponseObject> queryStatusNetworkCall = new MutableLiveData<>();
    public MutableLiveData<RalvirexMessenger.ResponseObject> limitCapabilitiesNetworkCall = new MutableLiveData<>();
    public MutableLiveData<WebAPIConnection.ResponseObject> uploadAttachmentImageLiveData = new MutableLiveData<>();
    public MutableLiveData<WebAPIConnection.ResponseObject> fobDisabledNetworkCall = new MutableLiveData<>();
    public MutableLiveData<WebAPIConnection.ResponseObject> fobDetailsNetworkCall = new MutableLiveData<>();
    public MutableLiveData<RalvirexMessenger.ResponseObject> endDestinationModeNetworkCall = new MutableLiveData<>();
    public MutableLiveData<RalvirexMessenger.ResponseObject> finishShiftNetworkCall = new MutableLiveData<>();

    /**
     * Fired with a null payload when a response comes back while no web API token is held and the
     * driver is neither busy nor being offered a job.
     */
    public MutableLiveData<Void> showWebApiTokenDialog = new MutableLiveData<>();

    /**
     * Carries a prepared launch intent for an observer to start. This ViewModel never starts it
     * itself.
     */
    public MutableLiveData<Intent> intentLiveData = new MutableLiveData<>();

    /**
     * Holds the calls that have started loading and not yet stopped. It is changed only through
     * startLoading and stopLoading, which use setValue, so it is meant to be touched on the main
     * thread only.
     */
    private final List<LoadingData> currentLoading = new ArrayList<>();

    @Override
    public void onCreate(LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onCreate(owner);
        // The list is copied to an array first because stopLoading removes entries from
        // currentLoading, and removing while iterating the list directly would throw
        // ConcurrentModificationException.
        LoadingData[] postValues = currentLoading.toArray(new LoadingData[0]);
        for (LoadingData data : postValues) {
            stopLoading(data.webCall);
        }
        // A fresh random UUID matches no tracked call. This guarantees observers get a not-loading
        // state even when nothing was outstanding, and postValue delivers it on the main thread
        // later.
        loading.postValue(new LoadingData(false, UUID.randomUUID()));
    }

    @Override
    public void onDestroy(LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onDestroy(owner);
        // Same snapshot-then-stop pass as onCreate, without the final extra event.
        LoadingData[] postValues = currentLoading.toArray(new LoadingData[0]);
        for (LoadingData data : postValues) {
            stopLoading(data.webCall);
        }
    }

    /**
     * A null UUID means the action started nothing trackable, so no event is sent.
     */
    private void startLoading(UUID uuid) {
        if (uuid == null) {
            return;
        }
        LoadingData data = new LoadingData(true, uuid);
        currentLoading.add(data);
        // setValue delivers synchronously and must be called on the main thread.
        loading.setValue(data);
    }

    /**
     * Sends a stop event even when the UUID was never tracked. Calls such as getVehicleDetails,
     * which never register loading, still produce a stop event when their holder stops loading.
     */
    private void stopLoading(UUID uuid) {
        if (uuid == null) {
            return;
        }
        LoadingData data = new LoadingData(false, uuid);

        LoadingData toRemove = null;
        // Matches on the same UUID instance, not on equals. If several entries match, the last one
        // found is removed, and only that one.
        for (LoadingData currentLoading : currentLoading) {
            if (currentLoading.webCall == uuid) {
                toRemove = currentLoading;
            }
        }
        if (toRemove != null) {
            currentLoading.remove(toRemove);
        }
        loading.setValue(data);
    }

    /**
     * Before a new request on a channel starts, the UUID still stored on that channel's last
     * response is stopped. This way a call whose response was kept for retry does not leave its
     * loading entry behind.
     */
    private void startWebCallMessenger(MutableLiveData<RalvirexMessenger.ResponseObject> liveData, RequestToAction action) {
        stopLoadingMessenger(liveData);
        // The action runs before tracking begins. Whatever UUID it returns is registered, and null
        // registers nothing.
        startLoading(action.perform());
    }

    private void startWebCallNetwork(MutableLiveData<WebAPIConnection.ResponseObject> liveData, RequestToAction action) {
        stopLoadingWebApi(liveData);
        startLoading(action.perform());
    }

    /**
     * Finished responses have their UUID set to null by the holder, and stopLoading ignores null.
     * So this only acts on a response that kept its UUID, such as one routed to retry.
     */
    private void stopLoadingMessenger(MutableLiveData<RalvirexMessenger.ResponseObject> responseObject) {
        if (responseObject.getValue() != null) {
            stopLoading(responseObject.getValue().getUuid());
        }
    }

    private void stopLoadingWebApi(MutableLiveData<WebAPIConnection.ResponseObject> responseObject) {
        if (responseObject.getValue() != null) {
            stopLoading(responseObject.getValue().getUuid());
        }
    }

    public void finishShift() {
        startWebCallMessenger(finishShiftNetworkCall, () -> RalvirexMessenger.finishShift(new DoAfterHolder<>(finishShiftNetworkCall, true)));
    }

    public void endDestinationMode(boolean endDestinationMode) {
        startWebCallMessenger(endDestinationModeNetworkCall, () -> RalvirexMessenger.sendEndDestinationMode(endDestinationMode, new DoAfterHolder<>(endDestinationModeNetworkCall)));
    }

    public void addVia() {
        startWebCallMessenger(addViaNetworkCall, () -> RalvirexMessenger.addVia(new DoAfterHolder<>(addViaNetworkCall, true)));
    }

    public void nearestJobs() {
        startWebCallMessenger(queryNearestJobsNetworkCall, () -> RalvirexMessenger.queryNearestJobs(new DoAfterHolder<>(queryNearestJobsNetworkCall, true)));
    }

    /**
     * Neither token-checked nor retry-only. A logout result is published even when no web API
     * token is held.
     */
    public void logOut() {
        startWebCallNetwork(logoutNetworkCall, () -> WebAPIConnection.logout(new DoAfterHolder<>(logoutNetworkCall, true, false, false, false)));
    }

    public void yesRequest() {
        startWebCallMessenger(yesNetworkCall, () -> RalvirexMessenger.sendYes(new DoAfterHolder<>(yesNetworkCall, true)));
    }

    public void noRequest() {
        startWebCallMessenger(noNetworkCall, () -> RalvirexMessenger.sendNo(new DoAfterHolder<>(noNetworkCall, true)));
    }

    public void soonToClear() {
        startWebCallMessenger(soonToClearNetworkCall, () -> RalvirexMessenger.sendSoonToClear(new DoAfterHolder<>(soonToClearNetworkCall, true)));
    }

    public void ringBack() {
        startWebCallMessenger(ringBackNetworkCall, () -> RalvirexMessenger.ringback(new DoAfterHolder<>(ringBackNetworkCall, true)));
    }

    public void phone() {
        startWebCallMessenger(phoneCustomerNetworkCall, () -> RalvirexMessenger.phoneCustomer(JobController.getCurrentStage(), new DoAfterHolder<>(phoneCustomerNetworkCall, true)));
    }

    public void limitWork() {
        startWebCallMessenger(limitedWorkNetworkCall, () -> RalvirexMessenger.sendLimitWork(new DoAfterHolder<>(limitedWorkNetworkCall, true)));
    }

    public void voiceRequest() {
        startWebCallMessenger(voiceRequestNetworkCall, () -> RalvirexMessenger.sendVoiceRequest(new DoAfterHolder<>(voiceRequestNetworkCall, true)));
    }

    public void cancelRequest() {
        startWebCallMessenger(cancelRequestsNetworkCall, () -> RalvirexMessenger.cancelRequests(new DoAfterHolder<>(cancelRequestsNetworkCall, true)));
    }

    public void extendBookingOffer() {
        startWebCallMessenger(extendBookingOfferNetworkCall, () -> RalvirexMessenger.sendExtendBookingOffer(new DoAfterHolder<>(extendBookingOfferNetworkCall, true)));
    }

    public void startShortBreak() {
        startWebCallMessenger(shortBreakOfferNetworkCall, () -> RalvirexMessenger.sendShortBreakRequest(new DoAfterHolder<>(shortBreakOfferNetworkCall, true)));
    }

    public void startLongBreak() {
        // Unlike the short-break request, the holder here is not retry-only, so the response goes
        // through the full handling and is published to the channel.
        startWebCallMessenger(longBreakOfferNetworkCall, () -> RalvirexMessenger.sendLongBreakRequest(new DoAfterHolder<>(longBreakOfferNetworkCall, false)));
    }

    public void finishBreak() {
        startWebCallMessenger(finishBreakOfferNetworkCall, () -> RalvirexMessenger.sendFinishBreakRequest(new DoAfterHolder<>(finishBreakOfferNetworkCall, true)));
    }

    public void getVehicleDetails() {
        // Not wrapped in startWebCallNetwork, so no loading entry is registered. The default
        // holder still sends a stop event with the response UUID.
        WebAPIConnection.getVehicleDetails(new DoAfterHolder<>(vehicleDetailsNetworkCall));
    }

    public void getSettings() {
        WebAPIConnection.getSettings(new DoAfterHolder<>(settingsNetworkCall));
    }

    public void finishMeter() {
        startWebCallMessenger(finishMeterNetworkCall, () -> RalvirexMessenger.finishMeter(new DoAfterHolder<>(finishMeterNetworkCall, true)));
    }

    public void startMeter() {
        // Uses the default holder: the token is checked and the response is always published,
        // unlike the retry-only holders used by most messenger actions.
        startWebCallMessenger(startMeterNetworkCall, () -> RalvirexMessenger.startMeter(new DoAfterHolder<>(startMeterNetworkCall)));
    }

    public void pickUp() {
        startWebCallMessenger(pickUpNetworkCall, () -> RalvirexMessenger.pickedUp(new DoAfterHolder<>(pickUpNetworkCall)));
    }

    public void changeEmail(String email) {
        // This holder checks the result for success before treating it as a retry. A result is
        // handled as a retry only when it both failed and is marked for retry.
        startWebCallNetwork(authoriseNetworkCall, () -> WebAPIConnection.authorise(email, new DoAfterHolder<>(authoriseNetworkCall, true, true, true, false)));
    }

    public void resetPassword() {
        startWebCallNetwork(resetPasswordNetworkCall, () -> WebAPIConnection.resetPassword(new DoAfterHolder<>(resetPasswordNetworkCall)));
    }

    public void getLynkPayToken(GetLynkPayToken.LynkPayType type) {
        startWebCallNetwork(getLynkPayTokenNetworkCall, () -> GetLynkPayToken.INSTANCE.perform(type, new DoAfterHolder<>(getLynkPayTokenNetworkCall)));
    }

    public void startJobCodeSearch(String jobCode) {
        startWebCallNetwork(jobSearchCodeNetworkCall, () -> WebAPIConnection.getJobCodeSearch(jobCode, new DoAfterHolder<>(jobSearchCodeNetworkCall)));
    }

    public void loyaltyCard() {
        startWebCallMessenger(loyaltyCardNetworkCall, () -> RalvirexMessenger.sendLoyaltyCard(LoyaltyCardController.getLoyaltyCardNumber(), LoyaltyCardController.getLoyaltyCardPin(), new DoAfterHolder<>(loyaltyCardNetworkCall)));
    }

    public void sendNoJob(int reason) {
        startWebCallMessenger(noJobNetworkCall, () -> RalvirexMessenger.sendNoJob(reason, new DoAfterHolder<>(noJobNetworkCall, true)));
    }

    public void recoverJob() {
        startWebCallMessenger(recoverJobNetworkCall, () -> RalvirexMessenger.sendRecover(new DoAfterHolder<>(recoverJobNetworkCall, true)));
    }

    public void queryStatus() {
        startWebCallMessenger(queryStatusNetworkCall, () -> RalvirexMessenger.queryStatus(new DoAfterHolder<>(queryStatusNetworkCall, true)));
    }

    public void downloadDriverImage(String uri) {
        // A null address starts nothing: no request, no loading event, and the channel's previous
        // loading entry is left as it is.
        if(uri == null){
            return;
        }
        startWebCallNetwork(driverImageNetworkCall, () -> WebAPIConnection.getDriverImage(uri, new DoAfterHolder<>(driverImageNetworkCall)));
    }

    public void uploadDriverImage(Uri uri) {
        startWebCallNetwork(uploadDriverImageNetworkCall, () -> WebAPIConnection.uploadDriverImage(uri, new DoAfterHolder<>(uploadDriverImageNetworkCall)));
    }

    public void uploadPicture(byte[] data, long dataSize, String filename) {
        // Sends an empty file type. uploadAttachmentImage is the variant that passes one through.
        startWebCallNetwork(uploadImageNetworkCall, () -> WebAPIConnection.uploadPicture(data, dataSize, "", filename, new DoAfterHolder<>(uploadImageNetworkCall)));
    }

    /**
     * Requests both detail sets in parallel without loading tracking.
     * hasFinishedDocumentNetworkCalls is what tells when both have settled.
     */
    public void onDocumentChange() {
        DoAfterHolder<WebAPIConnection.ResponseObject> doAfterVehicle = new DoAfterHolder<>(vehicleDetailsNetworkCall);
        DoAfterHolder<WebAPIConnection.ResponseObject> doAfterDriver = new DoAfterHolder<>(driverDetailsNetworkCall);
        WebAPIConnection.getVehicleDetails(doAfterVehicle);
        WebAPIConnection.getDriverDetails(doAfterDriver);
    }

    public void limitCapabilities() {
        // Both branches report on the same channel, so an observer cannot tell from the channel
        // alone which of the two messages was sent.
        if (StatusController.getBypassExclusiveCapabilities()){
            startWebCallMessenger(limitCapabilitiesNetworkCall, () -> RalvirexMessenger.sendLimitCapabilities(new DoAfterHolder<>(limitCapabilitiesNetworkCall, true)));
        } else {
            startWebCallMessenger(limitCapabilitiesNetworkCall, () -> RalvirexMessenger.sendUnLimitCapabilities(new DoAfterHolder<>(limitCapabilitiesNetworkCall, true)));
        }

    }

    /**
     * Starts one request and returns the UUID that identifies it for loading tracking, or null
     * when nothing should be tracked.
     */
    public interface RequestToAction {
        UUID perform();
    }

    /**
     * Callback passed along with each request. It is an inner class so it can reach the outer
     * stopLoading, retry stream and token check.
     */
    public class DoAfterHolder<T extends BaseResponse> {
        private final MutableLiveData<T> liveData;
        private final boolean stopLoading;
        private final boolean checkIfSuccessOnRetry;
        private final boolean checkToken;
        private final boolean retryOnly;

        /**
         * Default: stop loading, check the token, treat any retry-marked response as a retry, and
         * publish the result.
         */
        DoAfterHolder(MutableLiveData<T> liveData) {
            this.liveData = liveData;
            this.stopLoading = true;
            this.checkIfSuccessOnRetry = false;
            this.checkToken = true;
            this.retryOnly = false;
        }

        /**
         * Same defaults, with the retry-only choice made by the caller. Most messenger actions
         * pass true.
         */
        DoAfterHolder(MutableLiveData<T> liveData, boolean retryOnly) {
            this.liveData = liveData;
            this.stopLoading = true;
            this.checkIfSuccessOnRetry = false;
            this.checkToken = true;
            this.retryOnly = retryOnly;
        }

        DoAfterHolder(MutableLiveData<T> liveData, boolean stopLoading, boolean checkIfSuccessOnRetry, boolean checkToken, boolean retryOnly) {
            this.liveData = liveData;
            this.stopLoading = stopLoading;
            this.checkIfSuccessOnRetry = checkIfSuccessOnRetry;
            this.checkToken = checkToken;
            this.retryOnly = retryOnly;
        }

        /**
         * Picks one of two handling modes. Retry-only mode never publishes the response to its own
         * channel.
         */
        public void handleResponse(T response) {
            if (retryOnly) {
                handleDoAfterRetryOnly(response);
            } else {
                handleDoAfter(response);
            }
        }

        private void handleDoAfter(T response) {
            // Read before any early return so the same UUID is used for the stop event.
            UUID uuid = response.getUuid();

            // When the token check fails, this returns before loading is stopped or anything is
            // published. The response is dropped and the token dialog is shown instead.
            if (checkToken && !checkWebApiToken()) {
                return;
            }

            if (stopLoading) {
                stopLoading(uuid);
            }

            if (checkIfSuccessOnRetry) {
                // With this flag, a successful response is always treated as final even if it is
                // also marked for retry.
                if (!response.isSuccess() && response.isRetry()) {
                    // The response is published with its UUID intact. The next request on this
                    // channel will then send a stop event for that UUID.
                    liveData.setValue(response);

                    retry.setValue(response);
                } else {
                    // postValue applies later, so getValue below still returns the channel's
                    // earlier value. That earlier response also has its UUID cleared.
                    liveData.postValue(response);
                    // Clearing the UUID marks the response as finished. A later start on this
                    // channel then sends no stop event for it, and the document-finished check
                    // treats it as settled.
                    response.setUuid(null);
                    if (liveData.getValue() != null) {
                        liveData.getValue().setUuid(null);
                    }
                }
            } else if (response.isRetry()) {
                // Without the success check, any retry-marked response goes to the retry stream,
                // even a successful one.
                liveData.setValue(response);
                retry.setValue(response);
            } else {
                liveData.setValue(response);
                response.setUuid(null);
                if (liveData.getValue() != null) {
                    liveData.getValue().setUuid(null);
                }
            }
        }

        /**
         * Used by most messenger actions. It stops loading first and skips the token check, so
         * loading always ends for these calls.
         */
        public void handleDoAfterRetryOnly(T response) {
            stopLoading(response.getUuid());
            if (response.isRetry()) {
                // A retry response reaches only the shared retry stream. The channel keeps its
                // previous value, and the response keeps its UUID.
                retry.setValue((RalvirexMessenger.ResponseObject) response);
            } else if (liveData.getValue() != null) {
                // For a non-retry result, only the UUID of the channel's earlier value is cleared.
                // The new response itself is not stored.
                liveData.getValue().setUuid(null);
            }
        }

    }

    public void uploadAttachmentImage(byte[] data, long dataSize, String fileType, String filename) {
        startWebCallNetwork(uploadAttachmentImageLiveData, () -> WebAPIConnection.uploadPicture(data, dataSize, fileType, filename, new DoAfterHolder<>(uploadAttachmentImageLiveData)));
    }

    public void sendFobDisabled() {
        startWebCallNetwork(fobDisabledNetworkCall, () -> FobDisabled.INSTANCE.perform(new DoAfterHolder<>(fobDisabledNetworkCall)));
    }

    public void fobDetails(Long id) {
        startWebCallNetwork(fobDetailsNetworkCall, () -> GetFOBDetails.perform(id, new DoAfterHolder<>(fobDetailsNetworkCall)));
    }

    /**
     * A missing token is tolerated while the driver is busy or a job offer is showing, so
     * responses during live work are not blocked by the dialog.
     */
    private boolean checkWebApiToken() {
        boolean busy = StatusController.isBusy();
        boolean offering = JobOfferController.isOffering();
        if (ApiConfiguration.webApiToken == null && !busy && !offering) {
            showWebApiTokenDialog.setValue(null);
            return false;
        }
        return true;
    }

    /**
     * Contract shared by both response families, so one holder class can process messenger and web
     * API results alike.
     */
    public static abstract class BaseResponse {
        public abstract boolean isSuccess();

        public abstract boolean isRetry();

        public abstract boolean isLoading();

        public abstract boolean isCancelled();

        public abstract UUID getUuid();

        public abstract void setUuid(UUID uuid);
    }

    public boolean hasFinishedDocumentNetworkCalls() {
        // True only when neither detail response still holds a pending UUID, and both licence
        // lists have been loaded. A detail channel with no value counts as finished.
        return (driverDetailsNetworkCall.getValue() == null || driverDetailsNetworkCall.getValue().getHolder() == null || driverDetailsNetworkCall.getValue().getHolder().getUuid() == null) &&
                (vehicleDetailsNetworkCall.getValue() == null || vehicleDetailsNetworkCall.getValue().getHolder() == null || vehicleDetailsNetworkCall.getValue().getHolder().getUuid() == null) &&
                LicencesController.INSTANCE.getVehicleLicences().getValue() != null && LicencesController.INSTANCE.getDriverLicences().getValue() != null;
    }

    /**
     * Returns true after preparing the hand-off. It returns false when the first stage has no
     * reference, the reference lacks the "FRXN:" marker, or the text after the marker is not an
     * integer.
     */
    public boolean handleFraxionJob() {
        String externalBookingReference = JobController.getFirstStageItemValue(JobController.StageTag.EXTERNAL_BOOKING_REFERENCE);
        if (externalBookingReference != null && externalBookingReference.contains("FRXN:")) {
            int refId;
            try {
                // The added 5 is the length of "FRXN:". Everything after the marker, including any
                // trailing text, must parse as an int, so "ABC FRXN:42" gives 42, while "FRXN:42x"
                // fails and returns false.
                refId = Integer.parseInt(externalBookingReference.substring(externalBookingReference.indexOf("FRXN:") + 5));
            } catch (NumberFormatException e) {
                return false;
            }
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.setComponent(new ComponentName("fraxion.SIV", "fraxion.SIV.ParaTransit"));
            // Needed because the launch may not come from an activity context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("vehicle_id", Configuration.vehicleDetails.getId());
            intent.putExtra("driver_id", Configuration.driverDetails.getId());
            // The company id is stored as text and parsed here. Unlike the reference, a parse
            // failure here is not caught.
            intent.putExtra("server_id", Integer.parseInt(ApiConfiguration.getDriverSettings().getCompanyId()));
            intent.putExtra("comm_key", "YOUR_FRAXION_COMM_KEY");
            // The reference follows "FRXN:", so "FRXN:1234" gives ref_id 1234; a reference that is
            // not an integer is not handed over.
            intent.putExtra("ref_id", refId);
            // setValue publishes synchronously, so this method must run on the main thread. The
            // observer launches the intent before the taxi state controller is notified below.
            intentLiveData.setValue(intent);
            TaxiStateController.onFraxionBooking();
            return true;
        }
        return false;
    }
}

/*
 * Runs the driver's server and messenger requests and publishes each response to a LiveData that
 * fragments observe, while tracking a shared loading state keyed by request UUID. Most public
 * methods pass their target LiveData and a lambda to startWebCallMessenger or startWebCallNetwork,
 * which first stop loading for any UUID still held by that LiveData's previous response, then run
 * the request and record the returned UUID in currentLoading and `loading`. When a response
 * arrives, the DoAfterHolder given to the request stops its loading and routes it to its LiveData,
 * to `retry`, or to both. The lifecycle hooks clear every loading entry that is still open.
 */
package com.ralvirex.driverapp.viewModel;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.ralvirex.driverapp.controllers.JobController;
import com.ralvirex.driverapp.controllers.JobOfferController;
import com.ralvirex.driverapp.controllers.LicencesController;
import com.ralvirex.driverapp.controllers.LoyaltyCardController;
import com.ralvirex.driverapp.controllers.StatusController;
import com.ralvirex.driverapp.controllers.TaxiStateController;
import com.ralvirex.driverapp.data.CapabilitiesModel;
import com.ralvirex.driverapp.services.FobDisabled;
import com.ralvirex.driverapp.services.GetFOBDetails;
import com.ralvirex.driverapp.services.GetLynkPayToken;
import com.ralvirex.driverapp.services.WebAPIConnection;
import com.ralvirex.driverapp.util.RalvirexMessenger;
import com.ralvirex.driverapp.util.Configuration;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Holds the @WebAPIConnection and @RalvirexMessenger calls together with their loading state.
 * Each call publishes its result through its own LiveData, so the result is passed to every observer
 * and survives the activity being destroyed and rebuilt.
 */
public class MainViewModel extends ViewModel implements DefaultLifecycleObserver {

    /**
     * Receives one LoadingData when a tracked request starts (true) and one when it stops (false),
     * so an observer can match pairs by UUID.
     */
    public MutableLiveData<LoadingData> loading = new MutableLiveData<>();
    /**
     * Gets responses flagged for retry, from both the normal and the retry-only paths of
     * DoAfterHolder.
     */
    public MutableLiveData<BaseResponse> retry = new MutableLiveData<>();

    //web calls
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

    //messenger calls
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
    public MutableLiveData<RalvirexMessenger.ResponseObject> emergencyNetworkCall = new MutableLiveData<>();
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
    public MutableLiveData<RalvirexMessenger.ResponseObject> cancelPayByLink = new MutableLiveData<>();
    public MutableLiveData<WebAPIConnection.ResponseObject> uploadAttachmentImageLiveData = new MutableLiveData();

    //services
    public MutableLiveData<WebAPIConnection.ResponseObject> fobDisabledNetworkCall = new MutableLiveData<>();
    public MutableLiveData<WebAPIConnection.ResponseObject> fobDetailsNetworkCall = new MutableLiveData<>();

    //Non user initiated requests
    public MutableLiveData<RalvirexMessenger.ResponseObject> endDestinationModeNetworkCall = new MutableLiveData<>();
    /**
     * Filled only through a retry-only holder, so this LiveData is never set by finishShift
     * itself; only the UUID of a value already in it may be cleared.
     */
    public MutableLiveData<RalvirexMessenger.ResponseObject> finishShiftNetworkCall = new MutableLiveData<>();

    // A way to show the fragment without crashing
    public MutableLiveData<Void> showWebApiTokenDialog = new MutableLiveData<>();

    /**
     * handleFraxionJob places a ready-to-launch Intent here so that an observer can start it.
     */
    public MutableLiveData<Intent> intentLiveData = new MutableLiveData<>();

    /**
     * perform starts the request and returns the UUID used to track its loading; a null return
     * means no loading entry is created.
     */
    public interface RequestToAction {
        UUID perform();
    }

    /**
     * Pairs a start or stop flag with the request UUID; a tracked request normally yields one true
     * and one false instance with the same UUID.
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
     * Open loading entries, added by startLoading and removed by stopLoading; both also call
     * loading.setValue, which must run on the main thread, so the list is used from that thread.
     */
    private final List<LoadingData> currentLoading = new ArrayList<>();

    @Override
    public void onCreate(LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onCreate(owner);
        // clear all loading when creating
        LoadingData[] loadingData = currentLoading.toArray(new LoadingData[0]);
        // Iterates a copied array because stopLoading removes entries from currentLoading;
        // iterating the list itself while it is modified would throw
        // ConcurrentModificationException.
        for (LoadingData data : loadingData) {
            stopLoading(data.webCall);
        }
        // The random UUID matches no entry, and this is sent even when nothing was pending;
        // postValue is asynchronous, so it arrives after the synchronous stop events from the
        // loop.
        loading.postValue(new LoadingData(false, UUID.randomUUID()));
    }

    @Override
    public void onDestroy(LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onDestroy(owner);
        // clear all loading when destroyed
        LoadingData[] loadingData = currentLoading.toArray(new LoadingData[0]);
        for (LoadingData data : loadingData) {
            stopLoading(data.webCall);
        }
    }

    /**
     * A null UUID is ignored, so no entry is added and no event is sent.
     */
    private void startLoading(UUID uuid) {
        if (uuid != null) {
            LoadingData loadingData = new LoadingData(true, uuid);
            currentLoading.add(loadingData);
            loading.setValue(loadingData);
        }
    }

    /**
     * Always publishes a stop event for a non-null UUID, even when no entry matches; at most one
     * entry is removed per call.
     */
    private void stopLoading(UUID uuid) {
        if (uuid != null) {
            LoadingData loadingData = new LoadingData(false, uuid);

            LoadingData toRemove = null;
            for (LoadingData current : currentLoading) {
                // Compares by reference, so only the exact UUID object returned by perform
                // matches; with duplicate references the last match in the list is removed.
                if (current.webCall == uuid) {
                    toRemove = current;
                }
            }
            if (toRemove != null) {
                currentLoading.remove(toRemove);
            }

            loading.setValue(loadingData);
        }
    }

    /**
     * Example: a retry response left UUID X in the LiveData; a new call first stops X (removing it
     * and sending false), then performs the request and starts loading for its new UUID Y.
     */
    private void startWebCallMessenger(MutableLiveData<RalvirexMessenger.ResponseObject> liveData, RequestToAction requestAction) {
        // stop loading for any previous call
        stopLoadingMessenger(liveData);

        startLoading(requestAction.perform());
    }

    /**
     * Web API counterpart of startWebCallMessenger, with the same order: stop the previous UUID,
     * then perform and track the new one.
     */
    private void startWebCallNetwork(MutableLiveData<WebAPIConnection.ResponseObject> liveData, RequestToAction requestToAction) {
        // stop loading for any previous call
        stopLoadingWebApi(liveData);

        startLoading(requestToAction.perform());
    }

    /**
     * Has an effect only when the previous response still holds a UUID; completed responses had it
     * set to null, and stopLoading ignores null.
     */
    private void stopLoadingMessenger(MutableLiveData<RalvirexMessenger.ResponseObject> liveData) {
        // stop loading for any previous result
        if (liveData.getValue() != null) {
            stopLoading(liveData.getValue().getUuid());
        }
    }

    private void stopLoadingWebApi(MutableLiveData<WebAPIConnection.ResponseObject> liveData) {
        // stop loading for any previous result
        if (liveData.getValue() != null) {
            stopLoading(liveData.getValue().getUuid());
        }
    }

    /**
     * Callback handed to a request; when the response arrives, handleResponse applies the flags
     * below to decide whether to check the token, stop loading, publish to liveData, and/or raise
     * retry.
     */
    public class DoAfterHolder<T extends BaseResponse> {

        private final MutableLiveData<T> liveData;
        /**
         * When true, the response's UUID is closed in the loading state before it is published.
         */
        private final boolean stopLoading;
        /**
         * When true, a response is treated as final if it succeeded or is not a retry; when false,
         * the retry flag alone decides.
         */
        private final boolean checkIfSuccessOnRetry;
        /**
         * When true, a response is dropped if checkWebApiToken fails.
         */
        private final boolean checkToken;
        /**
         * When true, the response is never stored in liveData; only the loading stop and any retry
         * event happen.
         */
        private final boolean retryOnly;

        /**
         * Defaults: stop loading, check the token, and publish results, with the retry flag alone
         * deciding between retry and final.
         */
        DoAfterHolder(MutableLiveData<T> liveData) {
            this.liveData = liveData;
            stopLoading = true;
            checkIfSuccessOnRetry = false;
            checkToken = true;
            retryOnly = false;
        }

        /**
         * Same defaults as the single-argument constructor, with the choice of the retry-only path
         * added.
         */
        DoAfterHolder(MutableLiveData<T> liveData, boolean retryOnly) {
            this.liveData = liveData;
            stopLoading = true;
            checkIfSuccessOnRetry = false;
            checkToken = true;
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
         * Routes to the retry-only path or to the full path, based on the flag fixed at
         * construction.
         */
        public void handleResponse(T object) {
            if (retryOnly) {
                handleDoAfterRetryOnly(object);
            } else {
                handleDoAfter(object);
            }
        }

        /**
         * Runs in order: token check, loading stop, then publication; the UUID is read first,
         * before any branch can set it to null.
         */
        private void handleDoAfter(T object) {
            UUID webCallUUID = object.getUuid();
            // skip the result when the web API token is missing
            if (checkToken) {
                // On failure nothing else happens: loading is not stopped, and neither liveData
                // nor retry is updated.
                if (!checkWebApiToken()) {
                    return;
                }
            }

            // Stops loading before publishing, so observers see the idle state no earlier than the
            // result.
            if (stopLoading) {
                stopLoading(webCallUUID);
            }

            if (checkIfSuccessOnRetry) {
                // Example: success=false and retry=true takes the else branch; success=true with
                // retry=true, or success=false with retry=false, is posted as a final result.
                if (object.isSuccess() || !object.isRetry()) {
                    // postValue applies asynchronously, so the UUID is already null when observers
                    // receive the object, and getValue on the next line still returns the previous
                    // value, whose UUID is cleared too.
                    liveData.postValue(object);
                    object.setUuid(null);
                    if (liveData.getValue() != null) {
                        liveData.getValue().setUuid(null);
                    }
                } else {
                    // A failed retry keeps its UUID so the next start call for this LiveData can
                    // stop it; it is set synchronously before retry is raised.
                    liveData.setValue(object);
                    retry.setValue(object);
                }
            } else {
                if (object.isRetry()) {
                    // Here success is not considered: any response flagged retry keeps its UUID
                    // and is also sent to retry.
                    liveData.setValue(object);
                    retry.setValue(object);
                } else {
                    // setValue notifies active observers synchronously, so they see the UUID still
                    // set; it is cleared only afterwards, and getValue then returns this same
                    // object.
                    liveData.setValue(object);
                    object.setUuid(null);
                    if (liveData.getValue() != null) {
                        liveData.getValue().setUuid(null);
                    }
                }
            }
        }

        /**
         * Skips the token check and always stops loading; liveData is never set, so only an
         * existing value's UUID may be cleared.
         */
        public void handleDoAfterRetryOnly(T object) {
            stopLoading(object.getUuid());

            if (object.isRetry()) {
                // The cast requires a RalvirexMessenger.ResponseObject; every retry-only holder
                // created in this class wraps a messenger LiveData.
                retry.setValue((RalvirexMessenger.ResponseObject) object);
            } else if (liveData.getValue() != null) {
                liveData.getValue().setUuid(null);
            }
        }
    }

    // Used in place of startLoading and stopLoading. It wraps a liveData request with its start/stop loading
    public void finishShift() {
        // Retry-only: the response only closes loading or raises retry.
        startWebCallMessenger(finishShiftNetworkCall, () -> RalvirexMessenger.finishShift(new DoAfterHolder<>(finishShiftNetworkCall, true)));
    }

    public void endDestinationMode(boolean overridden) {
        // Uses the default holder, so the result is token-checked and published to
        // endDestinationModeNetworkCall.
        startWebCallMessenger(endDestinationModeNetworkCall, () -> RalvirexMessenger.sendEndDestinationMode(overridden, new DoAfterHolder<>(endDestinationModeNetworkCall)));
    }

    public void addVia() {
        startWebCallMessenger(addViaNetworkCall, () -> RalvirexMessenger.addVia(new DoAfterHolder<>(addViaNetworkCall, true)));
    }

    public void nearestJobs() {
        startWebCallMessenger(queryNearestJobsNetworkCall, () -> RalvirexMessenger.queryNearestJobs(new DoAfterHolder<>(queryNearestJobsNetworkCall, true)));
    }

    public void logOut() {
        // Token checking is off, so the logout result is processed even when checkWebApiToken
        // would fail; all other flags match the defaults.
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
        // The current stage is read when the lambda runs, which is after the previous loading has
        // been stopped.
        startWebCallMessenger(phoneCustomerNetworkCall, () -> RalvirexMessenger.phoneCustomer(JobController.getCurrentStage(), new DoAfterHolder<>(phoneCustomerNetworkCall, true)));
    }

    public void limitWork() {
        startWebCallMessenger(limitedWorkNetworkCall, () -> RalvirexMessenger.sendLimitWork(new DoAfterHolder<>(limitedWorkNetworkCall, true)));
    }

    public void emergencyConfirm() {
        startWebCallMessenger(emergencyNetworkCall, () -> RalvirexMessenger.sendEmergency(new DoAfterHolder<>(emergencyNetworkCall, true)));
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
        // Unlike the short break, this holder is not retry-only, so the response is published to
        // longBreakOfferNetworkCall.
        startWebCallMessenger(longBreakOfferNetworkCall, () -> RalvirexMessenger.sendLongBreakRequest(new DoAfterHolder<>(longBreakOfferNetworkCall, false)));
    }

    public void finishBreak() {
        startWebCallMessenger(finishBreakOfferNetworkCall, () -> RalvirexMessenger.sendFinishBreakRequest(new DoAfterHolder<>(finishBreakOfferNetworkCall, true)));
    }

    public void getVehicleDetails() {
        // Not wrapped in startWebCallNetwork, so no loading entry is started; the holder still
        // sends a stop event for the response UUID.
        WebAPIConnection.getVehicleDetails(new DoAfterHolder<WebAPIConnection.ResponseObject>(vehicleDetailsNetworkCall));
    }

    public void getSettings() {
        // Like getVehicleDetails: no start event, only the holder's stop on response.
        WebAPIConnection.getSettings(new DoAfterHolder<WebAPIConnection.ResponseObject>(settingsNetworkCall));
    }

    public void finishMeter() {
        startWebCallMessenger(finishMeterNetworkCall, () -> RalvirexMessenger.finishMeter(new DoAfterHolder<>(finishMeterNetworkCall, true)));
    }

    public void startMeter() {
        // Default holder: the token-checked result is published to startMeterNetworkCall, unlike
        // the retry-only meter finish.
        startWebCallMessenger(startMeterNetworkCall, () -> RalvirexMessenger.startMeter(new DoAfterHolder<>(startMeterNetworkCall)));
    }

    public void pickUp() {
        startWebCallMessenger(pickUpNetworkCall, () -> RalvirexMessenger.pickedUp(new DoAfterHolder<>(pickUpNetworkCall)));
    }

    public void changeEmail(String email) {
        // Uses the success-on-retry rule: a successful or non-retry response is posted, while a
        // failed retry stays in the LiveData with its UUID and is sent to retry.
        startWebCallNetwork(authoriseDetailsNetworkCall, () -> WebAPIConnection.authorise(email, new DoAfterHolder<>(authoriseDetailsNetworkCall, true, true, true, false)));
    }

    public void resetPassword() {
        startWebCallNetwork(resetPasswordNetworkCall, () -> WebAPIConnection.resetPassword(new DoAfterHolder<>(resetPasswordNetworkCall)));
    }

    public void getLynkPayToken(GetLynkPayToken.LynkPayType lynkPayType) {
        startWebCallNetwork(getLynkPayTokenNetworkCall, () -> GetLynkPayToken.INSTANCE.perform(lynkPayType, new DoAfterHolder<>(getLynkPayTokenNetworkCall)));
    }

    public void startJobCodeSearch(String code) {
        startWebCallNetwork(jobSearchCodeNetworkCall, () -> WebAPIConnection.getJobCodeSearch(code, new DoAfterHolder<>(jobSearchCodeNetworkCall)));
    }

    public void loyaltyCard() {
        // Card number and PIN are read from LoyaltyCardController when the request is performed.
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

    public void downloadDriverImage(String operator) {
        startWebCallNetwork(driverImageNetworkCall, () -> WebAPIConnection.getDriverImage(operator, new DoAfterHolder<>(driverImageNetworkCall)));
    }

    public void uploadDriverImage(Uri uri) {
        startWebCallNetwork(uploadDriverImageNetworkCall, () -> WebAPIConnection.uploadDriverImage(uri, new DoAfterHolder<>(uploadDriverImageNetworkCall)));
    }

    public void workFilters(ArrayList<CapabilitiesModel> capabilities) {
        // Sends the given capabilities with the stored outside-radius setting;
        // Configuration.driverDetails must be non-null, or the lambda throws NullPointerException.
        startWebCallNetwork(workFiltersNetworkCall, () -> WebAPIConnection.putWorkFilters(capabilities,
                Configuration.driverDetails.getWorkFilter().showBookingsOutsideBidRadius,
                new DoAfterHolder<WebAPIConnection.ResponseObject>(workFiltersNetworkCall)));
    }

    public void workFilters(boolean showBookingsOutsideBidRadius) {
        // Mirror of the other overload: sends the given radius setting with the stored
        // capabilities, and reports to its own LiveData so the two updates are observed
        // separately.
        startWebCallNetwork(workFiltersBidAreaNetworkCall, () -> WebAPIConnection.putWorkFilters(Configuration.driverDetails.getWorkFilter().capabilities,
                showBookingsOutsideBidRadius, new DoAfterHolder<WebAPIConnection.ResponseObject>(workFiltersBidAreaNetworkCall)));
    }

    public void uploadPicture(byte[] pictureInByte, long currentTime, String fileName) {
        // Uses the same WebAPIConnection.uploadPicture as uploadAttachmentImage, but with an empty
        // string in the slot where that method passes its fileName.
        startWebCallNetwork(uploadImageNetworkCall, () -> WebAPIConnection.uploadPicture(pictureInByte, currentTime, "", fileName, new DoAfterHolder<>(uploadImageNetworkCall)));
    }

    public void onDocumentChange() {
        // document has changed, perform web calls for licence updates
        DoAfterHolder<WebAPIConnection.ResponseObject> vehicleDetails = new DoAfterHolder<WebAPIConnection.ResponseObject>(vehicleDetailsNetworkCall);
        DoAfterHolder<WebAPIConnection.ResponseObject> driverDetails = new DoAfterHolder<WebAPIConnection.ResponseObject>(driverDetailsNetworkCall);
        WebAPIConnection.getVehicleDetails(vehicleDetails);
        WebAPIConnection.getDriverDetails(driverDetails);
    }

    public void limitCapabilities() {
        // Sends the limit request when the bypass flag is set and the unlimit request otherwise;
        // both report to the same LiveData.
        if (StatusController.getBypassExclusiveCapabilities()) {
            startWebCallMessenger(limitCapabilitiesNetworkCall, () -> RalvirexMessenger.sendLimitCapabilities(new DoAfterHolder<>(limitCapabilitiesNetworkCall, true)));
        } else {
            startWebCallMessenger(limitCapabilitiesNetworkCall, () -> RalvirexMessenger.sendUnLimitCapabilities(new DoAfterHolder<>(limitCapabilitiesNetworkCall, true)));
        }
    }

    public void cancelPayByLink() {
        startWebCallMessenger(cancelPayByLink, () -> RalvirexMessenger.cancelPayByLink(new DoAfterHolder<>(cancelPayByLink, true)));
    }

    public void uploadAttachmentImage(byte[] pictureInByte, long currentTime, String fileName, String documentType) {
        startWebCallNetwork(uploadAttachmentImageLiveData, () -> WebAPIConnection.uploadPicture(pictureInByte, currentTime, fileName, documentType, new DoAfterHolder<>(uploadAttachmentImageLiveData)));
    }


    public void sendFobDisabled() {
        // Fob disable result is token-checked and published to fobDisabledNetworkCall.
        startWebCallNetwork(fobDisabledNetworkCall, () -> FobDisabled.INSTANCE.perform(new DoAfterHolder<WebAPIConnection.ResponseObject>(fobDisabledNetworkCall)));
    }

    public void fobDetails(Long id) {
        // The id is passed to GetFOBDetails unchanged, and the result goes to
        // fobDetailsNetworkCall.
        startWebCallNetwork(fobDetailsNetworkCall, () -> GetFOBDetails.perform(id, new DoAfterHolder<>(fobDetailsNetworkCall)));
    }

    /**
     * Fails only when the token is null and the taxi is neither busy nor offering; example: null
     * token while busy returns true and no dialog appears.
     */
    private boolean checkWebApiToken() {
        boolean taxiIsBusy = StatusController.isBusy();
        boolean isOffering = JobOfferController.isOffering();
        if (Configuration.webApiToken == null && !taxiIsBusy && !isOffering) {
            // A Void LiveData holds only null, but setting it still notifies observers, which show
            // the token dialog; setValue needs the main thread.
            showWebApiTokenDialog.setValue(null);
            return false;
        }
        return true;
    }

    /**
     * Check if the document networkCalls have finished
     *
     * @return true when no driver or vehicle details call is pending and both licence lists are loaded
     */
    public boolean hasFinishedDocumentNetworkCalls() {
        // A details call counts as pending while its stored response still has a holder with a
        // non-null UUID.
        return (
                driverDetailsNetworkCall.getValue() == null ||
                        driverDetailsNetworkCall.getValue().getHolder() == null ||
                        driverDetailsNetworkCall.getValue().getHolder().getUuid() == null
        ) &&
                (
                        vehicleDetailsNetworkCall.getValue() == null ||
                                vehicleDetailsNetworkCall.getValue().getHolder() == null ||
                                vehicleDetailsNetworkCall.getValue().getHolder().getUuid() == null
                ) && LicencesController.INSTANCE.getVehicleLicences().getValue() != null && LicencesController.INSTANCE.getDriverLicences().getValue() != null;
    }

    public boolean handleFraxionJob() {
        // Reads the external booking reference of the first stage; only references containing the
        // marker start the external app.
        String jobRef = JobController.getFirstStageItemValue(JobController.StageTag.EXTERNAL_BOOKING_REFERENCE);
        if (jobRef != null && jobRef.contains("FRXN:")) {
            int refId;
            try {
                // Parses everything after the first marker (5 characters); example: "ABC FRXN:42"
                // gives 42, while "FRXN:42x" or "FRXN:" make parseInt fail, and the method returns
                // false without publishing.
                refId = Integer.parseInt(jobRef.substring(jobRef.indexOf("FRXN:") + 5));
            } catch (NumberFormatException e) {
                return false;
            }
            //Fraxion Job, Launch Fraxion App
            Intent fraxionIntent = new Intent(Intent.ACTION_MAIN);
            // Targets an explicit activity in another package, launched in a new task.
            fraxionIntent.setComponent(new ComponentName("fraxion.SIV", "fraxion.SIV.ParaTransit"));
            fraxionIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            fraxionIntent.putExtra("vehicle_id", Configuration.vehicleDetails.getId());
            fraxionIntent.putExtra("driver_id", Configuration.driverDetails.getId());
            // Integer.parseInt throws NumberFormatException if the company id is not an integer.
            // A reference that is not an integer is not handed over. For example, "FRXN:1234"
            // gives ref_id 1234.
            fraxionIntent.putExtra("server_id", Integer.parseInt(Configuration.driverSettings.getCompanyId()));
            fraxionIntent.putExtra("comm_key", "YOUR_FRAXION_COMM_KEY");
            // the reference follows the "FRXN:" prefix
            fraxionIntent.putExtra("ref_id", refId);
            // Publishes the intent before TaxiStateController.onFraxionBooking is called; both
            // happen only once refId has parsed.
            intentLiveData.setValue(fraxionIntent);
            TaxiStateController.onFraxionBooking();
            return true;
        }
        return false;
    }


    /**
     * A base response with the basics to handle behaviours in the viewmodel
     */
    public abstract static class BaseResponse {
        /**
         * UUID of the request that produced the response; DoAfterHolder sets it to null once the
         * response is final.
         */
        public abstract UUID getUuid();

        public abstract void setUuid(UUID uuid);

        /**
         * Checked only on the success-on-retry path, together with isRetry.
         */
        public abstract boolean isSuccess();

        /**
         * Marks a response that can be retried; such responses keep their UUID and are sent to the
         * retry LiveData.
         */
        public abstract boolean isRetry();

        public abstract boolean isCancelled();

        public abstract boolean isLoading();
    }
}

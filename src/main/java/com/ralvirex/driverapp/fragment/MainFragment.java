/*
 * Abstract base for the main screen. It hands MainActivity the child content for the current taxi
 * state and tracks two messenger requests: phoning the customer and sending an updated destination
 * address. Each getter returns null when its content should not appear in the current state.
 * Otherwise it reuses the child fragment that loadFragments found in the layout, or creates one on
 * first use. On pause the request UUIDs are stored in UUIDStore, keyed by the concrete class, and
 * on resume they are read back so the loading indicator returns; replies arrive through doAfter
 * while attached to RalvirexMessenger.
 */
package com.ralvirex.driverapp.fragment;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.ralvirex.driverapp.MainActivity;
import com.ralvirex.driverapp.R;
import com.ralvirex.driverapp.contents.MapOverlayExtras;
import com.ralvirex.driverapp.contents.MapOverlayFare;
import com.ralvirex.driverapp.contents.MapOverlayPaymentRequired;
import com.ralvirex.driverapp.contents.SecondaryAddressFragment;
import com.ralvirex.driverapp.controllers.JobController;
import com.ralvirex.driverapp.controllers.MessageController;
import com.ralvirex.driverapp.controllers.MeterController;
import com.ralvirex.driverapp.controllers.PayByLinkController;
import com.ralvirex.driverapp.controllers.StatusController;
import com.ralvirex.driverapp.controllers.TaxiStateController;
import com.ralvirex.driverapp.data.Destination;
import com.ralvirex.driverapp.fragment.activeBid.ZonesBidHostFragment;
import com.ralvirex.driverapp.interfaces.FragmentContent;
import com.ralvirex.driverapp.state.StateArrivedAtDestination;
import com.ralvirex.driverapp.state.StateMain;
import com.ralvirex.driverapp.state.StatePaymentRequired;
import com.ralvirex.driverapp.util.RalvirexMessenger;
import com.ralvirex.driverapp.util.Configuration;
import com.ralvirex.driverapp.util.Connection;
import com.ralvirex.driverapp.util.DataStore;
import com.ralvirex.driverapp.util.UUIDStore;
import com.ralvirex.driverapp.util.UtilMethods;
import com.ralvirex.driverservice.RalvirexJob;

import java.util.UUID;

public abstract class MainFragment extends BaseFragment implements RalvirexMessenger.CommandListener {

	/**
	 * Key under which the phone-command UUID is kept in UUIDStore.
	 */
	public static final String UUID_PHONE_COMMAND = "uuidPhoneCommand";
	/**
	 * Its text matches JobPreviewFragment's Bundle key, but here it is only used with UUIDStore
	 * together with this fragment's class.
	 */
	private static final String ADDRESS_UUID_KEY = "PREVIEW_UUID_KEY";
	/**
	 * Assigned in onCreate, so it is null before that point.
	 */
	protected MainActivity mainActivity;

	/**
	 * Cached content fragments. Each is null until loadFragments finds it in the layout or a
	 * getter creates it.
	 */
	private FragmentContent secondaryFrag, overlayFareFrag, overlayExtraFrag, overlayPaymentRequiredFrag;
	private MapFragment mapFrag;
	private ZonesFragment zonesFrag;

	private UUID uuidPhoneCommand, addressUUID;

	public abstract void refreshFragments();

	/**
	 * Each lookup overwrites its cached field. A view id that is absent from the current layout
	 * leaves that field null, so the matching getter will create a new fragment.
	 */
	protected void loadFragments() {
		secondaryFrag = (FragmentContent) getChildFragmentManager().findFragmentById(R.id.fMainSecondary);
		overlayFareFrag = (FragmentContent) getChildFragmentManager().findFragmentById(R.id.fMainFareOverlay);
		overlayExtraFrag = (FragmentContent) getChildFragmentManager().findFragmentById(R.id.fMainExtraOverlay);
		overlayPaymentRequiredFrag = (FragmentContent) getChildFragmentManager().findFragmentById(R.id.fMainPaymentRequiredOverlay);
		zonesFrag = (ZonesFragment) getChildFragmentManager().findFragmentById(R.id.fMainZones);
		mapFrag = (MapFragment) getChildFragmentManager().findFragmentById(R.id.fMainMap);
	}

	/** This will return the appropriate map fragment to display in mainactivity if one is available or needed
	 * May return null if there is a special reason the map should not be shown*/
	public MapFragment getMapFragment() {

		if (TaxiStateController.getState() instanceof StateMain) return null;

		// Only Google Maps is supported here; with any other configuration there is no map.
		if (Configuration.isGoogleMaps()) {
			if (mapFrag == null) {
				mapFrag = new GoogleMapFragment();
			}
			return mapFrag;
		} else return null;
	}

	public ZonesBidHostFragment getStatusBarFragment() {
		// Looks through sibling fragments in the parent manager on every call and returns the
		// first match. The result is not cached.
		for (Fragment fragment : getParentFragmentManager().getFragments()) {
			if (fragment instanceof ZonesBidHostFragment) {
				return (ZonesBidHostFragment) fragment;
			}
		}

		return null;
	}

	/** This will return the "zones" header to display in mainactivity, or null
	 * when not in the main state*/
	public ZonesFragment getZonesFragment() {
		// This is the reverse of the map and secondary getters: the zones header appears only in
		// StateMain.
		if (TaxiStateController.getState() instanceof StateMain){
			if (zonesFrag == null) {
				zonesFrag = new ZonesFragment();
			}
			return zonesFrag;
		} else {
			return null;
		}
	}

	/** This will return the secondary address fragment to display in mainactivity, or null
	 * in the main state or while a pay by link QR code is in use*/
	public FragmentContent getSecondaryFragment() {
		if (TaxiStateController.getState() instanceof StateMain) {
			return null;
		}

		// These checks run before lazy creation, so no fragment is created while it would be
		// hidden.
		if(Connection.getPayByLinkAtEnd() && (PayByLinkController.getHasPayByLinkQrCode() || PayByLinkController.getGettingPayByLinkQrCode()))
			return null;

		if (secondaryFrag == null) {
			secondaryFrag = new SecondaryAddressFragment();
		}
		return secondaryFrag;

	}

	public FragmentContent getMapOverlayExtraFragment(){
		// Together with getMapOverlayFareFragment, exactly one overlay is non-null in
		// StateArrivedAtDestination, depending on shouldShowMeterExtras. In any other state both
		// are null.
		if (TaxiStateController.getState() instanceof StateArrivedAtDestination && shouldShowMeterExtras()) {
			if (overlayExtraFrag == null) {
				overlayExtraFrag = new MapOverlayExtras();
			}
			return overlayExtraFrag;
		}
		return null;
	}

	public FragmentContent getMapOverlayFareFragment(){
		if (TaxiStateController.getState() instanceof StateArrivedAtDestination && !shouldShowMeterExtras()) {
			if (overlayFareFrag == null) {
				overlayFareFrag = new MapOverlayFare();
			}
			return overlayFareFrag;
		}
		return null;
	}

	public FragmentContent getMapOverlayPaymentRequiredFrag(){
		if (TaxiStateController.getState() instanceof StatePaymentRequired ) {
			if (overlayPaymentRequiredFrag == null) {
				overlayPaymentRequiredFrag = new MapOverlayPaymentRequired();
			}
			return overlayPaymentRequiredFrag;
		}
		return null;
	}

	/**
	 * True in two cases. The first is an internal meter with the fare not recalculated and the
	 * meter either active or used on this job. The second is an external data meter that is active
	 * or was used, where meter use is mandatory. Example: internal meter with a recalculated fare
	 * gives false, so the fare overlay is shown instead of the extras.
	 */
	private boolean shouldShowMeterExtras() {
		return (MeterController.isUsingInternalMeter() && !JobController.isFareRecalculated()
				&& (MeterController.isInternalMeterActive()
				|| JobController.getMeterUsed()))
				|| (MeterController.isUsingExternalDataMeter()
				&& (Connection.isMeterActive() || JobController.getExternalMeterUsed())
				&& Connection.mustUseMeter());
	}

	public void phoneCustomer(RalvirexJob.Stage stageJourneyLocation) {
		// Stops the indicator for any earlier phone command before its UUID is replaced, so only
		// the newest command is tracked.
		getBaseActivity().stopLoading(uuidPhoneCommand);
		uuidPhoneCommand = RalvirexMessenger.phoneCustomer(stageJourneyLocation, null);
		getBaseActivity().startLoading(uuidPhoneCommand);
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mainActivity = (MainActivity)getActivity();
	}

	@Override
	public void onResume() {
		super.onResume();

		RalvirexMessenger.attach(this);

		// Reads back what onPause stored for this concrete class.
		uuidPhoneCommand = UUIDStore.getUUID(this.getClass(), UUID_PHONE_COMMAND);
		addressUUID = UUIDStore.getUUID(this.getClass(), ADDRESS_UUID_KEY);

		if (uuidPhoneCommand != null) {
			getBaseActivity().startLoading(uuidPhoneCommand);
		}

		if(addressUUID != null){
			getBaseActivity().startLoading(addressUUID);
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		RalvirexMessenger.remove(this);

		// Saved before the indicators are stopped, so a command still in flight at pause is
		// tracked again on resume.
		UUIDStore.addUUID(this.getClass(), UUID_PHONE_COMMAND, uuidPhoneCommand);
		UUIDStore.addUUID(this.getClass(), ADDRESS_UUID_KEY, addressUUID);

		if (uuidPhoneCommand != null) {
			getBaseActivity().stopLoading(uuidPhoneCommand);
		}

		if(addressUUID != null){
			getBaseActivity().stopLoading(addressUUID);
		}
	}

	protected void updateDestination(Destination destination) {
		// When the driver is not busy this does nothing at all: no message, no local update and no
		// map flag.
		if(StatusController.isBusy()) {
			getBaseActivity().stopLoading(addressUUID);
			addressUUID = RalvirexMessenger.sendAddress(destination, (byte) JobController.getCurrentStageIndex(), JobController.lastStageIndex().byteValue());
			getBaseActivity().startLoading(addressUUID);

			// The local job is updated at once, without waiting for the server to confirm the
			// address.
			JobController.update(destination);

			MapFragment mapFragment = getMapFragment();
			if (mapFragment != null) {
				mapFragment.setDestinationUpdated();
			}
		}
	}

	@Override
	public boolean doAfter(RalvirexMessenger.ResponseObject responseObject) {

		// A phone command is retried whenever the reply asks for a retry, whatever its success
		// flag. Replies that match neither UUID return false.
		if(UtilMethods.isMessage(uuidPhoneCommand, responseObject)) {
			getBaseActivity().stopLoading(uuidPhoneCommand);
			uuidPhoneCommand = null;

			if(responseObject.isRetry()) {
				uuidPhoneCommand = mainActivity.retryDialog(responseObject);
				getBaseActivity().startLoading(uuidPhoneCommand);
			}

			return true;
		}
		else if(UtilMethods.isMessage(addressUUID, responseObject)){
			getBaseActivity().stopLoading(addressUUID);
			addressUUID = null;

			// The address update is retried only when it failed and a retry is offered.
			if(!responseObject.isSuccess() && responseObject.isRetry()) {
				addressUUID = getBaseActivity().retryDialog(responseObject);
				getBaseActivity().startLoading(addressUUID);
			}

			return true;
		}
		return false;
	}


	public void unSetSignature() {
		DataStore.setSignatureSet(false);
	}

	public abstract void updateSigSet();

	public abstract void onStageSelected(RalvirexJob.Stage stage);

	// Called when the driver selects a meet & greet option
	public void onMeetGreetSelected (Integer buttonId){
		// Once the activity has saved its state the selection is dropped and not passed on.
		if (!UtilMethods.isAfterOnSaveInstanceState(mainActivity)) {
			mainActivity.meetGreetSelected(buttonId);
		}
	}


	protected void showFirstStageMessage(){
		String stageMessage = JobController.getStageMessage(JobController.getFirstStage(), getActivity());
		// An empty stage message adds nothing to the message list.
		if(stageMessage.length() > 0){
			MessageController.addIncoming(stageMessage, 0);
		}
	}

	protected void showStageMessage(){
		String stageMessage = JobController.getStageMessage(getActivity());
		if(stageMessage.length() > 0){
			MessageController.addIncoming(stageMessage, 0);
		}
	}

	public abstract void showDestinationSearch();

	public abstract void continueReroute();

	public abstract void showZonesOverlay();

	public abstract void showMapView();

	public abstract void refreshSecondaryFrag();

	public abstract void refreshOverlayExtraFrag();

	public abstract void refreshOverlayFareFrag();

	public abstract void refreshOverlayPaymentRequiredFrag();

	public abstract void refreshMapFrag();

	public abstract void refreshZonesFrag();

	public abstract void showOnlySwipeBar(boolean bidOnly);

	public abstract void toggleJourneyBreakdown();

	public abstract void hideJourneyBreakdown();
}

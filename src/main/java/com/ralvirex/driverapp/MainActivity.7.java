package com.ralvirex.driverapp;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import com.ralvirex.driverapp.businesslogic.base.settings.controllers.SettingsController;
import com.ralvirex.driverapp.businesslogic.base.utils.ApiConfiguration;
import com.ralvirex.driverapp.businesslogic.base.utils.DriverSettings;
import com.ralvirex.driverapp.businesslogic.bids.BidJobListDataController;
import com.ralvirex.driverapp.businesslogic.jobhistory.models.Job;
import com.ralvirex.driverapp.commands.SendDestinationMode;
import com.ralvirex.driverapp.controllers.ActiveBidController;
import com.ralvirex.driverapp.controllers.AnalyticsController;
import com.ralvirex.driverapp.controllers.AutobidController;
import com.ralvirex.driverapp.controllers.DestinationModeController;
import com.ralvirex.driverapp.controllers.DocumentController;
import com.ralvirex.driverapp.controllers.DriverDocumentController;
import com.ralvirex.driverapp.controllers.FobController;
import com.ralvirex.driverapp.controllers.JobOfferController;
import com.ralvirex.driverapp.controllers.LicencesController;
import com.ralvirex.driverapp.controllers.LocationController;
import com.ralvirex.driverapp.controllers.LoyaltyCardController;
import com.ralvirex.driverapp.controllers.MessageController;
import com.ralvirex.driverapp.controllers.MeterController;
import com.ralvirex.driverapp.controllers.OdoMeterController;
import com.ralvirex.driverapp.controllers.PreBookingBidController;
import com.ralvirex.driverapp.controllers.PrebookModeController;
import com.ralvirex.driverapp.controllers.QrCodePaymentController;
import com.ralvirex.driverapp.controllers.RetryController;
import com.ralvirex.driverapp.controllers.StatusController;
import com.ralvirex.driverapp.controllers.UserEnquiryController;
import com.ralvirex.driverapp.controllers.ZoneChangeController;
import com.ralvirex.driverapp.controllers.ZoneFilterController;
import com.ralvirex.driverapp.controllers.ZonesController;
import com.ralvirex.driverapp.data.DriverDocument;
import com.ralvirex.driverapp.data.responce.LynkPayToken;
import com.ralvirex.driverapp.fragment.MainFragment;
import com.ralvirex.driverapp.fragment.activeBid.ZonesBidHostFragment;
import com.ralvirex.driverapp.fragment.profile.LicenceFragment;
import com.ralvirex.driverapp.interfaces.OnBackProvider;
import com.ralvirex.driverapp.interfaces.OnDocumentUpdatedListener;
import com.ralvirex.driverapp.interrupt.AccountCreatedInterrupt;
import com.ralvirex.driverapp.interrupt.BaseInterrupt;
import com.ralvirex.driverapp.services.WebAPIConnection;
import com.ralvirex.driverapp.util.RalvirexMessenger;
import com.ralvirex.driverapp.util.Configuration;
import com.ralvirex.driverapp.util.Connection;
import com.ralvirex.driverapp.util.DataStore;
import com.ralvirex.driverapp.util.DateExpiryHelper;
import com.ralvirex.driverapp.util.UtilMethods;
import com.ralvirex.driverapp.util.paymentHandlers.PaymentSubject;
import com.ralvirex.driverapp.view.RotateLoading;
import com.ralvirex.driverapp.viewmodel.MainNetworkViewModel;
import com.ralvirex.driverapp.viewmodel.NavigationViewModel;
import com.ralvirex.driverservice.RalvirexMeterState;
import com.ralvirex.driverservice.RalvirexStatus;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.mikepenz.materialdrawer.holder.BadgeStyle;
import com.mikepenz.materialdrawer.holder.ColorHolder;
import com.mikepenz.materialdrawer.holder.StringHolder;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import kotlin.Unit;

public class MainActivity extends BaseActivity implements JobOfferController.Listener, UserEnquiryController.Listener,
        StatusController.Listener, ZonesController.ZonesListener, Connection.ConnectionListener,
        Connection.InitConnectionListener, PaymentSubject.Listener, MessageController.Listener,
        LocationController.MockLocationListener, OdoMeterController.Listener, Connection.PrinterListener,
        PreBookingBidController.Listener, DocumentController.DocumentChangeListener,
        PrebookModeController.PrebookModeChangeListener, DriverDocumentController.DriverDocumentChangeListener,
        ZoneChangeController.Listener, OnBackProvider, QrCodePaymentController.QrCodePaymentListener,
        DestinationModeController.DestinationModeTimerListener, BidJobListDataController.Interface {
	private MainNetworkViewModel mainNetworkViewModel;
    /**
     * Holds the UUIDs of requests still in flight. Being a set, a UUID started twice counts once,
     * and one stop clears it.
     */
    private HashSet<Object> loadingMap = new HashSet<>();
	private final Handler handler = new Handler();
	/**
	 * Runs 500 ms after the first load starts and shows the spinner only if something is still
	 * loading, so requests that finish within that delay never flash it.
	 */
	private final Runnable startLoadingRunnable = new Runnable() {
		@Override
		public void run() {
			if (!loadingMap.isEmpty() && !loading.isStart()) {
				loading.start();
			}
		}
	};

	private final Runnable shutDownRunnable = MainApplication::shutdownApp;
	private PrimaryDrawerItem navigationDriverDocumentsItem;

    @SuppressWarnings("unused")
	private void updateActiveBidVisibility(boolean isActive) {
		// Does nothing unless the home container currently holds a ZonesBidHostFragment.
		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fHomeFragment);
		if (fragment instanceof ZonesBidHostFragment)
			((ZonesBidHostFragment)fragment).updateBidVisibility(isActive);
	}

	private void streetPickup() {
		// Skipped after the state is saved, since fragment changes are not allowed from then on.
		if (!UtilMethods.isAfterOnSaveInstanceState(this)) {
			MainFragment fragmentWithJobDetails = getMainFragment();
			if (MeterController.isUsingInternalMeter() && ApiConfiguration.getDriverSettings().isStreetPickupWithMeter()) {
				// With more than one tariff the driver must pick one before the meter starts.
				// Otherwise the meter starts right away with the only tariff.
				if (Connection.getAvailableTariffNames().size() > 1) {
					showTariffSelection(true);
				} else {
					mainNetworkViewModel.startMeter();
					if(fragmentWithJobDetails != null) fragmentWithJobDetails.refreshFragments();
				}
			} else {
				mainNetworkViewModel.pickUp();
				if(fragmentWithJobDetails != null) fragmentWithJobDetails.refreshFragments();
			}
		}
	}

	private boolean lockMenu = false;

	/**
	 * The title is redrawn only when the lock state actually changes.
	 */
	public void lockMenu() {
		if(!UtilMethods.isAfterOnSaveInstanceState(this) && !lockMenu) {
			lockMenu = true;
			setToolBarTitle();
		}
	}

	public void unlockMenu() {
		if(!UtilMethods.isAfterOnSaveInstanceState(this) && lockMenu) {
			lockMenu = false;
			setToolBarTitle();
		}
	}

    public void hideContent(boolean hide) {
		if(!UtilMethods.isAfterOnSaveInstanceState(this)) {
			MainFragment fragment = getMainFragment();
			if(fragment != null) fragment.showOnlySwipeBar(hide);
		}
	}

	/**
	 * Looks at the top-level fragments first, then the one held by the home ZonesBidHostFragment's
	 * adapter. Returns null if neither has one, so callers must check.
	 */
	@Override
	public MainFragment getMainFragment() {
		List<Fragment> fragments = getSupportFragmentManager().getFragments();
		for(Fragment fragment : fragments) {
			if(fragment instanceof MainFragment) return (MainFragment) fragment;
		}
		ZonesBidHostFragment zonesBidHostFragment = (ZonesBidHostFragment) getSupportFragmentManager().findFragmentByTag(NavigationViewModel.FragmentDetail.HOME_DETAIL.getTag());
		if(zonesBidHostFragment != null && zonesBidHostFragment.getAdapter() != null) return zonesBidHostFragment.getAdapter().getMainFragment();
		return null;
	}

	@Override
	public void startLoading(UUID uuid) {
	    AnalyticsController.getInstance().onLoading(uuid, loadingMap, AnalyticsController.LoadingState.ON_START);

		// A null UUID leaves the set unchanged but still refreshes the spinner state.
		if(uuid != null) loadingMap.add(uuid);
		updateLoading();
	}

	@Override
	public void stopLoading(UUID uuid) {
	    AnalyticsController.getInstance().onLoading(uuid, loadingMap, AnalyticsController.LoadingState.ON_STOP);

		if(uuid != null) loadingMap.remove(uuid);
		updateLoading();
	}

	/**
	 * Posts the delayed start only when the set goes from empty to one entry, so a burst of
	 * requests schedules one check. Stopping does not cancel a pending post; the runnable checks
	 * the set again instead.
	 */
	private void updateLoading() {
		if(!UtilMethods.isAfterOnSaveInstanceState(this)) {
			if (loadingMap.isEmpty()) {
				if (loading.isStart()) loading.stop();
			} else if (loadingMap.size() == 1) {
				handler.postDelayed(startLoadingRunnable, 500);
			}
		}
	}

	/**
	 * Unlike unlockMenu, this always clears the lock and redraws, without the saved-state check.
	 */
	public void showActionBar() {
		getSupportToolBar().show();
		lockMenu = false;
		setToolBarTitle();
	}

	private void setUpDoAfterMessenger() {
		doAfterStartMeter();
		doAfterShortBreak();
		doAfterLongBreak();
		doAfterLoyaltyCard();
		doAfterDestinationModeEnds();
	}

	private void doAfterDestinationModeEnds() {
		Observer<RalvirexMessenger.ResponseObject> observer = responseObject -> {
			// Going offline happens only when the command succeeded and asked for it; every other
			// outcome just refreshes the status.
			if(responseObject.isSuccess() && ((SendDestinationMode)responseObject.getBaseCommand()).isGoOfflineOnStop()) {
				mainNetworkViewModel.finishShift();
			} else {
				mainNetworkViewModel.queryStatus();
			}
		};

		mainNetworkViewModel.endDestinationModeNetworkCall.observe(this, observer);
	}

	private void doAfterStartMeter() {
		Observer<RalvirexMessenger.ResponseObject> observer = responseObject -> {
			// Defaults to "not initialised" when there is no meter state. Any state not listed
			// below clears the message, and no dialog is shown. This runs whatever the response's
			// success flag.
			Integer message = R.string.not_initialised;
			RalvirexMeterState state = Connection.getMeterState();

			if(state != null) {
				switch (state.State) {
					case NOT_INITIALISED:
						message = R.string.not_initialised; break;
					case NOT_CALIBRATED:
						message = R.string.not_calibrated; break;
					case DISABLED:
						message = R.string.disabled; break;
					case INVALID_GPS:
						message = R.string.invalid_gps; break;
					case CHECK_PRINTER:
						message = R.string.check_printer; break;
					case NOT_AVAILABLE:
						message = R.string.not_available; break;

					default:
						message = null;
				}
			}

			if(message != null) showCustomMessageCloseDialog(R.string.error, message, null);
		};

		mainNetworkViewModel.startMeterNetworkCall.observe(this, observer);
	}

	private void doAfterShortBreak() {
		Observer<RalvirexMessenger.ResponseObject> observer = responseObject -> mainNetworkViewModel.queryStatus();
		mainNetworkViewModel.shortBreakNetworkCall.observe(this, observer);
	}

	private void doAfterLongBreak() {
		Observer<RalvirexMessenger.ResponseObject> observer = responseObject -> mainNetworkViewModel.queryStatus();
		mainNetworkViewModel.longBreakOfferNetworkCall.observe(this, observer);
	}

	private void doAfterLoyaltyCard() {
		Observer<RalvirexMessenger.ResponseObject> observer = responseObject -> LoyaltyCardController.reset();
		mainNetworkViewModel.loyaltyCardNetworkCall.observe(this, observer);
	}

	private void setUpDoAfterWeb() {
		doAfterLogOut();
		doAfterDriverImage();
		doAfterUploadDriverImage();
		doAfterImageUpload();
		doAfterSettings();
		doAfterVehicleDetails();
		doAfterVehicleLicenses();
		doAfterDriverDetails();
		doAfterDriverLiceneses();
		doAfterAuthorise();
		doAfterResetPassword();
		doAfterJobSearchCode();
		doAfterAttachmentUpload();
		doAfterFobDisabled();
		doAfterFobDetails();
		doAfterGetLynkPayToken();
	}

	private void doAfterAttachmentUpload() {
		mainNetworkViewModel.uploadAttachmentImageLiveData.observe(this, result -> {
			if(result.isSuccess()) {
				// The vehicle licence screen is checked before the driver licence screen; a result
				// arriving with neither open is dropped.
				Fragment validFragment = getSupportFragmentManager().findFragmentByTag(NavigationViewModel.FragmentDetail.VEHICLE_PROFILE_LICENCE_DETAIL.getTag());
				if(validFragment == null) validFragment = getSupportFragmentManager().findFragmentByTag(NavigationViewModel.FragmentDetail.DRIVER_PROFILE_LICENCE_DETAIL.getTag());

				if(validFragment instanceof LicenceFragment) {
					LicenceFragment fragment = (LicenceFragment) validFragment;
					fragment.sendUpdatedDetails((Integer) result.getResponse());
				}
			} else {
				Toast.makeText(this, R.string.error_message, Toast.LENGTH_LONG).show();
			}
		});
	}

	private void doAfterDriverLiceneses() {
		LicencesController.INSTANCE.getDriverLicencesSuccess().observe(this, unit -> {
			// A null value is ignored, so only a real success refreshes the driver status and
			// documents.
			if (unit == null) return;

			processDriverDetailsStatus();
			notifyOfDocumentsChange();
		});
	}

	private void doAfterDriverDetails() {
		Observer<WebAPIConnection.ResponseObject> observer = responseObject -> {
			// Driver licences are fetched only after driver details load successfully.
			if(responseObject.isSuccess()) {
				LicencesController.INSTANCE.getDriverLicencesList();
			}
		};
		mainNetworkViewModel.driverDetailsNetworkCall.observe(this, observer);
	}

	private void doAfterImageUpload() {
		// Nothing to do once a plain image upload completes
		Observer<WebAPIConnection.ResponseObject> observer = responseObject -> {
		};
		mainNetworkViewModel.uploadImageNetworkCall.observe(this, observer);
	}

	@SuppressWarnings("unchecked")
	private void doAfterJobSearchCode() {
		Observer<WebAPIConnection.ResponseObject> observer = responseObject -> {
			// The loading entry started for this search is cleared before the result is handled.
			stopLoading(responseObject.getUuid());
			ArrayList<Job> list = (ArrayList<Job>) responseObject.getResponse();
			// Several matches open a list, and one match opens its detail with -1 as the index.
			// With no match, rejecting non-code bookings is switched off and an error is shown.
			if(list.size() > 1) {
				showJobCodeBookingsList(list);
			} else if (list.size() == 1) {
				showJobCodeBookingDetail(-1, list.get(0), true);
			} else {
				Connection.setRejectNonCodeBookings(false);
				showCustomMessageCloseDialog(0, R.string.job_search_code_result_error, null);
			}
		};
		mainNetworkViewModel.jobSearchCodeNetworkCall.observe(this, observer);
	}

	private void doAfterResetPassword() {
		mainNetworkViewModel.resetPasswordNetworkCall.observe(this, responseObject -> Toast.makeText(this, R.string.password_reset, Toast.LENGTH_LONG).show());
	}

	private void doAfterGetLynkPayToken() {
		mainNetworkViewModel.getLynkPayTokenNetworkCall.observe(this, responseObject -> {
			if (responseObject.isSuccess()) {
				LynkPayToken paymentType = (LynkPayToken) responseObject.getResponse();
				String token = paymentType.getToken();
				// The early return skips the failure toast. A failed call, a null token or an
				// empty token all fall through to it.
				if (token != null && !token.isEmpty()) {
					showLynkPayWeb(token, paymentType.getType());
					return;
				}
			}

			Toast.makeText(this, R.string.failed_lynk_pay, Toast.LENGTH_LONG).show();
		});
	}

	private String newEmail;
	private void doAfterAuthorise() {
		Observer<WebAPIConnection.ResponseObject> observer = responseObject -> {
			if(responseObject.isSuccess()) {
				SettingsController.setEmailLogin(newEmail);
				Configuration.driverHasAuthorisation = true;
				handleDriverProfileNotification();

				// A null account ID means no account existed yet, so this success created one and
				// the account-created dialog is shown instead of the toast.
				if(ApiConfiguration.accountID != null) {
					Toast.makeText(this, R.string.username_updated, Toast.LENGTH_LONG).show();
				} else {
					showDialog(AccountCreatedInterrupt.newInstance(), BaseInterrupt.InterruptTags.ACCOUNT_CREATED, true);
				}
			}

			// Cleared whether or not authorisation succeeded, so a later response never reuses an
			// old address.
			newEmail = null;
		};
		mainNetworkViewModel.authoriseNetworkCall.observe(this, observer);
	}

	private RotateLoading loading;
	private TextView vehicleNumberView;
	private View vehicleView;
	private View changeProfileIconView;
	private View profileIconView;
	private ImageView profileImageView;

	private void doAfterVehicleLicenses() {
		LicencesController.INSTANCE.getVehicleLicencesSuccess().observe(this, new Observer<Unit>() {
			@Override
			public void onChanged(Unit unit) {
				// A null value is ignored, so only a real success triggers the status and document
				// refresh.
				if (unit == null) return;

				processVehicleDetailsStatus();
				notifyOfDocumentsChange();
				onStatusChanged();
			}
		});
	}

	private void doAfterVehicleDetails() {
		Observer<WebAPIConnection.ResponseObject> observer = responseObject -> {
      // Vehicle licences, autobid and the vehicle row are set up only after vehicle details load
      // successfully.
      if (responseObject.isSuccess()) {
        LicencesController.INSTANCE.getVehicleLicencesList();
        AutobidController.INSTANCE.initialise(retryProvider);
        showVehicleOption();
      }
    };
		mainNetworkViewModel.vehicleDetailsNetworkCall.observe(this, observer);
	}

	private void showVehicleOption() {
		RalvirexStatus ralvirexStatus = StatusController.getStatus();
		// The vehicle row appears only with a non-empty callsign and loaded vehicle details;
		// otherwise it is hidden.
		if(ralvirexStatus != null && ralvirexStatus.VehicleCallsign != null && !ralvirexStatus.VehicleCallsign.isEmpty() && Configuration.vehicleDetails != null) {
			vehicleNumberView.setText(ralvirexStatus.VehicleCallsign);
			vehicleView.setVisibility(View.VISIBLE);
		} else {
			vehicleView.setVisibility(View.GONE);
		}
	}

	private void doAfterUploadDriverImage() {
		Observer<WebAPIConnection.ResponseObject> observer = responseObject -> {
			if(responseObject.isSuccess()) {
				// The old image is cleared and set to the placeholder first, so a stale picture
				// never shows when the new thumbnail is missing.
				profileImageView.destroyDrawingCache();
				profileImageView.setImageResource(R.drawable.ic_person_black_24dp);
				Uri thumbImageUri = DataStore.getThumbImageUri((Configuration.driverDetails).getCallSign());
				// The thumbnail is shown only if its file exists on disk; otherwise the add-photo
				// icon replaces it.
				if(thumbImageUri != null && new java.io.File(thumbImageUri.getPath()).exists()) {
					profileImageView.setImageURI(thumbImageUri);
					profileIconView.setVisibility(View.GONE);
					changeProfileIconView.setVisibility(View.VISIBLE);
					profileImageView.setVisibility(View.VISIBLE);
				}
				else {
					profileIconView.setVisibility(View.VISIBLE);
					changeProfileIconView.setVisibility(View.GONE);
					profileImageView.setVisibility(View.GONE);
				}
			} else {
				profileIconView.setVisibility(View.VISIBLE);
				changeProfileIconView.setVisibility(View.GONE);
				profileImageView.setVisibility(View.GONE);
			}
		};

		mainNetworkViewModel.uploadDriverImageNetworkCall.observe(this, observer);
	}

	private void doAfterSettings() {
		Observer<WebAPIConnection.ResponseObject> observer = responseObject -> {
			if (responseObject.isSuccess()) {
				try {
					DriverSettings driverSettings = (DriverSettings) responseObject.getResponse();
					// Only a settings object that differs from the current one is applied, so an
					// identical response does not recreate the activity. Location and zone filters
					// are reset before recreate() so they pick up the new settings.
					if (driverSettings != null && !UtilMethods.equals(ApiConfiguration.getDriverSettings(), driverSettings)) {
						ApiConfiguration._driverSettings = driverSettings;
						FirebaseCrashlytics.getInstance().setCustomKey("Customer", ApiConfiguration.getDriverSettings().getCompanyId());
						LocationController.reset();
						ZoneFilterController.reset();
						recreate();
					}
				} catch (Exception e) {
					FirebaseCrashlytics.getInstance().recordException(e);
				}
			}
		};
		mainNetworkViewModel.settingsNetworkCall.observe(this, observer);
	}

	private void doAfterLogOut() {
		Observer<WebAPIConnection.ResponseObject> observer = responseObject -> {
			Toast.makeText(this, R.string.logout_message, Toast.LENGTH_SHORT).show();
			// The -1 PIN and null account ID mark the driver as logged out.
			ApiConfiguration.accountID = null;
			ApiConfiguration.driverPin = -1;
			RetryController.Companion.getInstance().clearCache();
			// Shutdown is posted 500 ms later, so the credential and controller resets below run
			// before the app shuts down.
			handler.postDelayed(shutDownRunnable, 500);
			ActiveBidController.initialise();
			PreBookingBidController.clear();
		};
		mainNetworkViewModel.logoutNetworkCall.observe(this, observer);
	}

	private void doAfterFobDisabled() {
		Observer<WebAPIConnection.ResponseObject> observer = responseObject -> FobController.INSTANCE.onFobDisabled(responseObject.isSuccess());
		mainNetworkViewModel.fobDisabledNetworkCall.observe(this, observer);
	}

	private void doAfterDriverImage() {
		Observer<WebAPIConnection.ResponseObject> observer = responseObject -> {
			if(responseObject.isSuccess()) {
				WebAPIConnection.DriverImage image = (WebAPIConnection.DriverImage) responseObject.getResponse();
				Uri thumbImageUri = image.getImageUri();
				// A null URI, a null path or a missing file all fall back to the placeholder icon.
				if (thumbImageUri != null && thumbImageUri.getPath() != null) {
					if (new java.io.File(thumbImageUri.getPath()).exists()) {
						profileImageView.setImageURI(thumbImageUri);
						profileImageView.setVisibility(View.VISIBLE);
						changeProfileIconView.setVisibility(View.VISIBLE);
						profileIconView.setVisibility(View.GONE);
					}
					else
					{
						profileIconView.setVisibility(View.VISIBLE);
						changeProfileIconView.setVisibility(View.GONE);
						profileImageView.setVisibility(View.GONE);
					}
				}
				else {
					profileIconView.setVisibility(View.VISIBLE);
					changeProfileIconView.setVisibility(View.GONE);
					profileImageView.setVisibility(View.GONE);
				}
			} else {
				profileIconView.setVisibility(View.VISIBLE);
				changeProfileIconView.setVisibility(View.GONE);
				profileImageView.setVisibility(View.GONE);
			}
		};
		mainNetworkViewModel.driverImageNetworkCall.observe(this, observer);
	}

	private void notifyOfDocumentsChange() {
    // Fragments are only told about document changes once every document network call has
    // finished, so they don't refresh on partial data.
    if(!mainNetworkViewModel.hasFinishedDocumentNetworkCalls()) return;

    for (Fragment fragment : getSupportFragmentManager().getFragments()) {
      if (fragment instanceof OnDocumentUpdatedListener) {
         ((OnDocumentUpdatedListener) fragment).onDocumentChange();
      }
    }
  }

	private void doAfterFobDetails() {
		Observer<WebAPIConnection.ResponseObject> observer = responseObject -> {
			// Only acts while a new FOB offer is still being offered. On failure it asks again
			// every 2.5 s for as long as that holds.
			if(UserEnquiryController.isNewFOBOffer() && UserEnquiryController.isOffering()) {
				if(responseObject.isSuccess()){
					UserEnquiryController.setFobJob((Job) responseObject.getResponse());
				} else {
					handler.postDelayed(this::getFobDetails, 2500);
				}
			}
		};

		mainNetworkViewModel.fobDetailsNetworkCall.observe(this, observer);
	}

	public void processDriverDocumentsStatus() {
		// Document badges are only computed when the web API version is 68 or higher; below that
		// the drawer item is left as it is.
		if (ApiConfiguration.webApiVersion < 68) return;

		ArrayList<DriverDocument> driverBadges = DataStore.getDriverDocuments();
		Pair<Boolean, Integer> actionDatePair = DateExpiryHelper.isDriverDocumentsPastActionDate(driverBadges);
		Pair<Boolean, Integer> warningDatePair = DateExpiryHelper.isDriverDocumentsInWarningTime(driverBadges);

		BadgeStyle badgeStyle = new BadgeStyle();
		badgeStyle.setTextColor(ColorHolder.Companion.fromColorRes(R.color.new_navy));

		// Comparing with Boolean.TRUE lets a null flag count as false. Past-action-date takes
		// priority over warning time: red with the overdue count, else yellow with the warning
		// count, else an empty badge.
		if (actionDatePair.first == Boolean.TRUE) {
			badgeStyle.setColor(ColorHolder.Companion.fromColorRes(R.color.red));
			// If the count is null, the badge keeps its previous text and only its colour changes.
			if (actionDatePair.second != null)
				navigationDriverDocumentsItem.setBadge(new StringHolder(actionDatePair.second.toString()));
		} else if (warningDatePair.first == Boolean.TRUE) {
			badgeStyle.setColor(ColorHolder.Companion.fromColorRes(R.color.alert_yellow));
			if (warningDatePair.second != null)
				navigationDriverDocumentsItem.setBadge(new StringHolder(warningDatePair.second.toString()));
		} else
			navigationDriverDocumentsItem.setBadge(new StringHolder(""));

		navigationDriverDocumentsItem.setBadgeStyle(badgeStyle);

		setMainDrawer();
		handleExpiredAndWarningToolbarIcon();
	}

}

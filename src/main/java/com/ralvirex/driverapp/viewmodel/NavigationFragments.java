/*
 * Builds a new fragment for a FragmentDetail. FragmentDetail.getFragment calls create with an
 * empty array when its varargs are null, and afterwards adds an empty Bundle to any fragment left
 * without arguments. Arguments are positional and cast without checks: a missing one throws
 * ArrayIndexOutOfBoundsException, and one of the wrong type throws ClassCastException, so each
 * caller must pass values in the order its case reads them. Where one fragment class serves
 * several details, the case tells them apart through a Bundle entry (the stats details) or a flag
 * passed through jobOffer (the offer details). A few details share a fragment with no marker at
 * all.
 */
package com.ralvirex.driverapp.viewmodel;

import android.content.Context;
import android.os.Bundle;

import com.ralvirex.driverapp.clover.CloverConnectFragment;
import com.ralvirex.driverapp.data.Licence;
import com.ralvirex.driverapp.fragment.AceCardFragment;
import com.ralvirex.driverapp.fragment.AutoApprovePhotoFragment;
import com.ralvirex.driverapp.fragment.AutoApproveQuestionFragment;
import com.ralvirex.driverapp.fragment.AutoApproveSignatureFragment;
import com.ralvirex.driverapp.fragment.BaseFragment;
import com.ralvirex.driverapp.fragment.BluetoothFragment;
import com.ralvirex.driverapp.fragment.DestinationModeFragment;
import com.ralvirex.driverapp.fragment.DriverIncentivesFragment;
import com.ralvirex.driverapp.fragment.DriverPaymentFragment;
import com.ralvirex.driverapp.fragment.DriverReferralFragment;
import com.ralvirex.driverapp.fragment.ExpiredLicensesFragment;
import com.ralvirex.driverapp.fragment.GoogleJobCodeBookingDetailFragment;
import com.ralvirex.driverapp.fragment.JobCodeBookingsListFragment;
import com.ralvirex.driverapp.fragment.MeetGreetFragment;
import com.ralvirex.driverapp.fragment.MessageCentreFragment;
import com.ralvirex.driverapp.fragment.NewFeaturesFragment;
import com.ralvirex.driverapp.fragment.NoneJobCodeBookingDetailFragment;
import com.ralvirex.driverapp.fragment.PaymentFragment;
import com.ralvirex.driverapp.fragment.QrCodePaymentFragment;
import com.ralvirex.driverapp.fragment.RatingsFragment;
import com.ralvirex.driverapp.fragment.SignatureCaptureFragment;
import com.ralvirex.driverapp.fragment.SystemIdentificationFragment;
import com.ralvirex.driverapp.fragment.VoiceIntroFragment;
import com.ralvirex.driverapp.fragment.WebViewFragment;
import com.ralvirex.driverapp.fragment.WhatsNewFragment;
import com.ralvirex.driverapp.fragment.activeBid.BidDetailsFragment;
import com.ralvirex.driverapp.fragment.activeBid.ZonesBidHostFragment;
import com.ralvirex.driverapp.fragment.autobid.AutoBidFragment;
import com.ralvirex.driverapp.fragment.autobid.AutoBidRadiusFragment;
import com.ralvirex.driverapp.fragment.autobid.AutoBidZonesFragment;
import com.ralvirex.driverapp.fragment.fob.FobDetailsFragment;
import com.ralvirex.driverapp.fragment.fob.FobEligibleFragment;
import com.ralvirex.driverapp.fragment.fob.FobMapFragment;
import com.ralvirex.driverapp.fragment.incentive.IncentiveBookingCompleteFragment;
import com.ralvirex.driverapp.fragment.incentive.IncentiveChallengesDetailFragment;
import com.ralvirex.driverapp.fragment.incentive.IncentiveChallengesListFragment;
import com.ralvirex.driverapp.fragment.incentive.IncentiveIntroCarouselFragment;
import com.ralvirex.driverapp.fragment.incentive.IncentiveIntroFragment;
import com.ralvirex.driverapp.fragment.incentive.IncentiveJobChallengesListFragment;
import com.ralvirex.driverapp.fragment.incentive.IncentivePerkDetailsFragment;
import com.ralvirex.driverapp.fragment.incentive.IncentivePerksFragment;
import com.ralvirex.driverapp.fragment.incentive.IncentiveRecoverJobFragment;
import com.ralvirex.driverapp.fragment.incentive.IncentiveSummaryFragment;
import com.ralvirex.driverapp.fragment.incentive.IncentivesOverviewFragment;
import com.ralvirex.driverapp.fragment.jobOffer.JobOfferFragment;
import com.ralvirex.driverapp.fragment.jobOffer.LegacyJobOfferFragment;
import com.ralvirex.driverapp.fragment.jobhistory.GoogleExpandedJobHistoryFragment;
import com.ralvirex.driverapp.fragment.jobhistory.JobHistoryFragment;
import com.ralvirex.driverapp.fragment.jobhistory.NoneExpandedJobHistoryFragment;
import com.ralvirex.driverapp.fragment.prebooking.PrebookingsFragment;
import com.ralvirex.driverapp.fragment.profile.DriverProfileDetailFragment;
import com.ralvirex.driverapp.fragment.profile.DriverProfileFragment;
import com.ralvirex.driverapp.fragment.profile.LicenceFragment;
import com.ralvirex.driverapp.adapter.LicencesAdapter;
import com.ralvirex.driverapp.fragment.profile.LicencesFragment;
import com.ralvirex.driverapp.fragment.profile.VehicleProfileDetailFragment;
import com.ralvirex.driverapp.fragment.profile.VehicleProfileFragment;
import com.ralvirex.driverapp.fragment.profile.driverdocuments.DriverDocumentsDetailFragment;
import com.ralvirex.driverapp.fragment.profile.driverdocuments.DriverDocumentsFragment;
import com.ralvirex.driverapp.fragment.profile.instapay.EnterBankDetailsFragment;
import com.ralvirex.driverapp.fragment.profile.instapay.InstaPayConfirmBankDetailsFragment;
import com.ralvirex.driverapp.fragment.profile.instapay.InstaPayEnabledFragment;
import com.ralvirex.driverapp.fragment.profile.instapay.InstaPayIntroFragment;
import com.ralvirex.driverapp.fragment.profile.instapay.InstaPayLinkAccountFragment;
import com.ralvirex.driverapp.fragment.profile.instapay.InstaPayTermsAndConditionsFragment;
import com.ralvirex.driverapp.fragment.profile.instapay.InstaPayWithdrawFragment;
import com.ralvirex.driverapp.fragment.zoneChange.ChangedZoneHostFragment;
import com.ralvirex.driverapp.fragment.zoneChange.ZoneChangeDialogFragment;
import com.ralvirex.driverapp.stats.fragment.StatsFragmentContainer;
import com.ralvirex.driverapp.util.Configuration;
import com.ralvirex.driverapp.viewmodel.NavigationViewModel.FragmentDetail;
import com.ralvirex.driverapp.workfilters.fragments.CapabilitiesFragment;
import com.ralvirex.driverapp.businesslogic.jobhistory.models.Job;

/**
 * The fragment of each main screen, made from the arguments its callers pass (see the showX
 * methods of MainActivity). The map-or-list variants follow Configuration.isGoogleMaps().
 */
public class NavigationFragments {

    /**
     * Each call returns a fresh fragment and keeps nothing between calls. The detail alone picks
     * the case, and args holds only what that case reads. A detail with no case reaches the
     * default and throws instead of returning null.
     */
    public static BaseFragment create(FragmentDetail detail, Object... args) {
        switch (detail) {
            case HOME_DETAIL:
                return new ZonesBidHostFragment();
            case PAYMENT_DETAIL:
                return new DriverPaymentFragment();
            case JOB_HISTORY_DETAIL: {
                // Called from the expanded job history with the list filters to restore.
                BaseFragment fragment = (BaseFragment) JobHistoryFragment.newInstance();
                // The filters Bundle is optional. If a caller passes null here, the fragment's
                // arguments stay null, and getFragment then gives it an empty Bundle.
                if (args.length > 0) fragment.setArguments((Bundle) args[0]);
                return fragment;
            }
            case EXPANDED_JOB_HISTORY_DETAIL:
                // All three values are required, in order: an Integer, the Job and a Bundle. Both
                // map variants take the same three, so a caller does not depend on the map
                // setting.
                return Configuration.isGoogleMaps()
                        ? GoogleExpandedJobHistoryFragment.newInstance((Integer) args[0], (Job) args[1], (Bundle) args[2])
                        : NoneExpandedJobHistoryFragment.newInstance((Integer) args[0], (Job) args[1], (Bundle) args[2]);
            case AVERAGE_DETAIL:
            case EARNINGS_DETAIL:
            case BUSY_PERIOD_DETAIL:
            case MISSED_JOB_DETAIL: {
                StatsFragmentContainer fragment = new StatsFragmentContainer();
                Bundle bundle = new Bundle();
                // The four stats details share one container fragment and differ only by this
                // string. detail.name() is also the screen's tag, so EARNINGS_DETAIL stores
                // "EARNINGS_DETAIL" and the container reads that to choose its content.
                bundle.putString(StatsFragmentContainer.FRAGMENT_DETAIL, detail.name());
                fragment.setArguments(bundle);
                return fragment;
            }
            case RATING_DETAIL:
                return new RatingsFragment();
            case MESSAGE_CENTRE_DETAIL:
                return new MessageCentreFragment();
            case SYSTEM_IDENTIFICATION_DETAIL:
                return new SystemIdentificationFragment();
            case HELP_WEB_DETAIL:
            case ANNOUNCEMENT_WEB_DETAIL:
            case WHATS_NEW_WEB_DETAIL:
            case LYNK_PAY_WEB_DETAIL:
                // The four web details share one fragment. Passing the detail itself lets
                // WebViewFragment tell them apart.
                return WebViewFragment.newInstance(detail);
            case WHATS_NEW_DETAIL:
                return WhatsNewFragment.newInstance();
            case NEW_FEATURES_DETAIL:
                return NewFeaturesFragment.newInstance();
            case VOICE_INTRO_DETAIL:
                return new VoiceIntroFragment();
            case DRIVER_PROFILE_DETAIL:
                return new DriverProfileFragment();
            case DRIVER_PROFILE_DETAILS_DETAIL:
                return new DriverProfileDetailFragment();
            case DRIVER_PROFILE_LICENCES_DETAIL:
                // The driver list passes no vehicle id, only -1L. That is the same value the
                // vehicle list falls back to when no vehicle id is known.
                return LicencesFragment.newInstance(LicencesFragment.LicencesType.Driver, -1L);
            case DRIVER_PROFILE_LICENCE_DETAIL:
                // licence, status, description, pending number, pending expiry date
                return LicenceFragment.newInstance(false, -1L, (Licence) args[0], (LicencesAdapter.Status) args[1],
                        (String) args[2], (String) args[3], (String) args[4]);
            case VEHICLE_PROFILE_DETAIL:
                return new VehicleProfileFragment();
            case VEHICLE_PROFILE_DETAILS_DETAIL:
                return new VehicleProfileDetailFragment();
            case VEHICLE_PROFILE_LICENCES_DETAIL:
                // Both null checks are needed: without them, getId() on missing details or
                // unboxing a null id would throw. For example, with vehicleDetails null the list
                // opens with -1L.
                return LicencesFragment.newInstance(LicencesFragment.LicencesType.Vehicle,
                        Configuration.vehicleDetails != null && Configuration.vehicleDetails.getId() != null
                                ? Configuration.vehicleDetails.getId() : -1L);
            case VEHICLE_PROFILE_LICENCE_DETAIL:
                // vehicle id, licence, status, description, pending number, pending expiry date
                return LicenceFragment.newInstance(true, (Long) args[0], (Licence) args[1], (LicencesAdapter.Status) args[2],
                        (String) args[3], (String) args[4], (String) args[5]);
            case EXPIRED_LICENCES_LIST:
                // The id is optional. An empty args or a null first value gives -1L, and any other
                // value must be a Long; an Integer throws ClassCastException.
                return LicencesFragment.newInstance(LicencesFragment.LicencesType.Both, args.length > 0 && args[0] != null ? (Long) args[0] : -1L);
            case EXPIRED_LICENSES:
                return new ExpiredLicensesFragment();
            case DRIVER_DOCUMENTS:
                return new DriverDocumentsFragment();
            case DRIVER_DOCUMENTS_DETAILS:
                // The one required value is an Integer that the detail fragment receives.
                return DriverDocumentsDetailFragment.newInstance((Integer) args[0]);
            case DRIVER_REFERRAL_DETAIL:
                return new DriverReferralFragment();
            case DRIVER_INCENTIVES_DETAIL:
                return new DriverIncentivesFragment();
            case INCENTIVES:
                return new IncentivesOverviewFragment();
            case INCENTIVES_INTO:
                return new IncentiveIntroFragment();
            case INCENTIVES_OVERVIEW_INTO:
                return new IncentiveIntroCarouselFragment();
            case INCENTIVE_SUMMARY:
                return new IncentiveSummaryFragment();
            case INCENTIVES_JOB_CHALLENGES:
                return new IncentiveJobChallengesListFragment();
            case INCENTIVES_RECOVER_JOB:
                return new IncentiveRecoverJobFragment();
            case INCENTIVES_BOOKING_COMPLETED:
                return new IncentiveBookingCompleteFragment();
            case CHALLENGES:
                return new IncentiveChallengesListFragment();
            case CHALLENGE_DETAIL:
                return new IncentiveChallengesDetailFragment();
            case PERKS:
                return new IncentivePerksFragment();
            case PERKS_DETAIL:
                return new IncentivePerkDetailsFragment();
            case INSTAPAY_INTRO:
                return new InstaPayIntroFragment();
            case INSTAPAY_LINK_ACCOUNT:
                return new InstaPayLinkAccountFragment();
            case INSTAPAY_TERMS_AND_CONS:
                return new InstaPayTermsAndConditionsFragment();
            case BANK_ACCOUNT_DETAILS:
                return new EnterBankDetailsFragment();
            case INSTAPAY_CONFIRM_BANK_ACCOUNT_DETAILS:
                return new InstaPayConfirmBankDetailsFragment();
            case INSTAPAY_ENABLED:
                return new InstaPayEnabledFragment();
            case INSTAPAY_WITHDRAW:
                return new InstaPayWithdrawFragment();
            case ACE_CARD_ENTRY:
                return new AceCardFragment();
            case CARD_PAYMENT_DETAIL:
                return new PaymentFragment();
            case QR_CODE_PAYMENT:
                return QrCodePaymentFragment.newInstance();
            case CLOVER_CONNECT:
                return new CloverConnectFragment();
            case BLUETOOTH_DETAIL:
                return new BluetoothFragment();
            case SIG_CAPTURE_DETAIL:
                return new SignatureCaptureFragment();
            case AUTO_APPROVE_PHOTO_DETAIL:
                // The Context is optional. If any value is passed, the first one is cast to
                // Context and picks the constructor that takes it.
                return args.length > 0 ? new AutoApprovePhotoFragment((Context) args[0]) : new AutoApprovePhotoFragment();
            case AUTO_APPROVE_SIGNATURE_DETAIL:
                return new AutoApproveSignatureFragment();
            case AUTO_APPROVE_QUESTION_DETAIL:
                return new AutoApproveQuestionFragment();
            case JOB_CODE_LIST_DETAIL:
                return new JobCodeBookingsListFragment();
            case JOB_CODE_BOOKING_DETAIL:
            // Both booking details build the same fragment from the same two values, an Integer
            // then the Job.
            case JOB_CODE_BOOKING_MAIN_DETAIL:
                // booking view position, job
                return Configuration.isGoogleMaps()
                        ? GoogleJobCodeBookingDetailFragment.newInstance((Integer) args[0], (Job) args[1])
                        : NoneJobCodeBookingDetailFragment.newInstance((Integer) args[0], (Job) args[1]);
            case MEET_GREET_DETAIL: {
                MeetGreetFragment fragment = new MeetGreetFragment();
                Bundle bundle = new Bundle();
                // Bundle.putInt takes an int, so a null first value throws NullPointerException
                // when it is unboxed, and a missing one throws ArrayIndexOutOfBoundsException.
                bundle.putInt(MeetGreetFragment.STAGE, (Integer) args[0]);
                fragment.setArguments(bundle);
                return fragment;
            }
            case PREBOOKINGS_DETAIL:
                return (BaseFragment) PrebookingsFragment.newInstance();
            case BID_DETAILS:
                return new BidDetailsFragment();
            case AUTO_BID_DETAIL:
                return new AutoBidFragment();
            case AUTO_BID_RADIUS:
                return new AutoBidRadiusFragment();
            case AUTO_BID_ZONE:
                return new AutoBidZonesFragment();
            case CAPABILITIES:
                return new CapabilitiesFragment();
            case DESTINATION_MODE_DETAIL:
            // Both destination details open the same fragment with no argument that tells them
            // apart. Only the detail's tag differs.
            case DESTINATION_MODE_DETAIL_PERK:
                return new DestinationModeFragment();
            case FOB_ELIGIBLE:
                return new FobEligibleFragment();
            case FOB_DETAIL:
                return new FobDetailsFragment();
            case FOB_MAP:
                return new FobMapFragment();
            case JOB_OFFER_DETAIL:
            case FOLLOW_ON_JOB_OFFER_DETAIL:
                // The follow-on flag is true only for FOLLOW_ON_JOB_OFFER_DETAIL, and args passes
                // through untouched for jobOffer to read the booking id.
                return jobOffer(new JobOfferFragment(), detail == FragmentDetail.FOLLOW_ON_JOB_OFFER_DETAIL, args);
            case LEGACY_JOB_OFFER_DETAIL:
            case LEGACY_FOLLOW_ON_JOB_OFFER_DETAIL:
                // The legacy offer fragments get their arguments through the same helper, under
                // the keys that JobOfferFragment defines.
                return jobOffer(new LegacyJobOfferFragment(), detail == FragmentDetail.LEGACY_FOLLOW_ON_JOB_OFFER_DETAIL, args);
            case ZONE_CHANGE_WARNING:
                // A Boolean is required as the first value.
                return ZoneChangeDialogFragment.newInstance((Boolean) args[0]);
            case ZONE_CHANGED:
                return ChangedZoneHostFragment.newInstance();
            default:
                // This is reached for any detail without its own case above, which makes create
                // fail loudly.
                throw new IllegalArgumentException("No screen for " + detail);
        }
    }

    /**
     * The offer screens read the booking id and the follow-on flag from their arguments.
     */
    private static BaseFragment jobOffer(BaseFragment fragment, boolean followOn, Object... args) {
        // The result is one Bundle with up to two entries. The booking id is optional: when args
        // is empty or its first value is null, no id key is written. When present it must be a
        // Long, so a caller passing the int 42 fails with ClassCastException and must pass 42L.
        Bundle bundle = new Bundle();
        if (args.length > 0 && args[0] != null) {
            bundle.putLong(JobOfferFragment.PARAM_BOOKING_ID, (Long) args[0]);
        }
        // The flag is written in every case, so the fragment always finds it, even when no booking
        // id was given.
        bundle.putBoolean(JobOfferFragment.PARAM_FOLLOW_ON_BOOKING, followOn);
        fragment.setArguments(bundle);
        return fragment;
    }
}

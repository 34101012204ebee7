package com.ralvirex.driverapp.viewmodel;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModel;

import android.os.Bundle;

import com.ralvirex.driverapp.R;
import com.ralvirex.driverapp.fragment.BaseFragment;
import com.ralvirex.driverapp.interfaces.OnBackPressedListener;
import com.ralvirex.driverapp.interfaces.OnBackProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Keeps track of the screens of the main activity. Every screen is a FragmentDetail; its fragment is
 * added under the detail's tag, so the screens open, and their order, are read from the fragment
 * manager: the last added fragment carrying a detail's tag is the top screen.
 */
public class NavigationViewModel extends ViewModel {

    /**
     * What back does on a screen once its fragment has not consumed the press.
     */
    enum Back {
        /** Nothing: the screen stays (home, job offers). */
        NONE,
        /** The screen's fragment is removed, showing what is below it. */
        REMOVE,
        /** The help page is popped and the help drawer opened again. */
        HELP,
        /** The assigned details shown over the pre-bookings are hidden. */
        ASSIGNED
    }

    /**
     * The screens. The tag is the constant's name; the saved drawer selection is stored as the
     * ordinal, so new constants go at the end.
     */
    public enum FragmentDetail {
        HOME_DETAIL(R.id.fHomeFragment, null, Back.NONE),
        PAYMENT_DETAIL(R.id.fHomeFragment, R.string.navigation_payments, Back.REMOVE),
        JOB_HISTORY_DETAIL(R.id.fHomeFragment, R.string.navigation_job_history, Back.REMOVE),
        EXPANDED_JOB_HISTORY_DETAIL(R.id.fHomeFragment, R.string.navigation_job_history, Back.REMOVE),
        AVERAGE_DETAIL(R.id.fHomeFragment, R.string.navigation_average, Back.REMOVE),
        EARNINGS_DETAIL(R.id.fHomeFragment, R.string.navigation_earnings, Back.REMOVE),
        BUSY_PERIOD_DETAIL(R.id.fHomeFragment, R.string.navigation_busy_period, Back.REMOVE),
        MISSED_JOB_DETAIL(R.id.fHomeFragment, R.string.navigation_job_missed, Back.REMOVE),
        JOB_HOTSPOTS_DETAIL(R.id.fHomeFragment, R.string.navigation_hot_spots, Back.REMOVE),
        RATING_DETAIL(R.id.fHomeFragment, R.string.navigation_rating, Back.REMOVE),
        MESSAGE_CENTRE_DETAIL(R.id.fHomeFragment, R.string.messages, Back.REMOVE),
        SYSTEM_IDENTIFICATION_DETAIL(R.id.fHomeFragment, R.string.system_identification, Back.REMOVE),
        HELP_WEB_DETAIL(R.id.fHomeFragment, R.string.help, Back.HELP),
        ANNOUNCEMENT_WEB_DETAIL(R.id.fHomeFragment, null, Back.REMOVE),
        WHATS_NEW_WEB_DETAIL(R.id.fHomeFragment, R.string.whats_new, Back.REMOVE),
        WHATS_NEW_DETAIL(R.id.fHomeFragment, R.string.whats_new, Back.REMOVE),
        NEW_FEATURES_DETAIL(R.id.fHomeFragment, null, Back.REMOVE),
        VOICE_INTRO_DETAIL(R.id.fHomeFragment, null, Back.REMOVE),
        LYNK_PAY_WEB_DETAIL(R.id.fHomeFragment, R.string.navigation_lynk_pay, Back.REMOVE),
        DRIVER_PROFILE_DETAIL(R.id.fHomeFragment, R.string.profile, Back.REMOVE),
        DRIVER_PROFILE_DETAILS_DETAIL(R.id.fHomeFragment, R.string.driver_details, Back.REMOVE),
        DRIVER_PROFILE_LICENCES_DETAIL(R.id.fHomeFragment, R.string.licence, Back.REMOVE),
        DRIVER_PROFILE_LICENCE_DETAIL(R.id.fHomeFragment, R.string.licence, Back.REMOVE),
        VEHICLE_PROFILE_DETAIL(R.id.fHomeFragment, R.string.vehicle, Back.REMOVE),
        VEHICLE_PROFILE_DETAILS_DETAIL(R.id.fHomeFragment, R.string.vehicle_details, Back.REMOVE),
        VEHICLE_PROFILE_LICENCES_DETAIL(R.id.fHomeFragment, R.string.licence, Back.REMOVE),
        VEHICLE_PROFILE_LICENCE_DETAIL(R.id.fHomeFragment, R.string.licence, Back.REMOVE),
        EXPIRED_LICENCES_LIST(R.id.fHomeFragment, R.string.licence, Back.REMOVE),
        EXPIRED_LICENSES(R.id.fHomeFragment, R.string.licence, Back.REMOVE),
        DRIVER_DOCUMENTS(R.id.fHomeFragment, R.string.driver_documents, Back.REMOVE),
        DRIVER_DOCUMENTS_DETAILS(R.id.fHomeFragment, R.string.driver_documents, Back.REMOVE),
        DRIVER_REFERRAL_DETAIL(R.id.fHomeFragment, null, Back.REMOVE),
        DRIVER_INCENTIVES_DETAIL(R.id.fHomeFragment, R.string.incentives, Back.REMOVE),
        INCENTIVES(R.id.fHomeFragment, R.string.incentives, Back.REMOVE),
        INCENTIVES_INTO(R.id.fHomeFragment, null, Back.REMOVE),
        INCENTIVES_OVERVIEW_INTO(R.id.fHomeFragment, null, Back.REMOVE),
        INCENTIVE_SUMMARY(R.id.fHomeFragment, null, Back.REMOVE),
        INCENTIVES_JOB_CHALLENGES(R.id.fHomeFragment, R.string.incentives, Back.REMOVE),
        INCENTIVES_RECOVER_JOB(R.id.fHomeFragment, R.string.incentives, Back.REMOVE),
        INCENTIVES_BOOKING_COMPLETED(R.id.fExtraFragment, null, Back.NONE),
        CHALLENGES(R.id.fHomeFragment, R.string.incentives, Back.REMOVE),
        CHALLENGE_DETAIL(R.id.fHomeFragment, R.string.incentives, Back.REMOVE),
        PERKS(R.id.fHomeFragment, R.string.incentives, Back.REMOVE),
        PERKS_DETAIL(R.id.fHomeFragment, R.string.incentives, Back.REMOVE),
        INSTAPAY_INTRO(R.id.fHomeFragment, null, Back.REMOVE),
        INSTAPAY_LINK_ACCOUNT(R.id.fHomeFragment, null, Back.REMOVE),
        INSTAPAY_TERMS_AND_CONS(R.id.fHomeFragment, null, Back.REMOVE),
        BANK_ACCOUNT_DETAILS(R.id.fHomeFragment, R.string.bank_details_title, Back.REMOVE),
        INSTAPAY_CONFIRM_BANK_ACCOUNT_DETAILS(R.id.fHomeFragment, null, Back.REMOVE),
        INSTAPAY_ENABLED(R.id.fHomeFragment, null, Back.REMOVE),
        INSTAPAY_WITHDRAW(R.id.fHomeFragment, null, Back.REMOVE),
        ACE_CARD_ENTRY(R.id.fHomeFragment, R.string.navigation_ace_card, Back.REMOVE),
        CARD_PAYMENT_DETAIL(R.id.fHomeFragment, R.string.card_payment, Back.REMOVE),
        QR_CODE_PAYMENT(R.id.fHomeFragment, null, Back.REMOVE),
        CLOVER_CONNECT(R.id.fHomeFragment, R.string.clover_connect, Back.REMOVE),
        BLUETOOTH_DETAIL(R.id.fHomeFragment, R.string.manage_bluetooth, Back.REMOVE),
        SIG_CAPTURE_DETAIL(R.id.fHomeFragment, R.string.get_signature, Back.REMOVE),
        AUTO_APPROVE_PHOTO_DETAIL(R.id.fHomeFragment, null, Back.REMOVE),
        AUTO_APPROVE_SIGNATURE_DETAIL(R.id.fHomeFragment, null, Back.REMOVE),
        AUTO_APPROVE_QUESTION_DETAIL(R.id.fHomeFragment, null, Back.REMOVE),
        JOB_CODE_LIST_DETAIL(R.id.fHomeFragment, R.string.job_code_search, Back.REMOVE),
        JOB_CODE_BOOKING_DETAIL(R.id.fHomeFragment, R.string.job_code_search, Back.REMOVE),
        JOB_CODE_BOOKING_MAIN_DETAIL(R.id.fHomeFragment, R.string.job_code_search, Back.REMOVE),
        MEET_GREET_DETAIL(R.id.fHomeFragment, null, Back.REMOVE),
        PREBOOKINGS_DETAIL(R.id.fHomeFragment, R.string.navigation_prebookings, Back.REMOVE),
        BID_DETAILS(R.id.fHomeFragment, null, Back.ASSIGNED),
        AUTO_BID_DETAIL(R.id.fHomeFragment, R.string.navigation_autobid, Back.REMOVE),
        AUTO_BID_RADIUS(R.id.fHomeFragment, R.string.navigation_autobid, Back.REMOVE),
        AUTO_BID_ZONE(R.id.fHomeFragment, R.string.navigation_autobid, Back.REMOVE),
        CAPABILITIES(R.id.fHomeFragment, R.string.navigation_capabilities, Back.REMOVE),
        DESTINATION_MODE_DETAIL(R.id.fHomeFragment, R.string.destination_mode_title, Back.REMOVE),
        DESTINATION_MODE_DETAIL_PERK(R.id.fHomeFragment, R.string.destination_mode_title, Back.REMOVE),
        FOB_ELIGIBLE(R.id.fHomeFragment, R.string.follow_on_booking, Back.REMOVE),
        FOB_DETAIL(R.id.fHomeFragment, R.string.follow_on_booking, Back.REMOVE),
        FOB_MAP(R.id.fExtraFragment, null, Back.NONE),
        JOB_OFFER_DETAIL(R.id.fExtraFragment, null, Back.NONE),
        LEGACY_JOB_OFFER_DETAIL(R.id.fExtraFragment, null, Back.NONE),
        FOLLOW_ON_JOB_OFFER_DETAIL(R.id.fExtraFragment, null, Back.NONE),
        LEGACY_FOLLOW_ON_JOB_OFFER_DETAIL(R.id.fExtraFragment, null, Back.NONE),
        ZONE_CHANGE_WARNING(R.id.fExtraFragment, null, Back.REMOVE),
        ZONE_CHANGED(R.id.fHomeFragment, R.string.zone_change, Back.REMOVE);

        private final int viewId;
        private final Integer title;
        private final Back back;

        FragmentDetail(int viewId, Integer title, Back back) {
            this.viewId = viewId;
            this.title = title;
            this.back = back;
        }

        public String getTag() {
            return name();
        }

        /**
         * The container the screen's fragment is added to.
         */
        public int getViewId() {
            return viewId;
        }

        /**
         * The toolbar title, or null where the toolbar shows the logo.
         */
        public Integer getTitle() {
            return title;
        }

        /**
         * A new fragment for this screen, made from the arguments the screen takes. It always
         * carries an arguments bundle, so callers can add to it.
         */
        public BaseFragment getFragment(Object... args) {
            BaseFragment fragment = NavigationFragments.create(this, args == null ? new Object[0] : args);
            if (fragment.getArguments() == null) {
                fragment.setArguments(new Bundle());
            }
            return fragment;
        }

        /**
         * Offers the back press to the screen's fragment. Returns true when the fragment left it
         * unhandled and the screen should be navigated back (onNavigateBack).
         */
        public boolean onBack(FragmentManager fragmentManager, OnBackProvider provider, boolean updateActivity) {
            Fragment fragment = this == HOME_DETAIL ? provider.getMainFragment() : fragmentManager.findFragmentByTag(getTag());
            if (fragment instanceof OnBackPressedListener && ((OnBackPressedListener) fragment).onBackPressed()) {
                if (updateActivity) {
                    provider.setDrawerItemSelected();
                }
                return false;
            }
            return back != Back.NONE;
        }

        public void onNavigateBack(OnBackProvider provider) {
            switch (back) {
                case REMOVE:
                    provider.removeFragment(this);
                    break;
                case HELP:
                    provider.hideHelpWebDetail();
                    break;
                case ASSIGNED:
                    provider.hidePrebookingsAssignedDetails();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The screens reached from the drawers. Showing another screen in place of the main one
     * closes them, and so does a job starting.
     */
    private static final List<FragmentDetail> NAVIGATION_SCREENS = Collections.unmodifiableList(Arrays.asList(
            FragmentDetail.PAYMENT_DETAIL, FragmentDetail.JOB_HISTORY_DETAIL, FragmentDetail.EXPANDED_JOB_HISTORY_DETAIL,
            FragmentDetail.AVERAGE_DETAIL, FragmentDetail.EARNINGS_DETAIL, FragmentDetail.BUSY_PERIOD_DETAIL,
            FragmentDetail.MISSED_JOB_DETAIL, FragmentDetail.JOB_HOTSPOTS_DETAIL, FragmentDetail.RATING_DETAIL,
            FragmentDetail.MESSAGE_CENTRE_DETAIL, FragmentDetail.SYSTEM_IDENTIFICATION_DETAIL,
            FragmentDetail.HELP_WEB_DETAIL, FragmentDetail.ANNOUNCEMENT_WEB_DETAIL, FragmentDetail.WHATS_NEW_WEB_DETAIL,
            FragmentDetail.LYNK_PAY_WEB_DETAIL, FragmentDetail.DRIVER_PROFILE_DETAIL, FragmentDetail.DRIVER_PROFILE_DETAILS_DETAIL,
            FragmentDetail.DRIVER_PROFILE_LICENCES_DETAIL, FragmentDetail.DRIVER_PROFILE_LICENCE_DETAIL,
            FragmentDetail.VEHICLE_PROFILE_DETAIL, FragmentDetail.VEHICLE_PROFILE_DETAILS_DETAIL,
            FragmentDetail.VEHICLE_PROFILE_LICENCES_DETAIL, FragmentDetail.VEHICLE_PROFILE_LICENCE_DETAIL,
            FragmentDetail.EXPIRED_LICENCES_LIST, FragmentDetail.DRIVER_DOCUMENTS, FragmentDetail.DRIVER_DOCUMENTS_DETAILS,
            FragmentDetail.DRIVER_INCENTIVES_DETAIL, FragmentDetail.INCENTIVES, FragmentDetail.INCENTIVES_JOB_CHALLENGES,
            FragmentDetail.CHALLENGES, FragmentDetail.CHALLENGE_DETAIL, FragmentDetail.PERKS, FragmentDetail.PERKS_DETAIL,
            FragmentDetail.AUTO_BID_DETAIL, FragmentDetail.AUTO_BID_RADIUS, FragmentDetail.AUTO_BID_ZONE,
            FragmentDetail.CAPABILITIES, FragmentDetail.DESTINATION_MODE_DETAIL, FragmentDetail.ZONE_CHANGED));

    /**
     * Task screens that bring their own actions; while one is open the toolbar shows none.
     */
    private static final List<FragmentDetail> TASK_SCREENS = Collections.unmodifiableList(Arrays.asList(
            FragmentDetail.AUTO_APPROVE_PHOTO_DETAIL, FragmentDetail.AUTO_APPROVE_SIGNATURE_DETAIL,
            FragmentDetail.AUTO_APPROVE_QUESTION_DETAIL, FragmentDetail.SIG_CAPTURE_DETAIL,
            FragmentDetail.CARD_PAYMENT_DETAIL, FragmentDetail.QR_CODE_PAYMENT, FragmentDetail.ZONE_CHANGE_WARNING));

    /**
     * Screens over which no snackbar is shown.
     */
    private static final List<FragmentDetail> HIDE_SNACKBAR = Collections.unmodifiableList(Arrays.asList(
            FragmentDetail.JOB_OFFER_DETAIL, FragmentDetail.LEGACY_JOB_OFFER_DETAIL,
            FragmentDetail.FOLLOW_ON_JOB_OFFER_DETAIL, FragmentDetail.LEGACY_FOLLOW_ON_JOB_OFFER_DETAIL,
            FragmentDetail.FOB_MAP, FragmentDetail.AUTO_APPROVE_PHOTO_DETAIL, FragmentDetail.AUTO_APPROVE_SIGNATURE_DETAIL,
            FragmentDetail.AUTO_APPROVE_QUESTION_DETAIL, FragmentDetail.SIG_CAPTURE_DETAIL,
            FragmentDetail.INCENTIVES_BOOKING_COMPLETED, FragmentDetail.ZONE_CHANGE_WARNING));

    /**
     * The screens open when the activity last saved its state, bottom first. The view model
     * outlives a recreated activity, so a restore can tell whether screens came back with it.
     */
    private final List<FragmentDetail> savedFragments = new ArrayList<>();

    /**
     * The screens open, bottom first: each fragment still added whose tag is a screen's tag.
     */
    private static List<FragmentDetail> getOpenFragments(FragmentActivity activity) {
        List<FragmentDetail> open = new ArrayList<>();
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            FragmentDetail detail = fromTag(fragment.getTag());
            if (detail != null && fragment.isAdded() && !fragment.isRemoving()) {
                open.add(detail);
            }
        }
        return open;
    }

    private static FragmentDetail fromTag(String tag) {
        if (tag == null) return null;
        for (FragmentDetail detail : FragmentDetail.values()) {
            if (detail.getTag().equals(tag)) return detail;
        }
        return null;
    }

    /**
     * The screen on top, or null when no screen is open.
     */
    public FragmentDetail getTopFragmentDetail(FragmentActivity activity) {
        List<FragmentDetail> open = getOpenFragments(activity);
        return open.isEmpty() ? null : open.get(open.size() - 1);
    }

    /**
     * The screen just below the top one, or null when fewer than two are open.
     */
    public FragmentDetail getSecondTopFragmentDetail(FragmentActivity activity) {
        List<FragmentDetail> open = getOpenFragments(activity);
        return open.size() < 2 ? null : open.get(open.size() - 2);
    }

    public boolean isTopFragment(FragmentActivity activity, FragmentDetail detail) {
        return detail != null && detail == getTopFragmentDetail(activity);
    }

    public boolean isTopFragment(FragmentActivity activity, List<FragmentDetail> details) {
        return details.contains(getTopFragmentDetail(activity));
    }

    public boolean isFragmentOpen(FragmentActivity activity, FragmentDetail detail) {
        return getOpenFragments(activity).contains(detail);
    }

    public boolean isFragmentOpen(FragmentActivity activity, List<FragmentDetail> details) {
        for (FragmentDetail detail : getOpenFragments(activity)) {
            if (details.contains(detail)) return true;
        }
        return false;
    }

    public void saveFragmentsDetailsInBackStack(FragmentActivity activity) {
        savedFragments.clear();
        savedFragments.addAll(getOpenFragments(activity));
    }

    public List<FragmentDetail> getSavedFragments() {
        return savedFragments;
    }

    public List<FragmentDetail> getFragmentListOfItemsToHideOnBack() {
        return NAVIGATION_SCREENS;
    }

    public List<FragmentDetail> getFragmentListForGoingToHomeOnJobStart() {
        return NAVIGATION_SCREENS;
    }

    /**
     * Screens drawn under a white status bar once a job offer has gone.
     */
    public List<FragmentDetail> getFragmentListForChangingStatusBarColor() {
        return NAVIGATION_SCREENS;
    }

    public List<FragmentDetail> getFragmentListHideSnackBar() {
        return HIDE_SNACKBAR;
    }

    /**
     * True while a task screen with its own actions is open.
     */
    public boolean getShowActionsForOptionsMenu(FragmentActivity activity) {
        return isFragmentOpen(activity, TASK_SCREENS);
    }

    /**
     * Menu items belong to a screen: with none open, none is added.
     */
    public boolean canAddItemToMenu(FragmentActivity activity) {
        return getTopFragmentDetail(activity) != null;
    }
}

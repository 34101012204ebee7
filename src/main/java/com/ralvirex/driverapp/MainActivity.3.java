package com.ralvirex.driverapp;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import com.ralvirex.driverapp.adapter.LicencesAdapter;
import com.ralvirex.driverapp.businesslogic.base.utils.ApiConfiguration;
import com.ralvirex.driverapp.businesslogic.bids.BidJobListDataController;
import com.ralvirex.driverapp.businesslogic.emergency.EmergencyController;
import com.ralvirex.driverapp.businesslogic.gps.models.MapPoint;
import com.ralvirex.driverapp.businesslogic.locale.LocaleConfig;
import com.ralvirex.driverapp.controllers.AnalyticsController;
import com.ralvirex.driverapp.controllers.DestinationModeController;
import com.ralvirex.driverapp.controllers.DocumentController;
import com.ralvirex.driverapp.controllers.DriverDocumentController;
import com.ralvirex.driverapp.controllers.JobController;
import com.ralvirex.driverapp.controllers.JobOfferController;
import com.ralvirex.driverapp.controllers.LocationController;
import com.ralvirex.driverapp.controllers.MessageController;
import com.ralvirex.driverapp.controllers.OdoMeterController;
import com.ralvirex.driverapp.controllers.PreBookingBidController;
import com.ralvirex.driverapp.controllers.PrebookModeController;
import com.ralvirex.driverapp.controllers.QrCodePaymentController;
import com.ralvirex.driverapp.controllers.StatusController;
import com.ralvirex.driverapp.controllers.UserEnquiryController;
import com.ralvirex.driverapp.controllers.ZoneChangeController;
import com.ralvirex.driverapp.controllers.ZonesController;
import com.ralvirex.driverapp.data.AutoApproveDescriptor;
import com.ralvirex.driverapp.data.AutoApproveQuestionDescriptor;
import com.ralvirex.driverapp.data.DrawerItem;
import com.ralvirex.driverapp.data.Licence;
import com.ralvirex.driverapp.interfaces.AnalyticsScreenReporter;
import com.ralvirex.driverapp.interfaces.OnBackProvider;
import com.ralvirex.driverapp.interrupt.BaseInterrupt;
import com.ralvirex.driverapp.interrupt.TariffListInterrupt;
import com.ralvirex.driverapp.listeners.JobCodeSearchClickListener;
import com.ralvirex.driverapp.services.GetLynkPayToken;
import com.ralvirex.driverapp.util.Configuration;
import com.ralvirex.driverapp.util.Connection;
import com.ralvirex.driverapp.util.UtilMethods;
import com.ralvirex.driverapp.util.paymentHandlers.PaymentSubject;
import com.ralvirex.driverapp.viewmodel.MainNetworkViewModel;
import com.ralvirex.driverapp.viewmodel.NavigationViewModel;
import com.ralvirex.driverapp.viewmodel.incentive.actions.DestinationModePerkActions;
import com.ralvirex.driverservice.RalvirexJob;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.mikepenz.materialdrawer.holder.BadgeStyle;
import com.mikepenz.materialdrawer.holder.ColorHolder;
import com.mikepenz.materialdrawer.holder.DimenHolder;
import com.mikepenz.materialdrawer.holder.StringHolder;
import com.mikepenz.materialdrawer.model.DividerDrawerItem;
import com.mikepenz.materialdrawer.model.ExpandableDrawerItem;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.mikepenz.materialdrawer.util.MaterialDrawerSliderViewExtensionsKt;
import com.mikepenz.materialdrawer.widget.MaterialDrawerSliderView;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function3;

public class MainActivity extends BaseActivity implements JobOfferController.Listener, UserEnquiryController.Listener, StatusController.Listener, ZonesController.ZonesListener, Connection.ConnectionListener, Connection.InitConnectionListener, PaymentSubject.Listener, MessageController.Listener, LocationController.MockLocationListener, OdoMeterController.Listener, Connection.PrinterListener, PreBookingBidController.Listener, DocumentController.DocumentChangeListener, PrebookModeController.PrebookModeChangeListener, DriverDocumentController.DriverDocumentChangeListener, ZoneChangeController.Listener, OnBackProvider, QrCodePaymentController.QrCodePaymentListener, DestinationModeController.DestinationModeTimerListener, BidJobListDataController.Interface {

    private PrimaryDrawerItem logoutSticky;
    private PrimaryDrawerItem settingsSticky;
    private PrimaryDrawerItem helpSticky;
    private PrimaryDrawerItem whatsNewSticky;
    private PrimaryDrawerItem announcementsSticky;
    private ViewGroup mainHeader;
    private View helpHeader;
    private ImageView profileAlertView;
    private MainNetworkViewModel mainNetworkViewModel;

    public void getLynkPayToken(GetLynkPayToken.LynkPayType lynkPayType) {
        mainNetworkViewModel.getLynkPayToken(lynkPayType);
    }

    List<IDrawerItem<?>> mainDrawerItems = new ArrayList<>();
    List<IDrawerItem<?>> helpDrawerItems = new ArrayList<>();
    private MaterialDrawerSliderView leftDrawer;

    /**
     * With no arguments the alert depends only on the account and authorisation condition and
     * never gets the rejected styling.
     */
    private void handleDriverProfileNotification() {
        handleDriverProfileNotification(false, false);
    }

    private void handleDriverProfileNotification(boolean showAlert, boolean isRejected) {
        // Below web API version 64 the profile alert is always hidden, whatever the arguments.
        if (ApiConfiguration.webApiVersion < 64) {
            // INVISIBLE rather than GONE keeps the view's space in the layout.
            profileAlertView.setVisibility(View.INVISIBLE);
        } else {
            // The alert shows when asked for, or when there is no account ID, authorisations are
            // on, activation codes are off and the driver has no authorisation.
            if (showAlert || (ApiConfiguration.accountID == null && Configuration.authorisationsEnabled && !Configuration.activationCodeEnabled && !Configuration.driverHasAuthorisation)) {
                // Only the rejected case changes the icon and red tint; the other path leaves
                // whatever icon and tint were set before.
                if (isRejected)
                {
                    profileAlertView.setImageResource(R.drawable.circle_rejected);
                    ColorStateList colorStateList = ContextCompat.getColorStateList(this, R.color.red);
                    profileAlertView.setBackgroundTintList(colorStateList);
                }
                profileAlertView.setVisibility(View.VISIBLE);
            } else {
                profileAlertView.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * The screen name is supplied as a function, so it is produced only when the analytics call
     * asks for it.
     */
    private void logLeftMenuItemPressed(String itemName, String action) {
        AnalyticsController.getInstance().logAction(new AnalyticsScreenReporter() {
            @Override
            public Function0<String> getScreenName() {
                return () -> {
                    return "Left Hand Menu"; };
            }

            @Override
            public String getClassName() {
                return "MainActivity.java";
            }
        }, itemName, action);
    }

    /**
     * The parameter order is (action, itemName), the reverse of the left and right menu helpers,
     * but all of them pass itemName then action to logAction.
     */
    private void logToolbarItemPressed(String action, String itemName) {
        AnalyticsController.getInstance().logAction(new AnalyticsScreenReporter() {
            @Override
            public Function0<String> getScreenName() {
                return () -> {
                    return "Tool bar"; };
            }

            @Override
            public String getClassName() {
                return "MainActivity.java";
            }
        }, itemName, action);
    }

    private void logRightMenuItemPressed(String itemName, String action) {
        AnalyticsController.getInstance().logAction(new AnalyticsScreenReporter() {
            @Override
            public Function0<String> getScreenName() {
                return () -> {
                    return "Right Hand Menu"; };
            }

            @Override
            public String getClassName() {
                return "MainActivity.java";
            }
        }, itemName, action);
    }

    /**
     * The same item instances are reused on every switch, so expandable items are collapsed each
     * time to reopen closed. The sticky footer is removed because the help view has no footer
     * entries.
     */
    private void setHelpDrawer() {
        leftDrawer.setHeaderView(helpHeader);

        leftDrawer.getItemAdapter().clear();
        MaterialDrawerSliderViewExtensionsKt.removeAllStickyFooterItems(leftDrawer);

        for (IDrawerItem<?> drawItem: helpDrawerItems) {
            leftDrawer.getItemAdapter().add(drawItem);

            boolean isExpandable = (drawItem instanceof ExpandableDrawerItem);
            if(isExpandable) {
                ExpandableDrawerItem expandableItem = (ExpandableDrawerItem) drawItem;
                expandableItem.setExpanded(false);
            }
        }
    }

    /**
     * The main items are always re-added first, so the footer entries follow them.
     */
    private void setMainDrawer() {
        leftDrawer.setHeaderView(mainHeader);

        leftDrawer.getItemAdapter().clear();
        for (IDrawerItem<?> drawItem: mainDrawerItems) {
            leftDrawer.getItemAdapter().add(drawItem);

            boolean isExpandable = (drawItem instanceof ExpandableDrawerItem);
            if(isExpandable) {
                ExpandableDrawerItem expandableItem = (ExpandableDrawerItem) drawItem;
                expandableItem.setExpanded(false);
            }
        }

        // Set sticky footer items
        if (UtilMethods.isLandscape()) {
            MaterialDrawerSliderViewExtensionsKt.addItems(leftDrawer, new DividerDrawerItem());
            MaterialDrawerSliderViewExtensionsKt.addItems(leftDrawer, helpSticky);
            MaterialDrawerSliderViewExtensionsKt.addItems(leftDrawer, settingsSticky);
            MaterialDrawerSliderViewExtensionsKt.addItems(leftDrawer, whatsNewSticky);
            // The announcements setting is checked again every time the drawer is rebuilt.
            if (ApiConfiguration.getDriverSettings().showAnnouncements()) {
                MaterialDrawerSliderViewExtensionsKt.addItems(leftDrawer, announcementsSticky);
            }
            MaterialDrawerSliderViewExtensionsKt.addItems(leftDrawer, new DividerDrawerItem());
            MaterialDrawerSliderViewExtensionsKt.addItems(leftDrawer, logoutSticky);
        }
        else {
            MaterialDrawerSliderViewExtensionsKt.removeAllStickyFooterItems(leftDrawer);
            MaterialDrawerSliderViewExtensionsKt.addStickyFooterItem(leftDrawer, helpSticky);
            MaterialDrawerSliderViewExtensionsKt.addStickyFooterItem(leftDrawer, settingsSticky);
            MaterialDrawerSliderViewExtensionsKt.addStickyFooterItem(leftDrawer, whatsNewSticky);
            if (ApiConfiguration.getDriverSettings().showAnnouncements()) {
                MaterialDrawerSliderViewExtensionsKt.addStickyFooterItem(leftDrawer, announcementsSticky);
            }
            MaterialDrawerSliderViewExtensionsKt.addStickyFooterItem(leftDrawer, logoutSticky);
        }
    }

    /**
     * The font is loaded from assets on every call. The "new" badge stays until the first click,
     * which saves the viewed setting, clears the badge and refreshes the item so it does not come
     * back.
     */
    private PrimaryDrawerItem createHelpDrawerItem(DrawerItem helpAndSupportDrawerItem) {
        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/zona_pro_bold.ttf");

        Function3<View, IDrawerItem, Integer, Boolean> setClickListener = (view, iDrawerItem, integer) -> {
            logLeftMenuItemPressed(helpAndSupportDrawerItem.name(), "Navigate to Help Sub Item");

            PrimaryDrawerItem helpDrawerItem = (PrimaryDrawerItem) iDrawerItem;
            helpAndSupportDrawerItem.getSetting().saveHelpViewedSetting();
            helpDrawerItem.setBadge(null);
            MaterialDrawerSliderViewExtensionsKt.updateItem(leftDrawer, helpDrawerItem);

            showHelpWeb(helpAndSupportDrawerItem.getSetting().getUrl());
            // Returning false leaves the click unconsumed, so the drawer's default click handling
            // still runs.
            return false;
        };

        BadgeStyle helpDrawerBadgeStyle = new BadgeStyle();
        helpDrawerBadgeStyle.setTextColor(ColorHolder.Companion.fromColor(Color.WHITE));
        helpDrawerBadgeStyle.setColor(ColorHolder.Companion.fromColorRes(R.color.money_green));
        helpDrawerBadgeStyle.setMinWidth(DimenHolder.Companion.fromDp(60));

        PrimaryDrawerItem helpDrawerItem;
        // Both branches set the badge style, so a badge added later uses the same look; they
        // differ only in the initial badge.
        if (helpAndSupportDrawerItem.getSetting().getHelpViewedSetting()) {
            helpDrawerItem = addPrimaryItem(font, null, helpAndSupportDrawerItem);
            helpDrawerItem.setBadgeStyle(helpDrawerBadgeStyle);
            helpDrawerItem.setOnDrawerItemClickListener(setClickListener);
        } else {
            helpDrawerItem = addPrimaryItem(font, null, helpAndSupportDrawerItem);
            helpDrawerItem.setBadgeStyle(helpDrawerBadgeStyle);
            helpDrawerItem.setBadge(new StringHolder(R.string.help_drawer_new));
            helpDrawerItem.setOnDrawerItemClickListener(setClickListener);
        }

        return helpDrawerItem;
    }

    private void startShortBreak() {
        mainNetworkViewModel.startShortBreak();
    }

    private void startLongBreak() {
        mainNetworkViewModel.startLongBreak();
    }

    public void finishBreak() {
        mainNetworkViewModel.finishBreak();
    }

    public void showHelpWeb(String url) {
        // A null or empty URL opens the help fragment with no arguments.
        if (url != null && !url.isEmpty()) {
            Bundle b = new Bundle();
            b.putString("URL", url);
            showFragment(NavigationViewModel.FragmentDetail.HELP_WEB_DETAIL, b, false);
        }
        else
        {
            showFragment(NavigationViewModel.FragmentDetail.HELP_WEB_DETAIL, false);
        }
    }

    public void showWhatsNewWebView() {
        Bundle b = new Bundle();
        b.putString("URL", "https://support.driverhelp.example/hc/en-gb/articles/21465635613469");
        showFragment(NavigationViewModel.FragmentDetail.WHATS_NEW_WEB_DETAIL, b, true);
    }

    public void showFobEligibleFragment() {
        showFragment(NavigationViewModel.FragmentDetail.FOB_ELIGIBLE, true);
    }

    public void showAssignedFobFragment() {
        showFragment(NavigationViewModel.FragmentDetail.FOB_DETAIL, true);
    }

    public void showJobChallengesFragment() {
        showFragment(NavigationViewModel.FragmentDetail.INCENTIVES_JOB_CHALLENGES, false);
    }

    public void showBidDetailsFragment(boolean isActive, boolean isBidBusy, long bookingId, boolean isAssignedPreBooking) {
        Bundle b = new Bundle();
        b.putBoolean("IS_ACTIVE_BID", isActive);
        b.putBoolean("IS_BID_BUSY", isBidBusy);
        b.putLong("BOOKING_ID", bookingId);
        b.putSerializable("IS_ASSIGNED_PREBOOKING", isAssignedPreBooking);
        showFragment(NavigationViewModel.FragmentDetail.BID_DETAILS, b, false);
    }

    public void showLynkPayWeb(String token, GetLynkPayToken.LynkPayType lynkPayType) {
        // A null or empty token shows nothing at all.
        if(token != null && !token.isEmpty()) {
            Bundle bundle = new Bundle();
            // The Menu type leaves this empty, so the URL ends straight after the token.
            String action = "";
            if (lynkPayType == GetLynkPayToken.LynkPayType.Menu) {
                //Do nothing
            } else if (lynkPayType == GetLynkPayToken.LynkPayType.Driver) {
                action = "&action=DriverPayments";
            } else if (lynkPayType == GetLynkPayToken.LynkPayType.Passenger) {
                RalvirexJob ralvirexJob = JobController.getJob();
                if (ralvirexJob == null) {
                    // No current job to take a passenger payment for
                    return;
                }
                long bookingId = ralvirexJob.BookingID;
                int gratuity = JobController.getFullGratuity();
                int fare = JobController.getFullFare();
                // Both amounts are widened to long before adding, so two large int values cannot
                // overflow the sum.
                long fareAndGratuity = (long) fare + (long) gratuity;
                // Amounts are held in minor units and shifted by the locale's decimal places. With
                // fare 1250, gratuity 150 and 2 places, 1400 becomes "14.00"; with 0 places it
                // stays "1400".
                String fareAndGratuityStr = new BigDecimal(fareAndGratuity).movePointLeft(LocaleConfig.currencyDecimalPlacesValue).toString();

                // The phone_number parameter is only added when a full passenger number is held;
                // otherwise only amount and booking_id are sent.
                if (JobController.hasFullPassengerPhoneNumber()) {
                    String passengerPhoneNumber = JobController.getPassengerPhoneNumber();
                    action = String.format("&action=PassengerPayments&amount=%s&booking_id=%s&phone_number=%s", fareAndGratuityStr, bookingId, passengerPhoneNumber);
                } else {
                    action = String.format("&action=PassengerPayments&amount=%s&booking_id=%s", fareAndGratuityStr, bookingId);
                }
            }

            String domain = ApiConfiguration.getDriverSettings().getThirdPartyPayAppURL();
            // The fallback is used only when the setting is null; an empty string is used as the
            // domain as it stands.
            if (domain == null) {
                domain = "https://app.paygateway.example/sideMenuApp/";
            }
            // Placeholders are domain, company id, token, then the action suffix, which already
            // starts with "&" when present.
            String urlTemplate = "%s?company_id=%s&token=%s%s";
            String url = String.format(urlTemplate, domain, ApiConfiguration.getDriverSettings().getCompanyId(), token, action);

            bundle.putString("URL", url);
            bundle.putBoolean("NAV_BACK", false);
            showFragment(NavigationViewModel.FragmentDetail.LYNK_PAY_WEB_DETAIL, bundle, false);
        }
    }

    /**
     * The fragment is added on top of what is in the container rather than replacing it.
     * commitAllowingStateLoss avoids an exception after the state has been saved, but the
     * transaction can be lost if the activity is then recreated.
     */
    public void addFragment(NavigationViewModel.FragmentDetail fragmentDetail, boolean isAnimated, Object... additionalArguments) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        if (isAnimated) {
            fragmentTransaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);
        }
        Fragment fragment = fragmentDetail.getFragment(additionalArguments);
        fragmentTransaction.add(fragmentDetail.getViewId(), fragment, fragmentDetail.getTag());
        fragmentTransaction.commitAllowingStateLoss();
    }

    public void showDriverDetails() {
        addFragment(NavigationViewModel.FragmentDetail.DRIVER_PROFILE_DETAILS_DETAIL, true);
        setToolBarTitle();
    }

    public void showDriverLicences() {
        addFragment(NavigationViewModel.FragmentDetail.DRIVER_PROFILE_LICENCES_DETAIL, true);
        setToolBarTitle();
    }

    public void showDriverLicence(Licence licence, LicencesAdapter.Status showAs, final String title, final String startDate, final String finishDate) {
        // Extra arguments are passed positionally, so their order is significant.
        addFragment(NavigationViewModel.FragmentDetail.DRIVER_PROFILE_LICENCE_DETAIL, true, licence, showAs, title, startDate, finishDate);
        setToolBarTitle();
    }

    public void showEnterBankDetails() {
        addFragment(NavigationViewModel.FragmentDetail.BANK_ACCOUNT_DETAILS, true);
        setToolBarTitle();
    }

    public void showVehicleDetails() {
        addFragment(NavigationViewModel.FragmentDetail.VEHICLE_PROFILE_DETAILS_DETAIL, true);
        setToolBarTitle();
    }

    public void showVehicleLicences() {
        addFragment(NavigationViewModel.FragmentDetail.VEHICLE_PROFILE_LICENCES_DETAIL, true);
        setToolBarTitle();
    }

    public void showVehicleLicence(final Long vehicleID, Licence licence, LicencesAdapter.Status showAs, final String title, final String startDate, final String finishDate) {
        addFragment(NavigationViewModel.FragmentDetail.VEHICLE_PROFILE_LICENCE_DETAIL, true, vehicleID, licence, showAs, title, startDate, finishDate);
        setToolBarTitle();
    }

    public void showExpiredLicences(final Long vehicleID) {
        addFragment(NavigationViewModel.FragmentDetail.EXPIRED_LICENCES_LIST, true, vehicleID);
        setToolBarTitle();
    }

    public void showAnnouncementsWeb() {
        Bundle b = new Bundle();
        String url = ApiConfiguration.getDriverSettings().getAnnouncementsUrl();
        b.putString("URL", url);
        showFragment(NavigationViewModel.FragmentDetail.ANNOUNCEMENT_WEB_DETAIL, b, true);
    }

    public void showDestinationMode() {
        showFragment(NavigationViewModel.FragmentDetail.DESTINATION_MODE_DETAIL);
    }

    public void showDestinationModeFromPerk(DestinationModePerkActions perkRule) {
        Bundle b = new Bundle();
        b.putSerializable("perk_rule", perkRule);
        showFragment(NavigationViewModel.FragmentDetail.DESTINATION_MODE_DETAIL_PERK, b, false, true);
    }

    /**
     * Each call shows at most one step, the first one not yet marked shown, then returns. It does
     * nothing if the list is null or every step has been shown, so callers advance the flow by
     * calling again.
     */
    public void showAndHandleAutoApprove(Bundle arguments) {
        List<AutoApproveDescriptor> autoApproveQuestions = JobController.getAutoApproveQuestions();
        if (autoApproveQuestions == null) return;

        // Shows the first auto approve step that has not been shown yet
        for (AutoApproveDescriptor item : autoApproveQuestions) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            Fragment itemFragment = null;
            NavigationViewModel.FragmentDetail frag = null;
            Object[] fragmentArguments = null;
            Bundle itemArguments = new Bundle();

            switch (item.getType())
            {
                case PHOTO:
                    //filling photo details
                    frag = NavigationViewModel.FragmentDetail.AUTO_APPROVE_PHOTO_DETAIL;
                    // Only the photo step passes this activity to its fragment; the other steps
                    // pass null arguments.
                    fragmentArguments = new Object[] { this };
                    itemArguments.putString("photoDescription", item.getDescription());
                    itemArguments.putBoolean("photoIsOptional", item.isOptional());
                    itemArguments.putBoolean("isFinish", item.isFinishingFragment());
                    break;
                case SIGNATURE:
                    //filling signature details
                    frag = NavigationViewModel.FragmentDetail.AUTO_APPROVE_SIGNATURE_DETAIL;
                    itemArguments.putString("signatureDescription", item.getDescription());
                    itemArguments.putBoolean("signatureIsOptional", item.isOptional());
                    itemArguments.putBoolean("isFinish", item.isFinishingFragment());
                    break;
                default: //Question
                    //filling question details
                    frag = NavigationViewModel.FragmentDetail.AUTO_APPROVE_QUESTION_DETAIL;
                    // Every type other than PHOTO or SIGNATURE is cast to the question descriptor,
                    // so such items must be that class or a ClassCastException is thrown.
                    AutoApproveQuestionDescriptor autoApproveQuestionDescriptor = (AutoApproveQuestionDescriptor) item;
                    itemArguments.putString("questionDescription", item.getDescription());
                    itemArguments.putStringArray("questionOptions", autoApproveQuestionDescriptor.getOptions());
                    itemArguments.putBoolean("isFinish", item.isFinishingFragment());
                    break;
            }

            fragmentManager.findFragmentByTag(frag.getTag());

            if (!item.isShown()) {
                //It was never shown, log this
                logEvent(frag);
                itemFragment = frag.getFragment(fragmentArguments);

                // The step is marked shown before the commit, so this method will not offer it
                // again even if the transaction is lost.
                item.setIsShown(true);
                if(arguments != null) {
                    // Caller arguments are merged last and overwrite any keys of the same name set
                    // above.
                    itemArguments.putAll(arguments);
                }
                itemFragment.setArguments(itemArguments);
                MainApplication.log("last_UI_action", String.format("show%s", itemFragment.getClass().getSimpleName()));
                FragmentTransaction ft = fragmentManager.beginTransaction();
                ft.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);

                // All auto approve fragments
                NavigationViewModel.FragmentDetail[] frags = new NavigationViewModel.FragmentDetail[] { NavigationViewModel.FragmentDetail.AUTO_APPROVE_PHOTO_DETAIL, NavigationViewModel.FragmentDetail.AUTO_APPROVE_SIGNATURE_DETAIL, NavigationViewModel.FragmentDetail.AUTO_APPROVE_QUESTION_DETAIL };

                boolean fragmentExists = false;
                // The loop stops at the first auto approve fragment found by tag.
                for (NavigationViewModel.FragmentDetail navigationViewModel : frags) {
                    fragmentExists = fragmentManager.findFragmentByTag(navigationViewModel.getTag()) != null;

                    if (fragmentExists) {
                        break;
                    }
                }

                if (fragmentExists) {
                    // An auto approve fragment is already on screen, so replace it
                    ft.replace(frag.getViewId(), itemFragment, frag.getTag());
                } else {
                    ft.add(frag.getViewId(), itemFragment, frag.getTag());
                }

                ft.commitAllowingStateLoss();
                setToolBarTitle();
                return;
            }
        }
    }

    private void showEmergency() {
        // Without an active emergency this returns silently and opens nothing.
        if (!EmergencyController.hasEmergency())
            return;

        MapPoint location = EmergencyController.getEmergencyLocation();
        // The label and coordinates are URI-encoded together, so spaces or punctuation in the
        // localized label cannot break the geo URI.
        String url = "geo:0,0?q=" + Uri.encode(String.format("%s@%s,%s", getString(R.string.emergency), location.getLatitudeDegrees(), location.getLongitudeDegrees()));

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.setFlags(33554432);
        intent.setFlags(16777216);
        intent.setData(Uri.parse(url));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            FirebaseCrashlytics.getInstance().recordException(e);

            // Tell the user that Google Maps is required.
            googleMapsRequiredDialog();
        }
    }

    private void showJobCodeSearch() {
        // The flag is set before the dialog opens, and this method never clears it.
        Connection.setRejectNonCodeBookings(true);
        showJobCodeSearchDialog(R.string.job_code_search_title, R.string.job_code_search_hint, new JobCodeSearchClickListener(),null);
    }

    public void showTariffSelection(boolean force) {
        // After the state has been saved the dialog is dropped, not queued; showing it then could
        // throw or lose the transaction.
        if (!UtilMethods.isAfterOnSaveInstanceState(MainActivity.this)) {
            showDialog(TariffListInterrupt.newInstance(force), BaseInterrupt.InterruptTags.TARIFF_LIST, true);
        }
    }

}

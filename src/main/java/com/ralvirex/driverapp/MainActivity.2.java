package com.ralvirex.driverapp;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import com.ralvirex.driverapp.businesslogic.base.settings.controllers.SettingsController;
import com.ralvirex.driverapp.businesslogic.base.utils.ApiConfiguration;
import com.ralvirex.driverapp.businesslogic.bids.BidJobListDataController;
import com.ralvirex.driverapp.businesslogic.emergency.EmergencyController;
import com.ralvirex.driverapp.businesslogic.incentives.controller.IncentiveController;
import com.ralvirex.driverapp.controllers.DestinationModeController;
import com.ralvirex.driverapp.controllers.DocumentController;
import com.ralvirex.driverapp.controllers.DriverDocumentController;
import com.ralvirex.driverapp.controllers.JobController;
import com.ralvirex.driverapp.controllers.JobOfferController;
import com.ralvirex.driverapp.controllers.LocationController;
import com.ralvirex.driverapp.controllers.MessageController;
import com.ralvirex.driverapp.controllers.MeterController;
import com.ralvirex.driverapp.controllers.OdoMeterController;
import com.ralvirex.driverapp.controllers.PreBookingBidController;
import com.ralvirex.driverapp.controllers.PrebookModeController;
import com.ralvirex.driverapp.controllers.QrCodePaymentController;
import com.ralvirex.driverapp.controllers.StatusController;
import com.ralvirex.driverapp.controllers.TaxiStateController;
import com.ralvirex.driverapp.controllers.UserEnquiryController;
import com.ralvirex.driverapp.controllers.ZoneChangeController;
import com.ralvirex.driverapp.controllers.ZonesController;
import com.ralvirex.driverapp.data.DrawerItem;
import com.ralvirex.driverapp.data.HelpMenu;
import com.ralvirex.driverapp.interfaces.OnBackProvider;
import com.ralvirex.driverapp.meter.InternalMeter;
import com.ralvirex.driverapp.services.GetLynkPayToken;
import com.ralvirex.driverapp.settings.SettingsActivity;
import com.ralvirex.driverapp.util.RalvirexMessenger;
import com.ralvirex.driverapp.util.Configuration;
import com.ralvirex.driverapp.util.Connection;
import com.ralvirex.driverapp.util.DataStore;
import com.ralvirex.driverapp.util.UtilMethods;
import com.ralvirex.driverapp.util.paymentHandlers.PaymentSubject;
import com.ralvirex.driverapp.view.IncentiveDrawerItem;
import com.ralvirex.driverapp.view.InsetLayout;
import com.ralvirex.driverapp.view.ResultCode;
import com.ralvirex.driverapp.view.RotateLoading;
import com.ralvirex.driverapp.viewmodel.MainNetworkViewModel;
import com.ralvirex.driverapp.viewmodel.MainViewModel;
import com.ralvirex.driverapp.viewmodel.NavigationViewModel;
import com.ralvirex.driverservice.RalvirexJob;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.mikepenz.materialdrawer.holder.StringHolder;
import com.mikepenz.materialdrawer.iconics.IconicsExtensionKt;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.mikepenz.materialdrawer.util.MaterialDrawerSliderViewExtensionsKt;
import com.mikepenz.materialdrawer.widget.MaterialDrawerSliderView;
import java.util.ArrayList;
import java.util.List;

import org.koin.java.KoinJavaComponent;

public class MainActivity extends BaseActivity implements JobOfferController.Listener, UserEnquiryController.Listener, StatusController.Listener, ZonesController.ZonesListener,
        Connection.ConnectionListener, Connection.InitConnectionListener, PaymentSubject.Listener, MessageController.Listener, LocationController.MockLocationListener,
        OdoMeterController.Listener, Connection.PrinterListener, PreBookingBidController.Listener, DocumentController.DocumentChangeListener,
        PrebookModeController.PrebookModeChangeListener, DriverDocumentController.DriverDocumentChangeListener, ZoneChangeController.Listener, OnBackProvider,
        QrCodePaymentController.QrCodePaymentListener, DestinationModeController.DestinationModeTimerListener, BidJobListDataController.Interface {

    private MainNetworkViewModel mainNetworkViewModel;
    private MainViewModel mainViewModel;
    private NavigationViewModel navigationViewModel;

    private DrawerLayout drawerLayout;
    private View vehicleView;

    private ViewGroup mainHeader;
    private View helpHeader;
    private MaterialDrawerSliderView leftDrawer;
    List<IDrawerItem<?>> mainDrawerItems = new ArrayList<>();
    List<IDrawerItem<?>> helpDrawerItems = new ArrayList<>();

    private MaterialDrawerSliderView rightDrawer;
    private View headerGap;

    private PrimaryDrawerItem helpSticky;
    private PrimaryDrawerItem settingsSticky;
    private PrimaryDrawerItem whatsNewSticky;
    private PrimaryDrawerItem announcementsSticky;
    private PrimaryDrawerItem logoutSticky;
    private List<IDrawerItem<?>> overflowItems;

    private PrimaryDrawerItem navigationDriverDocumentsItem;

    private Toolbar mActionBar;

    private boolean actionBarDrawerToggleEnabled;
    private ActionBarDrawerToggle actionBarDrawerToggle;

    private View dialogSheath;
    private View jobOfferCover;
    private RotateLoading loading;

    /**
     * Builds the left drawer (main list, help list and sticky footer items), the right overflow
     * drawer and the toolbar toggle, then re-parents the content view into an InsetLayout.
     * drawerLayout, mainHeader and vehicleView are used here but not assigned in this method, so
     * they must already be set when it runs.
     */
    private void setupNavigationDrawer(Bundle savedInstanceState) {
        mActionBar = (Toolbar) findViewById(R.id.fMainActionBar);
        setSupportActionBar(mActionBar);

        // Loaded once and shared by every drawer item built here.
        final Typeface drawerFont = Typeface.createFromAsset(getAssets(), "fonts/zona_pro_bold.ttf");

        loading = findViewById(R.id.rotate_loading);
        dialogSheath = findViewById(R.id.dialog_sheath);
        jobOfferCover = findViewById(R.id.job_offer_cover);

        setupDrawerHeader();
        showVehicleOption();
        handleDriverProfileNotification();

        // Visibility of every item is decided once, against the fragment on top when the drawer is
        // built. Items do not appear or disappear later unless this setup runs again.
        NavigationViewModel.FragmentDetail topFragmentDetail = navigationViewModel.getTopFragmentDetail(this);

        if (DrawerItem.NavigationJobHistory.isVisible(topFragmentDetail)) {
            addPrimaryItem(drawerFont, mainDrawerItems, DrawerItem.NavigationJobHistory).setOnDrawerItemClickListener((view, drawerItem, position) -> {
                logLeftMenuItemPressed("JobHistory", "Navigate to job history");
                showFragment(NavigationViewModel.FragmentDetail.JOB_HISTORY_DETAIL, null, true);
                return false;
            });
        }

        if (DrawerItem.NavigationPayments.isVisible(topFragmentDetail)) {
            PrimaryDrawerItem item = addPrimaryItem(drawerFont, mainDrawerItems, DrawerItem.NavigationPayments);

            item.setOnDrawerItemClickListener((view, drawerItem, position) -> {
                logLeftMenuItemPressed("DriverSheets", "Navigate to driver sheets");
                showFragment(NavigationViewModel.FragmentDetail.PAYMENT_DETAIL, null, true);
                return false;
            });

            // Read once at build time. A payment settled later keeps the debit colouring until the
            // drawer is rebuilt.
            if (Configuration.paymentOverdue) {
                item.setTextColor(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.debit_color)));
                item.setIconColor(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.debit_color)));
                item.setDescription(new StringHolder(R.string.payment_overdue));
            }
        }

        if (DrawerItem.NavigationDriverDocuments.isVisible(topFragmentDetail)) {
            navigationDriverDocumentsItem = addPrimaryItem(drawerFont, mainDrawerItems, DrawerItem.NavigationDriverDocuments);
            navigationDriverDocumentsItem.setOnDrawerItemClickListener((view, drawerItem, position) -> {
                logLeftMenuItemPressed("DriverDocuments", "Navigate to driver documents");
                showDriverDocuments();
                return false;
            });
        }

        if (DrawerItem.NavigationIncentives.isVisible(topFragmentDetail)) {
            // Built by hand instead of through addPrimaryItem because it uses its own item class.
            // It is not selectable, so tapping it never leaves it highlighted.
            IncentiveDrawerItem item = new IncentiveDrawerItem();

            item.setTypeface(drawerFont);
            item.setName(new StringHolder(DrawerItem.NavigationIncentives.getName()));
            IconicsExtensionKt.setIconicsIcon(item, DrawerItem.NavigationIncentives.getIcon());

            item.setSelectable(false);
            item.setIdentifier(DrawerItem.NavigationIncentives.getId());
            mainDrawerItems.add(item);

            item.setOnDrawerItemClickListener((view, drawerItem, position) -> {
                logLeftMenuItemPressed("Left_Drawer", DrawerItem.NavigationIncentives.name());

                // The flag is stored before the intro is shown, so the intro appears at most once
                // even if it is left early. Every later tap goes to the incentives screen.
                if (!SettingsController.getShownIncentiveIntroInMenu()) {
                    SettingsController.setShownIncentiveIntroInMenu(true);

                    IconicsExtensionKt.setIconicsIcon(item, DrawerItem.NavigationIncentives.getIcon());
                    // leftDrawer is assigned further down in this method, but the lambda reads the
                    // field at click time, so it is set by then. The icon is set again and the
                    // item updated so the drawer redraws it once the intro has been seen.
                    MaterialDrawerSliderViewExtensionsKt.updateItem(leftDrawer, item);
                    handleExpiredAndWarningToolbarIcon();

                    showFragment(NavigationViewModel.FragmentDetail.INCENTIVES_OVERVIEW_INTO);
                } else {
                    showIncentives();
                }

                return false;
            });
        }

        if (DrawerItem.NavigationLynkPay.isVisible(topFragmentDetail)) {
            addPrimaryItem(drawerFont, mainDrawerItems, DrawerItem.NavigationLynkPay).setOnDrawerItemClickListener((view, drawerItem, position) -> {
                logLeftMenuItemPressed("LynkPay", "Navigate to LynkPay");
                getLynkPayToken(GetLynkPayToken.LynkPayType.Menu);
                return false;
            });
        }

        if (DrawerItem.NavigationReports.isVisible(topFragmentDetail)) {
            List<IDrawerItem<?>> items = new ArrayList<>();

            // The sub-items are appended to items after the list has been passed in, so they only
            // show if that list is kept rather than copied. If none of them is visible, Reports
            // expands to an empty group.
            addExpandableItem(drawerFont, mainDrawerItems, DrawerItem.NavigationReports, items).setOnDrawerItemClickListener((view, drawerItem, position) -> {
                logLeftMenuItemPressed("OpenReports", "Open reports sub menu");
                return false;
            });

            if (DrawerItem.NavigationAverage.isVisible(topFragmentDetail)) {
                // Level 2 indents these entries as children of Reports.
                addSecondaryItem(drawerFont, items, DrawerItem.NavigationAverage, 2).setOnDrawerItemClickListener((view, drawerItem, position) -> {
                    logLeftMenuItemPressed("Stats", "Navigate to stats");
                    showFragment(NavigationViewModel.FragmentDetail.AVERAGE_DETAIL, null, true);
                    return false;
                });
            }

            if (DrawerItem.NavigationEarnings.isVisible(topFragmentDetail)) {
                addSecondaryItem(drawerFont, items, DrawerItem.NavigationEarnings, 2).setOnDrawerItemClickListener((view, drawerItem, position) -> {
                    logLeftMenuItemPressed("Earnings", "Navigate to earnings");
                    showFragment(NavigationViewModel.FragmentDetail.EARNINGS_DETAIL, null, true);
                    return false;
                });
            }

            if (DrawerItem.NavigationBusyPeriods.isVisible(topFragmentDetail)) {
                addSecondaryItem(drawerFont, items, DrawerItem.NavigationBusyPeriods, 2).setOnDrawerItemClickListener((view, drawerItem, position) -> {
                    logLeftMenuItemPressed("BusyPeriods", "Navigate to Busy Periods");
                    showFragment(NavigationViewModel.FragmentDetail.BUSY_PERIOD_DETAIL, null, true);
                    return false;
                });
            }

            if (DrawerItem.NavigationMissedJobs.isVisible(topFragmentDetail)) {
                addSecondaryItem(drawerFont, items, DrawerItem.NavigationMissedJobs, 2).setOnDrawerItemClickListener((view, drawerItem, position) -> {
                    logLeftMenuItemPressed("MissedJobs", "Navigate to missed jobs");
                    showFragment(NavigationViewModel.FragmentDetail.MISSED_JOB_DETAIL, null, true);
                    return false;
                });
            }

            if (DrawerItem.NavigationRatings.isVisible(topFragmentDetail)) {
                addSecondaryItem(drawerFont, items, DrawerItem.NavigationRatings, 2).setOnDrawerItemClickListener((view, drawerItem, position) -> {
                    logLeftMenuItemPressed("Ratings", "Navigate to ratings");
                    showFragment(NavigationViewModel.FragmentDetail.RATING_DETAIL, null, true);
                    return false;
                });
            }
        }

        // Help drawer
        helpHeader = getLayoutInflater().inflate(R.layout.drawer_help_header, null, false);
        // A null list means the sticky items are not added to mainDrawerItems. They are held in
        // fields and placed separately.
        helpSticky = addPrimaryItem(drawerFont, null, DrawerItem.Help);
        helpSticky.setOnDrawerItemClickListener((view, drawerItem, position) -> {
            logLeftMenuItemPressed("Help", "Navigate to help");
            setHelpDrawer();
            // Returns true, unlike the other items, so the drawer stays open while the help list
            // replaces the main list in place.
            return true;
        });

        settingsSticky = addPrimaryItem(drawerFont, null, DrawerItem.Settings);
        settingsSticky.setOnDrawerItemClickListener((view, drawerItem, position) -> {
            logLeftMenuItemPressed("Settings", "Navigate to settings");
            startActivity(new Intent(this, SettingsActivity.class));
            // The activity is finished after launching settings, so returning from settings does
            // not land on this instance.
            finish();
            return false;
        });

        whatsNewSticky = addPrimaryItem(drawerFont, null, DrawerItem.WhatsNew);
        whatsNewSticky.setOnDrawerItemClickListener((view, drawerItem, position) -> {
            logLeftMenuItemPressed("Whats new", "Navigate to Whats new");
            // Closed first so the web view is not opened behind the drawer.
            drawerLayout.closeDrawer(Gravity.START);
            showWhatsNewWebView();
            return false;
        });

        // Announcements are optional. When they are disabled, announcementsSticky stays null and
        // any code that uses it must allow for that.
        if(ApiConfiguration.getDriverSettings().showAnnouncements()){
            announcementsSticky = addPrimaryItem(drawerFont, null, DrawerItem.Announcements);
            announcementsSticky.setName(new StringHolder(ApiConfiguration.getDriverSettings().getAnnouncementsTitle()));
            announcementsSticky.setOnDrawerItemClickListener((view, drawerItem, position) -> {
                logLeftMenuItemPressed("Announcements", "Navigate to Announcements");
                drawerLayout.closeDrawer(Gravity.START);
                showAnnouncementsWeb();
                return false;
            });
        }

        logoutSticky = addPrimaryItem(drawerFont, null, DrawerItem.Logout);
        // The description reflects the working state at build time only. The click handler checks
        // again because the state can change after the drawer is built.
        logoutSticky.setDescription(StatusController.isWorking() ? new StringHolder(R.string.logout_finish_description) : null);
        logoutSticky.setOnDrawerItemClickListener((view, drawerItem, position) -> {
            logLeftMenuItemPressed("Logout", "Logout");
            // While the driver is working, logout does nothing and the drawer just closes.
            if (!StatusController.isWorking()) {
                mainNetworkViewModel.logOut();
            }
            return false;
        });

        // When the meter bar is visible, the help header's top padding equals the meter height so
        // the header clears it. Otherwise the fixed 50dp gap is used.
        if (UtilMethods.isMeterVisible())
            helpHeader.findViewById(R.id.drawer_help_background).setPadding(UtilMethods.dpToPx(15), UtilMethods.getMeterHeight(this), 0, 0);
        else
            helpHeader.findViewById(R.id.drawer_help_background).setPadding(UtilMethods.dpToPx(15), UtilMethods.dpToPx(50), 0, 0);

        helpHeader.findViewById(R.id.drawer_help_back).setOnClickListener(v -> setMainDrawer());

        // Each section header is added before its items, so these calls set the order of the help
        // list. Headers are added even when every item in the section is filtered out. Only the
        // peripherals header is skipped when it would be empty.
        addSectionItem(R.string.help_drawer_general);
        for (DrawerItem item : HelpMenu.GENERAL_ITEMS) {
            if (item.isVisible(topFragmentDetail))
                helpDrawerItems.add(createHelpDrawerItem(item));
        }

        addSectionItem(R.string.help_drawer_accepting_jobs);
        for (DrawerItem item : HelpMenu.ACCEPTING_JOBS) {
            if (item.isVisible(topFragmentDetail))
                helpDrawerItems.add(createHelpDrawerItem(item));
        }

        addSectionItem(R.string.help_drawer_main_functions);
        for (DrawerItem item : HelpMenu.MAIN_FUNCTIONS) {
            if (item.isVisible(topFragmentDetail))
                helpDrawerItems.add(createHelpDrawerItem(item));
        }

        addSectionItem(R.string.help_drawer_left_side);
        for (DrawerItem item : HelpMenu.LEFT_MENU_ITEMS) {
            if (item.isVisible(topFragmentDetail))
                helpDrawerItems.add(createHelpDrawerItem(item));
        }

        addSectionItem(R.string.help_drawer_right_side);
        for (DrawerItem item : HelpMenu.RIGHT_MENU_ITEMS) {
            if (item.isVisible(topFragmentDetail))
                helpDrawerItems.add(createHelpDrawerItem(item));
        }

        if (DrawerItem.helpSumUp.isVisible(topFragmentDetail)) {
            addSectionItem(R.string.help_drawer_peripherals);
            helpDrawerItems.add(createHelpDrawerItem(DrawerItem.helpSumUp));
        }

        leftDrawer = (MaterialDrawerSliderView) findViewById(R.id.slider_start);
        // Saved state is applied before setMainDrawer fills the list.
        leftDrawer.setSavedInstance(savedInstanceState);
        // -1 leaves no item shown as selected.
        leftDrawer.setSelectedItemPosition(-1);
        setMainDrawer();

        // Overflow drawer
        headerGap = (ViewGroup) getLayoutInflater().inflate(R.layout.meter_header, null, false);
        rightDrawer = (MaterialDrawerSliderView) findViewById(R.id.slider_end);
        rightDrawer.setSavedInstance(savedInstanceState);
        rightDrawer.setHeaderView(headerGap);
        rightDrawer.setHeaderDivider(false);
        // One listener serves every overflow item and dispatches on the identifier. Clicks are
        // ignored when the identifier maps to no DrawerItem or when state has already been saved,
        // since fragment transactions after onSaveInstanceState throw IllegalStateException.
        // Identifiers with no case below are only logged.
        rightDrawer.setOnDrawerItemClickListener((view, drawerItem, position) -> {
            DrawerItem item = DrawerItem.getById(drawerItem.getIdentifier());

            if (item != null && !UtilMethods.isAfterOnSaveInstanceState(MainActivity.this)) {
                MainApplication.log("Click", item.name());

                switch (item) {
                    case UploadPicture:
                        // A failure to open the picker is recorded in Crashlytics instead of
                        // crashing the activity.
                        try {
                            openImageIntent("picture", ResultCode.PHOTO_FOR_UPLOAD.getCode(), false, false);
                        } catch (Exception error) {
                            FirebaseCrashlytics.getInstance().recordException(error);
                        }

                        break;
                    // Both identifiers trigger the same call, and RingBack and RingBackPhone below
                    // are paired in the same way.
                    case PhoneCustomer:
                    case CustomerPhone:
                        mainNetworkViewModel.phone();
                        break;
                    case RingBack:
                    case RingBackPhone:
                        mainNetworkViewModel.ringBack();
                        break;
                    case OfficePhone:
                        RalvirexMessenger.phoneOffice();
                        break;
                    case StreetPickup:
                        streetPickup();
                        break;
                    case NearestJobs:
                        mainNetworkViewModel.nearestJobs();
                        break;
                    case JobData:
                        popFragment(true);
                        break;
                    case PrintReceipt:
                        Connection.printReceipt();
                        break;
                    case AddVia:
                        mainNetworkViewModel.addVia();
                        break;
                    case NoJob:
                        // Confirmation is tied to the stage that is current when the item is
                        // tapped.
                        noJobConfirmationDialog(JobController.getCurrentStageIndex());
                        break;
                    case LimitWork:
                        mainNetworkViewModel.limitWork();
                        break;
                    case LimitCapabilities:
                        mainNetworkViewModel.limitCapabilities();
                        break;
                    case CardPayment:
                        showCardPayment();
                        break;
                    case ShortBreak:
                        startShortBreak();
                        break;
                    case LongBreak:
                        startLongBreak();
                        break;
                    case FinishBreak:
                        finishBreak();
                        break;
                    case EmergencyConfirm:
                        EmergencyController.sendEmergencyCommand();
                        break;
                    case Recover:
                        //When recover job is requested check if a job has challenges involved or a super job
                        //if it does then show the incentives recover screen else present the normal dialog
                        IncentiveController incentiveController = KoinJavaComponent.get(IncentiveController.class);
                        RalvirexJob job = JobController.getJob();

                        // A null job always gets the plain recover dialog.
                        if (job != null && (job.challengeProgress != null || incentiveController.checkIsSuperJob(false, null, job.MiscFlags))) {
                            showFragment(NavigationViewModel.FragmentDetail.INCENTIVES_RECOVER_JOB);
                        } else {
                            recoverJobConfirmationDialog();
                        }

                        break;
                    case Loyalty:
                        loyaltyCardDialog();
                        break;
                    case Resume:
                        // The internal meter is resumed when it is in use and either running or
                        // already used on this job, or whenever the fare has been recalculated. In
                        // all other cases the taxi state steps back instead.
                        if ((MeterController.isUsingInternalMeter() && (MeterController.isInternalMeterActive() || JobController.getMeterUsed())) || JobController.isFareRecalculated()) {
                            InternalMeter meter = getInternalMeter();

                            // If no internal meter is available, Resume does nothing in this
                            // branch.
                            if (meter != null)
                                meter.resumeMeter();
                        } else {
                            TaxiStateController.goToPreviousState();
                        }

                        break;
                    case Prebookings:
                        showPrebookings(false);
                        break;
                    case CancelRequest:
                        mainNetworkViewModel.cancelRequest();
                        break;
                    case Replot:
                        replotListDialog();
                        break;
                    case ExtendBookingOffer:
                        mainNetworkViewModel.extendBookingOffer();
                        break;
                    case JobCodeSearch:
                        showJobCodeSearch();
                        break;
                    case VoiceRequest:
                        mainNetworkViewModel.voiceRequest();
                        break;
                    case SoonToClear:
                        mainNetworkViewModel.soonToClear();
                        break;
                    case No:
                        mainNetworkViewModel.noRequest();
                        break;
                    case Yes:
                        mainNetworkViewModel.yesRequest();
                        break;
                    case SystemIdentification:
                        showFragment(NavigationViewModel.FragmentDetail.SYSTEM_IDENTIFICATION_DETAIL, null, true, true);
                        break;
                    case OpenEmergency:
                        showEmergency();
                        break;
                    case Fraxion:
                        mainNetworkViewModel.handleFraxionJob();
                        break;
                    case NavigationPaymentSettings:
                        DataStore.getPaymentSubject().openSettings();
                        break;
                    case AceCardPayments:
                        mainViewModel.onAceCardPaymentsClicked();
                        break;
                }
            }

            // Always returns false so the overflow drawer closes after any item, including ignored
            // ones.
            return false;
        });
        rightDrawer.setGravity(Gravity.END);

        // Drawer
        actionBarDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout, mActionBar, R.string.material_drawer_open, R.string.material_drawer_close) {
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }

            // Closing either drawer rebuilds the overflow items, so they reflect the state at that
            // moment, and restores the main list, so a drawer left on the help page reopens on the
            // main page.
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                setOverflowItems();
                rightDrawer.getItemAdapter().set(overflowItems);
                setMainDrawer();
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                // With the toggle disabled the slide offset is pinned to 0, so the navigation icon
                // never animates while a drawer is dragged.
                if (actionBarDrawerToggleEnabled) {
                    super.onDrawerSlide(drawerView, slideOffset);
                } else {
                    super.onDrawerSlide(drawerView, 0);
                }
            }
        };

        actionBarDrawerToggle.syncState();

        // This replaces the toggle's own click handling, so the same icon either opens the left
        // drawer or acts as back, depending on actionBarDrawerToggleEnabled.
        mActionBar.setNavigationOnClickListener(v -> {
            if (actionBarDrawerToggleEnabled) {
                logToolbarItemPressed("OpenLeftHandMenu", "Open left hand menu");
                drawerLayout.openDrawer(Gravity.START);
            } else {
                onBackPressed(true);
            }
        });

        // inset the main view to account for the status / meter bar
        ViewGroup contentView = findViewById(android.R.id.content);
        ViewGroup internalMeterView = findViewById(R.id.fInternalMeter);
        ViewGroup coordinatorLayout = findViewById(R.id.fCoordinatorLayout);
        // The meter view is taken out of the coordinator and the root out of the content view
        // before each is added to the InsetLayout, because a view can have only one parent and
        // addView throws IllegalStateException otherwise.
        coordinatorLayout.removeView(internalMeterView);
        View root = contentView.getChildAt(0);
        contentView.removeView(root);

        // Inflated with contentView as parent only to get its layout params; it is attached
        // explicitly below.
        InsetLayout insetLayout = (InsetLayout) getLayoutInflater().inflate(R.layout.inset_layout_drawer, contentView, false);
        insetLayout.addView(root);

        // Guards the case where the meter view still has a parent after the removal above, for
        // example if it did not sit directly in the coordinator.
        if(internalMeterView.getParent() != null){
            ((ViewGroup)internalMeterView.getParent()).removeView(internalMeterView);
        }

        // Added after root, so the meter is drawn above the main content.
        insetLayout.addView(internalMeterView);

        contentView.addView(insetLayout);

        mainHeader.findViewById(R.id.change_picture_view).setOnClickListener(v -> {
            try {
                logLeftMenuItemPressed("UpdatePhoto", "Update driver photo");
                openImageIntent("profile", ResultCode.SELECT_PICTURE.getCode(), true, true);
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        });

        vehicleView.setOnClickListener(view -> {
            logLeftMenuItemPressed("VehicleProfile", "Navigate to vehicle profile");

            // Web API version 24 or later gets the vehicle profile screen. Older versions fall
            // back to the driver profile.
            if (ApiConfiguration.webApiVersion >= 24)
                showFragment(NavigationViewModel.FragmentDetail.VEHICLE_PROFILE_DETAIL);
            else
                showFragment(NavigationViewModel.FragmentDetail.DRIVER_PROFILE_DETAIL);

            // These header views are plain views, not drawer items, so the drawer is closed here
            // explicitly.
            drawerLayout.closeDrawer(Gravity.START);
        });

        mainHeader.findViewById(R.id.driver_view).setOnClickListener(v -> {
            logLeftMenuItemPressed("DriverProfile", "Navigate to driver profile");
            showFragment(NavigationViewModel.FragmentDetail.DRIVER_PROFILE_DETAIL);
            drawerLayout.closeDrawer(Gravity.START);
        });
    }

}

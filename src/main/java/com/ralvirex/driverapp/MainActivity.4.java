package com.ralvirex.driverapp;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.widget.TextView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import com.ralvirex.driverapp.businesslogic.base.utils.ApiConfiguration;
import com.ralvirex.driverapp.businesslogic.bids.BidJobListDataController;
import com.ralvirex.driverapp.controllers.DestinationModeController;
import com.ralvirex.driverapp.controllers.DocumentController;
import com.ralvirex.driverapp.controllers.DriverDocumentController;
import com.ralvirex.driverapp.controllers.JobOfferController;
import com.ralvirex.driverapp.controllers.LocationController;
import com.ralvirex.driverapp.controllers.MessageController;
import com.ralvirex.driverapp.controllers.OdoMeterController;
import com.ralvirex.driverapp.controllers.PreBookingBidController;
import com.ralvirex.driverapp.controllers.PrebookModeController;
import com.ralvirex.driverapp.controllers.QrCodePaymentController;
import com.ralvirex.driverapp.controllers.SnackbarController;
import com.ralvirex.driverapp.controllers.StatusController;
import com.ralvirex.driverapp.controllers.UserEnquiryController;
import com.ralvirex.driverapp.controllers.ZoneChangeController;
import com.ralvirex.driverapp.controllers.ZoneFilterController;
import com.ralvirex.driverapp.controllers.ZonesController;
import com.ralvirex.driverapp.data.DrawerItem;
import com.ralvirex.driverapp.data.MenuMode;
import com.ralvirex.driverapp.fragment.BaseFragment;
import com.ralvirex.driverapp.fragment.prebooking.PrebookingsFragment;
import com.ralvirex.driverapp.interfaces.OnBackProvider;
import com.ralvirex.driverapp.meter.InternalMeter;
import com.ralvirex.driverapp.services.WebAPIConnection;
import com.ralvirex.driverapp.util.Configuration;
import com.ralvirex.driverapp.util.Connection;
import com.ralvirex.driverapp.util.DataStore;
import com.ralvirex.driverapp.util.paymentHandlers.PaymentSubject;
import com.ralvirex.driverapp.viewmodel.NavigationViewModel;
import com.ralvirex.driverapp.workfilters.fragments.BidRadiusDialogFragment;
import com.mikepenz.fastadapter.ISubItem;
import com.mikepenz.iconics.typeface.library.fontawesome.FontAwesome;
import com.mikepenz.materialdrawer.holder.ImageHolder;
import com.mikepenz.materialdrawer.holder.StringHolder;
import com.mikepenz.materialdrawer.iconics.IconicsExtensionKt;
import com.mikepenz.materialdrawer.model.ExpandableDrawerItem;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.SecondaryDrawerItem;
import com.mikepenz.materialdrawer.model.SectionDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IconableKt;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Main screen that builds the drawer menus (overflow, telephone and emergency) and reacts to the
 * controller callbacks it registers for. menuMode records which of the three menus was built last.
 */
public class MainActivity extends BaseActivity
        implements JobOfferController.Listener, UserEnquiryController.Listener, StatusController.Listener, ZonesController.ZonesListener, Connection.ConnectionListener,
                   Connection.InitConnectionListener, PaymentSubject.Listener, MessageController.Listener, LocationController.MockLocationListener, OdoMeterController.Listener,
                   Connection.PrinterListener, PreBookingBidController.Listener, DocumentController.DocumentChangeListener, PrebookModeController.PrebookModeChangeListener,
                   DriverDocumentController.DriverDocumentChangeListener, ZoneChangeController.Listener, OnBackProvider, QrCodePaymentController.QrCodePaymentListener,
                   DestinationModeController.DestinationModeTimerListener, BidJobListDataController.Interface {

    private List<IDrawerItem<?>> overflowItems;
    private List<IDrawerItem<?>> telephoneItems;
    private List<IDrawerItem<?>> emergencyItems;

    List<IDrawerItem<?>> helpDrawerItems = new ArrayList<>();

    private boolean lockMenu = false;

    private TextToSpeech textToSpeech;

    private NavigationViewModel navigationViewModel;

    private int toolBarHeight;
    private NavigationViewModel.FragmentDetail drawerItemSelected;
    private MenuMode menuMode;
    private String driverForename;
    private String driverSurname;
    private String driverCallNumber;
    private String newEmail;
    private TextView profileNameView;
    private TextView profileCallNumberView;
    private Uri outputFileUri;

    /**
     * Runs prebiddingRunnable, which removes the "new pre-booking" snackbar after a delay.
     */
    private final Handler handler = new Handler();
    private final Runnable prebiddingRunnable = () -> SnackbarController.removePreBookingInfo(R.string.new_pre_booking_available);

    /**
     * Rebuilds the overflow list from scratch on each call, checking visibility against the
     * fragment on top. The order of the checks below is the order the items appear in.
     */
    private void setOverflowItems() {
        menuMode = MenuMode.Overflow;
        PrimaryDrawerItem item;
        overflowItems = new ArrayList<>();
        Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/zona_pro_bold.ttf");
        NavigationViewModel.FragmentDetail fragmentDetail = navigationViewModel.getTopFragmentDetail(this);

        if (DrawerItem.AceCardPayments.isVisible(fragmentDetail)) {
            addPrimaryOverflowItem(typeface, DrawerItem.AceCardPayments);
        }

        if (DrawerItem.OpenEmergency.isVisible(fragmentDetail)) {
            addPrimaryOverflowItem(typeface, DrawerItem.OpenEmergency);
        }

        if (DrawerItem.JobCodeSearch.isVisible(fragmentDetail)) {
            addPrimaryOverflowItem(typeface, DrawerItem.JobCodeSearch);
        }

        if (DrawerItem.Replot.isVisible(fragmentDetail)) {
            addPrimaryOverflowItem(typeface, DrawerItem.Replot);
        }

        if (DrawerItem.ExtendBookingOffer.isVisible(fragmentDetail)) {
            // The label shows the action the tap will perform. When an extended offer is already
            // active, the item offers the normal offer instead.
            item = addPrimaryOverflowItem(typeface, DrawerItem.ExtendBookingOffer);
            if (StatusController.isExtendBookingOffer()) {
                item.setName(new StringHolder(R.string.normal_booking_offer));
            }
        }

        if (DrawerItem.Autobid.isVisible(fragmentDetail)) {
            // Returning true consumes the click, so the drawer stays open. The bid radius item
            // below returns false, which closes it.
            addPrimaryOverflowItem(typeface, DrawerItem.Autobid).setOnDrawerItemClickListener((view, iDrawerItem, i) -> {
                addFragment(NavigationViewModel.FragmentDetail.AUTO_BID_DETAIL, true);
                return true;
            });
        }

        if (DrawerItem.LimitCapabilities.isVisible(fragmentDetail)) {
            item = addPrimaryOverflowItem(typeface, DrawerItem.LimitCapabilities);
            // When exclusive capabilities are not bypassed, the item switches to the "un-limit"
            // label and the tasks icon.
            if (!StatusController.getBypassExclusiveCapabilities()) {
                item.setName(new StringHolder(R.string.un_limit_capabilities));
                IconicsExtensionKt.setIconicsIcon(item, FontAwesome.Icon.faw_tasks);
            }
        }
        if (DrawerItem.JobData.isVisible(fragmentDetail)) {
            addPrimaryOverflowItem(typeface, DrawerItem.JobData);
        }
        if (DrawerItem.AddVia.isVisible(fragmentDetail)) {
            addPrimaryOverflowItem(typeface, DrawerItem.AddVia);
        }
        if (DrawerItem.Resume.isVisible(fragmentDetail)) {
            addPrimaryOverflowItem(typeface, DrawerItem.Resume);
        }
        if (DrawerItem.NearestJobs.isVisible(fragmentDetail)) {
            addPrimaryOverflowItem(typeface, DrawerItem.NearestJobs);
        }

        if (DrawerItem.Prebookings.isVisible(fragmentDetail)) {
            addPrimaryOverflowItem(typeface, DrawerItem.Prebookings);
        }

        if (DrawerItem.OpenWorkFilters.isVisible(fragmentDetail)) {
            List<ISubItem<?>> workFilterItems = new ArrayList<>();
            // The sub-item list is handed over empty and filled afterwards through the same list
            // reference.
            addExpandableOverflowItem(typeface, DrawerItem.OpenWorkFilters, workFilterItems);
            if (DrawerItem.NavigationCapabilities.isVisible(fragmentDetail)) {
                addSecondaryItem(typeface, workFilterItems, DrawerItem.NavigationCapabilities, 2).setOnDrawerItemClickListener((view, iDrawerItem, i) -> {
                    showFragment(NavigationViewModel.FragmentDetail.CAPABILITIES);
                    return false;
                });
            }
            // Bid radius has no visibility check of its own. It is present whenever the work
            // filters group is.
            addSecondaryItem(typeface, workFilterItems, DrawerItem.NavigationBidRadius, 2).setOnDrawerItemClickListener((view, iDrawerItem, i) -> {
                new BidRadiusDialogFragment().show(getSupportFragmentManager(), "BidRadiusDialogFragment");
                return false; // close the drawer
            });
        }

        if (DrawerItem.StreetPickup.isVisible(fragmentDetail)) {
            addPrimaryOverflowItem(typeface, DrawerItem.StreetPickup);
        }
        if (DrawerItem.CardPayment.isVisible(fragmentDetail)) {
            addPrimaryOverflowItem(typeface, DrawerItem.CardPayment);
        }
        if (DrawerItem.PrintReceipt.isVisible(fragmentDetail)) {
            addPrimaryOverflowItem(typeface, DrawerItem.PrintReceipt);
        }
        if (DrawerItem.UploadPicture.isVisible(fragmentDetail)) {
            addPrimaryOverflowItem(typeface, DrawerItem.UploadPicture);
        }
        if (DrawerItem.Commands.isVisible(fragmentDetail)) {
            List<ISubItem<?>> popularActionItems = new ArrayList<>();
            addExpandableOverflowItem(typeface, DrawerItem.Commands, popularActionItems);

            if (DrawerItem.Yes.isVisible(fragmentDetail)) {
                addSecondaryItem(typeface, popularActionItems, DrawerItem.Yes, 2);
            }
            if (DrawerItem.No.isVisible(fragmentDetail)) {
                addSecondaryItem(typeface, popularActionItems, DrawerItem.No, 2);
            }
            if (DrawerItem.SoonToClear.isVisible(fragmentDetail)) {
                addSecondaryItem(typeface, popularActionItems, DrawerItem.SoonToClear, 2);
            }
            if (DrawerItem.NoJob.isVisible(fragmentDetail)) {
                Drawable drawable = ContextCompat.getDrawable(this, R.drawable.ic_no_fare);
                drawable.setTint(ContextCompat.getColor(this, R.color.grey_text));
                SecondaryDrawerItem noFare = addSecondaryItem(typeface, popularActionItems, DrawerItem.NoJob, 2);
                noFare.setIcon(new ImageHolder(drawable));
            }

            if (DrawerItem.Recover.isVisible(fragmentDetail)) {
                addSecondaryItem(typeface, popularActionItems, DrawerItem.Recover, 2);
            }
            if (DrawerItem.RingBack.isVisible(fragmentDetail)) {
                addSecondaryItem(typeface, popularActionItems, DrawerItem.RingBack, 2);
            }
            if (DrawerItem.PhoneCustomer.isVisible(fragmentDetail)) {
                addSecondaryItem(typeface, popularActionItems, DrawerItem.PhoneCustomer, 2);
            }
            if (DrawerItem.Loyalty.isVisible(fragmentDetail)) {
                addSecondaryItem(typeface, popularActionItems, DrawerItem.Loyalty, 2);
            }
            if (DrawerItem.LimitWork.isVisible(fragmentDetail)) {
                addSecondaryItem(typeface, popularActionItems, DrawerItem.LimitWork, 2);
            }
        }

        if (DrawerItem.Telephone.isVisible(fragmentDetail)) {
            List<ISubItem<?>> popularTelhpone = new ArrayList<>();
            addExpandableOverflowItem(typeface, DrawerItem.Telephone, popularTelhpone);

            if (DrawerItem.RingBackPhone.isVisible(fragmentDetail)) {
                addSecondaryItem(typeface, popularTelhpone, DrawerItem.RingBackPhone, 2);
            }
            if (DrawerItem.OfficePhone.isVisible(fragmentDetail)) {
                addSecondaryItem(typeface, popularTelhpone, DrawerItem.OfficePhone, 2);
            }
            if (DrawerItem.CustomerPhone.isVisible(fragmentDetail)) {
                addSecondaryItem(typeface, popularTelhpone, DrawerItem.CustomerPhone, 2);
            }
        }

        if (DrawerItem.Request.isVisible(fragmentDetail)) {
            List<ISubItem<?>> popularRequest = new ArrayList<>();
            addExpandableOverflowItem(typeface, DrawerItem.Request, popularRequest);

            if (DrawerItem.VoiceRequest.isVisible(fragmentDetail)) {
                addSecondaryItem(typeface, popularRequest, DrawerItem.VoiceRequest, 2);
            }
            if (DrawerItem.CancelRequest.isVisible(fragmentDetail)) {
                addSecondaryItem(typeface, popularRequest, DrawerItem.CancelRequest, 2);
            }
        }

        if (DrawerItem.Break.isVisible(fragmentDetail)) {
            List<ISubItem<?>> breakItems = new ArrayList<>();
            addExpandableOverflowItem(typeface, DrawerItem.Break, breakItems);

            if (DrawerItem.LongBreak.isVisible(fragmentDetail)) {
                addSecondaryItem(typeface, breakItems, DrawerItem.LongBreak, 2);
            }
            if (DrawerItem.ShortBreak.isVisible(fragmentDetail)) {
                addSecondaryItem(typeface, breakItems, DrawerItem.ShortBreak, 2);
            }
            if (DrawerItem.FinishBreak.isVisible(fragmentDetail)) {
                addSecondaryItem(typeface, breakItems, DrawerItem.FinishBreak, 2);
            }
        }

        if (DrawerItem.Emergency.isVisible(fragmentDetail)) {
            // This local list shadows the emergencyItems field. The field is set only by
            // setEmergencyItems.
            List<ISubItem<?>> emergencyItems = new ArrayList<>();
            addExpandableOverflowItem(typeface, DrawerItem.Emergency, emergencyItems);
            // Confirm and cancel are always added together, with no separate visibility check.
            addSecondaryItem(typeface, emergencyItems, DrawerItem.EmergencyConfirm, 2);
            addSecondaryItem(typeface, emergencyItems, DrawerItem.EmergencyCancel, 2);
        }

        if (DrawerItem.SystemIdentification.isVisible(fragmentDetail)) {
            addPrimaryOverflowItem(typeface, DrawerItem.SystemIdentification);
        }

        if (DrawerItem.Fraxion.isVisible(fragmentDetail)) {
            addPrimaryOverflowItem(typeface, DrawerItem.Fraxion);
        }

        if (DrawerItem.NavigationPaymentSettings.isVisible(fragmentDetail)) {
            addPrimaryOverflowItem(typeface, DrawerItem.NavigationPaymentSettings);
        }
    }

    /**
     * Builds a non-selectable sub-item whose identifier is the DrawerItem id, used for click
     * routing. With a null list the item is still returned but attached nowhere.
     */
    private SecondaryDrawerItem addSecondaryItem(Typeface typeface, List<ISubItem<?>> expandableDrawerItem, DrawerItem drawerItem, int level) {
        SecondaryDrawerItem secondaryDrawerItem = new SecondaryDrawerItem();
        secondaryDrawerItem.setTypeface(typeface);
        secondaryDrawerItem.setName(new StringHolder(drawerItem.getName()));
        if (drawerItem.getIcon() != null) {
            IconicsExtensionKt.setIconicsIcon(secondaryDrawerItem, drawerItem.getIcon());
        }

        secondaryDrawerItem.setLevel(level);
        secondaryDrawerItem.setSelectable(false);
        secondaryDrawerItem.setIdentifier(drawerItem.getId());
        if (expandableDrawerItem != null) {
            expandableDrawerItem.add(secondaryDrawerItem);
        }
        return secondaryDrawerItem;
    }

    private ExpandableDrawerItem addExpandableOverflowItem(Typeface typeface, DrawerItem drawerItem, List<ISubItem<?>> subItems) {
        return addExpandableItem(typeface, overflowItems, drawerItem, subItems);
    }

    /**
     * Unlike the primary and secondary builders, this one does not accept a null items list.
     */
    private ExpandableDrawerItem addExpandableItem(Typeface typeface, List<IDrawerItem<?>> items, DrawerItem drawerItem, List<ISubItem<?>> subItems) {
        ExpandableDrawerItem expandableDrawerItem = new ExpandableDrawerItem();
        expandableDrawerItem.setTypeface(typeface);
        expandableDrawerItem.setName(new StringHolder(drawerItem.getName()));
        if (drawerItem.getIcon() != null) {
            IconicsExtensionKt.setIconicsIcon(expandableDrawerItem, drawerItem.getIcon());
        }
        expandableDrawerItem.setSelectable(false);
        expandableDrawerItem.setIdentifier(drawerItem.getId());
        expandableDrawerItem.setSubItems(subItems);
        items.add(expandableDrawerItem);
        return expandableDrawerItem;
    }

    private PrimaryDrawerItem addPrimaryOverflowItem(Typeface typeface, DrawerItem drawerItem) {
        return addPrimaryItem(typeface, overflowItems, drawerItem);
    }

    private PrimaryDrawerItem addPrimaryItem(Typeface typeface, List<IDrawerItem<?>> items, DrawerItem drawerItem) {
        PrimaryDrawerItem primaryDrawerItem = new PrimaryDrawerItem();
        primaryDrawerItem.setTypeface(typeface);
        primaryDrawerItem.setName(new StringHolder(drawerItem.getName()));
        // An iconics icon takes precedence. The drawable is used only when no icon is set, and
        // with neither the item has no icon.
        if (drawerItem.getIcon() != null) {
            IconicsExtensionKt.setIconicsIcon(primaryDrawerItem, drawerItem.getIcon());
        } else if (drawerItem.getDrawable() != null) {
            IconableKt.setIconDrawable(primaryDrawerItem, ContextCompat.getDrawable(this, drawerItem.getDrawable()));
        }
        primaryDrawerItem.setSelectable(false);
        primaryDrawerItem.setIdentifier(drawerItem.getId());
        if (items != null) items.add(primaryDrawerItem);
        return primaryDrawerItem;
    }

    /**
     * Section headers go only into helpDrawerItems, without a divider line.
     */
    private SectionDrawerItem addSectionItem(int nameId) {
        SectionDrawerItem sectionDrawerItem = new SectionDrawerItem();
        sectionDrawerItem.setName(new StringHolder(nameId));
        sectionDrawerItem.setDivider(false);
        helpDrawerItems.add(sectionDrawerItem);
        return sectionDrawerItem;
    }

    /**
     * The payment screen is the base only when a payment is overdue, payments are enabled for the
     * driver, and the driver is not working. Otherwise it is home.
     */
    private NavigationViewModel.FragmentDetail getBaseDetail() {
        if (Configuration.paymentOverdue && ApiConfiguration.getDriverSettings().showPayments() && !StatusController.isWorking()) {
            return NavigationViewModel.FragmentDetail.PAYMENT_DETAIL;
        } else {
            return NavigationViewModel.FragmentDetail.HOME_DETAIL;
        }
    }

    /**
     * Builds the phone entries as top-level items, using the same visibility rules as the
     * telephone submenu in the overflow menu.
     */
    private void setTelephoneItems() {
        menuMode = MenuMode.Telephone;
        telephoneItems = new ArrayList<>();
        Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/zona_pro_bold.ttf");
        NavigationViewModel.FragmentDetail fragmentDetail = navigationViewModel.getTopFragmentDetail(this);

        if (DrawerItem.RingBackPhone.isVisible(fragmentDetail)) {
            addPrimaryItem(typeface, telephoneItems, DrawerItem.RingBackPhone);
        }
        if (DrawerItem.OfficePhone.isVisible(fragmentDetail)) {
            addPrimaryItem(typeface, telephoneItems, DrawerItem.OfficePhone);
        }
        if (DrawerItem.CustomerPhone.isVisible(fragmentDetail)) {
            addPrimaryItem(typeface, telephoneItems, DrawerItem.CustomerPhone);
        }
    }

    /**
     * Emergency confirm and cancel are always listed, whatever fragment is on top.
     */
    private void setEmergencyItems() {
        menuMode = MenuMode.Emergency;
        emergencyItems = new ArrayList<>();
        Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/zona_pro_bold.ttf");
        addPrimaryItem(typeface, emergencyItems, DrawerItem.EmergencyConfirm);
        addPrimaryItem(typeface, emergencyItems, DrawerItem.EmergencyCancel);
    }

    /**
     * Sets up the toolbar height, speech, the start fragment and the restored state, then fills
     * the profile header from Configuration.
     */
    private void init(Bundle savedInstanceState) {
        // The toolbar height comes from the theme's actionBarSize and is 0 when the theme does not
        // define it. The array must be recycled after reading.
        TypedArray styledAttributes = obtainStyledAttributes(new int[]{R.attr.actionBarSize});
        toolBarHeight = (int) styledAttributes.getDimension(0, 0);
        styledAttributes.recycle();

        // Posting defers setLanguage to a later message, after the constructor has returned and
        // textToSpeech has been assigned. The null check still guards it, and a failed engine init
        // (ERROR) leaves the language unset.
        textToSpeech = new TextToSpeech(MainApplication.getContext(), i -> new Handler().post(() -> {
            if (textToSpeech != null && i != TextToSpeech.ERROR) textToSpeech.setLanguage(Locale.getDefault());
        }));

        ZoneFilterController.setupBroadcastList();

        // Pre-booking bid ids are fetched only when the driver settings enable pre-booking bids.
        if (ApiConfiguration.getDriverSettings().showPrebookingBid()) {
            WebAPIConnection.getPreBookingBiddingIds(true);
        }
        NavigationViewModel.FragmentDetail baseDetail = getBaseDetail();
        if (savedInstanceState != null) {
            if (navigationViewModel.getSavedFragments().size() == 0) {
                drawerItemSelected = baseDetail;
                setDrawerItemSelected(drawerItemSelected);

                BaseFragment fragment = baseDetail.getFragment();
                MainApplication.log("last_UI_action", "First Show home");
                // After a restore the fragment manager may already hold a fragment. The base
                // fragment is put in only when nothing is on top, using replace rather than add.
                if (navigationViewModel.getTopFragmentDetail(this) == null) {
                    getSupportFragmentManager().beginTransaction().replace(getBaseDetail().getViewId(), fragment, getBaseDetail().getTag()).commitAllowingStateLoss();
                }
            } else {
                // The drawer selection is saved as an enum ordinal, so the order of the
                // FragmentDetail constants must not change, or a restored activity will select a
                // different item.
                drawerItemSelected = NavigationViewModel.FragmentDetail.values()[savedInstanceState.getInt("DRAWER_ITEM_SELECTED")];
                setDrawerItemSelected(drawerItemSelected);
            }

            lockMenu = savedInstanceState.getBoolean("LOCK_MENU");
            // This is null if the bundle has no menu mode stored.
            menuMode = (MenuMode) savedInstanceState.getSerializable("MENU_MODE");

            driverForename = savedInstanceState.getString("DRIVER_FORENAME");
            driverSurname = savedInstanceState.getString("DRIVER_SURNAME");
            driverCallNumber = savedInstanceState.getString("DRIVER_CALL_NUMBER");
            newEmail = savedInstanceState.getString("NEW_EMAIL");
            // The camera output URI is stored as a string, and a missing entry gives a null URI.
            String savedFilePath = (savedInstanceState.getString("OUTPUT_FILE_URI"));
            outputFileUri = savedFilePath != null ? Uri.parse(savedFilePath) : null;

        } else {
            lockMenu = false;
            menuMode = MenuMode.Overflow;
            drawerItemSelected = baseDetail;
            setDrawerItemSelected(drawerItemSelected);

            BaseFragment fragment = baseDetail.getFragment();
            MainApplication.log("last_UI_action", "First Show home");
            getSupportFragmentManager().beginTransaction().add(getBaseDetail().getViewId(), fragment, getBaseDetail().getTag()).commitAllowingStateLoss();

            // Intent flags are read only on a fresh start, not after a restore.
            readIntentFlags(getIntent());

            // The meter fragment is added only on a fresh start. On restore the fragment manager
            // brings it back itself, so adding it again would make a second copy.
            InternalMeter internalMeter = new InternalMeter();
            MainApplication.log("last_UI_action", "First Show InternalMeter");
            getSupportFragmentManager().beginTransaction().add(R.id.fInternalMeter, internalMeter).commitAllowingStateLoss();
        }
        setToolBarTitle();

        // Tells the payment subject whether this start is a restore.
        DataStore.getPaymentSubject().checkToken(savedInstanceState != null);
        DataStore.getPaymentSubject().checkForDevice();

        // These overwrite the names just read from the bundle, so the values from Configuration
        // always win over the saved ones.
        driverForename = Configuration.driverDetails.getForename();
        driverSurname = Configuration.driverDetails.getSurname();
        driverCallNumber = Configuration.driverDetails.getCallSign();

        // A null forename or surname is printed as the text "null" by String.format.
        profileNameView.setText(String.format("%s %s", driverForename, driverSurname));
        profileCallNumberView.setText(driverCallNumber);
    }


    @Override
    public void notifyNewPreBookingBiddingJob(boolean playSound) {
        if (playSound) {
            SnackbarController.Info info = new SnackbarController.Info();
            info.message = R.string.new_pre_booking_available;
            info.actionText = R.string.new_pre_booking_available;

            // Off the pre-bookings screen while working, the tap opens pre-bookings. Otherwise it
            // only switches an open pre-bookings screen to its bidding tab.
            if (navigationViewModel.getTopFragmentDetail(this) != NavigationViewModel.FragmentDetail.PREBOOKINGS_DETAIL && StatusController.isWorking()) {
                info.onClickListener = v -> {
                    // The tap is ignored while busy unless the driver settings allow bidding while
                    // busy.
                    if (StatusController.isBusy() && !ApiConfiguration.getDriverSettings().isBidBusy()) return;
                    showPrebookings(true);
                };
            } else {
                info.onClickListener = v -> {
                    if (StatusController.isBusy() && !ApiConfiguration.getDriverSettings().isBidBusy()) return;
                    showPrebookingBidTab();
                };
            }

            SnackbarController.addPreBookingInfo(info);
        }

        // This is scheduled whether or not a snackbar was shown. Each call posts another removal
        // 4000 ms later, and earlier pending ones are not cancelled.
        handler.postDelayed(prebiddingRunnable, 4000);
    }

    /**
     * This only does something when pre-bookings is the top fragment. Every PrebookingsFragment
     * held by the fragment manager is switched, not just the first one.
     */
    private void showPrebookingBidTab() {
        if (navigationViewModel.getTopFragmentDetail(this) == NavigationViewModel.FragmentDetail.PREBOOKINGS_DETAIL) {
            List<Fragment> fragments = getSupportFragmentManager().getFragments();
            for (Fragment fragment : fragments) {
                if (fragment instanceof PrebookingsFragment) {
                    ((PrebookingsFragment)fragment).switchToBiddingTab();
                }
            }
        }
    }
}

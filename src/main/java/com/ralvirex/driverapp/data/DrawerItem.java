/*
 * Defines every entry that can appear in the navigation drawer, the command and overflow menus and
 * the toolbar icon row. Each entry bundles what to draw (an icon, a drawable, a string resource,
 * literal text or a toolbar menu id) with a rule that decides visibility for the current
 * FragmentDetail. Callers resolve entries by ordinal through getById and getId, or by toolbar menu
 * id through getByMenuId, then call isVisible while building the menu. Most rules read shared
 * static state such as StatusController, TaxiStateController.getMenuItems(), JobController and
 * ApiConfiguration.getDriverSettings(), so their answer changes whenever that state does. Help
 * entries use a FeatureController setting instead of a rule.
 */
package com.ralvirex.driverapp.data;

import com.ralvirex.driverapp.FontAwesomeProFont;
import com.ralvirex.driverapp.R;
import com.ralvirex.driverapp.businesslogic.base.settings.controllers.SettingsController;
import com.ralvirex.driverapp.businesslogic.base.utils.ApiConfiguration;
import com.ralvirex.driverapp.businesslogic.emergency.EmergencyController;
import com.ralvirex.driverapp.businesslogic.locale.LocaleConfig;
import com.ralvirex.driverapp.controllers.AutobidController;
import com.ralvirex.driverapp.controllers.FeatureController;
import com.ralvirex.driverapp.controllers.JobController;
import com.ralvirex.driverapp.controllers.MeterController;
import com.ralvirex.driverapp.controllers.PayByLinkController;
import com.ralvirex.driverapp.controllers.StatusController;
import com.ralvirex.driverapp.controllers.TaxiStateController;
import com.ralvirex.driverapp.controllers.ZonesController;
import com.ralvirex.driverapp.util.Configuration;
import com.ralvirex.driverapp.util.Connection;
import com.ralvirex.driverapp.util.DataStore;
import com.ralvirex.driverapp.viewmodel.NavigationViewModel;
import com.ralvirex.driverservice.RalvirexJob;
import com.mikepenz.iconics.typeface.IIcon;
import com.mikepenz.iconics.typeface.library.fontawesome.FontAwesome;
import com.mikepenz.iconics.typeface.library.materialdesigniconic.MaterialDesignIconic;
import com.sumup.merchant.reader.api.SumUpAPI;

/**
 * Items of the navigation drawer and toolbar. The ordinal is used as the item id,
 * so the order of this list must stay the same.
 */
public enum DrawerItem {
    /**
     * Each drawer entry from here to NavigationReports ignores the detail argument and follows one
     * flag, a version test or dev mode. The flag is read again on every isVisible call, so the
     * drawer reflects the current driver settings each time it is rebuilt.
     */
    NavigationJobHistory(MaterialDesignIconic.Icon.gmi_time_restore, R.string.navigation_job_history,
            detail -> ApiConfiguration.getDriverSettings().showJobHistory()),
    NavigationPayments(MaterialDesignIconic.Icon.gmi_card, R.string.navigation_payments,
            detail -> ApiConfiguration.getDriverSettings().showPayments()),
    /**
     * Shown only when ApiConfiguration.webApiVersion is 68 or more, for example 68 shows it and 67
     * hides it.
     */
    NavigationDriverDocuments(MaterialDesignIconic.Icon.gmi_file, R.string.navigation_documents,
            detail -> ApiConfiguration.webApiVersion >= 68),
    /**
     * The version test comes first, so below version 68 showIncentives() is never called because
     * && stops evaluating early.
     */
    NavigationIncentives(MaterialDesignIconic.Icon.gmi_open_in_new, R.string.incentives,
            detail -> ApiConfiguration.webApiVersion >= 68 && ApiConfiguration.getDriverSettings().showIncentives()),
    NavigationLynkPay(FontAwesome.Icon.faw_qrcode, R.string.navigation_lynk_pay,
            detail -> ApiConfiguration.getDriverSettings().isLynkPayMenuEnabled()),
    /**
     * Visible only in dev mode. This entry and the next few pass a null icon, so getIcon() returns
     * null for them and the caller has only the name to show.
     */
    NavigationAverage(null, R.string.navigation_average,
            detail -> SettingsController.getDevMode()),
    NavigationEarnings(null, R.string.navigation_earnings,
            detail -> ApiConfiguration.getDriverSettings().showEarnings()),
    NavigationBusyPeriods(null, R.string.navigation_busy_period,
            detail -> ApiConfiguration.getDriverSettings().showBusyPeriods()),
    NavigationMissedJobs(null, R.string.navigation_job_missed,
            detail -> ApiConfiguration.getDriverSettings().showMissedJobs()),
    NavigationRatings(null, R.string.navigation_rating,
            detail -> ApiConfiguration.getDriverSettings().showRatings()),
    NavigationReports(MaterialDesignIconic.Icon.gmi_chart, R.string.navigation_stats,
            detail -> ApiConfiguration.getDriverSettings().showReports()),
    /**
     * Writing HOME_DETAIL.equals(detail) with the constant first makes a null detail give false
     * instead of throwing. The entry is also hidden while StatusController reports busy.
     */
    NavigationCapabilities(null, R.string.navigation_capabilities,
            detail -> NavigationViewModel.FragmentDetail.HOME_DETAIL.equals(detail) && !StatusController.isBusy()),
    /**
     * The check always returns true, so this entry is visible on every detail.
     */
    NavigationBidRadius(null, R.string.navigation_bid_radius, detail -> true),

    /**
     * Built without a check or a setting, so isVisible returns true for Logout whatever detail is
     * passed. The same holds for Help, Settings, WhatsNew and Announcements.
     */
    Logout(FontAwesome.Icon.faw_sign_out_alt, R.string.logout),

    Help(MaterialDesignIconic.Icon.gmi_help_outline, R.string.help),
    /**
     * Each help entry takes its string resource from the setting's getDisplayResId() and its
     * visibility from that setting's isEnabled(). The detail passed to isVisible has no effect on
     * any of them.
     */
    helpProfile(FontAwesome.Icon.faw_book, FeatureController.Settings.PROFILE),
    helpZone(FontAwesome.Icon.faw_book, FeatureController.Settings.ZONE_SCREEN),
    helpNavigation(FontAwesome.Icon.faw_book, FeatureController.Settings.NAVIGATION),
    helpGeneral(FontAwesome.Icon.faw_book, FeatureController.Settings.GENERAL),
    helpStreetPickup(FontAwesome.Icon.faw_book, FeatureController.Settings.STREET_PICKUP),
    helpMessages(FontAwesome.Icon.faw_book, FeatureController.Settings.MESSAGES),
    helpZoneFiltering(FontAwesome.Icon.faw_book, FeatureController.Settings.ZONE_FILTERING),
    helpCallOffice(FontAwesome.Icon.faw_book, FeatureController.Settings.CALL_OFFICE),
    helpCallCustomer(FontAwesome.Icon.faw_book, FeatureController.Settings.CALL_CUSTOMER),
    helpRingback(FontAwesome.Icon.faw_book, FeatureController.Settings.RINGBACK),
    helpSoonToClear(FontAwesome.Icon.faw_book, FeatureController.Settings.SOON_TO_CLEAR),
    helpJobScreenPickup(FontAwesome.Icon.faw_book, FeatureController.Settings.JOB_SCREEN_PICKUP),
    helpJobScreenDestination(FontAwesome.Icon.faw_book, FeatureController.Settings.JOB_SCREEN_DESTINATION),
    helpStatusBar(FontAwesome.Icon.faw_book, FeatureController.Settings.STATUS_BAR),
    helpDestinationMode(FontAwesome.Icon.faw_book, FeatureController.Settings.DESTINATION_MODE),
    helpLandscape(FontAwesome.Icon.faw_book, FeatureController.Settings.LANDSCAPE),
    helpAutoApprove(FontAwesome.Icon.faw_book, FeatureController.Settings.AUTO_APPROVE),
    helpPrebookingBid(FontAwesome.Icon.faw_book, FeatureController.Settings.PREBOOKING_BID),
    helpMinimumRequirements(FontAwesome.Icon.faw_book, FeatureController.Settings.MIN_REQUIREMENTS),
    helpJobHistory(FontAwesome.Icon.faw_book, FeatureController.Settings.JOB_HISTORY),
    helpDriverSheets(FontAwesome.Icon.faw_book, FeatureController.Settings.DRIVER_SHEETS),
    helpReports(FontAwesome.Icon.faw_book, FeatureController.Settings.REPORTS),
    helpSettings(FontAwesome.Icon.faw_book, FeatureController.Settings.SETTINGS),
    helpJobCodeSearch(FontAwesome.Icon.faw_book, FeatureController.Settings.JOB_CODE_SEARCH),
    helpPlotInZone(FontAwesome.Icon.faw_book, FeatureController.Settings.PLOT_IN_ZONE),
    helpNearestJobsEnquiry(FontAwesome.Icon.faw_book, FeatureController.Settings.NEAREST_JOBS_ENQUIRY),
    helpJobPreview(FontAwesome.Icon.faw_book, FeatureController.Settings.JOB_PREVIEW),
    helpWorkFilters(FontAwesome.Icon.faw_book, FeatureController.Settings.WORK_FILTER),
    helpCommands(FontAwesome.Icon.faw_book, FeatureController.Settings.COMMANDS),
    helpRequests(FontAwesome.Icon.faw_book, FeatureController.Settings.REQUESTS),
    helpEmergency(FontAwesome.Icon.faw_book, FeatureController.Settings.EMERGENCY),
    helpLimitCapabilities(FontAwesome.Icon.faw_book, FeatureController.Settings.LIMIT_CAPABILITIES),
    helpSumUp(FontAwesome.Icon.faw_book, FeatureController.Settings.SUMUP),
    helpJobOffer(FontAwesome.Icon.faw_book, FeatureController.Settings.JOB_OFFER),
    helpExtendJobOffer(FontAwesome.Icon.faw_book, FeatureController.Settings.EXTEND_JOB_OFFER),
    helpWorkingTime(FontAwesome.Icon.faw_book, FeatureController.Settings.WORKING_TIME),
    helpDocumentsUpload(FontAwesome.Icon.faw_book, FeatureController.Settings.DOCUMENT_UPLOAD),
    helpDriverDocuments(FontAwesome.Icon.faw_book, FeatureController.Settings.DRIVER_DOCUMENTS),

    Settings(MaterialDesignIconic.Icon.gmi_settings, R.string.settings),
    /**
     * Uses an icon from the app's FontAwesomeProFont set rather than one of the library icon sets
     * used elsewhere.
     */
    WhatsNew(FontAwesomeProFont.Icon.fap_badge_check, R.string.whats_new),
    /**
     * The title is read once, when the DrawerItem class is first initialised. If _driverSettings
     * is null at that moment, nameText is null and stays null, because enum constants are not
     * rebuilt. Driver settings must therefore be loaded before any code touches DrawerItem for
     * this entry to get its title. Its nameId stays 0, so callers must use getNameText().
     */
    Announcements(FontAwesome.Icon.faw_bullhorn,
            ApiConfiguration._driverSettings != null ?
                    ApiConfiguration.getDriverSettings().getAnnouncementsTitle() : null),
    /**
     * Requires the home detail, a driver who is not busy and an active emergency from
     * EmergencyController. All three must hold.
     */
    OpenEmergency(MaterialDesignIconic.Icon.gmi_notifications_active, R.string.show_emergency,
            detail -> NavigationViewModel.FragmentDetail.HOME_DETAIL.equals(detail) && !StatusController.isBusy()
                    && EmergencyController.hasEmergency()),
    /**
     * Home detail only, and only when ZonesController reports the version-three zone model.
     */
    OpenWorkFilters(MaterialDesignIconic.Icon.gmi_filter_list, R.string.show_work_filters, detail -> NavigationViewModel.FragmentDetail.HOME_DETAIL.equals(detail) && ZonesController.zoneVersionThree()),
    /**
     * The check is an anonymous class rather than a lambda because its body names JobCodeSearch
     * itself. Java rejects that simple-name self-reference inside a lambda in the constant's own
     * initializer, but allows it inside a nested class body, which runs only when called. Every
     * entry below that tests getMenuItems().contains(this entry), or names a later entry, uses the
     * same form.
     */
    JobCodeSearch(MaterialDesignIconic.Icon.gmi_search, R.string.job_code_search, new VisibleCheck() {
        @Override
        public boolean isVisible(NavigationViewModel.FragmentDetail detail) {
            // Trace: on the home detail, working and not busy, the entry still shows only if the
            // current taxi state's menu list contains JobCodeSearch and showJobCodeSearch() is
            // true. Becoming busy hides it even when the list includes it.
            return NavigationViewModel.FragmentDetail.HOME_DETAIL.equals(detail) && StatusController.isWorking() && !StatusController.isBusy()
                    && TaxiStateController.getMenuItems().contains(JobCodeSearch)
                    && ApiConfiguration.getDriverSettings().showJobCodeSearch();
        }
    }),
    JobData(MaterialDesignIconic.Icon.gmi_view_list, R.string.view_job_data, new VisibleCheck() {
        @Override
        public boolean isVisible(NavigationViewModel.FragmentDetail detail) {
            // Besides being in the state's menu list while working, this entry also needs dev
            // mode, so ordinary drivers never see it.
            return NavigationViewModel.FragmentDetail.HOME_DETAIL.equals(detail) && TaxiStateController.getMenuItems().contains(JobData) && StatusController.isWorking()
                    && SettingsController.getDevMode();
        }
    }),
    AddVia(MaterialDesignIconic.Icon.gmi_plus, R.string.add_via, new VisibleCheck() {
        @Override
        public boolean isVisible(NavigationViewModel.FragmentDetail detail) {
            // Opposite to JobCodeSearch on busy: AddVia needs StatusController.isBusy() to be
            // true, as well as working and the showAddVia flag.
            return NavigationViewModel.FragmentDetail.HOME_DETAIL.equals(detail) && TaxiStateController.getMenuItems().contains(AddVia)
                    && ApiConfiguration.getDriverSettings().showAddVia()
                    && StatusController.isWorking() && StatusController.isBusy();
        }
    }),
    Resume(MaterialDesignIconic.Icon.gmi_play, R.string.resume_meter, new VisibleCheck() {
        @Override
        public boolean isVisible(NavigationViewModel.FragmentDetail detail) {
            // The meter clause hides Resume only when the meter was used and MeterController
            // reports for-hire. Example: meterUsed true and forHire false gives true, so Resume
            // can show. meterUsed true and forHire true gives false, so it is hidden. Having a
            // pay-by-link QR code also hides it.
            return NavigationViewModel.FragmentDetail.HOME_DETAIL.equals(detail) &&
                    (!JobController.getMeterUsed() || !MeterController.isForHire()) &&
                    TaxiStateController.getMenuItems().contains(Resume) && StatusController.isWorking()
                    && StatusController.isBusy() && !PayByLinkController.getHasPayByLinkQrCode();
        }
    }),
    NearestJobs(MaterialDesignIconic.Icon.gmi_my_location, R.string.nearest_jobs_enquiry, new VisibleCheck() {
        @Override
        public boolean isVisible(NavigationViewModel.FragmentDetail detail) {
            // Offered only while working and free, and only when showZoneEnquiry() is true.
            return NavigationViewModel.FragmentDetail.HOME_DETAIL.equals(detail) && TaxiStateController.getMenuItems().contains(NearestJobs) && StatusController.isWorking() && !StatusController.isBusy()
                    && ApiConfiguration.getDriverSettings().showZoneEnquiry();
        }
    }),
    Prebookings(MaterialDesignIconic.Icon.gmi_rotate_right, R.string.navigation_prebookings, new VisibleCheck() {
        @Override
        public boolean isVisible(NavigationViewModel.FragmentDetail detail) {
            // Unlike most home entries there is no working or busy test, only the menu list and
            // the job-preview flag.
            return NavigationViewModel.FragmentDetail.HOME_DETAIL.equals(detail) && TaxiStateController.getMenuItems().contains(Prebookings) &&
                    ApiConfiguration.getDriverSettings().showJobPreview();
        }
    }),
    StreetPickup(MaterialDesignIconic.Icon.gmi_run, R.string.street_pickup, new VisibleCheck() {
        @Override
        public boolean isVisible(NavigationViewModel.FragmentDetail detail) {
            // StreetPickup needs showStreetPickupIcon() false, while StreetPickupIcon needs it
            // true, so for one settings value at most one of the two appears. Both are hidden
            // while a meter companion is in use.
            return NavigationViewModel.FragmentDetail.HOME_DETAIL.equals(detail) && TaxiStateController.getMenuItems().contains(StreetPickup)
                    && ApiConfiguration.getDriverSettings().showStreetPickup()
                    && !ApiConfiguration.getDriverSettings().showStreetPickupIcon() && StatusController.isWorking()
                    && !MeterController.isUsingMeterCompanion();
        }
    }),
    CardPayment(MaterialDesignIconic.Icon.gmi_card, R.string.card_payment, new VisibleCheck() {
        @Override
        public boolean isVisible(NavigationViewModel.FragmentDetail detail) {
            // getJob() != null is tested before getPaymentType() is called, so && keeps the
            // payment-type lookup from running when there is no job. The card clause then allows
            // either a take-card payment type or a payment StatusController marks as required.
            return NavigationViewModel.FragmentDetail.HOME_DETAIL.equals(detail) && StatusController.isWorking()
                    && StatusController.isBusy() && JobController.getJob() != null && DataStore.getPaymentSubject().isPaymentAllowed()
                    && TaxiStateController.getMenuItems().contains(CardPayment)
                    && (JobController.getPaymentType().getTakeCard() || StatusController.paymentRequired());
        }
    }),
    PrintReceipt(MaterialDesignIconic.Icon.gmi_print, R.string.print_receipt, new VisibleCheck() {
        @Override
        public boolean isVisible(NavigationViewModel.FragmentDetail detail) {
            // Shown while working when a printer connection is available or the payment subject
            // allows the other receipt path; either one is enough.
            return NavigationViewModel.FragmentDetail.HOME_DETAIL.equals(detail) && StatusController.isWorking()
                    && TaxiStateController.getMenuItems().contains(PrintReceipt)
                    && (Connection.isPrinterAvailable() || DataStore.getPaymentSubject().isCloverAllowed());
        }
    }),
    /**
     * A lambda is enough here because the body names no DrawerItem constant, and it does not
     * consult the state's menu list.
     */
    UploadPicture(MaterialDesignIconic.Icon.gmi_camera, R.string.upload_picture,
            detail -> NavigationViewModel.FragmentDetail.HOME_DETAIL.equals(detail) && StatusController.isWorking()
                    && ApiConfiguration.getDriverSettings().uploadPictures()),
    Commands(MaterialDesignIconic.Icon.gmi_comment_text, R.string.commands, new VisibleCheck() {
        @Override
        public boolean isVisible(NavigationViewModel.FragmentDetail detail) {
            // Shown on home only if at least one command beneath it is visible. The children are
            // evaluated at call time, which is why naming constants declared later works.
            // Evaluation stops at the first visible child, so later children's checks may not run.
            return NavigationViewModel.FragmentDetail.HOME_DETAIL.equals(detail) && (Yes.isVisible(detail) || No.isVisible(detail) || SoonToClear.isVisible(detail)
                    || NoJob.isVisible(detail) || Recover.isVisible(detail) || RingBack.isVisible(detail)
                    || PhoneCustomer.isVisible(detail) || Loyalty.isVisible(detail) || LimitWork.isVisible(detail));
        }
    }),
    Yes(MaterialDesignIconic.Icon.gmi_thumb_up, R.string.yes, new VisibleCheck() {
        @Override
        public boolean isVisible(NavigationViewModel.FragmentDetail detail) {
            // Yes and No share the showYesNo flag, so a settings change shows or hides both
            // together. Each still needs its own place in the state's menu list.
            return NavigationViewModel.FragmentDetail.HOME_DETAIL.equals(detail) && StatusController.isWorking()
                    && TaxiStateController.getMenuItems().contains(Yes) && ApiConfiguration.getDriverSettings().showYesNo();
        }
    }),
    No(MaterialDesignIconic.Icon.gmi_thumb_down, R.string.no, new VisibleCheck() {
        @Override
        public boolean isVisible(NavigationViewModel.FragmentDetail detail) {
            return NavigationViewModel.FragmentDetail.HOME_DETAIL.equals(detail) && StatusController.isWorking()
                    && TaxiStateController.getMenuItems().contains(No) && ApiConfiguration.getDriverSettings().showYesNo();
        }
    }),
    SoonToClear(MaterialDesignIconic.Icon.gmi_alert_circle, R.string.soon_to_clear, new VisibleCheck() {
        @Override
        public boolean isVisible(NavigationViewModel.FragmentDetail detail) {
            // Menu-list and settings gate for the soon-to-clear command. SoonToClearIcon uses a
            // separate flag, showSoonToClearIcon, so both can appear at once.
            return NavigationViewModel.FragmentDetail.HOME_DETAIL.equals(detail) && StatusController.isWorking()
                    && TaxiStateController.getMenuItems().contains(SoonToClear) && ApiConfiguration.getDriverSettings().showSoonToClearMenu();
        }
    }),
    NoJob(MaterialDesignIconic.Icon.gmi_account_o, R.string.no_job, new VisibleCheck() {
        @Override
        public boolean isVisible(NavigationViewModel.FragmentDetail detail) {
            return NavigationViewModel.FragmentDetail.HOME_DETAIL.equals(detail) && StatusController.isWorking()
                    && TaxiStateController.getMenuItems().contains(NoJob) && ApiConfiguration.getDriverSettings().showNoJob();
        }
    }),
    Recover(MaterialDesignIconic.Icon.gmi_undo, R.string.recover, new VisibleCheck() {
        @Override
        public boolean isVisible(NavigationViewModel.FragmentDetail detail) {
            return NavigationViewModel.FragmentDetail.HOME_DETAIL.equals(detail) && StatusController.isWorking()
                    && TaxiStateController.getMenuItems().contains(Recover) && ApiConfiguration.getDriverSettings().showRecover();
        }
    }),
    RingBack(MaterialDesignIconic.Icon.gmi_phone, R.string.ringback, new VisibleCheck() {
        @Override
        public boolean isVisible(NavigationViewModel.FragmentDetail detail) {
            // Offered only when webApiVersion is below 20; at 20 or more this command is never
            // shown.
            return NavigationViewModel.FragmentDetail.HOME_DETAIL.equals(detail) && StatusController.isWorking()
                    && TaxiStateController.getMenuItems().contains(RingBack) && ApiConfiguration.webApiVersion < 20;
        }
    }),
    PhoneCustomer(MaterialDesignIconic.Icon.gmi_account_box_phone, R.string.phone_customer, new VisibleCheck() {
        @Override
        public boolean isVisible(NavigationViewModel.FragmentDetail detail) {
            // Computed before the detail test, so hasFullPassengerPhoneNumber() runs even when the
            // detail is not home.
            final boolean hasFullPassengerPhoneNumber = JobController.hasFullPassengerPhoneNumber();
            // && binds tighter than ||, so the last clause reads: not direct and current stage is
            // PICKUP, or direct and a full number is known. Example: phoneCustomerDirect false
            // with stage PICKUP shows it, and phoneCustomerDirect true without a full number hides
            // it. A NO_TELEPHONE passenger flag hides it in every case.
            return NavigationViewModel.FragmentDetail.HOME_DETAIL.equals(detail) && StatusController.isWorking() &&
                    TaxiStateController.getMenuItems().contains(PhoneCustomer) && ApiConfiguration.webApiVersion < 20 &&
                    !JobController.havePassengerFlag(JobController.getCurrentStage(), JobController.Passenger.NO_TELEPHONE) &&
                    (!Configuration.phoneCustomerDirect && JobController.getCurrentStage().Type == RalvirexJob.StageType.PICKUP ||
                            (Configuration.phoneCustomerDirect && hasFullPassengerPhoneNumber));
        }
    }),
    /**
     * Does not consult the state's menu list, only the home detail, working status and the
     * loyalty-card configuration flag.
     */
    Loyalty(MaterialDesignIconic.Icon.gmi_card_membership, R.string.loyalty_command,
            detail -> NavigationViewModel.FragmentDetail.HOME_DETAIL.equals(detail) && StatusController.isWorking() && Configuration.usingLoyaltyCards),
    LimitWork(MaterialDesignIconic.Icon.gmi_center_focus_strong, R.string.limit_work_command, new VisibleCheck() {
        @Override
        public boolean isVisible(NavigationViewModel.FragmentDetail detail) {
            return NavigationViewModel.FragmentDetail.HOME_DETAIL.equals(detail) && StatusController.isWorking() &&
                    TaxiStateController.getMenuItems().contains(LimitWork) && ApiConfiguration.getDriverSettings().showLimitWork();
        }
    }),
    Telephone(MaterialDesignIconic.Icon.gmi_phone, R.string.telephone, new VisibleCheck() {
        @Override
        public boolean isVisible(NavigationViewModel.FragmentDetail detail) {
            // The state is read once into a local so both telephony clauses below test the same
            // value.
            TaxiStateController.TaxiState state = TaxiStateController.getCurrentState();
            // The two state clauses defer to TelephoneIcon. In MAIN with showTelephonyIconClear
            // true, or outside MAIN with showTelephonyIconBusy true, this menu entry is hidden.
            // Example: state MAIN, clear flag false, so the first clause is true and the second is
            // true because state is MAIN. At least one of the three phone children must also be
            // visible.
            return (NavigationViewModel.FragmentDetail.HOME_DETAIL.equals(detail)
                    || NavigationViewModel.FragmentDetail.PAYMENT_DETAIL.equals(detail))
                    && TaxiStateController.getMenuItems().contains(Telephone)
                    && (state != TaxiStateController.TaxiState.MAIN || !ApiConfiguration.getDriverSettings().showTelephonyIconClear())
                    && (state == TaxiStateController.TaxiState.MAIN || !ApiConfiguration.getDriverSettings().showTelephonyIconBusy())
                    && (CustomerPhone.isVisible(detail) || RingBackPhone.isVisible(detail) || OfficePhone.isVisible(detail));
        }
    }),
    CustomerPhone(MaterialDesignIconic.Icon.gmi_account_box_phone, R.string.phone_customer, new VisibleCheck() {
        @Override
        public boolean isVisible(NavigationViewModel.FragmentDetail detail) {
            final boolean hasFullPassengerPhoneNumber = JobController.hasFullPassengerPhoneNumber();
            // Same rule as PhoneCustomer, including the stage and direct-dial trace, but gated by
            // showPhoneCustomer() instead of a version limit.
            return NavigationViewModel.FragmentDetail.HOME_DETAIL.equals(detail) && StatusController.isWorking() &&
                    TaxiStateController.getMenuItems().contains(CustomerPhone) && ApiConfiguration.getDriverSettings().showPhoneCustomer() &&
                    !JobController.havePassengerFlag(JobController.getCurrentStage(), JobController.Passenger.NO_TELEPHONE) &&
                    (!Configuration.phoneCustomerDirect && JobController.getCurrentStage().Type == RalvirexJob.StageType.PICKUP ||
                            (Configuration.phoneCustomerDirect && hasFullPassengerPhoneNumber));
        }
    }),
    RingBackPhone(MaterialDesignIconic.Icon.gmi_phone_forwarded, R.string.ringback, new VisibleCheck() {
        @Override
        public boolean isVisible(NavigationViewModel.FragmentDetail detail) {
            // Telephony ring-back child: home, working, in the menu list and showRingBack() true.
            return NavigationViewModel.FragmentDetail.HOME_DETAIL.equals(detail) && StatusController.isWorking() &&
                    TaxiStateController.getMenuItems().contains(RingBackPhone) && ApiConfiguration.getDriverSettings().showRingBack();
        }
    }),
    OfficePhone(FontAwesome.Icon.faw_building, R.string.phone_office, new VisibleCheck() {
        @Override
        public boolean isVisible(NavigationViewModel.FragmentDetail detail) {
            // The number is null-checked before isEmpty() is called, so a missing number hides the
            // entry instead of throwing. An empty string also hides it. Unlike the other phone
            // children this one also accepts the payment detail and does not need the driver to be
            // working.
            return (NavigationViewModel.FragmentDetail.HOME_DETAIL.equals(detail)
                    || NavigationViewModel.FragmentDetail.PAYMENT_DETAIL.equals(detail)) &&
                    TaxiStateController.getMenuItems().contains(OfficePhone)
                    && ApiConfiguration.getDriverSettings().showPhoneOffice()
                    && ApiConfiguration.getDriverSettings().getDriverServicesTelNo() != null
                    && !ApiConfiguration.getDriverSettings().getDriverServicesTelNo().isEmpty();
        }
    }),
    Request(MaterialDesignIconic.Icon.gmi_comment_more, R.string.requests, new VisibleCheck() {
        @Override
        public boolean isVisible(NavigationViewModel.FragmentDetail detail) {
            // Shown on home or payment detail while working, or at any time when
            // contactOfficeAnyTime() allows it. At least one of CancelRequest and VoiceRequest
            // must also be visible.
            return (NavigationViewModel.FragmentDetail.HOME_DETAIL.equals(detail)
                    || NavigationViewModel.FragmentDetail.PAYMENT_DETAIL.equals(detail))
                    && TaxiStateController.getMenuItems().contains(Request)
                    && (StatusController.isWorking() || ApiConfiguration.getDriverSettings().contactOfficeAnyTime())
                    && (CancelRequest.isVisible(detail) || VoiceRequest.isVisible(detail));
        }
    }),
    VoiceRequest(MaterialDesignIconic.Icon.gmi_phone_msg, R.string.voice_request, new VisibleCheck() {
        @Override
        public boolean isVisible(NavigationViewModel.FragmentDetail detail) {
            // Needs neither working status nor busy status, only the detail, the menu list and its
            // flag.
            return (NavigationViewModel.FragmentDetail.HOME_DETAIL.equals(detail)
                    || NavigationViewModel.FragmentDetail.PAYMENT_DETAIL.equals(detail)) &&
                    TaxiStateController.getMenuItems().contains(VoiceRequest)
                    && ApiConfiguration.getDriverSettings().showVoiceRequest();
        }
    }),
    CancelRequest(MaterialDesignIconic.Icon.gmi_close, R.string.cancel_request, new VisibleCheck() {
        @Override
        public boolean isVisible(NavigationViewModel.FragmentDetail detail) {
            // Same shape as VoiceRequest, gated by showCancelRequest().
            return (NavigationViewModel.FragmentDetail.HOME_DETAIL.equals(detail)
                    || NavigationViewModel.FragmentDetail.PAYMENT_DETAIL.equals(detail)) &&
                    TaxiStateController.getMenuItems().contains(CancelRequest)
                    && ApiConfiguration.getDriverSettings().showCancelRequest();
        }
    }),
    Break(MaterialDesignIconic.Icon.gmi_alarm, R.string.breaks, new VisibleCheck() {
        @Override
        public boolean isVisible(NavigationViewModel.FragmentDetail detail) {
            // The working test lives only on this parent. ShortBreak and LongBreak do not check it
            // themselves, so they can report visible while the parent stays hidden.
            return NavigationViewModel.FragmentDetail.HOME_DETAIL.equals(detail) && StatusController.isWorking() &&
                    TaxiStateController.getMenuItems().contains(Break) && (ShortBreak.isVisible(detail) || LongBreak.isVisible(detail));
        }
    }),
    LongBreak(MaterialDesignIconic.Icon.gmi_fast_forward, R.string.long_break, new VisibleCheck() {
        @Override
        public boolean isVisible(NavigationViewModel.FragmentDetail detail) {
            // Gated by the menu list and showLongBreak() on the home detail.
            return NavigationViewModel.FragmentDetail.HOME_DETAIL.equals(detail) && TaxiStateController.getMenuItems().contains(LongBreak)
                    && ApiConfiguration.getDriverSettings().showLongBreak();
        }
    }),
    ShortBreak(MaterialDesignIconic.Icon.gmi_play, R.string.short_break, new VisibleCheck() {
        @Override
        public boolean isVisible(NavigationViewModel.FragmentDetail detail) {
            // Gated by the menu list and showShortBreak() on the home detail.
            return NavigationViewModel.FragmentDetail.HOME_DETAIL.equals(detail) && TaxiStateController.getMenuItems().contains(ShortBreak)
                    && ApiConfiguration.getDriverSettings().showShortBreak();
        }
    }),
    FinishBreak(MaterialDesignIconic.Icon.gmi_close, R.string.finish_break, new VisibleCheck() {
        @Override
        public boolean isVisible(NavigationViewModel.FragmentDetail detail) {
            // Depends only on the detail and on the state's menu list containing FinishBreak; no
            // settings flag applies.
            return NavigationViewModel.FragmentDetail.HOME_DETAIL.equals(detail) && TaxiStateController.getMenuItems().contains(FinishBreak);
        }
    }),
    Emergency(MaterialDesignIconic.Icon.gmi_notifications_active, R.string.emergency, new VisibleCheck() {
        @Override
        public boolean isVisible(NavigationViewModel.FragmentDetail detail) {
            // Menu entry for raising an emergency; EmergencyIcon uses a separate flag,
            // showEmergencyIcon, so both can appear at once.
            return NavigationViewModel.FragmentDetail.HOME_DETAIL.equals(detail) && TaxiStateController.getMenuItems().contains(Emergency)
                    && ApiConfiguration.getDriverSettings().showEmergencyMenu();
        }
    }),
    EmergencyConfirm(MaterialDesignIconic.Icon.gmi_notifications_active, R.string.confirm, new VisibleCheck() {
        @Override
        public boolean isVisible(NavigationViewModel.FragmentDetail detail) {
            // Ignores the detail and depends only on the state's menu list, so it can show on any
            // screen while the state lists it. EmergencyCancel works the same way.
            return TaxiStateController.getMenuItems().contains(EmergencyConfirm);
        }
    }),
    EmergencyCancel(MaterialDesignIconic.Icon.gmi_close, R.string.cancel, new VisibleCheck() {
        @Override
        public boolean isVisible(NavigationViewModel.FragmentDetail detail) {
            return TaxiStateController.getMenuItems().contains(EmergencyCancel);
        }
    }),
    Replot(MaterialDesignIconic.Icon.gmi_pin_drop, R.string.plot_in_zone, new VisibleCheck() {
        @Override
        public boolean isVisible(NavigationViewModel.FragmentDetail detail) {
            // While not busy, working and listing Replot is enough. While busy,
            // showPlotWhileBusy() must be true. Example: busy with the flag false gives false ||
            // false, so Replot is hidden.
            return NavigationViewModel.FragmentDetail.HOME_DETAIL.equals(detail) &&
                    TaxiStateController.getMenuItems().contains(Replot) && StatusController.isWorking() &&
                    ((!StatusController.isBusy()) || ApiConfiguration.getDriverSettings().showPlotWhileBusy());
        }
    }),
    ExtendBookingOffer(FontAwesome.Icon.faw_hourglass, R.string.extend_booking_offer, new VisibleCheck() {
        @Override
        public boolean isVisible(NavigationViewModel.FragmentDetail detail) {
            // Home, working, in the menu list and showExtendBookingOffer() true.
            return NavigationViewModel.FragmentDetail.HOME_DETAIL.equals(detail) && StatusController.isWorking() &&
                    TaxiStateController.getMenuItems().contains(ExtendBookingOffer) && ApiConfiguration.getDriverSettings().showExtendBookingOffer();
        }
    }),
    /**
     * Lambda form without a menu-list test: home, working and the showLimitCapabilities flag.
     */
    LimitCapabilities(FontAwesome.Icon.faw_list_ul, R.string.limit_capabilities,
            detail -> NavigationViewModel.FragmentDetail.HOME_DETAIL.equals(detail) && StatusController.isWorking()
                    && ApiConfiguration.getDriverSettings().showLimitCapabilities()),
    /**
     * Ignores the detail: shown whenever the driver is working and JobController reports a Fraxion
     * booking.
     */
    Fraxion(MaterialDesignIconic.Icon.gmi_play_circle, R.string.open_fraxion,
            detail -> StatusController.isWorking() && JobController.isFraxionBooking()),
    /**
     * Visibility rests only on LocaleConfig.countryCode being exactly 1; every other value hides
     * it.
     */
    SystemIdentification(MaterialDesignIconic.Icon.gmi_info, R.string.system_identification,
            detail -> LocaleConfig.countryCode == 1),

    /**
     * Toolbar icons from here to SoonToClearIcon use the menu-id constructor. They have isIcon
     * true, a null icon, nameId 0, and are found by getByMenuId.
     */
    EmergencyIcon(R.id.emergency, new VisibleCheck() {
        @Override
        public boolean isVisible(NavigationViewModel.FragmentDetail detail) {
            // showEmergencyIcon() is tested first, so the menu list is consulted only when the
            // settings flag is on.
            return ApiConfiguration.getDriverSettings().showEmergencyIcon() && TaxiStateController.getMenuItems().contains(EmergencyIcon) &&
                    NavigationViewModel.FragmentDetail.HOME_DETAIL.equals(detail);
        }
    }),
    TelephoneIcon(R.id.telephony_icon, new VisibleCheck() {
        @Override
        public boolean isVisible(NavigationViewModel.FragmentDetail detail) {
            TaxiStateController.TaxiState state = TaxiStateController.getCurrentState();
            // The complement of Telephone's state clauses: shown in MAIN when the clear flag is
            // set, or outside MAIN when the busy flag is set, and only when webApiVersion is 20 or
            // more. Example: state MAIN, clear flag true and version 20 passes this clause while
            // hiding Telephone. With version 19 in that case, neither shows.
            return (NavigationViewModel.FragmentDetail.HOME_DETAIL.equals(detail)
                    || NavigationViewModel.FragmentDetail.PAYMENT_DETAIL.equals(detail))
                    && TaxiStateController.getMenuItems().contains(TelephoneIcon)
                    && ApiConfiguration.webApiVersion >= 20 &&
                    (state == TaxiStateController.TaxiState.MAIN && ApiConfiguration.getDriverSettings().showTelephonyIconClear()
                            || state != TaxiStateController.TaxiState.MAIN && ApiConfiguration.getDriverSettings().showTelephonyIconBusy())
                    && (OfficePhone.isVisible(detail) || RingBackPhone.isVisible(detail)
                    || CustomerPhone.isVisible(detail));
        }
    }),
    MessagesIcon(R.id.messages, new VisibleCheck() {
        @Override
        public boolean isVisible(NavigationViewModel.FragmentDetail detail) {
            // Home detail and the state's menu list are the only conditions.
            return NavigationViewModel.FragmentDetail.HOME_DETAIL.equals(detail)
                    && TaxiStateController.getMenuItems().contains(MessagesIcon);
        }
    }),
    /**
     * Ignores the detail and the state's menu list; chat depends only on the taxi state and the
     * job.
     */
    PassengerChat(R.id.simple_chat, detail -> {
        boolean chatAvailable = false;
        // In any state other than DISPATCHED or ARRIVED_AT_PICKUP, chatAvailable stays false and
        // JobController is not asked at all.
        if (TaxiStateController.getCurrentState() == TaxiStateController.TaxiState.DISPATCHED
                || TaxiStateController.getCurrentState() == TaxiStateController.TaxiState.ARRIVED_AT_PICKUP)
            chatAvailable = JobController.haveSupportsSimpleChat();
        return chatAvailable;
    }),
    OverflowIcon(R.id.overflow, new VisibleCheck() {
        @Override
        public boolean isVisible(NavigationViewModel.FragmentDetail detail) {
            // Depends only on the state's menu list, so the overflow icon shows on every detail
            // whenever the state includes it.
            return TaxiStateController.getMenuItems().contains(OverflowIcon);
        }
    }),
    MapViewIcon(R.id.map_view, new VisibleCheck() {
        @Override
        public boolean isVisible(NavigationViewModel.FragmentDetail detail) {
            // Shown only outside MAIN state, with isZonesBusy() and the map-icon choice in
            // Configuration.showZones. ZonesViewIcon below repeats the rule with showZonesIcon().
            return NavigationViewModel.FragmentDetail.HOME_DETAIL.equals(detail) &&
                    (TaxiStateController.getCurrentState() != TaxiStateController.TaxiState.MAIN) &&
                    ApiConfiguration.getDriverSettings().isZonesBusy() && Configuration.showZones.showMapIcon() &&
                    TaxiStateController.getMenuItems().contains(MapViewIcon);
        }
    }),
    ZonesViewIcon(R.id.zones_view, new VisibleCheck() {
        @Override
        public boolean isVisible(NavigationViewModel.FragmentDetail detail) {
            return NavigationViewModel.FragmentDetail.HOME_DETAIL.equals(detail) &&
                    (TaxiStateController.getCurrentState() != TaxiStateController.TaxiState.MAIN) &&
                    ApiConfiguration.getDriverSettings().isZonesBusy() && Configuration.showZones.showZonesIcon() &&
                    TaxiStateController.getMenuItems().contains(ZonesViewIcon);
        }
    }),
    StreetPickupIcon(R.id.street_pickup_icon, new VisibleCheck() {
        @Override
        public boolean isVisible(NavigationViewModel.FragmentDetail detail) {
            // Counterpart of StreetPickup: needs showStreetPickupIcon() true, working status, and
            // no meter companion in use.
            return ApiConfiguration.getDriverSettings().showStreetPickupIcon()
                    && TaxiStateController.getMenuItems().contains(StreetPickupIcon)
                    && NavigationViewModel.FragmentDetail.HOME_DETAIL.equals(detail)
                    && StatusController.isWorking() && !MeterController.isUsingMeterCompanion();
        }
    }),
    SoonToClearIcon(R.id.soon_to_clear, new VisibleCheck() {
        @Override
        public boolean isVisible(NavigationViewModel.FragmentDetail detail) {
            // Home detail, menu list and showSoonToClearIcon(); no working test.
            return TaxiStateController.getMenuItems().contains(SoonToClearIcon) &&
                    NavigationViewModel.FragmentDetail.HOME_DETAIL.equals(detail) &&
                    ApiConfiguration.getDriverSettings().showSoonToClearIcon();
        }
    }),

    /**
     * Shown when the payment subject allows the SumUp path and either the SumUp SDK reports a
     * logged-in session or Configuration selects the SumUp driver. It ignores the detail.
     */
    NavigationPaymentSettings(MaterialDesignIconic.Icon.gmi_settings, R.string.navigation_payment_settings,
            detail -> DataStore.getPaymentSubject().isSumUpHereAllowed() &&
                    (SumUpAPI.isLoggedIn() || Configuration.isUsingSumUpDriver())),

    /**
     * All four conditions must hold: version 76 or more, the showAutoBid flag, being free or
     * allowed to bid while busy, and an AVAILABLE autobid state. A null current state value
     * compares unequal to AVAILABLE, so the entry is hidden. Example: busy with isBidBusy() false
     * ends the check before the state is read.
     */
    Autobid(MaterialDesignIconic.Icon.gmi_brightness_auto, R.string.navigation_autobid,
            detail -> ApiConfiguration.webApiVersion >= 76 &&
                    ApiConfiguration.getDriverSettings().showAutoBid() &&
                    (!StatusController.isBusy() ||
                            ApiConfiguration.getDriverSettings().isBidBusy()) &&
                    AutobidController.INSTANCE.getStateLiveData().getValue() ==
                            AutobidController.State.AVAILABLE),

    /**
     * The only entry built from a drawable resource rather than an IIcon. getJob() is checked for
     * null before BookingID is read, so no job hides the entry without throwing. A BookingID of 0
     * hides it as well.
     */
    AceCardPayments(R.drawable.ace_card, R.string.navigation_ace_card,
            detail -> StatusController.isBusy() && JobController.getJob() != null &&
                    JobController.getJob().BookingID != 0 &&
                    ApiConfiguration.getDriverSettings().showAceCard());


    /**
     * Null for toolbar icons, the drawable entry and entries declared with a null icon.
     */
    private IIcon icon;
    /**
     * String resource for the name; 0 for entries built from literal text or a toolbar menu id.
     */
    private int nameId;
    /**
     * Set only by the String constructors. Announcements is the only entry using one, so it is
     * null everywhere else.
     */
    private String nameText;
    /**
     * Boxed so that null can mean no drawable; only the drawable constructor sets it.
     */
    private Integer drawable;
    /**
     * True only for entries built with the (menuId, check) constructor; getByMenuId relies on it.
     */
    private final boolean isIcon;
    /**
     * Toolbar menu resource id; 0 for every entry that is not a toolbar icon.
     */
    private int menuId;
    /**
     * Null means isVisible returns true, unless a setting is present.
     */
    private VisibleCheck visibleCheck;
    /**
     * Non-null only for help entries; when present it overrides visibleCheck in isVisible.
     */
    private final FeatureController.Settings setting;

    /**
     * Main constructor for icon-and-resource entries; drawable, nameText and menuId keep their
     * defaults of null, null and 0.
     */
    DrawerItem(IIcon icon, int nameId, VisibleCheck visibleCheck, FeatureController.Settings setting) {
        this.icon = icon;
        this.nameId = nameId;
        this.visibleCheck = visibleCheck;
        isIcon = false;
        this.setting = setting;
    }

    DrawerItem(IIcon icon, int nameId, VisibleCheck visibleCheck) {
        // Entries built this way have no setting, so visibility comes only from the check.
        this(icon, nameId, visibleCheck, null);
    }

    DrawerItem(IIcon icon, int nameId) {
        // No check and no setting, so the resulting entry is visible on every detail.
        this(icon, nameId, null, null);
    }

    /**
     * Help entries: the name resource comes from the setting, and the null check is never used
     * because the setting takes precedence in isVisible.
     */
    DrawerItem(IIcon icon, FeatureController.Settings settings) {
        this(icon, settings.getDisplayResId(), null, settings);
    }

    /**
     * Leaves icon null, so callers must read getDrawable() for this kind of entry.
     */
    DrawerItem(int drawable, int nameId, VisibleCheck visibleCheck) {
        this.drawable = drawable;
        this.nameId = nameId;
        this.visibleCheck = visibleCheck;
        isIcon = false;
        setting = null;
    }

    /**
     * Leaves nameId at 0; the name must be read through getNameText().
     */
    DrawerItem(IIcon icon, String nameText, VisibleCheck visibleCheck) {
        this.icon = icon;
        this.nameText = nameText;
        this.visibleCheck = visibleCheck;
        isIcon = false;
        setting = null;
    }

    DrawerItem(IIcon icon, String nameText) {
        this(icon, nameText, null);
    }

    /**
     * The only constructor that sets isIcon to true; icon and nameId stay null and 0.
     */
    DrawerItem(int menuId, VisibleCheck visibleCheck) {
        this.menuId = menuId;
        this.visibleCheck = visibleCheck;
        isIcon = true;
        setting = null;
    }

    /**
     * Implemented both by lambdas and by anonymous classes; the anonymous form is needed wherever
     * the body names its own or a later constant. The argument may be null, and most checks handle
     * that by calling equals on the constant.
     */
    private interface VisibleCheck {
        boolean isVisible(NavigationViewModel.FragmentDetail fragmentDetail);
    }

    /**
     * Range is checked on the long before the cast to int, so values that would wrap are rejected
     * first. Example: 0 returns NavigationJobHistory, while -1 or values().length returns null.
     * Each call clones the values array.
     */
    public static DrawerItem getById(long id) {
        if (id >= 0 && id < DrawerItem.values().length)
            return DrawerItem.values()[(int) id];
        else
            return null;
    }

    /**
     * Linear scan over all entries. Non-icon entries all carry menuId 0, and the isIcon test keeps
     * a lookup of 0 from matching them. Returns null when no toolbar icon matches.
     */
    public static DrawerItem getByMenuId(int menuId) {
        for (DrawerItem item : values()) {
            if (item.isIcon && item.getMenuId() == menuId) return item;
        }
        return null;
    }

    public IIcon getIcon() {
        return icon;
    }

    public Integer getDrawable() {
        return drawable;
    }

    /**
     * A string resource id, or 0 for Announcements and toolbar icons, which carry no resource
     * name.
     */
    public int getName() {
        return nameId;
    }

    public String getNameText() {
        return nameText;
    }

    /**
     * Ordinal widened to long; it is the same number getById accepts, so moving a constant changes
     * the id of every entry after it.
     */
    public long getId() {
        return this.ordinal();
    }

    public int getMenuId(){
        return menuId;
    }


    /**
     * Example: helpProfile returns PROFILE.isEnabled() whatever the detail, Logout returns true,
     * and Replot runs its own rule against the detail.
     */
    public boolean isVisible(NavigationViewModel.FragmentDetail detail) {
        // Help items follow their feature setting instead of a visibility check
        if (setting != null)
            return setting.isEnabled();
        else return visibleCheck == null || visibleCheck.isVisible(detail);
    }

    public boolean isIcon() {
        return isIcon;
    }

    public FeatureController.Settings getSetting() {return setting;}
}

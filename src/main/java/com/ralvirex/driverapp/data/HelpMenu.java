/*
 * Groups the help-topic DrawerItem entries into five arrays: general topics, accepting jobs, main
 * functions, left menu items and right menu items.
 */
package com.ralvirex.driverapp.data;

public class HelpMenu {

    /**
     * Each array is public, static and not final, so it is shared by every reader, and reassigning
     * it or changing an element is seen everywhere.
     */
    public static DrawerItem[] GENERAL_ITEMS = new DrawerItem[]{
            DrawerItem.helpZone, DrawerItem.helpCallOffice,
            DrawerItem.helpStreetPickup, DrawerItem.helpMessages,
            DrawerItem.helpNavigation, DrawerItem.helpMinimumRequirements
    };

    public static DrawerItem[] ACCEPTING_JOBS = new DrawerItem[]{
            DrawerItem.helpJobOffer, DrawerItem.helpJobScreenPickup,
            DrawerItem.helpJobScreenDestination
    };

    public static DrawerItem[] MAIN_FUNCTIONS = new DrawerItem[]{
            DrawerItem.helpCallCustomer, DrawerItem.helpRingback,
            DrawerItem.helpSoonToClear, DrawerItem.helpDestinationMode,
            DrawerItem.helpLandscape, DrawerItem.helpAutoApprove,
            DrawerItem.helpWorkingTime, DrawerItem.helpStatusBar
    };
    public static DrawerItem[] LEFT_MENU_ITEMS = new DrawerItem[]{
            DrawerItem.helpProfile, DrawerItem.helpJobHistory,
            DrawerItem.helpDriverSheets, DrawerItem.helpReports,
            DrawerItem.helpDocumentsUpload, DrawerItem.helpDriverDocuments,
            DrawerItem.helpSettings
    };
    /**
     * Ten entries, the largest group; each array keeps its items in the order written here.
     */
    public static DrawerItem[] RIGHT_MENU_ITEMS = new DrawerItem[]{
            DrawerItem.helpJobCodeSearch, DrawerItem.helpPlotInZone,
            DrawerItem.helpNearestJobsEnquiry, DrawerItem.helpJobPreview,
            DrawerItem.helpWorkFilters, DrawerItem.helpExtendJobOffer,
            DrawerItem.helpLimitCapabilities, DrawerItem.helpCommands,
            DrawerItem.helpRequests, DrawerItem.helpEmergency
    };
}

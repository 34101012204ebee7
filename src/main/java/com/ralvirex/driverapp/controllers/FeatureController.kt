/*
 * Decides which help topics apply to the current driver setup and which of them should be flagged
 * as new. It also remembers, per topic, whether its help page or its feature notice has been seen.
 * Each Settings constant pairs a string resource and a help URL with an optional predicate that
 * reads driver settings, the web API version or app configuration. Seen state lives in two JSON
 * sets of constant names, read and rewritten through SettingsController on every query or update.
 * The first read of either set seeds it with every topic enabled at that moment, so only topics
 * enabled later, or cleared while disabled, can show up as new.
 */
package com.ralvirex.driverapp.controllers

import androidx.annotation.StringRes
import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.businesslogic.base.settings.controllers.SettingsController
import com.ralvirex.driverapp.businesslogic.base.utils.ApiConfiguration
import com.ralvirex.driverapp.data.DrawerItem
import com.ralvirex.driverapp.util.Configuration
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.EnumSet

object FeatureController {

    /**
     * Keys under which the two seen-sets are stored as JSON strings; changing either value
     * abandons the stored set, and the next read reseeds it from whatever topics are enabled at
     * that moment.
     */
    private const val SETTING_HELP_VIEWED = "HelpViewed"
    private const val SETTING_FEATURE_VIEWED = "FeatureViewed"

    /**
     * Returns every topic whose showNewFeature is true, in declaration order because EnumSet
     * iterates by ordinal; each check may read and seed the stored feature-viewed set.
     */
    @JvmStatic
    fun getNewFeature(): EnumSet<Settings> =
        Settings.values().filter { it.showNewFeature() }.enumSetOf()

    /**
     * Stops at the first new topic instead of evaluating every topic's predicate as getNewFeature
     * does.
     */
    @JvmStatic
    fun showNewFeature() = Settings.values().any { it.showNewFeature() }

    /**
     * Used only to seed an empty stored set; unlike showNewFeature, a topic with no predicate
     * counts as enabled here, so null-predicate topics end up in both seeded sets.
     */
    private fun getEnabledFeatures(): EnumSet<Settings> =
        Settings.values().filter { it.enabled?.isEnabled() ?: true }.enumSetOf()

    /**
     * EnumSet.noneOf plus addAll copes with an empty collection, where EnumSet.copyOf would throw
     * for a non-EnumSet argument; reified T supplies the class that noneOf needs.
     */
    private inline fun <reified T : Enum<T>> Collection<T>.enumSetOf(): EnumSet<T> =
        EnumSet.noneOf(T::class.java).also { it.addAll(this) }

    /**
     * A null instance on a constant means the topic is always available, since isEnabled returns
     * true, but it is never announced as new, since showNewFeature returns false.
     */
    fun interface SettingEnabled {
        fun isEnabled(): Boolean
    }
    /**
     * Gson stores the constants by name inside the seen-sets, so renaming one means previously
     * stored seen state no longer matches it.
     */
    enum class Settings(
        @StringRes var displayResId: Int,
        var url: String,
        var enabled: SettingEnabled?
    ) {
        // Main Menu
        ZONE_SCREEN(
            R.string.zone_screen,
            "https://support.helpdesk.example/hc/en-gb/articles/4417874035345",
            null
        ),
        CALL_OFFICE(
            R.string.phone_office,
            "https://support.helpdesk.example/hc/en-gb/articles/4417886151825",
            {
                // Enabled only when the office-phone option is on and a driver-services number is
                // present; an empty string counts as missing.
                val driverSettings = ApiConfiguration.getDriverSettings()
                driverSettings.showPhoneOffice() && !driverSettings.driverServicesTelNo.isNullOrEmpty()
            }),
        /**
         * Either pairing enables the topic: the street-pickup flag together with its drawer item
         * in TaxiStateController.menuItems, or the icon flag together with the icon item. A flag
         * without its menu entry does not count.
         */
        STREET_PICKUP(
            R.string.street_pickup,
            "https://support.helpdesk.example/hc/en-gb/articles/4417884415505",
            {
                (ApiConfiguration.getDriverSettings().showStreetPickup()
                        && TaxiStateController.menuItems.contains(DrawerItem.StreetPickup))
                        ||
                        (ApiConfiguration.getDriverSettings().showStreetPickupIcon()
                                && TaxiStateController.menuItems.contains(DrawerItem.StreetPickupIcon))
            }),
        MESSAGES(
            R.string.messages, "https://support.helpdesk.example/hc/en-gb/articles/4417876002833", null
        ),
        NAVIGATION(
            R.string.navigation,
            "https://support.helpdesk.example/hc/en-gb/articles/4417885121169",
            null
        ),
        /**
         * A constant true predicate keeps the topic enabled and, unlike a null predicate, lets it
         * be announced as new until it is marked viewed.
         */
        MIN_REQUIREMENTS(
            R.string.minimum_requirements_title,
            "https://support.helpdesk.example/hc/en-gb/articles/4417885223953",
            { true }
        ),

        // Job Offer
        JOB_OFFER(
            R.string.job_offer_help,
            "https://support.helpdesk.example/hc/en-gb/articles/4417876383377",
            null
        ),
        JOB_SCREEN_PICKUP(
            R.string.pickup, "https://support.helpdesk.example/hc/en-gb/articles/4418048692113", null
        ),
        JOB_SCREEN_DESTINATION(
            R.string.destination,
            "https://support.helpdesk.example/hc/en-gb/articles/4418062043665",
            null
        ),
        /**
         * Older web APIs always enable it: with webApiVersion 19 the topic is on whatever
         * showPhoneCustomer returns, while from 20 on it follows that flag.
         */
        CALL_CUSTOMER(
            R.string.phone_customer,
            "https://support.helpdesk.example/hc/en-gb/articles/4418050805777",
            { ApiConfiguration.getDriverSettings().showPhoneCustomer() || ApiConfiguration.webApiVersion < 20 }
        ),
        RINGBACK(
            R.string.ringback,
            "https://support.helpdesk.example/hc/en-gb/articles/4418079332625",
            {
                ApiConfiguration.getDriverSettings().showRingBack()
            }
        ),
        /**
         * Either the menu variant or the icon variant of soon-to-clear enables the topic.
         */
        SOON_TO_CLEAR(
            R.string.soon_to_clear,
            "https://support.helpdesk.example/hc/en-gb/articles/4418051573393",
            { ApiConfiguration.getDriverSettings().showSoonToClearMenu() || ApiConfiguration.getDriverSettings().showSoonToClearIcon() }),
        LANDSCAPE(
            R.string.landscape_title,
            "https://support.helpdesk.example/hc/en-gb/articles/4418083333265",
            { true }),

        // Navigation
        AUTO_APPROVE(
            R.string.auto_approve_help_title,
            "https://support.helpdesk.example/hc/en-gb/articles/4418083481361",
            {
                ApiConfiguration.getDriverSettings().showAutoApprove()
            }),
        DESTINATION_MODE(
            R.string.destination_mode_title,
            "https://support.helpdesk.example/hc/en-gb/articles/4418087842577",
            {
                ApiConfiguration.getDriverSettings().showDestinationMode()
            }),
        WORKING_TIME(
            R.string.remaining_working_time,
            "https://support.helpdesk.example/hc/en-gb/articles/4418083548049",
            { true }),
        STATUS_BAR(
            R.string.status_bar, "https://support.helpdesk.example/hc/en-gb/articles/4418090389265", null
        ),
        PROFILE(R.string.profile, "https://support.helpdesk.example/hc/en-gb/articles/4418090599825", null),
        JOB_HISTORY(
            R.string.navigation_job_history,
            "https://support.helpdesk.example/hc/en-gb/articles/4418090852625",
            { ApiConfiguration.getDriverSettings().showJobHistory() }),
        DRIVER_SHEETS(
            R.string.driver_sheets,
            "https://support.helpdesk.example/hc/en-gb/articles/4418076590609",
            { ApiConfiguration.getDriverSettings().showPayments() }),
        REPORTS(R.string.reports, "https://support.helpdesk.example/hc/en-gb/articles/4418098314769", {
            ApiConfiguration.getDriverSettings().showReports()
        }),
        /**
         * Depends only on the server API version: 63 disables it, and 64 or above enables it.
         */
        DOCUMENT_UPLOAD(
            R.string.documents_upload,
            "https://support.helpdesk.example/hc/en-gb/articles/4418107349265",
            { ApiConfiguration.webApiVersion >= 64 }),
        JOB_CODE_SEARCH(
            R.string.job_code_search,
            "https://support.helpdesk.example/hc/en-gb/articles/4418107860497",
            { ApiConfiguration.getDriverSettings().showJobCodeSearch() }),

        // Plot
        PLOT_IN_ZONE(
            R.string.plot_in_zone,
            "https://support.helpdesk.example/hc/en-gb/articles/4418100162449",
            null
        ),
        NEAREST_JOBS_ENQUIRY(R.string.nearest_jobs_enquiry, "https://support.helpdesk.example/hc/en-gb/articles/4418101216785", { ApiConfiguration.getDriverSettings().showZoneEnquiry() }),
        PREBOOKING_BID(R.string.navigation_prebookings, "https://support.helpdesk.example/hc/en-gb/articles/4418121802129", { ApiConfiguration.getDriverSettings().showPrebookingBid() }),

        // Commands
        EXTEND_JOB_OFFER(
            R.string.extend_job_offer,
            "https://support.helpdesk.example/hc/en-gb/articles/4418122278673",
            { ApiConfiguration.getDriverSettings().showExtendBookingOffer() }),
        /**
         * Any one of these command flags, or loyalty cards being in use, enables the combined
         * topic; every one must be off to disable it.
         */
        COMMANDS(R.string.commands, "https://support.helpdesk.example/hc/en-gb/articles/4418103327121", { ApiConfiguration.getDriverSettings().showYesNo() || ApiConfiguration.getDriverSettings().showSoonToClearMenu() || ApiConfiguration.getDriverSettings().showNoJob() || ApiConfiguration.getDriverSettings().showRecover() || Configuration.usingLoyaltyCards || ApiConfiguration.getDriverSettings().showLimitWork() }),
        REQUESTS(R.string.requests, "https://support.helpdesk.example/hc/en-gb/articles/4418111572881", { ApiConfiguration.getDriverSettings().showVoiceRequest() || ApiConfiguration.getDriverSettings().showCancelRequest() }),
        EMERGENCY(R.string.emergency, "https://support.helpdesk.example/hc/en-gb/articles/4418111947025", { ApiConfiguration.getDriverSettings().showEmergencyMenu() || ApiConfiguration.getDriverSettings().showEmergencyIcon() }),

        WORK_FILTER(
            R.string.work_filter, "https://support.helpdesk.example/hc/en-gb/articles/4418102929041", null
        ),
        JOB_PREVIEW(R.string.prebookings_title, "https://support.helpdesk.example/hc/en-gb/articles/4418121802129", {
            ApiConfiguration.getDriverSettings().showJobPreview()
        }),
        /**
         * Always disabled: never returned as new, and every isEnabled call on it removes it from
         * both seen-sets.
         */
        PAYPAL(
            R.string.paypal,
            "https://support.helpdesk.example/hc/en-gb/articles/4418137455121",
            { false }),
        SUMUP(
            R.string.sum_up,
            "https://support.helpdesk.example/hc/en-gb/articles/4418130140945",
            { Configuration.isUsingSumUp() }),

        // Settings
        GENERAL(R.string.general, "https://support.helpdesk.example/hc/en-gb/categories/4417830666257", null),
        ZONE_FILTERING(R.string.zone_filtering, "https://support.helpdesk.example/hc/en-gb/articles/4417874035345", null),
        SETTINGS(R.string.settings, "https://support.helpdesk.example/hc/en-gb/articles/4418113414673", null),
        LIMIT_CAPABILITIES(R.string.limit_capabilities, "https://support.helpdesk.example/hc/en-gb/articles/4418099757073", { ApiConfiguration.getDriverSettings().showLimitCapabilities() }),
        DRIVER_DOCUMENTS(R.string.driver_documents, "https://support.helpdesk.example/hc/en-gb/articles/4418131138321", { true }),
        /**
         * Follows the driver's current prebook mode, so isEnabled clears its seen entries while
         * the mode is off, and the topic can be announced again once the mode is back on.
         */
        PRE_BOOK_MODE(R.string.prebook_mode, "https://support.helpdesk.example/hc/en-gb/articles/4418121802129", { ApiConfiguration.getDriverSettings().isInPrebookMode }),
        ;

        /**
         * Declared in the enum body, so each constant holds its own Gson instance.
         */
        private val gson = Gson()
        /**
         * Each save reads the whole stored set, seeding it if absent, adds this topic and rewrites
         * the JSON.
         */
        fun saveHelpViewedSetting() = updateSettings(SETTING_HELP_VIEWED, true)
        /**
         * On the first read the set is seeded, so any topic that is enabled at that time reports
         * true here without ever being saved.
         */
        fun getHelpViewedSetting() = getSettings(SETTING_HELP_VIEWED).contains(this)
        fun saveFeatureViewedSetting() = updateSettings(SETTING_FEATURE_VIEWED, true)
        /**
         * Parsed as (enabled?.isEnabled() ?: false) && !viewed, because the elvis operator binds
         * tighter than &&; the stored set is read only when the predicate returns true.
         */
        fun showNewFeature() = enabled?.isEnabled() ?: false && !getFeatureViewedSetting()
        /**
         * When the predicate returns false, this drops the topic from both seen-sets before
         * returning false, and the predicate is evaluated a second time for the result; topics
         * without a predicate return true and keep their state.
         */
        fun isEnabled(): Boolean {
            enabled?.let {
                if (!it.isEnabled()) {
                    clearSettings()
                }
            }
            return enabled?.isEnabled() ?: true
        }

        /**
         * Two separate read-modify-write cycles, one per key, and each may seed its set first.
         */
        private fun clearSettings() {
            updateSettings(SETTING_HELP_VIEWED, false)
            updateSettings(SETTING_FEATURE_VIEWED, false)
        }

        private fun getFeatureViewedSetting() =
            getSettings(SETTING_FEATURE_VIEWED).contains(this)

        // Without a stored value, all currently enabled features count as already seen
        private fun getSettings(setting: String): EnumSet<Settings> {
            val result = SettingsController.getString(setting)
            return if (result.isNullOrEmpty()) {
                val enabledFeatures = getEnabledFeatures()
                // Persisting the seed fixes the baseline: topics that become enabled later are
                // missing from it and can therefore be reported as new.
                SettingsController.setString(setting, gson.toJson(enabledFeatures))
                enabledFeatures
            } else {
                // The TypeToken carries the generic EnumSet<Settings> type, so Gson rebuilds a set
                // of enum constants rather than a list of strings.
                gson.fromJson(result, object : TypeToken<EnumSet<Settings>>() {}.type)
            }
        }

        /**
         * Works on a fresh set from getSettings each time, so adding a member that is already
         * present, or removing an absent one, still rewrites the same JSON.
         */
        private fun updateSettings(setting: String, viewed: Boolean) {
            getSettings(setting).also {
                if (viewed) it.add(this)
                else it.remove(this)
            }.also {
                SettingsController.setString(setting, gson.toJson(it))
            }
        }
    }
}

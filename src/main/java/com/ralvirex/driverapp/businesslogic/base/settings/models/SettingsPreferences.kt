package com.ralvirex.driverapp.businesslogic.base.settings.models

/**
 * Each value string is the key used, and it often differs from the constant name. Changing a value
 * means anything stored under the old key is no longer read.
 */
enum class SettingsPreferences(val value: String) {
    APP_VOLUME("app_volume"),
    TEXT_TO_SPEECH("text_to_speech"),
    SPEAKER_PHONE("speaker_phone_pref"),
    BIOMETRICS_ENABLED("use_bio_key"),
    APP_THEME("appTheme"),
    APP_ORIENTATION("appOrientation"),
    APP_VERSION("app_version"),
    SERVICE_VERSION("service_version"),
    DEVICE_SETTINGS_CATEGORY("device_settings"),
    BID_SORT_ORDER("BID_SORT_ORDER"),
    BID_FILTERS("BID_FILTERS"),
    DEV_MODE("DEV_MODE"),
    INITIAL_JOB_VIEW("initial_job_view_pref"),
    INITIAL_OFFER_VIEW("initial_offer_view_pref"),
    ZONE_SOUND("zone_sound"),
    SIMULATE_MODE("simulate_mode"),
    DISTANCE_SHOW("distance_show"),
    BID_ALERT("BID_ALERT"),
    SHOW_DRIVER_INCENTIVES("SHOW_DRIVER_INCENTIVES"),
    EMAIL_LOGIN("EMAIL_LOGIN"),
    RECEIPT_TEMPLATE_ID("ReceiptTemplateId"),
    USED_LOGIN("USED_LOGIN"),
    /**
     * The key is "STORED_JOB", not "STORED_BOOKING".
     */
    STORED_BOOKING("STORED_JOB"),
    ORDERED_PAGES("ORDERED_PAGES"),
    HAS_ACCEPTED_GDPR_DATA_VIA_PATCH("hasCheckedGDPRViaPatch"),
    DISCLAIMER_ACCEPTED("DisclaimerAccepted"),
    CURRENT_LOGO_ID("CurrentLogoId"),
    SYSTEM_VERSION("SYSTEM_VERSION"),
    MINIMUM_VERSION("MINIMUM_VERSION"),
    LOGIN_KEY_NAME("login_key_name"),
    LAST_PAGE_KEY("last_page"),
    USE_VOICE_TO_ACTION("use_voice_to_action"),
    SHOW_VOICE_INTRO("SHOW_VOICE_INTRO"),
    IGNORED_BIDS("IGNORED_BIDS"),
    THUMB_IMAGE_STRING("thumbImagesString"),
    SHOWN_INTRO("SHOWN_INTRO"),
    SHOWN_INSTAPAY("SHOWN_INSTAPAY"),
    SHOWN_INTRO_IN_MENU("SHOWN_INTRO_IN_MENU"),
    CLOVER_DEVICE_ID("cloverDeviceId"),
    CLOVER_DEVICE_LIST("cloverDeviceList"),
    INSTA_PAY_DETAILS("INSTA_PAY_DETAILS"),
    APP_TO_FRONT_ON_BID("app_to_front_on_bid"),
    DRIVER_ID("driverId"),
    SHOW_FEATURE_INTRO("SHOW_FEATURE_INTRO"),
    FULL_SCREEN_METER("fullScreenMeter"),
    SCREEN_BRIGHTNESS("screen_brightness"),
    REQUIRED_VERSION("REQUIRED_VERSION"),
    STORE_VERSION("STORE_VERSION")
}

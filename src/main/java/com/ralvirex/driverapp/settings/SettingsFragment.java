/*
 * Builds and runs the device settings screen. It inflates a preference XML, fills summaries from
 * stored preferences and app-wide configuration, and removes entries that don't apply to the
 * device, language, web API version, build or login state. It also wires click handlers for
 * biometrics, voice commands, updates, the privacy policy, Bluetooth pairing and a drag-to-reorder
 * dialog. While resumed it listens to the shared preferences store, so a change made in any entry
 * refreshes summaries or applies side effects, mainly writing screen brightness into system
 * settings. A brightness that can't be written yet, because the write-settings permission is
 * missing, is parked in brightnessToApply, kept across recreation, and then applied or dropped on
 * the next resume or change.
 */
package com.ralvirex.driverapp.settings;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.speech.SpeechRecognizer;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.biometric.BiometricManager;
import androidx.core.content.ContextCompat;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.customview.DialogCustomViewExtKt;
import com.ralvirex.driverapp.R;
import com.ralvirex.driverapp.controllers.AnalyticsController;
import com.ralvirex.driverapp.controllers.SoundController;
import com.ralvirex.driverapp.controllers.ZoneFilterController;
import com.ralvirex.driverapp.interfaces.AnalyticsScreenReporter;
import com.ralvirex.driverapp.services.CryptographyController;
import com.ralvirex.driverapp.businesslogic.base.settings.models.SettingsPreferences;
import com.ralvirex.driverapp.businesslogic.base.utils.ApiConfiguration;
import com.ralvirex.driverapp.businesslogic.base.utils.DriverSettings;
import com.ralvirex.driverapp.settings.preference.SeekBarPreference;
import com.ralvirex.driverapp.splashscreen.SplashActivity;
import com.ralvirex.driverapp.util.Configuration;
import com.ralvirex.driverapp.util.DataStore;
import com.ralvirex.driverapp.util.UtilMethods;
import com.ralvirex.driverapp.view.draganddrop.adapter.MyAdapterRecyclerView;
import com.ralvirex.driverapp.view.draganddrop.adapter.MyItemTouchHelperCallback;
import com.ralvirex.driverapp.view.draganddrop.interfaces.CallbackItemTouch;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import kotlin.jvm.functions.Function0;

import net.xpece.android.support.preference.CheckBoxPreference;

import org.koin.java.KoinJavaComponent;

public class SettingsFragment extends BasePreferenceFragment implements
      SharedPreferences.OnSharedPreferenceChangeListener, AnalyticsScreenReporter {

    /**
     * Bundle key under which a pending brightness survives recreation; it is written in
     * onSaveInstanceState only when a value is pending and read at the start of
     * onCreatePreferences2.
     */
    private static final String BRIGHTNESS_TO_APPLY = "BRIGHTNESS_TO_APPLY";

    /**
     * Counts taps on the service version entry; it is reset to zero on each preference build and
     * again whenever it reaches 15.
     */
    private int appVersionCount = 0;
    /**
     * Cached copy of the stored developer-mode flag, read once per build; it decides whether the
     * simulate-mode entry stays and which branch the 15-tap handler takes.
     */
    private boolean devMode;
    /**
     * Brightness chosen while the system write permission was missing; null means nothing is
     * pending. It is set only in the brightness branch of onSharedPreferenceChanged and cleared
     * when applied, skipped, or found still unwritable on resume.
     */
    private Integer brightnessToApply = null;
    /**
     * Adapter of the dialog opened last; both the drag callback and the OK handler read its data,
     * so they act on the list shown in that same dialog.
     */
    private MyAdapterRecyclerView myAdapterRecyclerView;
    /**
     * Registered as a field initializer because activity-result launchers must be registered
     * before the fragment starts; launching it asks for one permission and hands the boolean
     * answer to onMicPermissionResult.
     */
    private final ActivityResultLauncher<String> activityResultLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.RequestPermission(), isGranted -> onMicPermissionResult(isGranted));

    /**
     * Restores any pending brightness, inflates the device preference XML, then configures each
     * entry in turn; most lookups assume their key exists in the XML, and entries removed here
     * stay gone until the next build.
     */
    @Override
    public void onCreatePreferences2(Bundle savedInstanceState, String rootKey) {
        // The key is present only if a value was pending at save time, so an absent key leaves
        // brightnessToApply null.
        if (savedInstanceState != null && savedInstanceState.containsKey(BRIGHTNESS_TO_APPLY)) {
            brightnessToApply = savedInstanceState.getInt(BRIGHTNESS_TO_APPLY);
        }

        SharedPreferences prefs = DataStore.getPreferences();

        // Defaults to false, so a device with nothing stored starts outside developer mode.
        devMode = prefs.getBoolean(SettingsPreferences.DEV_MODE.getValue(), false);

        addPreferencesFromResource(R.xml.fragment_device_preference);
        final PreferenceCategory deviceSettings =
                findPreference(
                        SettingsPreferences.DEVICE_SETTINGS_CATEGORY.getValue());

        // Starts the tap count fresh so taps from an earlier build don't carry over.
        appVersionCount = 0;
        Preference preferenceAppVersion = findPreference(SettingsPreferences.APP_VERSION.getValue());
        preferenceAppVersion.setSummary("2.24.13C");

        String tts = SettingsPreferences.TEXT_TO_SPEECH.getValue();
        CheckBoxPreference TTSCheckBox = findPreference(tts);
        // With nothing stored the default is false, so the box shows unchecked.
        TTSCheckBox.setChecked(DataStore.getPreferences().getBoolean(tts, false));

        String bidAlert = SettingsPreferences.BID_ALERT.getValue();
        CheckBoxPreference bidAlertCheckBox = findPreference(bidAlert);
        // When no choice is stored, the box follows the configured bid beep flag.
        bidAlertCheckBox.setChecked(DataStore.getPreferences().getBoolean(bidAlert, ApiConfiguration.enableBidBeep));

        // True only when strong-class biometrics can be used right now; it serves solely as the
        // default for the checkbox when nothing is stored.
        boolean localAuthentication = BiometricManager.from(requireActivity()).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG) == BiometricManager.BIOMETRIC_SUCCESS;
        CheckBoxPreference localAuthenticationCheckBox = findPreference("use_bio_key");
        // The biometric entry is offered only once a login has been recorded; otherwise it is
        // removed from the category.
        if (DataStore.getPreferences().getBoolean("USED_LOGIN", false)) {
            localAuthenticationCheckBox.setChecked(DataStore.getPreferences().getBoolean("use_bio_key", localAuthentication));
            // The checkbox has already toggled when this runs, so isChecked gives the new state;
            // returning true marks the click as handled.
            localAuthenticationCheckBox.setOnPreferenceClickListener(preference -> {
                if (localAuthenticationCheckBox.isChecked())
                    AnalyticsController.getInstance().logAction(SettingsFragment.this, "BiometricsOn");
                else {
                    // Turning biometrics off removes both the encrypted login password held in
                    // private shared preferences and the secret key stored under the same alias.
                    CryptographyController cryptographyController = KoinJavaComponent.get(CryptographyController.class);
                    cryptographyController.deleteCipherTextWrapperFromSharedPrefs(getContext(), "login_key_password", Context.MODE_PRIVATE, "login_key_password");
                    cryptographyController.removeSecretKey("login_key_password");
                    AnalyticsController.getInstance().logAction(SettingsFragment.this, "BiometricsOff");
                }

                return true;
            });
        } else {
            deviceSettings.removePreference(localAuthenticationCheckBox);
        }

        String acceptPreferenceKey = SettingsPreferences.USE_VOICE_TO_ACTION.getValue();
        CheckBoxPreference useVoiceToActionCheckBox = findPreference(acceptPreferenceKey);
        // Only the language code is compared, so any English region passes, for example en_GB
        // gives "en".
        boolean isEnglishLanguage = Locale.getDefault().getLanguage().equals(Locale.ENGLISH.getLanguage());
        // hide for non-English languages, when the new accept screen is off or speech recognition is unavailable
        if (!isEnglishLanguage || !ApiConfiguration.getDriverSettings().useNewAcceptScreen() || !SpeechRecognizer.isRecognitionAvailable(getContext())) {
            deviceSettings.removePreference(useVoiceToActionCheckBox);
        } else {
            //default value is 'false'
            useVoiceToActionCheckBox.setChecked(DataStore.getPreferences().getBoolean(acceptPreferenceKey, false));
            // The checkbox toggles itself before this runs, so isChecked reports the new state for
            // both the analytics event and the permission check.
            useVoiceToActionCheckBox.setOnPreferenceClickListener(preference -> {
                CheckBoxPreference checkBoxPreference = (CheckBoxPreference) preference;
                if (checkBoxPreference.isChecked())
                    AnalyticsController.getInstance().logAction(SettingsFragment.this, "VoiceCommandsOn");
                else
                    AnalyticsController.getInstance().logAction(SettingsFragment.this, "VoiceCommandsOff");
                // The microphone is requested only when switching on without the permission; the
                // result handler then stores the grant outcome, so a denial unticks the box again.
                if (checkBoxPreference.isChecked() && ContextCompat.checkSelfPermission(
                        requireContext(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    activityResultLauncher.launch(Manifest.permission.RECORD_AUDIO);
                }
                return true;
            });
        }

        CheckBoxPreference distanceShow = findPreference(SettingsPreferences.DISTANCE_SHOW.getValue());
        // Shows the controller's current value rather than the stored key; later changes to this
        // key reach the controller through onSharedPreferenceChanged.
        distanceShow.setChecked(ZoneFilterController.getShowDistance());

        final Preference preferenceServiceVersion =
                findPreference(SettingsPreferences.SERVICE_VERSION.getValue());
        preferenceServiceVersion.setSummary(Configuration.serviceVersion);
        preferenceServiceVersion.setOnPreferenceClickListener(
                new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // Every tap counts; for example taps 1 to 14 do nothing, and the 15th
                        // resets the count to 0 and acts.
                        SettingsFragment.this.appVersionCount++;

                        if (SettingsFragment.this.appVersionCount >= 15) {
                            SettingsFragment.this.appVersionCount = 0;

                            // Outside developer mode the 15th tap opens a code dialog;
                            // commitAllowingStateLoss lets the transaction go ahead even after
                            // state has been saved.
                            if (!devMode) {
                                getFragmentManager().beginTransaction().add(new DemoCodeDialogFragment(), "DemoCodeDialogFragment")
                                        .commitAllowingStateLoss();
                            } else {
                                // In developer mode the flag is turned off, persisted, and the
                                // activity is recreated so the screen is rebuilt without the
                                // developer entries.
                                devMode = false;
                                prefs.edit().putBoolean(SettingsPreferences.DEV_MODE.getValue(), devMode).apply();
                                Toast.makeText(getActivity(), "Developer mode: disabled", Toast.LENGTH_LONG).show();
                                getActivity().recreate();
                            }
                        }
                        return true;
                    }
                });

        // Seeds the brightness slider from the current system brightness; onResume does the same
        // whenever nothing is pending.
        resetBrightnessToScreen();


        final Preference preferenceGhostVersion = findPreference(SettingsPreferences.GHOST_VERSION.getValue());
        // The entry stays only for a non-null, non-empty value.
        if (ApiConfiguration.INSTANCE.getGhostVersion() != null && !ApiConfiguration.INSTANCE.getGhostVersion().isEmpty())
            preferenceGhostVersion.setSummary(ApiConfiguration.INSTANCE.getGhostVersion());
        else
            deviceSettings.removePreference(preferenceGhostVersion);

        findPreference(
                        SettingsPreferences.MDT_ID.getValue())
                .setSummary(String.valueOf(ApiConfiguration.mdtId));
        findPreference(
                        SettingsPreferences.DEVICE_ID.getValue())
                .setSummary(String.valueOf(ApiConfiguration.terminalUniqueId));

        Preference phoneIdPreference = findPreference(
                SettingsPreferences.PHONE_ID.getValue());
        phoneIdPreference.setSummary(Configuration.imei);
        TelephonyManager telephonyManager = (TelephonyManager) getActivity()
                .getSystemService(Context.TELEPHONY_SERVICE);
        // The title depends on the radio type; any other type keeps the title from the XML.
        switch (telephonyManager.getPhoneType()) {
            case TelephonyManager.PHONE_TYPE_CDMA:
                phoneIdPreference.setTitle("MEID ID");
                break;

            case TelephonyManager.PHONE_TYPE_GSM:
                phoneIdPreference.setTitle("IMEI ID");
                break;

            default:
                break;
        }

        // These summary helpers also run on every resume, so they must tolerate entries that an
        // earlier run has already removed.
        setThemeSummary();
        setSpeakerSummary();
        setJobViewSummary();
        setOfferViewSummary();

        final Preference preferencePrivacyPolicy = findPreference(SettingsPreferences.PRIVACY_POLICY.getValue());
        preferencePrivacyPolicy.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The URL comes from a string resource with the company id as its format argument;
                // a failure to launch, such as no app handling the view intent, is reported to
                // Crashlytics instead of crashing.
                try {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(getString(R.string.privacy_policy_url, ApiConfiguration.getDriverSettings().getCompanyId())));
                    startActivity(i);
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
                return true;
            }
        });

        //Opening of Bluetooth Manager
        findPreference(SettingsPreferences.PAIR_BLUETOOTH.getValue()).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                getSettingsActivity().openBluetoothManagement();
                return true;
            }
        });

        final Preference preferenceUpdateApp =
                findPreference(SettingsPreferences.UPDATE_APP.getValue());
        // The update entry stays only when compareVersions returns true for the current and system
        // versions.
        if (UtilMethods.compareVersions(DataStore.getCurrentVersion(), DataStore.getSystemVersion())) {
            preferenceUpdateApp.setSummary(R.string.settings_update_available);
            preferenceUpdateApp.setOnPreferenceClickListener(
                    preference -> {
                        // Builds not installed from a store restart through the splash activity
                        // with an extra asking it to install the update, and this activity is
                        // finished; store builds open the store listing instead.
                        if (UtilMethods.isNotFromStore()) {
                            preference.setSummary(R.string.settings_update_installing);

                            Intent splashIntent = new Intent(getActivity(), SplashActivity.class);
                            splashIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            splashIntent.putExtra("INSTALL_APK_UPDATE", true);
                            startActivity(splashIntent);
                            getActivity().finish();
                        } else {
                            UtilMethods.openAppStore(getContext());
                        }

                        return true;
                    });
        } else {
            deviceSettings.removePreference(preferenceUpdateApp);
        }

        Preference preferenceOrderCapabilities = findPreference(
                SettingsPreferences.ORDER_CAPABILITIES.getValue());
        // Reordering is offered only for web API versions 29 through 65 inclusive; for example
        // version 66 removes the entry.
        if (ApiConfiguration.webApiVersion >= 29 && ApiConfiguration.webApiVersion < 66) {
            preferenceOrderCapabilities.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    openOrderDialog();
                    return true;
                }
            });
        } else {
            deviceSettings.removePreference(preferenceOrderCapabilities);
        }

        // The simulate-mode entry exists only in developer mode.
        if (!devMode) {
            deviceSettings.removePreference(findPreference(SettingsPreferences.SIMULATE_MODE.getValue()));
        }

        final Preference preferenceActiveUrl =
                findPreference(SettingsPreferences.ACTIVE_URL.getValue());

        // A null web address shows the no-connection text instead.
        if (ApiConfiguration.getWebAddress() != null) {
            preferenceActiveUrl.setSummary(ApiConfiguration.getWebAddress().toString());
        } else {
            preferenceActiveUrl.setSummary(R.string.no_connection);
        }
    }

    /**
     * Shows a dialog whose rows can be dragged into a new order; dragging changes only the
     * adapter's data, and nothing is stored until OK is pressed.
     */
    private void openOrderDialog() {
        View customView = LayoutInflater.from(getContext()).inflate(R.layout.capabilities_order_layout, null, false);
        RecyclerView recyclerView = customView.findViewById(R.id.recyclerView);

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        myAdapterRecyclerView = new MyAdapterRecyclerView(ZoneFilterController.getOrderedBroadcastPages(), getContext());
        recyclerView.setAdapter(myAdapterRecyclerView);
        ItemTouchHelper.Callback callback =
                new MyItemTouchHelperCallback(new CallbackItemTouch() {
                    @Override
                    public void itemTouchOnMove(int oldPosition, int newPosition) {
                        // Swaps the two positions in the adapter's data and reports the move, so
                        // the list and the view stay in step during the drag.
                        Collections.swap(myAdapterRecyclerView.getData(), oldPosition, newPosition);
                        myAdapterRecyclerView.notifyItemMoved(oldPosition, newPosition);
                    }

                    @Override
                    public void onMovement(boolean inAction, RecyclerView.ViewHolder myViewHolder) {
                    }
                });
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(recyclerView);


        MaterialDialog materialDialog = UtilMethods.makeDialog(getActivity());
        materialDialog.title(R.string.order_capabilities_title, null);
        DialogCustomViewExtKt.customView(materialDialog,
                null,
                customView,
                false,
                false,
                false,
                false);
        materialDialog.positiveButton(R.string.ok, null, materialDialog1 -> {
            // On OK, the loop picks out the default page, keeping the last one if several match,
            // and the list is then rebuilt in adapter order with that page appended. For example,
            // adapter order B, A with default page D is stored as B, A, D.
            List<DriverSettings.Page> list = ZoneFilterController.getOrderedBroadcastPages();
            DriverSettings.Page defaultPage = null;
            for (DriverSettings.Page page : list) {
                if (page.isDefaultPage()) {
                    defaultPage = page;
                }
            }

            list.clear();
            list.addAll(myAdapterRecyclerView.getData());

            if (defaultPage != null)
                list.add(defaultPage);
            ZoneFilterController.setOrderedBroadcastPages(list);
            return null;
        });

        // Cancel has no handler, so the dragged order is simply dropped.
        materialDialog.negativeButton(R.string.cancel, null, null);
        UtilMethods.showDialog(materialDialog);
    }

    @Override
    public void onResume() {
        super.onResume();

        getBaseActivity().getSupportToolBar().setTitle(R.string.settings);

        // Registered on resume and removed on pause, so changes are handled only while the screen
        // is in front.
        DataStore.getPreferences().registerOnSharedPreferenceChangeListener(this);

        // With nothing pending, the slider is re-read from the system; on API 23 and up, a pending
        // value is dropped if the write permission is still absent; otherwise the pending value
        // goes back onto the slider.
        if (brightnessToApply == null) {
            resetBrightnessToScreen();
        } else if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && !Settings.System.canWrite(getContext())) {
            brightnessToApply = null;
        } else {
            SeekBarPreference preference = findPreference(
                    SettingsPreferences.SCREEN_BRIGHTNESS.getValue());
            preference.setProgress(brightnessToApply);
        }

        setThemeSummary();
        setSpeakerSummary();
        setJobViewSummary();
        setOfferViewSummary();
    }

    /**
     * Maps the stored value to its label, defaulting to the first option; a value that matches
     * none of the three leaves the summary as it was.
     */
    private void setSpeakerSummary() {
        Preference speakerPhonePreference = findPreference(
                SettingsPreferences.SPEAKER_PHONE.getValue());
        String selectedSpeaker = DataStore.getPreferences().getString(
                SettingsPreferences.SPEAKER_PHONE.getValue(),
                getString(R.string.speaker_phone_pref_1_value));

        if (selectedSpeaker.equals(getString(R.string.speaker_phone_pref_1_value))) {
            speakerPhonePreference.setSummary(getString(R.string.speaker_phone_pref_1));
        } else if (selectedSpeaker.equals(getString(R.string.speaker_phone_pref_2_value))) {
            speakerPhonePreference.setSummary(getString(R.string.speaker_phone_pref_2));
        } else if (selectedSpeaker.equals(getString(R.string.speaker_phone_pref_3_value))) {
            speakerPhonePreference.setSummary(getString(R.string.speaker_phone_pref_3));
        }
    }

    private void setJobViewSummary() {
        Preference initialJobViewPreference = findPreference(SettingsPreferences.INITIAL_JOB_VIEW.getValue());

        // The entry can already be gone, removed by an earlier call during the build, a resume or
        // a change, in which case findPreference returns null and nothing is done.
        if (initialJobViewPreference != null) {
            // Without maps the entry is removed instead of given a summary.
            if (Configuration.isNoneMaps()) {
                PreferenceCategory deviceSettings = (PreferenceCategory)
                        findPreference(SettingsPreferences.DEVICE_SETTINGS_CATEGORY.getValue());
                deviceSettings.removePreference(initialJobViewPreference);
            } else {
                String initialJobViewPreferenceValue = DataStore.getPreferences().getString(
                        SettingsPreferences.INITIAL_JOB_VIEW.getValue(),
                        getString(R.string.initial_job_view_pref_1_value));

                if (initialJobViewPreferenceValue.equals(getString(R.string.initial_job_view_pref_1_value))) {
                    initialJobViewPreference.setSummary(getString(R.string.initial_job_view_pref_1));
                } else if (initialJobViewPreferenceValue.equals(getString(R.string.initial_job_view_pref_2_value))) {
                    initialJobViewPreference.setSummary(getString(R.string.initial_job_view_pref_2));
                }
            }
        }
    }

    private void setOfferViewSummary() {
        Preference initialJobViewPreference = findPreference(SettingsPreferences.INITIAL_OFFER_VIEW.getValue());

        if (initialJobViewPreference != null) {

            // Besides the no-maps case, the entry is also removed when the new accept screen is
            // off.
            if (Configuration.isNoneMaps() || !ApiConfiguration.getDriverSettings().useNewAcceptScreen()) {
                PreferenceCategory deviceSettings = (PreferenceCategory)
                        findPreference(SettingsPreferences.DEVICE_SETTINGS_CATEGORY.getValue());
                deviceSettings.removePreference(initialJobViewPreference);
            } else {
                String initialJobViewPreferenceValue = DataStore.getPreferences().getString(
                        SettingsPreferences.INITIAL_OFFER_VIEW.getValue(),
                        getString(R.string.initial_job_view_pref_1_value));

                // A stored value matching neither offer option leaves the summary unchanged.
                if (initialJobViewPreferenceValue.equals(getString(R.string.initial_offer_view_pref_1_value))) {
                    initialJobViewPreference.setSummary(getString(R.string.initial_offer_view_pref_1));
                } else if (initialJobViewPreferenceValue.equals(getString(R.string.initial_offer_view_pref_2_value))) {
                    initialJobViewPreference.setSummary(getString(R.string.initial_offer_view_pref_2));
                }
            }
        }
    }

    private void setThemeSummary() {
        String autoTheme;
        // The fallback label depends on the API level: below Android 10 (Q) it is the auto theme
        // text, otherwise the system theme text.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            autoTheme = getString(R.string.auto_theme);
        } else {
            autoTheme = getString(R.string.system_theme);
        }

        String selectedTheme = DataStore.getPreferences().getString(SettingsPreferences.APP_THEME.getValue(), autoTheme);
        Preference themePreference = findPreference(SettingsPreferences.APP_THEME.getValue());
        // The matching label is formatted into the theme_selected string; if nothing matches, the
        // summary is left as it was.
        if (selectedTheme.equals(getString(R.string.auto_theme_value))) {
            themePreference.setSummary(getString(R.string.theme_selected, getString(R.string.auto_theme)));
        } else if (selectedTheme.equals(getString(R.string.light_theme_value))) {
            themePreference.setSummary(getString(R.string.theme_selected, getString(R.string.light_theme)));
        } else if (selectedTheme.equals(getString(R.string.dark_theme_value))) {
            themePreference.setSummary(getString(R.string.theme_selected, getString(R.string.dark_theme)));
        } else if (selectedTheme.equals(getString(R.string.system_theme_value))) {
            themePreference.setSummary(getString(R.string.theme_selected, getString(R.string.system_theme)));
        }
    }

    @Override
    public void onPause() {
        // Unregistering before super.onPause keeps change events from arriving while the fragment
        // is pausing.
        DataStore.getPreferences().unregisterOnSharedPreferenceChangeListener(this);

        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Clears the slider preference's static cache once the fragment is gone.
        SeekBarPreference.clearCache();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Written only when a value is pending, matching the containsKey check on restore.
        if (brightnessToApply != null) {
            savedInstanceState.putInt(BRIGHTNESS_TO_APPLY, brightnessToApply);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Can be null for keys with no entry on screen; only the instanceof checks below use it,
        // and those fail for null.
        Preference connectionPref = findPreference(key);

        if (SettingsPreferences.SPEAKER_PHONE.getValue().equals(key)) {
            setSpeakerSummary();
        } else if (SettingsPreferences.INITIAL_JOB_VIEW.getValue().equals(key)) {
            setJobViewSummary();
        } else if (SettingsPreferences.INITIAL_OFFER_VIEW.getValue().equals(key)) {
            setOfferViewSummary();
        } else if (SettingsPreferences.DISTANCE_SHOW.getValue().equals(key)) {
            // Toggles rather than sets, so each change event for this key flips the controller
            // once.
            ZoneFilterController.toggleShowDistance();
        } else if (SettingsPreferences.APP_THEME.getValue().equals(key)) {
            // The activity is recreated so the newly chosen theme takes effect.
            getActivity().recreate();
        } else if (connectionPref instanceof EditTextPreference) {
            // Text entries show their current text as the summary.
            connectionPref.setSummary(((EditTextPreference) connectionPref).getText());
        } else if (connectionPref instanceof SeekBarPreference) {
            if (SettingsPreferences.APP_VOLUME.getValue().equals(key)) {
                SeekBarPreference appVolumePref = (SeekBarPreference) connectionPref;
                // The sample sound plays only above zero, so moving the slider to zero makes no
                // sound.
                if (appVolumePref.getProgress() > 0) {
                    SoundController.playSound(SoundController.SoundType.APP_VOLUME_CHANGE);
                }
            } else if (SettingsPreferences.SCREEN_BRIGHTNESS.getValue().equals(key)) {
                SeekBarPreference brightnessPref = (SeekBarPreference) connectionPref;
                int targetValue = brightnessPref.getProgress();

                // On API 23 and up without write permission, the first change parks the value,
                // resets the slider to the real brightness and shows a dialog; further changes are
                // ignored while a value is pending or after skipSystemWrite has been set.
                if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && !Settings.System.canWrite(getContext())) {
                    if (!Configuration.skipSystemWrite && brightnessToApply == null) {
                        brightnessToApply = targetValue;

                        // Writing the system value back to the stored key can fire this listener
                        // again; since a value is now pending, that call shows no second dialog.
                        resetBrightnessToScreen();

                        MaterialDialog dialog = UtilMethods.makeDialog(getActivity());
                        dialog.title(R.string.system_permission_required_title, null);
                        dialog.message(R.string.system_permission_required_message, null, null);
                        dialog.cancelable(false);
                        dialog.cancelOnTouchOutside(false);
                        dialog.positiveButton(R.string.system_permission, null, dialog1 -> {
                            // Opens the system page where this package can be granted permission
                            // to write settings.
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse(String.format("package:%s", getContext().getPackageName())));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            try {
                                startActivity(intent);
                            } catch (ActivityNotFoundException ex) {
                                FirebaseCrashlytics.getInstance().recordException(ex);
                                Toast.makeText(getContext(), R.string.can_not_open_settings, Toast.LENGTH_SHORT).show();
                                Configuration.skipSystemWrite = true;
                            }
                            return null;
                        });
                        // Skip drops the pending value; the slider already shows the system
                        // brightness.
                        dialog.negativeButton(R.string.skip, null, dialog2 -> {
                            brightnessToApply = null;
                            return null;
                        });
                        UtilMethods.showDialog(dialog);
                    }
                } else {
                    ContentResolver cResolver = getContext().getContentResolver();
                    // Brightness mode is switched to manual first so the level written next is
                    // used instead of adaptive brightness.
                    Settings.System.putInt(cResolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);

                    // A pending value takes priority over the slider position.
                    if (brightnessToApply != null) {
                        targetValue = brightnessToApply;
                    } else {
                        targetValue = brightnessPref.getProgress();
                    }

                    // Floors the level at 10; for example a slider value of 3 is written as 10.
                    if (targetValue < 10)
                        targetValue = 10;

                    Settings.System.putInt(cResolver, Settings.System.SCREEN_BRIGHTNESS, targetValue);

                    Window window = ((Activity) getContext()).getWindow();
                    WindowManager.LayoutParams layoutParams = window.getAttributes();
                    // Window brightness is a fraction of 255, for example 128 gives about 0.502,
                    // and applies to this window at once.
                    layoutParams.screenBrightness = (targetValue / 255f);
                    window.setAttributes(layoutParams);

                    // The pending value is cleared once it has been applied.
                    brightnessToApply = null;
                }
            }
        }
    }

    /**
     * The stored voice flag follows the grant result, so a denial switches the feature off as well
     * as showing a toast.
     */
    private void onMicPermissionResult(boolean isGranted) {
        if (!isGranted) {
            Toast.makeText(requireContext(), R.string.mic_permission_denied, Toast.LENGTH_SHORT).show();
        }
        DataStore.getPreferences().edit()
                .putBoolean(SettingsPreferences.USE_VOICE_TO_ACTION.getValue(), isGranted)
                .apply();
        CheckBoxPreference useVoiceToActionCheckBox = findPreference(SettingsPreferences.USE_VOICE_TO_ACTION.getValue());
        // The entry may have been removed during the build, in which case only the stored value
        // changes.
        if (useVoiceToActionCheckBox != null) {
            useVoiceToActionCheckBox.setChecked(isGranted);
        }
    }


    /**
     * Copies the system brightness onto the slider and into the stored key. If the setting can't
     * be read, the slider is disabled, set to 0 and given a warning summary.
     */
    private void resetBrightnessToScreen() {
        String key = SettingsPreferences.SCREEN_BRIGHTNESS.getValue();
        final SeekBarPreference brightPref = findPreference(key);

        if (brightPref != null) {
            try {
                int brightness = Settings.System.getInt(getContext().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
                brightPref.setProgress(brightness);
                // Storing the value keeps the stored key equal to the system brightness that the
                // slider now shows.
                DataStore.getPreferences().edit().putInt(key, brightness).apply();
            } catch (Settings.SettingNotFoundException e) {
                FirebaseCrashlytics.getInstance().recordException(e);

                brightPref.setEnabled(false);
                brightPref.setProgress(0);
                brightPref.setSummary(R.string.screen_brightness_warning);
            }
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The list view is made not focusable.
        getListView().setFocusable(false);
    }

    @NonNull
    @Override
    public Function0<String> getScreenName() {
        // A fixed screen name is reported to analytics.
        return () -> "Settings";
    }

    @NonNull
    @Override
    public String getClassName() {
        // Uses the runtime class, so a subclass reports its own name.
        return this.getClass().getName();
    }
}

/*
 * Runs the app's startup as a state machine over the Stages enum. setStage records the requested
 * stage, draws it through SplashScreenFragment, and usually starts a request or shows a dialog
 * whose outcome later sets the next stage. Asynchronous results come back through the doAfter
 * callbacks of the service messenger, the web API, the file downloader and the APK patcher, and
 * each result is matched to its request by a stored UUID. The usual path runs disclaimer, device
 * permissions, service start, login or activation, status query, authentication, a chain of
 * downloads, then version and device checks, and ends by opening MainActivity. The stage, the
 * pending request UUIDs and the login inputs survive recreation through the saved instance state.
 */
package com.ralvirex.driverapp.splashscreen;

import android.Manifest;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.WhichButton;
import com.afollestad.materialdialogs.actions.DialogActionExtKt;
import com.afollestad.materialdialogs.customview.DialogCustomViewExtKt;
import com.afollestad.materialdialogs.internal.button.DialogActionButton;
import com.ralvirex.apkupdate.apkpatch.Install;
import com.ralvirex.apkupdate.apkpatch.PatchingApkTask;
import com.ralvirex.driverapp.BaseActivity;
import com.ralvirex.driverapp.MainActivity;
import com.ralvirex.driverapp.MainApplication;
import com.ralvirex.driverapp.R;
import com.ralvirex.driverapp.businesslogic.PlatformDetails;
import com.ralvirex.driverapp.businesslogic.SystemTimeExt;
import com.ralvirex.driverapp.businesslogic.auth.controllers.AuthenticationController;
import com.ralvirex.driverapp.businesslogic.base.models.AuthenticationResponse;
import com.ralvirex.driverapp.businesslogic.base.settings.controllers.SettingsController;
import com.ralvirex.driverapp.businesslogic.base.utils.ApiConfiguration;
import com.ralvirex.driverapp.businesslogic.base.utils.DriverSettings;
import com.ralvirex.driverapp.businesslogic.messages.controllers.DriverMessageController;
import com.ralvirex.driverapp.businesslogic.utils.ExtendedSharedFlow;
import com.ralvirex.driverapp.businesslogic.workfilters.controller.WorkFiltersController;
import com.ralvirex.driverapp.controllers.AnalyticsController;
import com.ralvirex.driverapp.controllers.LicencesController;
import com.ralvirex.driverapp.controllers.LocationController;
import com.ralvirex.driverapp.controllers.MessageController;
import com.ralvirex.driverapp.controllers.PasswordChangeController;
import com.ralvirex.driverapp.controllers.StatusController;
import com.ralvirex.driverapp.controllers.ZonesController;
import com.ralvirex.driverapp.data.ApkMasterManifest;
import com.ralvirex.driverapp.data.ApkVersionManifest;
import com.ralvirex.driverapp.data.GeoCoderFile;
import com.ralvirex.driverapp.fragment.gdpr.GdprDataFragment;
import com.ralvirex.driverapp.interfaces.GdprHost;
import com.ralvirex.driverapp.interrupt.ActivationDownloadFailedInterrupt;
import com.ralvirex.driverapp.interrupt.ActivationInUseInterrupt;
import com.ralvirex.driverapp.interrupt.AuthorisationInterrupt;
import com.ralvirex.driverapp.interrupt.AzureConnectionRetryInterrupt;
import com.ralvirex.driverapp.interrupt.BaseInterrupt;
import com.ralvirex.driverapp.interrupt.CreateAccountInterrupt;
import com.ralvirex.driverapp.interrupt.InactiveAccountInterrupt;
import com.ralvirex.driverapp.interrupt.RetryInterrupt;
import com.ralvirex.driverapp.interrupt.WebAPIConnectionRetryInterrupt;
import com.ralvirex.driverapp.interrupt.WrongTerminalInterrupt;
import com.ralvirex.driverapp.services.GetDriverDocuments;
import com.ralvirex.driverapp.services.WebAPIConnection;
import com.ralvirex.driverapp.util.RalvirexMessenger;
import com.ralvirex.driverapp.util.AzureConnection;
import com.ralvirex.driverapp.util.Configuration;
import com.ralvirex.driverapp.util.Connection;
import com.ralvirex.driverapp.util.DataStore;
import com.ralvirex.driverapp.util.DriverDetails;
import com.ralvirex.driverapp.util.Timer;
import com.ralvirex.driverapp.util.UtilMethods;
import com.ralvirex.driverapp.view.RotateLoading;
import com.ralvirex.driverapp.viewmodel.interfaces.RetryProvider;
import com.ralvirex.driverservice.RalvirexBluetoothDevice;
import com.ralvirex.driverservice.RalvirexInitState;
import com.ralvirex.driverservice.RalvirexStatus;
import com.ralvirex.driverservice.IRalvirexServiceObserver;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimerTask;
import java.util.UUID;

import kotlin.Unit;

import org.koin.java.KoinJavaComponent;

/**
 * Splash Screen activity that displays when the app is started or resumed from being terminated
 */
@SuppressWarnings({"deprecation"})
public class SplashActivity extends BaseActivity implements Connection.InitConnectionListener, RalvirexMessenger.CommandListener, WebAPIConnection.CommandListener, AzureConnection.CommandListener, StatusController.Listener, PatchingApkTask.CommandListener, GdprHost, RetryProvider {
    // Request code passed to ActivityCompat.requestPermissions; onRequestPermissionsResult ignores
    // any result that carries a different code.
    private static final int PERMISSIONS_REQUEST_CODE = 123;
    // Request code used when the permanently-denied permission dialog opens the app details
    // settings screen.
    private static final int APP_PERMISSIONS_RESULT_CODE = 1;
    private static final String TAG = "SplashActivity";
    // Name of the master APK manifest. Its revisions map is keyed by system version and selects
    // both the revision manifest to fetch next and the full APK to fall back to.
    private static final String MASTER_APK_MANIFEST = "drivercompanion_manifest_master.json";
    // Format for a revision manifest name, with %s filled by the system version from
    // SettingsController; a system version "X" gives drivercompanion_manifest_X.json.
    private static final String DRIVER_COMPANION_MANIFEST_FORMAT = "drivercompanion_manifest_%s.json";
    // Folder and file of the geocoding settings JSON that GeoDownloadStage downloads and that
    // doAfter parses into GeoCoderFile.
    private static final String GEOCODING_SETTINGS = "drivercompaniongeocodingsettings";
    private static final String GEOCODING_SETTINGS_FILE = "settings.json";
    private static final String VERSION_FILE = "version.json";
    private static final String VERSION_SETTINGS = "drivercompanion";
    // Remote folder names for APK patches, full APKs and APK manifests. Each is joined with a file
    // name in getFile, getAPK and getApkPatch to form the download address.
    private static final String DRIVER_COMPANION_APK_PATCH = "drivercompanionapkpatch";
    private static final String DRIVER_COMPANION_APK_FULL = "drivercompanionapkfull";
    private static final String DRIVER_COMPANION_APK_MANIFEST = "drivercompanionapkmanifest";

    /**
     * Fragment tag of the inactive account interrupt
     */
    public static final String LOGIN_INACTIVE_ACCOUNT_INTERRUPT = "LOGIN_INACTIVE_ACCOUNT_INTERRUPT";
    /**
     * Fragment tag of the wrong terminal interrupt
     */
    public static final String LOGIN_WRONG_TERMINAL_INTERRUPT = "LOGIN_WRONG_TERMINAL_INTERRUPT";
    /**
     * Fragment tag of the activation code in use interrupt
     */
    public static final String ACTIVATION_IN_USE_INTERRUPT = "ActivationInUseInterrupt";
    /**
     * Fragment tag of the activation download failed interrupt
     */
    public static final String ACTIVATION_DOWNLOAD_FAILED_INTERRUPT = "ActivationDownloadFailedInterrupt";
    /**
     * Fragment tag of the create account interrupt
     */
    public static final String CREATE_ACCOUNT_INTERRUPT = "CREATE_ACCOUNT_INTERRUPT";
    /**
     * Fragment tag of the authorisation interrupt
     */
    public static final String AUTHORISATION_INTERRUPT = "AUTHORISATION_INTERRUPT";
    /**
     * Intent extra telling the app to install a new version
     */
    public static final String INSTALL_APK_UPDATE = "INSTALL_APK_UPDATE";
    /**
     * Intent extra telling the startup to skip the disclaimer
     */
    public static final String SKIP_DISCLAIMER = "SKIP_DISCLAIMER";
    // Runtime permissions checked at startup, built once in the static block below according to
    // the platform version, and read by both getPermissions and handleRequiredPermissions.
    private static final String[] PERMISSIONS;
    // Keys of the saved instance state bundle. Each key pairs with one field that
    // onSaveInstanceState writes and onCreate reads back, so renaming a key on one side only loses
    // that value on recreation.
    private static final String PASSWORD_LOGIN = "PASSWORD_LOGIN";
    private static final String REPLACE_MDT_LOGIN = "REPLACE_MDT_LOGIN";
    private static final String ACTIVATE_LOGIN = "ACTIVATE_LOGIN";
    private static final String ACTIVATION_CODE = "ACTIVATION_CODE";
    private static final String USE_ACTIVATION_CODE = "USE_ACTIVATION_CODE";
    private static final String SPLASH_SCREEN_STAGE = "SPLASH_SCREEN_STAGE";
    private static final String USERNAME_LOGIN = "USERNAME_LOGIN";
    private static final String FAILED_STARTUP = "FAILED_STARTUP";
    private static final String IGNORE_AUTHORISATION = "IGNORE_AUTHORISATION";
    private static final String UUID_QUERY_STATUS = "UUID_QUERY_STATUS";
    private static final String UUID_AUTHENTICATE = "UUID_AUTHENTICATE";
    private static final String UUID_SETTINGS = "UUID_SETTINGS";
    private static final String UUID_RECEIPT = "UUID_RECEIPT";
    private static final String UUID_LOGO = "UUID_LOGO";
    private static final String UUID_VEHICLE_DETAILS = "UUID_VEHICLE_DETAILS";
    private static final String UUID_DRIVER_DETAILS = "UUID_DRIVER_DETAILS";
    private static final String UUID_DRIVER_MESSAGES = "UUID_DRIVER_MESSAGES";
    private static final String UUID_ZONES = "UUID_ZONES";
    private static final String UUID_CHARGING_AREAS = "UUID_CHARGING_AREAS";
    private static final String UUID_DISCLAIMER = "UUID_DISCLAIMER";
    private static final String UUID_USE_GEO_CODER_FILE = "UUID_USE_GEO_CODER_FILE";
    private static final String UUID_MASTER_APK_MANIFEST_FILE = "UUID_MASTER_APK_MANIFEST_FILE";
    private static final String UUID_REVISION_APK_MANIFEST_FILE = "UUID_REVISION_APK_MANIFEST_FILE";
    private static final String UUID_PATCH_APK = "UUID_PATCH_APK";
    private static final String UUID_APK = "UUID_APK";
    private static final String UUID_PATCHING_APK = "UUID_PATCHING_APK";
    private static final String UUID_CREATE_ACCOUNT = "UUID_CREATE_ACCOUNT";
    private static final String UUID_RESET_PASSWORD = "UUID_RESET_PASSWORD";
    private static final String UUID_AVAILABLE_CAPABILITIES = "UUID_AVAILABLE_CAPABILITIES";


    private static final String USER_EMAIL = "USER_EMAIL";
    private static final String ERROR_MESSAGE = "ERROR_MESSAGE";
    private static final String ERROR_LOGIN_MESSAGE = "ERROR_LOGIN_MESSAGE";

    private static final String PERMISSIONS_REQUIRED = "PERMISSIONS_REQUIRED";
    private static final String GRANT_RESULTS = "GRANT_RESULTS";
    private static final String ASK_BIOMETRICS = "askBiometrics";
    private static final String ATTEMPT_ACTIVATION = "ATTEMPT_ACTIVATION";
    // Fragment tags. setStage and every callback find the splash fragment by SPLASH_SCREEN_TAG, so
    // it must match the tag used when the fragment is added in setUpFragment and onAccepted.
    private static final String SPLASH_SCREEN_TAG = "splashScreenFragment";
    private static final String GDPR_SCREEN_TAG = "GdprDataFragment";

    static {
        // Collected in a list so that entries can be chosen per API level before being frozen into
        // the PERMISSIONS array.
        List<String> temp = new ArrayList<>();
        temp.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        temp.add(Manifest.permission.ACCESS_FINE_LOCATION);
        temp.add(Manifest.permission.ACCESS_NETWORK_STATE);
        temp.add(Manifest.permission.CHANGE_WIFI_STATE);
        temp.add(Manifest.permission.MODIFY_AUDIO_SETTINGS);
        temp.add(Manifest.permission.WAKE_LOCK);
        temp.add(Manifest.permission.DISABLE_KEYGUARD);

        // From Android 12 (API 31) Bluetooth access needs the connect and scan runtime
        // permissions; earlier releases use the legacy Bluetooth permissions. Normal permissions
        // granted at install time report as granted in checkSelfPermission, so they never land in
        // the list of missing permissions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            temp.add(Manifest.permission.BLUETOOTH_CONNECT);
            temp.add(Manifest.permission.BLUETOOTH_SCAN);
        } else {
            temp.add(Manifest.permission.BLUETOOTH);
            temp.add(Manifest.permission.BLUETOOTH_ADMIN);
        }
        // From Android 13 (API 33) notifications need a runtime permission and media access is
        // requested per media type; below that level the external storage pair is requested
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            temp.add(Manifest.permission.POST_NOTIFICATIONS);
            temp.add(Manifest.permission.READ_MEDIA_IMAGES);
            temp.add(Manifest.permission.READ_MEDIA_VIDEO);
        } else {
            temp.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            temp.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }

        PERMISSIONS = temp.toArray(new String[0]);
    }

    // Handler created with the thread that constructs the activity, the main thread. It carries
    // the delayed restart and shutdown posted after a failed startup, and onPause removes both
    // callbacks from it.
    private Handler restartHandler = new Handler();
    private Runnable restart = new Runnable() {
        @Override
        public void run() {
            // goToLogin runs only while the activity has not yet saved its instance state; if the
            // state has already been saved, this posted restart does nothing.
            if (!UtilMethods.isAfterOnSaveInstanceState(SplashActivity.this)) {
                goToLogin();
            }
        }
    };
    // Posted after startup failures that cannot go back to login; System.exit ends the whole
    // process, not just this activity.
    private Runnable shutdown = () -> System.exit(0);

    // Chooses the activation-code screen over the email login screen when the service asks for
    // activation. promptActivation sets it and promptLogin clears it.
    private boolean useActivationCode;
    // When true, StartMainAppStage skips the authorisation interrupt for a device without an
    // account. continueStartMainApp sets it.
    private boolean ignoreAuthorisation;
    // Overlay view that showDialogSheath and hideDialogSheath toggle; it may be null if the layout
    // has no such view.
    private View dialogSheath;
    private RotateLoading loading;
    // Set from the launch intent. It sends the first resume straight to the APK download and makes
    // an acknowledged download failure continue to the main app instead of to the device checks.
    // onSaveInstanceState does not store it.
    private boolean installApkUpdate;
    // Last stage requested through setStage, even one that could not be drawn yet. It is saved and
    // restored so a recreated activity resumes from it, and onWindowFocusChanged redraws it.
    private Stages currentStage;
    // Pending 10 s retry for the status query. It is cancelled when a status arrives or when a new
    // query replaces it.
    private TimerTask queryStatusTask;
    // A login sets it and an activation clears it. initStateReady sends the session to
    // EnableBiometrics while it is set, then clears it.
    private boolean askBiometrics;

    // Dialogs are kept in fields so a stage can dismiss an earlier copy before building a new one,
    // and so onPause can dismiss whatever is open and drop the reference.
    private MaterialDialog whiteListDialog;
    private MaterialDialog systemDrawDialog;
    private MaterialDialog systemInstallDialog;
    private MaterialDialog permissionReqDialog;
    private MaterialDialog permissionForceDialog;
    private MaterialDialog locationDialog;
    private MaterialDialog nfcDialog;
    private MaterialDialog disclaimerDialog;
    private MaterialDialog apkFailedDialog;
    private MaterialDialog gpServicesDialog;
    private MaterialDialog failedCreateAccountDialog;
    private MaterialDialog resetPasswordDialog;
    private MaterialDialog failedResetPasswordDialog;
    private MaterialDialog checkEmailReceivedDialog;
    private MaterialDialog checkPasswordReceivedDialog;
    private MaterialDialog passwordFailedDialog;
    private MaterialDialog otherPermissionsDialog;
    private MaterialDialog updateAvailableDialog;
    private MaterialDialog updateRequiredDialog;

    // Interrupt dialog fragments. Each stage that shows one first looks up its tag, so a copy
    // restored by the FragmentManager is dismissed as well as one held in the field.
    private DialogFragment loginInactiveAccountInterrupt;
    private DialogFragment loginWrongTerminalInterrupt;
    private DialogFragment activationInUseInterrupt;
    private DialogFragment activationDownloadFailed;
    private DialogFragment createAccountInterrupt;
    private DialogFragment authorisationInterrupt;
    // Credentials of the last login attempt. Interrupts that resend the login and updatePassword
    // receive them, and authentication failures with an error code set both to null.
    private String usernameLogin;
    private String passwordLogin;
    // Last activation code entered, passed to the code-in-use and download-failed interrupts so
    // they can resend it.
    private String activationCode;
    // sendDriverLogin ORs these flags in, so once set they stay set for later attempts during this
    // activity's life.
    private boolean replaceMdtLogin;
    private boolean activateLogin;
    // goToLogin sets it after a failed startup. A READY service state then asks for activation
    // again, and the activation screen may offer a back button.
    private boolean failedStartup;
    // Set on each resume. The first checkRalvirexInitState afterwards lets the service state
    // change the stage; later checks only refresh the loading text.
    private boolean firstStatusCheck;
    // Taken from the launch intent and cleared on restore, so only the launch that carried it
    // restarts the service in place of showing the disclaimer.
    private boolean skipDisclaimer;

    // Identifiers of outstanding requests. A callback acts on a response only when it matches the
    // stored UUID, and the field is cleared when the response arrives, so a late or duplicate
    // response is ignored. Null means no request of that kind is pending.
    private UUID uuidQueryStatus;
    private UUID uuidAuthenticate;
    private UUID uuidSettings;
    private UUID uuidReceipt;
    private UUID uuidLogo;
    private UUID uuidVehicleDetails;
    private UUID uuidDriverDetails;
    private UUID uuidDriverDocuments;
    private UUID uuidDriverMessages;
    private UUID uuidZones;
    private UUID uuidChargingAreas;
    private UUID uuidDisclaimer;
    private UUID uuidMasterApkManifestFile;
    private UUID uuidUseGeoCoderFile;
    private UUID uuidRevisionApkManifestFile;
    private UUID uuidPatchApk;
    private UUID uuidApk;
    private UUID uuidPatchingApk;
    private UUID uuidCreateAccount;
    private UUID uuidResetPassword;
    private UUID uuidAvailableCapabilities;
    // Address used to create an account or reset a password; CheckPasswordReceived later stores it
    // as the login name.
    private String userEmail;
    // Server error text from a failed account creation or password reset; FailedCreateAccountStage
    // shows it when it is not blank.
    private String errorMessage;
    // Server message for an authentication error code that no branch handles, shown by
    // FailedAuthenticateUnknownStage; a generic string replaces it when it is empty.
    private String errorLoginMessage;
    // Arrays from the last permission result, read by handleRequiredPermissions; the two arrays
    // line up index by index.
    private String[] permissions;
    private int[] grantResults;
    // True from sending a login or activation to the service until the service gives a verdict. A
    // READY state then saves the login method, and each failure verdict clears it.
    private boolean attemptActivation;
    private LicencesController licencesController;
    // PIN received from the meter's single sign-on. -1 means none, and only values above zero are
    // sent.
    private int ssoDriverPin = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AnalyticsController.getInstance().logMethod(SplashActivity.class);
        // Registers this activity as the retry provider so licence requests can raise retry
        // dialogs here; onDestroy removes it again.
        LicencesController.INSTANCE.setRetryProvider(this);
        SettingsController.setShowFeatureIntro(true);
        // Only a fresh launch may bypass the splash; a recreated activity always resumes its saved
        // stage.
        if (savedInstanceState == null) {
            skipDisclaimer = getIntent().getBooleanExtra(SKIP_DISCLAIMER, false);
            installApkUpdate = getIntent().getBooleanExtra(INSTALL_APK_UPDATE, false);
            // When the app has already finished starting and the intent asks for neither an update
            // nor a disclaimer skip, the splash is bypassed. super.onCreate must still run before
            // the activity finishes, and passing null stops saved fragments from being restored
            // into an activity that closes at once.
            if (!(installApkUpdate || skipDisclaimer) && getMainApplication().isApplicationReady()) {
                super.onCreate(null);
                openMainActivity();
                return;
            }
        }

        // Keeps the screen on and shows the activity over the lock screen while startup runs.
        // These window flags are deprecated, which the suppression on the class covers.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        dialogSheath = findViewById(R.id.dialog_sheath);
        loading = findViewById(R.id.rotate_loading);

        if (savedInstanceState != null) {
            // Stages is an enum, so the stage restores by constant name; the casts match the
            // putSerializable calls in onSaveInstanceState.
            currentStage = (Stages) savedInstanceState.getSerializable(SPLASH_SCREEN_STAGE);
            useActivationCode = savedInstanceState.getBoolean(USE_ACTIVATION_CODE, false);
            uuidQueryStatus = (UUID) savedInstanceState.getSerializable(UUID_QUERY_STATUS);
            uuidAuthenticate = (UUID) savedInstanceState.getSerializable(UUID_AUTHENTICATE);
            uuidSettings = (UUID) savedInstanceState.getSerializable(UUID_SETTINGS);
            uuidLogo = (UUID) savedInstanceState.getSerializable(UUID_LOGO);
            uuidReceipt = (UUID) savedInstanceState.getSerializable(UUID_RECEIPT);
            uuidVehicleDetails = (UUID) savedInstanceState.getSerializable(UUID_VEHICLE_DETAILS);
            uuidDriverDetails = (UUID) savedInstanceState.getSerializable(UUID_DRIVER_DETAILS);
            uuidDriverMessages = (UUID) savedInstanceState.getSerializable(UUID_DRIVER_MESSAGES);
            uuidZones = (UUID) savedInstanceState.getSerializable(UUID_ZONES);
            uuidChargingAreas = (UUID) savedInstanceState.getSerializable(UUID_CHARGING_AREAS);
            uuidDisclaimer = (UUID) savedInstanceState.getSerializable(UUID_DISCLAIMER);
            uuidUseGeoCoderFile = (UUID) savedInstanceState.getSerializable(UUID_USE_GEO_CODER_FILE);
            uuidMasterApkManifestFile = (UUID) savedInstanceState.getSerializable(UUID_MASTER_APK_MANIFEST_FILE);
            uuidRevisionApkManifestFile = (UUID) savedInstanceState.getSerializable(UUID_REVISION_APK_MANIFEST_FILE);
            uuidPatchApk = (UUID) savedInstanceState.getSerializable(UUID_PATCH_APK);
            uuidPatchingApk = (UUID) savedInstanceState.getSerializable(UUID_PATCHING_APK);
            uuidApk = (UUID) savedInstanceState.getSerializable(UUID_APK);
            uuidCreateAccount = (UUID) savedInstanceState.getSerializable(UUID_CREATE_ACCOUNT);
            uuidResetPassword = (UUID) savedInstanceState.getSerializable(UUID_RESET_PASSWORD);
            uuidAvailableCapabilities = (UUID) savedInstanceState.getSerializable(UUID_AVAILABLE_CAPABILITIES);

            activationCode = savedInstanceState.getString(ACTIVATION_CODE);
            usernameLogin = savedInstanceState.getString(USERNAME_LOGIN);
            passwordLogin = savedInstanceState.getString(PASSWORD_LOGIN);
            replaceMdtLogin = savedInstanceState.getBoolean(REPLACE_MDT_LOGIN);
            activateLogin = savedInstanceState.getBoolean(ACTIVATE_LOGIN);
            failedStartup = savedInstanceState.getBoolean(FAILED_STARTUP);
            ignoreAuthorisation = savedInstanceState.getBoolean(IGNORE_AUTHORISATION);
            userEmail = savedInstanceState.getString(USER_EMAIL);
            errorMessage = savedInstanceState.getString(ERROR_MESSAGE);
            errorLoginMessage = savedInstanceState.getString(ERROR_LOGIN_MESSAGE);
            permissions = savedInstanceState.getStringArray(PERMISSIONS_REQUIRED);
            grantResults = savedInstanceState.getIntArray(GRANT_RESULTS);
            attemptActivation = savedInstanceState.getBoolean(ATTEMPT_ACTIVATION, false);
            askBiometrics = savedInstanceState.getBoolean(ASK_BIOMETRICS, false);
            // Clearing this makes the skip apply only to the launch that carried it.
            skipDisclaimer = false;
        } else {
            // A fresh start always begins at the disclaimer; onPostResume may redirect from here
            // to RestartStage or ApkDownloadStage.
            currentStage = Stages.DisclaimerStage;
            useActivationCode = false;
            uuidQueryStatus = null;
            uuidAuthenticate = null;
            uuidSettings = null;
            uuidLogo = null;
            uuidReceipt = null;
            uuidVehicleDetails = null;
            uuidDriverDetails = null;
            uuidDriverMessages = null;
            uuidZones = null;
            uuidChargingAreas = null;
            uuidDisclaimer = null;
            uuidUseGeoCoderFile = null;
            uuidMasterApkManifestFile = null;
            uuidRevisionApkManifestFile = null;
            uuidPatchApk = null;
            uuidPatchingApk = null;
            uuidApk = null;
            uuidCreateAccount = null;
            uuidResetPassword = null;
            uuidAvailableCapabilities = null;
            usernameLogin = null;
            passwordLogin = null;
            replaceMdtLogin = false;
            activateLogin = false;
            failedStartup = false;
            ignoreAuthorisation = false;
            activationCode = null;
            attemptActivation = false;

            permissions = null;
            grantResults = null;
            userEmail = null;
            errorMessage = null;
            errorLoginMessage = null;
            askBiometrics = false;
        }

        // The observers are attached before the first fragment is added. Until the splash fragment
        // exists, setStage only records stages.
        setUpObservers();
        setUpFragment();
    }

    // Sends one analytics entry for each Bluetooth device the connection reports as connected,
    // with its name and type; openMainActivity calls it just before leaving.
    private void logConnectedDevices() {
        List<RalvirexBluetoothDevice> devices = Connection.getConnectedBluetoothDevices();
        AnalyticsController analyticsController = KoinJavaComponent.get(AnalyticsController.class);
        for (RalvirexBluetoothDevice device : devices) {
            analyticsController.logBluetoothDevice(device.Name, device.DeviceType.toString(), true);
        }
    }

    @Override
    protected void onDestroy() {
        // Undoes the registrations that onCreate and setUpObservers made on the shared
        // password-change flow and on the licence controller.
        PasswordChangeController.extendedPasswordChangeResultFlow.remove(passwordChangeObserver);
        LicencesController.INSTANCE.removeRetryProvider(this);
        super.onDestroy();
    }

    // Wires the licence controller's LiveData and the password-change flow to this activity. The
    // LiveData observers are tied to this activity's lifecycle, so they deliver only while it is
    // started and are dropped on destroy. The licence lookups started by the editable-fields
    // stages finish here.
    private void setUpObservers() {
        licencesController = LicencesController.INSTANCE;
        // LiveData hands its latest value to each new observer, and clear() is called first,
        // before any observer is attached.
        licencesController.clear();
        licencesController.getDriverLicencesSuccess().observe(this, s -> {
            if (s != null) {
                try {
                    // Chooses the next download by web API version: 46 or later fetches driver
                    // messages, 36 to 45 the disclaimer, 32 to 35 the zones, and anything lower
                    // goes straight to the geocoder file. For example, version 40 continues with
                    // DisclaimerDownloadStage.
                    if (ApiConfiguration.webApiVersion >= 46) {
                        setStage(Stages.DriverMessagesStage);
                    } else if (ApiConfiguration.webApiVersion >= 36) {
                        setStage(Stages.DisclaimerDownloadStage);
                    } else if (ApiConfiguration.webApiVersion >= 32) {
                        setStage(Stages.ZonesDownloadStage);
                    } else {
                        setStage(Stages.GeoDownloadStage);
                    }
                } catch (Exception ex) {
                    FirebaseCrashlytics.getInstance().recordException(ex);
                    setStage(Stages.FailedDriverEditableFieldsStage);
                }
            }
        });
        // The error LiveData carries a Boolean; null and false both mean no error.
        licencesController.getDriverLicencesError().observe(this, b -> {
            if (b != null && b) {
                setStage(Stages.FailedDriverEditableFieldsStage);
            }
        });
        // Vehicle licences are fetched before the driver details, so success continues with the
        // driver download.
        licencesController.getVehicleLicencesSuccess().observe(this, s -> {
            if (s != null) {
                try {
                    setStage(Stages.DriverDownloadStage);
                } catch (Exception ex) {
                    FirebaseCrashlytics.getInstance().recordException(ex);
                    setStage(Stages.FailedVehicleEditableFieldsStage);
                }
            }
        });
        licencesController.getVehicleLicencesError().observe(this, b -> {
            if (b != null && b) {
                setStage(Stages.FailedVehicleEditableFieldsStage);
            }
        });
        // Password change results arrive through a shared flow, not LiveData, so onDestroy removes
        // the observer by hand.
        PasswordChangeController.extendedPasswordChangeResultFlow.observe(passwordChangeObserver);
    }

    // Shows the GDPR fragment until the stored acceptance marker reaches 10005, the value
    // onAccepted writes. Otherwise it adds the splash fragment, unless one survived recreation.
    // While the GDPR fragment is on screen, setStage finds no splash fragment and only records
    // stages.
    private void setUpFragment() {
        AnalyticsController.getInstance().logMethod(SplashActivity.class);
        if (SettingsController.getHasAcceptedGdprViaPatch() < 10005) {
            MainApplication.log("last_UI_action", "first show GdprDataFragment");
            // commitNow adds the GDPR fragment synchronously, before onCreate returns.
            getSupportFragmentManager()
                    .beginTransaction()
                    .setCustomAnimations(R.anim.fade_in, R.anim.slide_out_down)
                    .replace(R.id.fragmentHost, new GdprDataFragment(), GDPR_SCREEN_TAG)
                    .commitNow();
        } else if (getSupportFragmentManager().findFragmentByTag(SPLASH_SCREEN_TAG) == null) {
            // A splash fragment that the FragmentManager restored is reused, so a new one is
            // created only when none is found.
            MainApplication.log("last_UI_action", "first show splashFragment");
            SplashScreenFragment fragment = new SplashScreenFragment();
            // The fragment is kept as the stage change listener; setStage reassigns the field
            // whenever it draws a stage.
            stageChangeListener = fragment;
            getSupportFragmentManager()
                    .beginTransaction()
                    .setCustomAnimations(R.anim.fade_in, R.anim.slide_out_down)
                    .replace(R.id.fragmentHost, fragment, SPLASH_SCREEN_TAG)
                    .commitAllowingStateLoss();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        AnalyticsController.getInstance().logMethod(SplashActivity.class);
        super.onSaveInstanceState(outState);
        outState.putSerializable(SPLASH_SCREEN_STAGE, currentStage);
        outState.putSerializable(UUID_QUERY_STATUS, uuidQueryStatus);
        outState.putSerializable(UUID_AUTHENTICATE, uuidAuthenticate);
        outState.putSerializable(UUID_SETTINGS, uuidSettings);
        outState.putSerializable(UUID_LOGO, uuidLogo);
        outState.putSerializable(UUID_RECEIPT, uuidReceipt);
        outState.putSerializable(UUID_VEHICLE_DETAILS, uuidVehicleDetails);
        outState.putSerializable(UUID_DRIVER_DETAILS, uuidDriverDetails);
        outState.putSerializable(UUID_DRIVER_MESSAGES, uuidDriverMessages);
        outState.putSerializable(UUID_ZONES, uuidZones);
        outState.putSerializable(UUID_CHARGING_AREAS, uuidChargingAreas);
        outState.putSerializable(UUID_DISCLAIMER, uuidDisclaimer);
        outState.putSerializable(UUID_USE_GEO_CODER_FILE, uuidUseGeoCoderFile);
        outState.putSerializable(UUID_MASTER_APK_MANIFEST_FILE, uuidMasterApkManifestFile);
        outState.putSerializable(UUID_REVISION_APK_MANIFEST_FILE, uuidRevisionApkManifestFile);
        outState.putSerializable(UUID_PATCH_APK, uuidPatchApk);
        outState.putSerializable(UUID_PATCHING_APK, uuidPatchingApk);
        outState.putSerializable(UUID_APK, uuidApk);
        outState.putSerializable(UUID_CREATE_ACCOUNT, uuidCreateAccount);
        outState.putSerializable(UUID_RESET_PASSWORD, uuidResetPassword);
        outState.putSerializable(UUID_AVAILABLE_CAPABILITIES, uuidAvailableCapabilities);

        outState.putString(ACTIVATION_CODE, activationCode);
        outState.putString(USERNAME_LOGIN, usernameLogin);
        outState.putString(PASSWORD_LOGIN, passwordLogin);
        outState.putBoolean(ACTIVATE_LOGIN, activateLogin);
        outState.putBoolean(FAILED_STARTUP, failedStartup);
        outState.putBoolean(IGNORE_AUTHORISATION, ignoreAuthorisation);
        outState.putBoolean(REPLACE_MDT_LOGIN, replaceMdtLogin);
        outState.putString(USER_EMAIL, userEmail);
        outState.putString(ERROR_MESSAGE, errorMessage);
        outState.putString(ERROR_LOGIN_MESSAGE, errorLoginMessage);
        outState.putStringArray(PERMISSIONS_REQUIRED, permissions);
        outState.putIntArray(GRANT_RESULTS, grantResults);

        outState.putBoolean(USE_ACTIVATION_CODE, useActivationCode);
        outState.putBoolean(ATTEMPT_ACTIVATION, attemptActivation);
        outState.putBoolean(ASK_BIOMETRICS, askBiometrics);
    }

    @Override
    protected void onPostResume() {
        AnalyticsController.getInstance().logMethod(SplashActivity.class);
        super.onPostResume();

        firstStatusCheck = true;
        Connection.attach(this);
        RalvirexMessenger.attach(this);
        WebAPIConnection.attach(this);
        AzureConnection.attach(this);
        PatchingApkTask.attach(this);
        StatusController.attach(this);

        // The intent extras take effect only while startup is still at its first stage; otherwise
        // the stored stage is redrawn. For example, a fresh launch with SKIP_DISCLAIMER is at
        // DisclaimerStage, so the service restarts and the disclaimer dialog is never shown.
        if (skipDisclaimer && currentStage == Stages.DisclaimerStage) {
            setStage(Stages.RestartStage);
        } else if (installApkUpdate && currentStage == Stages.DisclaimerStage) {
            setStage(Stages.ApkDownloadStage);
        } else {
            // resetFrame false asks for a redraw; for LoggingInStage and ActivatingStage it also
            // rechecks the service state. If actualStage already equals currentStage, setStage
            // returns without drawing.
            setStage(currentStage, false);
        }
    }

    @Override
    protected void onPause() {
        AnalyticsController.getInstance().logMethod(SplashActivity.class);
        super.onPause();
        if (whiteListDialog != null && whiteListDialog.isShowing()) {
            whiteListDialog.dismiss();
            whiteListDialog = null;
        }
        if (systemDrawDialog != null && systemDrawDialog.isShowing()) {
            systemDrawDialog.dismiss();
            systemDrawDialog = null;
        }
        if (systemInstallDialog != null && systemInstallDialog.isShowing()) {
            systemInstallDialog.dismiss();
            systemInstallDialog = null;
        }
        if (permissionReqDialog != null && permissionReqDialog.isShowing()) {
            permissionReqDialog.dismiss();
            permissionReqDialog = null;
        }
        if (permissionForceDialog != null && permissionForceDialog.isShowing()) {
            permissionForceDialog.dismiss();
            permissionForceDialog = null;
        }
        if (locationDialog != null && locationDialog.isShowing()) {
            locationDialog.dismiss();
            locationDialog = null;
        }
        if (nfcDialog != null && nfcDialog.isShowing()) {
            nfcDialog.dismiss();
            nfcDialog = null;
        }
        if (disclaimerDialog != null && disclaimerDialog.isShowing()) {
            disclaimerDialog.dismiss();
            disclaimerDialog = null;
        }
        if (apkFailedDialog != null && apkFailedDialog.isShowing()) {
            apkFailedDialog.dismiss();
            apkFailedDialog = null;
        }
        if (gpServicesDialog != null && gpServicesDialog.isShowing()) {
            gpServicesDialog.dismiss();
            gpServicesDialog = null;
        }
        if (failedCreateAccountDialog != null && failedCreateAccountDialog.isShowing()) {
            failedCreateAccountDialog.dismiss();
            failedCreateAccountDialog = null;
        }
        if (resetPasswordDialog != null && resetPasswordDialog.isShowing()) {
            resetPasswordDialog.dismiss();
            resetPasswordDialog = null;
        }
        if (failedResetPasswordDialog != null && failedResetPasswordDialog.isShowing()) {
            failedResetPasswordDialog.dismiss();
            failedResetPasswordDialog = null;
        }
        if (checkEmailReceivedDialog != null && checkEmailReceivedDialog.isShowing()) {
            checkEmailReceivedDialog.dismiss();
            checkEmailReceivedDialog = null;
        }
        if (checkPasswordReceivedDialog != null && checkPasswordReceivedDialog.isShowing()) {
            checkPasswordReceivedDialog.dismiss();
            checkPasswordReceivedDialog = null;
        }
        if (passwordFailedDialog != null && passwordFailedDialog.isShowing()) {
            passwordFailedDialog.dismiss();
            passwordFailedDialog = null;
        }
        if (otherPermissionsDialog != null && otherPermissionsDialog.isShowing()) {
            otherPermissionsDialog.dismiss();
            otherPermissionsDialog = null;
        }
        if (updateAvailableDialog != null && updateAvailableDialog.isShowing()) {
            updateAvailableDialog.dismiss();
            updateAvailableDialog = null;
        }
        if (updateRequiredDialog != null && updateRequiredDialog.isShowing()) {
            updateRequiredDialog.dismiss();
            updateRequiredDialog = null;
        }

        // Interrupt fragments are dismissed without an isShowing check, unlike the MaterialDialog
        // fields above.
        if (loginInactiveAccountInterrupt != null) {
            loginInactiveAccountInterrupt.dismiss();
            loginInactiveAccountInterrupt = null;
        }
        if (loginWrongTerminalInterrupt != null) {
            loginWrongTerminalInterrupt.dismiss();
            loginWrongTerminalInterrupt = null;
        }
        if (activationInUseInterrupt != null) {
            activationInUseInterrupt.dismiss();
            activationInUseInterrupt = null;
        }
        if (activationDownloadFailed != null) {
            activationDownloadFailed.dismiss();
            activationDownloadFailed = null;
        }
        if (createAccountInterrupt != null) {
            createAccountInterrupt.dismiss();
            createAccountInterrupt = null;
        }
        if (authorisationInterrupt != null) {
            authorisationInterrupt.dismiss();
            authorisationInterrupt = null;
        }

        // Cancelling here stops a scheduled return to login or process exit from firing after the
        // activity has left the foreground.
        restartHandler.removeCallbacks(restart);
        restartHandler.removeCallbacks(shutdown);
        Connection.remove(this);
        RalvirexMessenger.remove(this);
        WebAPIConnection.remove(this);
        AzureConnection.remove(this);
        PatchingApkTask.remove(this);
        StatusController.remove(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        AnalyticsController.getInstance().logMethod(SplashActivity.class);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSIONS_REQUEST_CODE) {
            this.permissions = permissions;
            this.grantResults = grantResults;
            setStage(Stages.PermissionsRequiredStage);
        }
    }

    // Starts the spinner only if it is not already running, so repeated calls have no further
    // effect; stopLoading mirrors this.
    public void startLoading() {
        AnalyticsController.getInstance().logMethod(SplashActivity.class);
        if (!loading.isStart()) {
            loading.start();
        }
    }

    public void stopLoading() {
        AnalyticsController.getInstance().logMethod(SplashActivity.class);
        if (loading.isStart()) {
            loading.stop();
        }
    }

    // The UUID-targeted variants ignore the target and drive the single spinner.
    @Override
    public void startLoading(UUID target) {
        startLoading();
    }

    @Override
    public void stopLoading(UUID target) {
        stopLoading();
    }

    /**
     * sets the current stage for startup to the given stage
     *
     * @param stage the stage to set to
     */
    public void setStage(Stages stage) {
        // Public entry point that always passes resetFrame true, so stages set in response to
        // events use their full behaviour.
        setStage(stage, true);
    }

    // Stage last actually drawn. setStage returns early when asked for this same stage, so code
    // that leaves the activity (settings screens, installers) or must rerun a stage sets it to
    // null to force a redraw when focus returns.
    private Stages actualStage;

    /**
     * sets the current stage for startup to the given stage and optionally resets the current ui
     *
     * @param stage      the stage to set to
     * @param resetFrame whether the ui should be reset to redraw the current stage
     */
    private void setStage(Stages stage, boolean resetFrame) {
        AnalyticsController.getInstance().logMethod(SplashActivity.class, stage, resetFrame);
        // Looked up before the early return; it is null while the GDPR fragment is on screen.
        SplashScreenFragment splashScreenFragment = (SplashScreenFragment) getSupportFragmentManager().findFragmentByTag(SPLASH_SCREEN_TAG);
        // The comparison is with the last drawn stage, not currentStage, so a stage recorded while
        // the window had no focus can still be drawn later.
        if (actualStage == stage) {
            return;
        }

        // Recorded before the visibility check, so onSaveInstanceState and onWindowFocusChanged
        // see the requested stage even when it is not drawn now.
        currentStage = stage;
        if (splashScreenFragment == null || !hasWindowFocus() || isFinishing()) {
            return;
        }

        // actualStage changes only once the stage is really drawn.
        actualStage = stage;
        stageChangeListener = splashScreenFragment;
        splashScreenFragment.onChange(stage);

        // The disclaimer text is refreshed on every drawn stage, from the cache or the default.
        setDisclaimer(splashScreenFragment);
        MainApplication.log(Log.DEBUG, TAG, "startup stage: " + stage);
        switch (stage) {
            case PermissionsStage: {
                showLoadingArea(splashScreenFragment, R.string.init_permissions);
                getPermissions();
            }
            break;
            case PermissionsRequiredStage: {
                showLoadingArea(splashScreenFragment, R.string.init_permissions);
                handleRequiredPermissions();
            }
            break;
            // Passing false exits the process after 10 s in place of returning to login.
            case FailedPermissionsStage:
                startupFailed(splashScreenFragment, R.string.init_failed_permissions, false);
                break;
            // If the service is not bound yet, binding is attempted after 2 s; an exception is
            // recorded along with the build display string and ends in FailedStartServiceStage. A
            // service that is already bound moves straight on to checking its state.
            case StartServiceStage:
                showLoadingArea(splashScreenFragment, R.string.init_loading);
                if (!getMainApplication().isServiceConnected()) {
                    new Handler().postDelayed(() -> {
                        try {
                            getMainApplication().bindService();
                        } catch (Exception ex) {
                            MainApplication.log("Build Version", Build.DISPLAY);
                            FirebaseCrashlytics.getInstance().recordException(ex);
                            setStage(Stages.FailedStartServiceStage);
                        }
                    }, 2000);
                } else {
                    setStage(Stages.ConnectingServiceStage);
                }
                break;
            case FailedStartServiceStage:
                startupFailed(splashScreenFragment, R.string.init_no_mono_authorised, false);
                break;
            case ConnectingServiceStage:
                checkRalvirexInitState();
                break;
            // A cached disclaimer may replace the default text and may ask to be shown on every
            // start; otherwise the dialog appears only until it has been accepted once. Accepting
            // stores the acceptance and moves on to the permission checks.
            case DisclaimerStage: {
                splashScreenFragment.showNoDisclaimerArea(R.string.disclaimer, currentStage);
                String defaultText = getString(R.string.disclaimer_format, getString(R.string.disclaimer_body_1), getString(R.string.disclaimer_body_2));
                String disclaimerText = defaultText;
                boolean showEveryTime = false;
                WebAPIConnection.Disclaimer disclaimerCache = DataStore.getFromDisclaimerCache();
                if (disclaimerCache != null) {
                    showEveryTime = disclaimerCache.showEveryTime();
                    // An empty cached disclaimer keeps the default text but still supplies its
                    // show-every-time flag.
                    if (!disclaimerCache.isEmpty()) {
                        disclaimerText = disclaimerCache.getText();
                    }
                }
                boolean disclaimerAccepted = SettingsController.getDisclaimerAccepted();

                if (disclaimerDialog != null && disclaimerDialog.isShowing()) {
                    disclaimerDialog.dismiss();
                    disclaimerDialog = null;
                }
                if (showEveryTime || !disclaimerAccepted) {
                    disclaimerDialog = new MaterialDialog(this, MaterialDialog.getDEFAULT_BEHAVIOR());
                    disclaimerDialog.title(R.string.disclaimer, null);
                    disclaimerDialog.message(null, disclaimerText, settings -> {
                        settings.getMessageTextView().setTextColor(ContextCompat.getColor(this, R.color.white));
                        return null;
                    });
                    // Not cancelable, so Accept is the only way past this dialog.
                    disclaimerDialog.cancelable(false);
                    disclaimerDialog.cancelOnTouchOutside(false);
                    disclaimerDialog.positiveButton(R.string.accept, null, dialog -> {
                        SettingsController.setDisclaimerAccepted(true);
                        setStage(Stages.PermissionsStage);
                        return null;
                    });

                    // The title, the button and a tinted background give this dialog the warning
                    // style; MULTIPLY blends the warning colour into the existing background
                    // drawable.
                    TextView header = disclaimerDialog.getView().getTitleLayout().findViewById(R.id.md_text_title);
                    header.setTextColor(ContextCompat.getColor(this, R.color.white));
                    DialogActionExtKt.getActionButton(disclaimerDialog, WhichButton.POSITIVE).updateTextColor(ContextCompat.getColor(SplashActivity.this, R.color.white));
                    disclaimerDialog.getView().getBackground().setColorFilter(ContextCompat.getColor(this, R.color.warning), PorterDuff.Mode.MULTIPLY);

                    showDialog(disclaimerDialog);

                } else {
                    setStage(Stages.PermissionsStage);
                }
            }
            break;
            case LoginStage:
                splashScreenFragment.showLoginArea(currentStage);
                break;
            // Both cases show the invalid-credentials toast and return to the login form.
            case LoginInvalidCredentialsStage:
            case FailedAuthenticateLoginRetryStage:
                Toast.makeText(this, R.string.logon_invalid_credentials, Toast.LENGTH_SHORT).show();
                setStage(Stages.LoginStage);
                break;
            case LoginInactiveAccountStage:
                // The loading area stays behind the interrupt. A visible earlier copy is
                // dismissed, and the new interrupt receives the credentials and the replace flag
                // so it can resend the login.
                showLoadingArea(splashScreenFragment, R.string.init_loading);

                loginInactiveAccountInterrupt = (DialogFragment) getSupportFragmentManager().findFragmentByTag(LOGIN_INACTIVE_ACCOUNT_INTERRUPT);
                if (loginInactiveAccountInterrupt != null && loginInactiveAccountInterrupt.isVisible()) {
                    loginInactiveAccountInterrupt.dismiss();
                    loginInactiveAccountInterrupt = null;
                }
                MainApplication.log("last_UI_action", "show InactiveAccountInterrupt");
                loginInactiveAccountInterrupt = InactiveAccountInterrupt.newInstance(usernameLogin, passwordLogin, replaceMdtLogin);
                getSupportFragmentManager().beginTransaction()
                        .add(loginInactiveAccountInterrupt, LOGIN_INACTIVE_ACCOUNT_INTERRUPT)
                        .commitAllowingStateLoss();
                break;
            case LoginWrongTerminalStage:
                // Same pattern as the inactive account case, except the interrupt receives the
                // activate flag.
                showLoadingArea(splashScreenFragment, R.string.init_loading);

                loginWrongTerminalInterrupt = (DialogFragment) getSupportFragmentManager().findFragmentByTag(LOGIN_WRONG_TERMINAL_INTERRUPT);
                if (loginWrongTerminalInterrupt != null && loginWrongTerminalInterrupt.isVisible()) {
                    loginWrongTerminalInterrupt.dismiss();
                    loginWrongTerminalInterrupt = null;
                }
                MainApplication.log("last_UI_action", "show WrongTerminalInterrupt");
                loginWrongTerminalInterrupt = WrongTerminalInterrupt.newInstance(usernameLogin, passwordLogin, activateLogin);
                getSupportFragmentManager().beginTransaction()
                        .add(loginWrongTerminalInterrupt, LOGIN_WRONG_TERMINAL_INTERRUPT)
                        .commitAllowingStateLoss();
                break;
            case ActivateStage:
                // The back button appears only when the device does not sign in with an account
                // and startup failed earlier, that is, after goToLogin.
                boolean showBackButton = false;
                if (!SettingsController.getUsedLogin() && failedStartup) {
                    showBackButton = true;
                }
                splashScreenFragment.showActivationArea(currentStage, showBackButton);
                break;
            // Shows the loading text for whichever of the two stages is current. On a redraw
            // (resetFrame false) with attemptActivation already false, the service has already
            // answered, so its state is read again to move on.
            case LoggingInStage:
            case ActivatingStage:
                if (currentStage == Stages.LoggingInStage) {
                    showLoadingArea(splashScreenFragment, R.string.signing_in);
                } else {
                    showLoadingArea(splashScreenFragment, R.string.init_activating);
                }
                if (!resetFrame && !attemptActivation) {
                    checkRalvirexInitState();
                }
                break;
            case ActivateCodeInUseStage:
                // The interrupt receives the code so it can act on it again.
                showLoadingArea(splashScreenFragment, R.string.init_loading);

                activationInUseInterrupt = (DialogFragment) getSupportFragmentManager().findFragmentByTag(ACTIVATION_IN_USE_INTERRUPT);
                if (activationInUseInterrupt != null && activationInUseInterrupt.isVisible()) {
                    activationInUseInterrupt.dismiss();
                    activationInUseInterrupt = null;
                }
                MainApplication.log("last_UI_action", "show ActivationInUseInterrupt");
                activationInUseInterrupt = ActivationInUseInterrupt.newInstance(activationCode);
                getSupportFragmentManager().beginTransaction()
                        .add(activationInUseInterrupt, ACTIVATION_IN_USE_INTERRUPT)
                        .commitAllowingStateLoss();
                break;
            case ActivateCodeInvalidStage:
                // Shows a toast and returns to the code entry screen.
                Toast.makeText(this, R.string.init_invalid_code, Toast.LENGTH_SHORT).show();
                setStage(Stages.ActivateStage);
                break;
            case ActivateDownloadFailedStage:
                // The interrupt receives both the code and the credentials, plus the chosen
                // method, so it can retry either kind of sign-in.
                showLoadingArea(splashScreenFragment, R.string.init_loading);

                activationDownloadFailed = (DialogFragment) getSupportFragmentManager().findFragmentByTag(ACTIVATION_DOWNLOAD_FAILED_INTERRUPT);
                if (activationDownloadFailed != null && activationDownloadFailed.isVisible()) {
                    activationDownloadFailed.dismiss();
                    activationDownloadFailed = null;
                }
                MainApplication.log("last_UI_action", "show ActivationDownloadFailedInterrupt");
                activationDownloadFailed = ActivationDownloadFailedInterrupt.newInstance(useActivationCode, activationCode, usernameLogin, passwordLogin);
                getSupportFragmentManager().beginTransaction()
                        .add(activationDownloadFailed, ACTIVATION_DOWNLOAD_FAILED_INTERRUPT)
                        .commitAllowingStateLoss();
                break;
            // Download and status failures share one message. startupFailed then returns to login
            // or exits, depending on whether the device signs in with an account.
            case FailedStatusStage:
            case FailedVehicleStage:
            case FailedVehicleEditableFieldsStage:
            case FailedDriverDocumentsStage:
            case FailedDriverStage:
            case FailedDriverEditableFieldsStage:
            case FailedReceiptStage:
            case FailedSettingsStage:
            case FailedDriverMessagesStage:
            case FailedDisclaimerStage:
            case FailedZonesStage:
            case FailedChargingAreasDownloadStage:
                startupFailed(splashScreenFragment, R.string.init_failed_initialize);
                break;
            case FailedNoBluetooth:
                startupFailed(splashScreenFragment, R.string.init_failed_bluetooth);
                break;
            case FailedNoMapsSettingsStage:
                startupFailed(splashScreenFragment, R.string.init_failed_no_maps);
                break;
            // The three service rejections always return to login after 4 s.
            case MdtNotAuthorisedStage:
                startupFailed(splashScreenFragment, R.string.init_mdt_not_authorised, true);
                break;
            case RegistrationUnavailableStage:
                startupFailed(splashScreenFragment, R.string.init_registration_unavailable, true);
                break;
            case WrongSystemStage:
                startupFailed(splashScreenFragment, R.string.init_wrong_system, true);
                break;
            // Forgets outstanding requests so late responses are ignored, drops the web API token
            // and the cached status, restarts the service and starts again from binding. goToLogin
            // arrives here with failedStartup set, so the following READY state sends the user to
            // login or activation.
            case RestartStage:
                uuidQueryStatus = null;
                uuidAuthenticate = null;
                uuidSettings = null;
                uuidLogo = null;
                uuidReceipt = null;
                uuidVehicleDetails = null;
                uuidDriverDetails = null;
                uuidDriverMessages = null;
                uuidZones = null;
                uuidChargingAreas = null;
                uuidDisclaimer = null;
                uuidMasterApkManifestFile = null;
                uuidUseGeoCoderFile = null;
                uuidRevisionApkManifestFile = null;
                uuidPatchApk = null;
                uuidPatchingApk = null;
                uuidApk = null;
                uuidCreateAccount = null;
                uuidResetPassword = null;

                ApiConfiguration.webApiToken = null;
                StatusController.clearStatus();

                Connection.restartService();
                setStage(Stages.StartServiceStage);
                break;
            // checkQueryStatus sends a query only if no status is known yet.
            case StatusQueriedStage:
                showLoadingArea(splashScreenFragment, R.string.init_checking_status);
                checkQueryStatus();
                break;
            case CheckStatusStage:
                // Each download stage first checks for a pending MDT update; when one is flagged
                // it restarts and this stage does nothing more.
                if (checkRestartRequired()) {
                    break;
                }
                showLoadingArea(splashScreenFragment, R.string.init_checking_status);
                RalvirexStatus status = StatusController.getStatus();
                // A status counts as usable unless it is missing, has no type, or is NOT_WORKING
                // in zone 0; only a usable status goes straight to authentication, and the rest
                // pass through StatusQueriedStage. For example, NOT_WORKING in zone 3
                // authenticates at once.
                if (status == null || status.Status == null || (status.Status == RalvirexStatus.StatusType.NOT_WORKING && status.Zone == 0)) {
                    setStage(Stages.StatusQueriedStage);
                } else {
                    setStage(Stages.AuthenticateStage);
                }
                break;
            case AuthenticateStage:
                if (checkRestartRequired()) {
                    break;
                }
                // Devices without an account show their MDT id on the splash screen.
                if (ApiConfiguration.accountID == null) {
                    splashScreenFragment.setMdtId(String.format("MDT: %s", ApiConfiguration.mdtId));
                }
                // The returned UUID is matched against the response in doAfter.
                uuidAuthenticate = WebAPIConnection.authenticate();
                setStage(Stages.AuthenticatingStage);
                break;
            case AuthenticatingStage:
            case PinAuthenticatingStage:
                showLoadingArea(splashScreenFragment, R.string.init_authenticating);
                break;
            case PinAuthenticateStage:
                // The PIN pad size comes from the pin length in the last authentication response.
                splashScreenFragment.showDriverPinArea(Configuration.pinLength, currentStage);
                break;
            case InvalidPinLengthStage:
                // Stops the spinner before showing the failure screen.
                stopLoading();
                startupFailed(splashScreenFragment, R.string.init_invalid_pin_length);
                break;
            case ChangePasswordStage:
                splashScreenFragment.showChangePasswordArea(currentStage);
                break;
            case ChangingPasswordStage:
                showLoadingArea(splashScreenFragment, R.string.init_loading);
                break;
            case FailedAuthenticateWrongSystemIDStage:
                startupFailed(splashScreenFragment, R.string.init_wrong_system_id_authenticate);
                break;
            case FailedAuthenticateUnknownMDTStage:
                startupFailed(splashScreenFragment, R.string.init_unknown_mdt_authenticate);
                break;
            case FailedAuthenticateDriverOnShiftDifMDTStage:
                startupFailed(splashScreenFragment, R.string.init_driver_on_shift_dif_mdt_authenticate);
                break;
            case FailedAuthenticateInternalErrorStage:
                startupFailed(splashScreenFragment, R.string.init_internal_error_authenticate);
                break;
            case FailedAuthenticateUserOnlineStage:
                startupFailed(splashScreenFragment, R.string.init_internal_error_authenticate_user_online);
                break;
            case FailedAuthenticateUnknownStage:
                // Shows the server's own message, stored when the error code was not recognised.
                startupFailed(splashScreenFragment, errorLoginMessage);
                break;
            case FailedAuthenticateStage:
                startupFailed(splashScreenFragment, R.string.init_failed_authenticate);
                break;
            case AwaitMeterSsoStage:
                // Waits for onMeterSSO to deliver the PIN from the meter.
                showLoadingArea(splashScreenFragment, R.string.connect_meter);
                break;
            case SettingsStage: {
                // The settings response decides whether the receipt, the logo, the vehicle or the
                // driver data comes next.
                uuidSettings = WebAPIConnection.getSettings(null);
                setStage(Stages.SettingsDownloadingStage);
            }
            break;
            // Several download waits share one loading text.
            case SettingsDownloadingStage:
            case LogoDownloadingStage:
            case ReceiptDownloadingStage:
            case ChargingAreasDownloadingStage:
            case GeoDownloadingStage:
                showLoadingArea(splashScreenFragment, R.string.init_settings);
                break;
            case ReceiptDownloadStage: {
                if (checkRestartRequired()) {
                    break;
                }
                uuidReceipt = WebAPIConnection.getReceipt();
                setStage(Stages.ReceiptDownloadingStage);
            }
            break;
            case LogoDownloadStage: {
                if (checkRestartRequired()) {
                    break;
                }
                uuidLogo = WebAPIConnection.getCustomLogo();
                setStage(Stages.LogoDownloadingStage);
            }
            break;
            // A failed logo does not stop startup; it continues exactly as when the logo is
            // current, with the vehicle download when the status has a callsign and the driver
            // download otherwise. The status must be non-null here.
            case FailedLogoStage:
                if (StatusController.getStatus().VehicleCallsign != null) {
                    setStage(Stages.VehicleDownloadStage);
                } else {
                    setStage(Stages.DriverDownloadStage);
                }
                break;
            case UpdateLogoStage:
                // Tells the fragment to redraw the logo just downloaded before moving on.
                splashScreenFragment.updateLogo();
                if (StatusController.getStatus().VehicleCallsign != null) {
                    setStage(Stages.VehicleDownloadStage);
                } else {
                    setStage(Stages.DriverDownloadStage);
                }
                break;
            case VehicleDownloadStage: {
                if (checkRestartRequired()) {
                    break;
                }
                uuidVehicleDetails = WebAPIConnection.getVehicleDetails(false, -1, null);
                setStage(Stages.VehicleDownloadingStage);
            }
            break;
            case VehicleEditableFieldsDownloadingStage:
            case VehicleDownloadingStage:
                showLoadingArea(splashScreenFragment, R.string.init_vehicle_settings);
                break;
            case VehicleEditableFieldsStage: {
                // A non-null result from getVehicleLicencesList moves to the downloading stage,
                // where the vehicle licence observers choose the next stage; a null result fails
                // the step at once.
                if (LicencesController.INSTANCE.getVehicleLicencesList() != null) {
                    setStage(Stages.VehicleEditableFieldsDownloadingStage);
                } else {
                    setStage(Stages.FailedVehicleEditableFieldsStage);
                }
            }
            break;
            case DriverDocumentStage:
                // No break follows: after the documents request starts, control falls into the
                // next case and shows its loading text.
                uuidDriverDocuments = GetDriverDocuments.perform();
            case DriverDocumentDownloadStage:
                showLoadingArea(splashScreenFragment, R.string.init_driver_documents);
                break;
            case DriverDownloadStage: {
                if (checkRestartRequired()) {
                    break;
                }
                uuidDriverDetails = WebAPIConnection.getDriverDetails(null);
                // The job preview is requested alongside the driver details; this activity does
                // not track its response.
                WebAPIConnection.getJobPreview(false);
                setStage(Stages.DriverDownloadingStage);
            }
            break;
            case DriverEditableFieldsStage: {
                // Starts the driver licence lookup, whose LiveData observers choose the next
                // stage. There is no break, so the loading text below is shown as well.
                licencesController.getDriverLicencesList();
                setStage(Stages.DriverEditableFieldsDownloadingStage);
            }
            case DriverEditableFieldsDownloadingStage:
            case DriverDownloadingStage:
                showLoadingArea(splashScreenFragment, R.string.init_driver_settings);
                break;
            case DriverMessagesStage: {
                if (checkRestartRequired()) {
                    break;
                }
                uuidDriverMessages = WebAPIConnection.getDriverMessages();
                setStage(Stages.DriverMessagesDownloadingStage);
            }
            break;
            case DriverMessagesDownloadingStage:
                showLoadingArea(splashScreenFragment, R.string.init_driver_settings);
                break;
            case SetupBluetoothStage:
                // Bluetooth, then NFC, then map init run in sequence after the Play services
                // check.
                if (checkRestartRequired()) {
                    break;
                }
                showLoadingArea(splashScreenFragment, R.string.setup_bluetooth);
                setupBluetooth();
                break;
            case SetupNfcStage:
                if (checkRestartRequired()) {
                    break;
                }
                showLoadingArea(splashScreenFragment, R.string.disable_nfc);
                disableNFC();
                break;
            case MapInitStage: {
                if (checkRestartRequired()) {
                    break;
                }
                showLoadingArea(splashScreenFragment, R.string.init_storage);
                // Driver settings must be loaded before the main app starts, so missing settings
                // send the flow back to SettingsStage.
                if (ApiConfiguration._driverSettings == null) {
                    setStage(Stages.SettingsStage);
                } else {
                    setStage(Stages.StartMainAppStage);
                }
            }
            break;
            case DisclaimerDownloadStage: {
                if (checkRestartRequired()) {
                    break;
                }
                uuidDisclaimer = WebAPIConnection.getDisclaimer();
                setStage(Stages.DisclaimerDownloadingStage);
            }
            break;
            case DisclaimerDownloadingStage:
                showLoadingArea(splashScreenFragment, R.string.init_disclaimer_settings);
                break;
            case NewDisclaimerStage: {
                // Reached when the server reports an updated disclaimer, which has already cleared
                // the stored acceptance. Accepting continues with the zones (web API 32 and later)
                // or the geocoder file.
                splashScreenFragment.showNoDisclaimerArea(R.string.init_disclaimer_settings, currentStage);
                if (disclaimerDialog != null && disclaimerDialog.isShowing()) {
                    disclaimerDialog.dismiss();
                    disclaimerDialog = null;
                }
                String defaultText = getString(R.string.disclaimer_format, getString(R.string.disclaimer_body_1), getString(R.string.disclaimer_body_2));
                WebAPIConnection.Disclaimer disclaimerCache = DataStore.getFromDisclaimerCache();
                // The cached text is used unless it is null or empty.
                String disclaimerText = disclaimerCache != null && disclaimerCache.getText() != null && !disclaimerCache.getText().isEmpty() ? disclaimerCache.getText() : defaultText;

                disclaimerDialog = new MaterialDialog(this, MaterialDialog.getDEFAULT_BEHAVIOR());
                disclaimerDialog.title(R.string.new_disclaimer, null);
                disclaimerDialog.message(null, disclaimerText, settings -> {
                    settings.getMessageTextView().setTextColor(ContextCompat.getColor(this, R.color.white));
                    return null;
                });

                disclaimerDialog.positiveButton(R.string.accept, null, dialog -> {
                    SettingsController.setDisclaimerAccepted(true);
                    if (ApiConfiguration.webApiVersion >= 32) {
                        setStage(Stages.ZonesDownloadStage);
                    } else {
                        setStage(Stages.GeoDownloadStage);
                    }
                    return null;
                });
                disclaimerDialog.cancelable(false);
                disclaimerDialog.cancelOnTouchOutside(false);

                TextView header = disclaimerDialog.getView().getTitleLayout().findViewById(R.id.md_text_title);
                header.setTextColor(ContextCompat.getColor(this, R.color.white));
                DialogActionExtKt.getActionButton(disclaimerDialog, WhichButton.POSITIVE).updateTextColor(ContextCompat.getColor(SplashActivity.this, R.color.white));
                disclaimerDialog.getView().getBackground().setColorFilter(ContextCompat.getColor(this, R.color.warning), PorterDuff.Mode.MULTIPLY);

                showDialog(disclaimerDialog);
            }
            break;
            case ZonesDownloadStage: {
                if (checkRestartRequired()) {
                    break;
                }
                uuidZones = WebAPIConnection.getZones(false);
                setStage(Stages.ZonesDownloadingStage);
            }
            break;
            case ZonesDownloadingStage:
                showLoadingArea(splashScreenFragment, R.string.init_zone_settings);
                break;
            case ChargingAreasDownloadStage:
                // Charging areas are fetched only on web API 60 or later, and only when the cached
                // last-modified time is not at or after the server's. For example, cached 10:00
                // with server 11:00 downloads them; cached 11:00 with server 11:00 skips to the
                // geocoder file.
                boolean needChargingAreas = ApiConfiguration.webApiVersion >= 60 && !UtilMethods.afterOrEqual(Configuration.chargingAreasLastModified, SystemTimeExt.parseDateToCalendar(ApiConfiguration.getDriverSettings().getChargingAreasModified()));

                if (needChargingAreas) {
                    uuidChargingAreas = WebAPIConnection.getChargingAreas();
                    setStage(Stages.ChargingAreasDownloadingStage);
                } else {
                    setStage(Stages.GeoDownloadStage);
                }
                break;
            case AvailableCapabilities: {
                showLoadingArea(splashScreenFragment, R.string.init_capabilities);
                getAvailableCapabilities();
            }
            break;
            case FailedAvailableCapabilities: {
                startupFailed(splashScreenFragment, R.string.failed_capabilities, false);
            }
            break;
            case GeoDownloadStage: {
                if (checkRestartRequired()) {
                    break;
                }
                checkUseGeocoder();
            }
            break;
            case VersionStage: {
                if (checkRestartRequired()) {
                    break;
                }
                checkVersion();
            }
            break;
            case UpdateAvailable:
                // Offers the update with a skip option, and skipping continues with the device
                // checks. The button is labelled install or update depending on isNotFromStore,
                // and updateApp then downloads the APK or opens the store.
                showLoadingArea(splashScreenFragment, R.string.init_update_available);

                if (updateAvailableDialog != null && updateAvailableDialog.isShowing()) {
                    updateAvailableDialog.dismiss();
                    updateAvailableDialog = null;
                }
                updateAvailableDialog = new MaterialDialog(this, MaterialDialog.getDEFAULT_BEHAVIOR());
                updateAvailableDialog.title(R.string.new_update_available_title, null);
                updateAvailableDialog.message(R.string.new_update_available_message, null, null);
                updateAvailableDialog.positiveButton(UtilMethods.isNotFromStore() ? R.string.install_now : R.string.update_now, null, dialog -> {
                    updateApp();
                    return null;
                });
                updateAvailableDialog.negativeButton(R.string.skip, null, dialog -> {
                    setStage(Stages.GPSCheck);
                    return null;
                });
                showDialog(updateAvailableDialog);
                break;
            case UpdateRequired:
                // Not cancelable and with only the update button, so startup cannot pass this
                // stage without updating.
                showLoadingArea(splashScreenFragment, R.string.init_update_required);
                if (updateRequiredDialog != null && updateRequiredDialog.isShowing()) {
                    updateRequiredDialog.dismiss();
                    updateRequiredDialog = null;
                }
                updateRequiredDialog = new MaterialDialog(this, MaterialDialog.getDEFAULT_BEHAVIOR());
                updateRequiredDialog.title(R.string.new_update_required_title, null);
                updateRequiredDialog.message(R.string.new_update_required_message, null, settings -> {
                    settings.getMessageTextView().setTextColor(ContextCompat.getColor(this, R.color.white));
                    return null;
                });
                updateRequiredDialog.cancelable(false);
                updateRequiredDialog.cancelOnTouchOutside(false);
                updateRequiredDialog.positiveButton(UtilMethods.isNotFromStore() ? R.string.install_now : R.string.update_now, null, dialog -> {
                    updateApp();
                    return null;
                });

                TextView header = updateRequiredDialog.getView().getTitleLayout().findViewById(R.id.md_text_title);
                header.setTextColor(ContextCompat.getColor(this, R.color.white));
                DialogActionExtKt.getActionButton(updateRequiredDialog, WhichButton.POSITIVE).updateTextColor(ContextCompat.getColor(this, R.color.white));
                updateRequiredDialog.getView().getBackground().setColorFilter(ContextCompat.getColor(this, R.color.warning), PorterDuff.Mode.MULTIPLY);

                showDialog(updateRequiredDialog);
                break;
            case GPSCheck: {
                showLoadingArea(splashScreenFragment, R.string.init_loading);
                if (gpServicesDialog != null && gpServicesDialog.isShowing()) {
                    gpServicesDialog.dismiss();
                    gpServicesDialog = null;
                }
                // Play services available means straight to the Bluetooth setup. A user-resolvable
                // error offers the fix, but only once driver settings exist; without them the flow
                // goes back to SettingsStage first. Any other error also continues to Bluetooth.
                int connectionStatusCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);

                if (connectionStatusCode == ConnectionResult.SUCCESS) {
                    setStage(Stages.SetupBluetoothStage);
                } else if (GoogleApiAvailability.getInstance().isUserResolvableError(connectionStatusCode)) {
                    if (ApiConfiguration._driverSettings == null) {
                        setStage(Stages.SettingsStage);
                        break;
                    }
                    gpServicesDialog = new MaterialDialog(this, MaterialDialog.getDEFAULT_BEHAVIOR());
                    gpServicesDialog.title(R.string.init_fix_gps_req, null);
                    gpServicesDialog.message(R.string.init_fix_gps_req_msg, null, null);
                    gpServicesDialog.positiveButton(R.string.fix, null, dialog -> {
                        // Sending the pending intent starts the resolution screen and resets the
                        // location controller; a failed send, or no intent at all, continues the
                        // startup.
                        PendingIntent pendingIntent = GoogleApiAvailability.getInstance().getErrorResolutionPendingIntent(this, new ConnectionResult(connectionStatusCode));
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                                LocationController.reset();
                            } catch (Exception e) {
                                setStage(Stages.SetupBluetoothStage);
                            }
                        } else {
                            setStage(Stages.SetupBluetoothStage);
                        }
                        return null;
                    });

                    gpServicesDialog.cancelable(false);
                    gpServicesDialog.cancelOnTouchOutside(false);
                    gpServicesDialog.negativeButton(R.string.skip, null, dialog -> {
                        setStage(Stages.SetupBluetoothStage);
                        return null;
                    });
                    showDialog(gpServicesDialog);
                } else {
                    setStage(Stages.SetupBluetoothStage);
                }
            }
            break;
            case ApkDownloadStage: {
                installApkUpdate();
            }
            break;
            case FailedApkDownloadStage: {
                // install() also records this stage after handing the file to the installer, so
                // coming back without updating shows this dialog. OK continues to the main app for
                // a launch that asked for the update, and to the device checks otherwise.
                showLoadingArea(splashScreenFragment, R.string.init_apk_download_failed);
                if (apkFailedDialog != null && apkFailedDialog.isShowing()) {
                    apkFailedDialog.dismiss();
                    apkFailedDialog = null;
                }
                apkFailedDialog = new MaterialDialog(this, MaterialDialog.getDEFAULT_BEHAVIOR());
                apkFailedDialog.title(R.string.init_apk_download_failed, null);
                apkFailedDialog.message(R.string.init_apk_download_failed_msg, null, null);
                apkFailedDialog.cancelable(false);
                apkFailedDialog.cancelOnTouchOutside(false);
                apkFailedDialog.positiveButton(R.string.ok, null, dialog -> {
                    if (installApkUpdate) {
                        setStage(Stages.StartMainAppStage);
                    } else {
                        setStage(Stages.GPSCheck);
                    }
                    return null;
                });
                showDialog(apkFailedDialog);
            }
            break;
            case CreateAccountStage: {
                // The interrupt is prefilled with the last email used.
                createAccountInterrupt = (DialogFragment) getSupportFragmentManager().findFragmentByTag(CREATE_ACCOUNT_INTERRUPT);
                if (createAccountInterrupt != null && createAccountInterrupt.isVisible()) {
                    createAccountInterrupt.dismiss();
                    createAccountInterrupt = null;
                }
                MainApplication.log("last_UI_action", "show CreateAccountInterrupt");
                createAccountInterrupt = CreateAccountInterrupt.newInstance(userEmail);
                getSupportFragmentManager().beginTransaction()
                        .add(createAccountInterrupt, CREATE_ACCOUNT_INTERRUPT)
                        .commitAllowingStateLoss();
            }
            break;
            case CreatingAccountStage:
                showLoadingArea(splashScreenFragment, R.string.init_creating_account);
                break;
            case ResettingPasswordStage:
                showLoadingArea(splashScreenFragment, R.string.init_resetting_password);
                break;
            case FailedCreateAccountStage: {
                if (failedCreateAccountDialog != null && failedCreateAccountDialog.isShowing()) {
                    failedCreateAccountDialog.dismiss();
                    failedCreateAccountDialog = null;
                }
                // The server's error text is included when it is not blank; otherwise a message
                // without details is used.
                String failedCreateAccountMessage = errorMessage != null && !errorMessage.trim().isEmpty() ? getString(R.string.failed_create_account_message, errorMessage) : getString(R.string.failed_create_account_without_message);

                failedCreateAccountDialog = new MaterialDialog(this, MaterialDialog.getDEFAULT_BEHAVIOR());
                failedCreateAccountDialog.title(R.string.failed_create_account_title, null);
                failedCreateAccountDialog.message(null, failedCreateAccountMessage, null);
                failedCreateAccountDialog.cancelable(false);
                failedCreateAccountDialog.cancelOnTouchOutside(false);
                // Try again reopens the account form; skip continues to the main app with
                // authorisation ignored.
                failedCreateAccountDialog.positiveButton(R.string.try_again_option, null, dialog -> {
                    setStage(Stages.CreateAccountStage);
                    return null;
                });
                failedCreateAccountDialog.negativeButton(R.string.skip_login, null, dialog -> {
                    continueStartMainApp(true);
                    return null;
                });
                showDialog(failedCreateAccountDialog);
            }
            break;
            case ResetPasswordStage: {
                // Offers a password reset; cancel goes on to StartMainAppStage, which may show the
                // authorisation interrupt again.
                if (resetPasswordDialog != null && resetPasswordDialog.isShowing()) {
                    resetPasswordDialog.dismiss();
                    resetPasswordDialog = null;
                }

                resetPasswordDialog = new MaterialDialog(this, MaterialDialog.getDEFAULT_BEHAVIOR());
                resetPasswordDialog.title(R.string.reset_authorisation_title, null);
                resetPasswordDialog.message(R.string.reset_authorisation_message, null, null);
                resetPasswordDialog.cancelable(false);
                resetPasswordDialog.cancelOnTouchOutside(false);
                resetPasswordDialog.positiveButton(R.string.reset_password_option, null, dialog -> {
                    resetPassword();
                    return null;
                });
                resetPasswordDialog.negativeButton(R.string.cancel_option, null, dialog -> {
                    continueStartMainApp(false);
                    return null;
                });
                showDialog(resetPasswordDialog);

            }
            break;
            case FailedResetPasswordStage: {
                // Both buttons go on to StartMainAppStage. Try again keeps authorisation in force,
                // so the authorisation interrupt can reappear, while skip ignores it.
                if (failedResetPasswordDialog != null && failedResetPasswordDialog.isShowing()) {
                    failedResetPasswordDialog.dismiss();
                    failedResetPasswordDialog = null;
                }
                failedResetPasswordDialog = new MaterialDialog(this, MaterialDialog.getDEFAULT_BEHAVIOR());
                failedResetPasswordDialog.title(R.string.failed_reset_password_title, null);
                failedResetPasswordDialog.message(R.string.failed_reset_password, null, null);
                failedResetPasswordDialog.cancelable(false);
                failedResetPasswordDialog.cancelOnTouchOutside(false);
                failedResetPasswordDialog.positiveButton(R.string.try_again_option, null, dialog -> {
                    continueStartMainApp(false);
                    return null;
                });
                failedResetPasswordDialog.negativeButton(R.string.skip_login, null, dialog -> {
                    continueStartMainApp(true);
                    return null;
                });
                showDialog(failedResetPasswordDialog);
            }
            break;
            case CheckEmailReceived: {
                // Yes means the account email arrived, so the login form opens; no returns to the
                // account form.
                if (checkEmailReceivedDialog != null && checkEmailReceivedDialog.isShowing()) {
                    checkEmailReceivedDialog.dismiss();
                    checkEmailReceivedDialog = null;
                }

                checkEmailReceivedDialog = new MaterialDialog(this, MaterialDialog.getDEFAULT_BEHAVIOR());
                checkEmailReceivedDialog.title(R.string.check_email_title, null);
                checkEmailReceivedDialog.message(R.string.check_email_content, null, null);
                checkEmailReceivedDialog.cancelable(false);
                checkEmailReceivedDialog.cancelOnTouchOutside(false);
                checkEmailReceivedDialog.positiveButton(R.string.yes, null, dialog -> {
                    promptLogin();
                    return null;
                });
                checkEmailReceivedDialog.negativeButton(R.string.no, null, dialog -> {
                    setStage(Stages.CreateAccountStage);
                    return null;
                });
                showDialog(checkEmailReceivedDialog);

            }
            break;
            case CheckPasswordReceived: {
                // Yes stores the reset email as the login name, prefills it and opens the login
                // form.
                if (checkPasswordReceivedDialog != null && checkPasswordReceivedDialog.isShowing()) {
                    checkPasswordReceivedDialog.dismiss();
                    checkPasswordReceivedDialog = null;
                }

                checkPasswordReceivedDialog = new MaterialDialog(this, MaterialDialog.getDEFAULT_BEHAVIOR());
                checkPasswordReceivedDialog.title(R.string.check_password_title, null);
                checkPasswordReceivedDialog.message(R.string.check_password_content, null, null);
                checkPasswordReceivedDialog.cancelable(false);
                checkPasswordReceivedDialog.cancelOnTouchOutside(false);
                checkPasswordReceivedDialog.positiveButton(R.string.yes, null, dialog -> {
                    SettingsController.setEmailLogin(userEmail);
                    splashScreenFragment.setUsername(userEmail);
                    promptLogin();
                    return null;
                });
                checkPasswordReceivedDialog.negativeButton(R.string.no, null, dialog -> {
                    continueStartMainApp(false);
                    return null;
                });
                showDialog(checkPasswordReceivedDialog);
            }
            break;
            case StartMainAppStage: {
                // Without a bound service the whole startup restarts.
                if (checkRestartRequired()) {
                    return;
                }

                if (getMainApplication().getService() == null) {
                    setStage(Stages.RestartStage);
                } else {
                    // usedLogin here means an account ID is set for this session.
                    boolean usedLogin = ApiConfiguration.accountID != null;

                    // For example, a device without an account, with activation codes off and
                    // authorisations on, sees the interrupt unless ignoreAuthorisation was set; an
                    // account device with activation codes on and authorisations off sees it too.
                    // Every other combination opens the main screen.
                    if ((!ignoreAuthorisation && !usedLogin && !Configuration.activationCodeEnabled && Configuration.authorisationsEnabled) || (usedLogin && Configuration.activationCodeEnabled && !Configuration.authorisationsEnabled)) {
                        authorisationInterrupt = (DialogFragment) getSupportFragmentManager().findFragmentByTag(AUTHORISATION_INTERRUPT);
                        if (authorisationInterrupt != null && authorisationInterrupt.isVisible()) {
                            authorisationInterrupt.dismiss();
                            authorisationInterrupt = null;
                        }
                        MainApplication.log("last_UI_action", "show AuthorisationInterrupt");
                        authorisationInterrupt = AuthorisationInterrupt.newInstance(usedLogin);
                        getSupportFragmentManager().beginTransaction()
                                .add(authorisationInterrupt, AUTHORISATION_INTERRUPT)
                                .commitAllowingStateLoss();
                    } else {
                        openMainActivity();
                    }
                }
            }
            break;
        }
    }

    // When an MDT update has been flagged, moves to RestartStage and returns true so the calling
    // stage stops. Most download stages call it before they start.
    private boolean checkRestartRequired() {
        if (ApiConfiguration.mdtUpdated) {
            setStage(Stages.RestartStage);
            return true;
        }
        return false;
    }

    // Applies the bold asset font to the title and all three buttons, then shows the dialog from a
    // post on the root view, so it appears on a later pass of the main loop, outside the setStage
    // call that built it. The font is loaded from assets on each call.
    private void showDialog(MaterialDialog dialog) {
        AnalyticsController.getInstance().logMethod(SplashActivity.class);
        Typeface bold = Typeface.createFromAsset(getAssets(), "fonts/zona_pro_bold.ttf");

        TextView titleText = dialog.getView().getTitleLayout().findViewById(R.id.md_text_title);
        titleText.setTypeface(bold);

        DialogActionButton positiveButton = DialogActionExtKt.getActionButton(dialog, WhichButton.POSITIVE);
        DialogActionButton negativeButton = DialogActionExtKt.getActionButton(dialog, WhichButton.NEGATIVE);
        DialogActionButton neutralButton = DialogActionExtKt.getActionButton(dialog, WhichButton.NEUTRAL);
        positiveButton.setTypeface(bold);
        negativeButton.setTypeface(bold);
        neutralButton.setTypeface(bold);

        getRootView().post(dialog::show);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (hasFocus && currentStage != null) {
            setStage(currentStage, false);
        }
    }

    /**
     * Sends a reset password request to the web api
     */
    public void resetPassword() {
        // Takes the first address from the driver's email list, split on commas or semicolons and
        // trimmed; for example "first ; second" gives "first". Both the driver details and the
        // list must be non-null.
        userEmail = Configuration.driverDetails.getEmailAddresses().split("([,;])")[0].trim();
        uuidResetPassword = WebAPIConnection.resetPassword(null);
        setStage(Stages.ResettingPasswordStage);
    }

    /**
     * Sends a create account request to the web api
     *
     * @param email the user account email
     */
    public void createAccount(CharSequence email) {
        userEmail = email.toString();
        // The returned UUID lets doAfter route the authorise response to the account creation
        // handler.
        uuidCreateAccount = WebAPIConnection.authorise(email.toString(), null);
        setStage(Stages.CreatingAccountStage);
    }

    /**
     * Opens the create account dialog and prompts for user input
     */
    public void openCreateAccountDialog() {
        setStage(Stages.CreateAccountStage);
    }

    /**
     * Opens the reset password dialog and prompts for user input
     */
    public void openResetPasswordDialog() {
        setStage(Stages.ResetPasswordStage);
    }

    /**
     * goes to the main app screen or prompts for login details to authorise the account
     *
     * @param ignoreAuthorisation whether the authorisation is ignored and the user should continue without it
     */
    public void continueStartMainApp(boolean ignoreAuthorisation) {
        this.ignoreAuthorisation = ignoreAuthorisation;
        actualStage = null;
        setStage(Stages.StartMainAppStage);
    }

    // Shows the failure text, drops the web API token, and then either returns to login after 4 s
    // or exits after 10 s. Unlike the two overloads below, a null fragment is tolerated.
    private void startupFailed(SplashScreenFragment fragment, int textId, boolean returnToLogin) {
        if (fragment != null) {
            fragment.showFailedArea(textId);
        }
        ApiConfiguration.webApiToken = null;

        if (returnToLogin) {
            restartHandler.postDelayed(restart, 4000);
        } else {
            restartHandler.postDelayed(shutdown, 10000);
        }
    }

    // The fragment must be non-null here; the timing then follows the sign-in method.
    private void startupFailed(SplashScreenFragment fragment, String text) {
        fragment.showFailedArea(text);
        startupFailed();
    }

    private void startupFailed(SplashScreenFragment fragment, int textId) {
        fragment.showFailedArea(textId);
        startupFailed();
    }

    // Chooses the timing from whether this device signs in with an account: login again after 4 s,
    // or process exit after 10 s.
    private void startupFailed() {
        ApiConfiguration.webApiToken = null;

        if (SettingsController.getUsedLogin()) { //if logged in restart from login
            restartHandler.postDelayed(restart, 4000);
        } else { //otherwise shut the app down
            restartHandler.postDelayed(shutdown, 10000);
        }
    }

    // Gives the fragment the cached disclaimer text, or the default when the cache or its text is
    // null or empty.
    private void setDisclaimer(SplashScreenFragment fragment) {
        String defaultText = getString(R.string.disclaimer_format, getString(R.string.disclaimer_body_1), getString(R.string.disclaimer_body_2));
        WebAPIConnection.Disclaimer disclaimerCache = DataStore.getFromDisclaimerCache();
        String disclaimerText = disclaimerCache != null && disclaimerCache.getText() != null && !disclaimerCache.getText().isEmpty() ? disclaimerCache.getText() : defaultText;
        fragment.setDisclaimerText(disclaimerText);
    }

    // Checks all permissions again instead of trusting the result arrays; when none is missing,
    // the permission stage runs again to finish the remaining checks and start the service.
    // Otherwise the stored results decide between two dialogs.
    private void handleRequiredPermissions() {
        List<String> necessaryList = new ArrayList<>();
        for (String perm : PERMISSIONS) {
            if (perm == null) {
                continue;
            }
            int result = ContextCompat.checkSelfPermission(this, perm);
            if (result != PackageManager.PERMISSION_GRANTED) {
                necessaryList.add(perm);
            }
        }
        if (necessaryList.isEmpty()) {
            setStage(Stages.PermissionsStage);
            return;
        }
        // First pass: a denial for which the system says no rationale is needed usually follows
        // "don't ask again" and can only be undone in app settings, so the dialog opens the app
        // details screen and the method stops here.
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
                    if (permissionReqDialog == null || !permissionReqDialog.isShowing()) {
                        permissionReqDialog = new MaterialDialog(this, MaterialDialog.getDEFAULT_BEHAVIOR());
                        permissionReqDialog.title(R.string.permissions_required_title, null);
                        permissionReqDialog.message(R.string.permissions_required_open_info, null, null);
                        permissionReqDialog.cancelable(false);
                        permissionReqDialog.cancelOnTouchOutside(false);
                        permissionReqDialog.positiveButton(R.string.open_info, null, dialog -> {
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.setData(Uri.fromParts("package", this.getPackageName(), null));
                            try {
                                // Cleared so that returning from settings redraws
                                // PermissionsRequiredStage and runs this check again.
                                actualStage = null;
                                startActivityForResult(intent, APP_PERMISSIONS_RESULT_CODE);
                            } catch (ActivityNotFoundException ex) {
                                FirebaseCrashlytics.getInstance().recordException(ex);
                                Toast.makeText(this, R.string.can_not_open_permissions, Toast.LENGTH_SHORT).show();
                                setStage(Stages.FailedPermissionsStage);
                            }
                            return null;
                        });
                        showDialog(permissionReqDialog);
                    }
                    return;
                } else if (permissionReqDialog != null && permissionReqDialog.isShowing()) {
                    permissionReqDialog.dismiss();
                    permissionReqDialog = null;
                }
            }
        }
        // Second pass: any other denial shows a dialog whose OK sends the flow back through
        // PermissionsStage, which asks again.
        for (int grantResult : grantResults) {
            if (grantResult == PackageManager.PERMISSION_DENIED) {
                if (permissionForceDialog == null || !permissionForceDialog.isShowing()) {
                    permissionForceDialog = new MaterialDialog(this, MaterialDialog.getDEFAULT_BEHAVIOR());
                    permissionForceDialog.title(R.string.permissions_required_title, null);
                    permissionForceDialog.message(R.string.permissions_required_message, null, null);
                    permissionForceDialog.cancelable(false);
                    permissionForceDialog.cancelOnTouchOutside(false);
                    permissionForceDialog.positiveButton(R.string.ok, null, dialog -> {
                        dialog.dismiss();
                        setStage(Stages.PermissionsStage);
                        return null;
                    });
                    showDialog(permissionForceDialog);
                }
                return;
            } else if (permissionForceDialog != null && permissionForceDialog.isShowing()) {
                permissionForceDialog.dismiss();
                permissionForceDialog = null;
            }
        }
    }

    @Override
    public void onRalvirexInitState(final RalvirexInitState state) {
        // The service may call back off the main thread, so the state is handled on the UI thread
        // with resetFrame true, which lets it change the stage.
        runOnUiThread(() -> onRalvirexInitState(state, true));
    }


    // Maps the service's init state to a stage. With resetFrame true, a verdict moves to its stage
    // and clears attemptActivation; with false, most verdicts only refresh the loading text. A
    // null state counts as LOADING.
    private void onRalvirexInitState(RalvirexInitState ralvirexInitState, boolean resetFrame) {
        AnalyticsController.getInstance().logMethod(SplashActivity.class, ralvirexInitState, resetFrame);

        // After the state has been saved, nothing is done, since the stages below add fragments.
        if (UtilMethods.isAfterOnSaveInstanceState(this)) {
            return;
        }

        MainApplication.log(Log.DEBUG, TAG, "ralvirexInitState stage: " + ralvirexInitState);

        if (ralvirexInitState == null) {
            ralvirexInitState = RalvirexInitState.LOADING;
        }

        SplashScreenFragment splashScreenFragment = (SplashScreenFragment) getSupportFragmentManager().findFragmentByTag(SPLASH_SCREEN_TAG);

        switch (ralvirexInitState) {
            case LOADING:
                showLoadingArea(splashScreenFragment, R.string.init_loading);
                break;
            case STARTING:
                showLoadingArea(splashScreenFragment, R.string.init_starting);
                break;
            case INITIALISING_COMMS:
                showLoadingArea(splashScreenFragment, R.string.init_initialising_comms);
                break;
            case PROGRAM_VALID:
            case READY:
                // After a failed startup the device must sign in again, even though the service is
                // ready.
                if (failedStartup) {
                    onRalvirexInitState(RalvirexInitState.NEED_ACTIVATION, resetFrame);
                } else if (attemptActivation) {
                    saveLogin();
                    initStateReady();
                } else {
                    // isLoggedIn is true when no account ID is set, so a device that normally
                    // signs in with an account but has no account in this session is sent to login
                    // or activation. Both operands of & are plain booleans, so the result is the
                    // same as with &&.
                    boolean isLoggedIn = ApiConfiguration.accountID == null ? true : false;
                    if (SettingsController.getUsedLogin() & isLoggedIn) {
                        onRalvirexInitState(RalvirexInitState.NEED_ACTIVATION, resetFrame);
                    } else {
                        initStateReady();
                    }
                }
                break;
            case NOT_PROGRAMMED:
                startupFailed(splashScreenFragment, R.string.init_not_programmed, true);
                break;
            case NEED_ACTIVATION:
                // A fresh verdict shows the entry screen for the chosen method; a redraw only
                // keeps the loading text for that method.
                if (resetFrame) {
                    attemptActivation = false;
                    if (useActivationCode) {
                        setStage(Stages.ActivateStage);
                    } else {
                        setStage(Stages.LoginStage);
                    }
                } else {
                    if (useActivationCode) {
                        showLoadingArea(splashScreenFragment, R.string.init_activating);
                    } else {
                        showLoadingArea(splashScreenFragment, R.string.signing_in);
                    }
                }

                break;
            case ACTIVATION_DOWNLOAD_FAILED:
                if (resetFrame) {
                    attemptActivation = false;
                    setStage(Stages.ActivateDownloadFailedStage);
                } else {
                    showLoadingArea(splashScreenFragment, R.string.init_activating);
                }
                break;
            case ACTIVATION_CODE_IN_USE:
                if (resetFrame) {
                    attemptActivation = false;
                    setStage(Stages.ActivateCodeInUseStage);
                } else {
                    showLoadingArea(splashScreenFragment, R.string.init_activating);
                }
                break;
            case ACTIVATION_INVALID_CODE:
                if (resetFrame) {
                    attemptActivation = false;
                    setStage(Stages.ActivateCodeInvalidStage);
                } else {
                    showLoadingArea(splashScreenFragment, R.string.init_activating);
                }
                break;
            case LOG_ON_INACTIVE_ACCOUNT:
                // Each login failure verdict logs a failed login analytics event with its reason
                // before moving to its stage.
                if (resetFrame) {
                    attemptActivation = false;
                    Bundle bundle = new Bundle();
                    bundle.putString("method", "ACCOUNT");
                    bundle.putBoolean("success", false);
                    bundle.putString("Reason", "Inactive Account");
                    MainApplication.getAnswers().logEvent("login", bundle);
                    setStage(Stages.LoginInactiveAccountStage);
                } else {
                    showLoadingArea(splashScreenFragment, R.string.signing_in);
                }
                break;
            case LOG_ON_WRONG_TERMINAL:
                if (resetFrame) {
                    attemptActivation = false;
                    Bundle bundle = new Bundle();
                    bundle.putString("method", "ACCOUNT");
                    bundle.putBoolean("success", false);
                    bundle.putString("Reason", "Wrong Terminal");
                    MainApplication.getAnswers().logEvent("login", bundle);
                    setStage(Stages.LoginWrongTerminalStage);
                } else {
                    showLoadingArea(splashScreenFragment, R.string.signing_in);
                }
                break;
            case LOG_ON_INVALID_CREDENTIALS:
                if (resetFrame) {
                    attemptActivation = false;
                    Bundle bundle = new Bundle();
                    bundle.putString("method", "ACCOUNT");
                    bundle.putBoolean("success", false);
                    bundle.putString("Reason", "Invalid Credential");
                    MainApplication.getAnswers().logEvent("login", bundle);
                    setStage(Stages.LoginInvalidCredentialsStage);
                } else {
                    showLoadingArea(splashScreenFragment, R.string.signing_in);
                }
                break;
            case ACTIVATION_NO_PROGRAM:
                if (resetFrame) {
                    attemptActivation = false;
                }
                // The three activation failures always return to login after 4 s, whatever
                // resetFrame is.
                startupFailed(splashScreenFragment, R.string.init_no_program, true);
                break;
            case ACTIVATION_WRONG_CUSTOMER:
                if (resetFrame) {
                    attemptActivation = false;
                }
                startupFailed(splashScreenFragment, R.string.init_wrong_customer, true);
                break;
            case ACTIVATION_LIMIT_EXCEEDED:
                if (resetFrame) {
                    attemptActivation = false;
                }
                startupFailed(splashScreenFragment, R.string.init_limit, true);
                break;
            case RESTART_REQUIRED:
                // The message and zone caches are deleted so the restarted flow downloads them
                // afresh.
                DataStore.deleteDriverMessagesCache();
                DataStore.deleteZonesCache();
                setStage(Stages.RestartStage);
                break;
        }
    }

    private void showLoadingArea(SplashScreenFragment fragment, int textId) {
        if (fragment != null) {
            // The fragment shows the text together with the current stage; a null fragment is
            // skipped.
            fragment.showLoadingArea(textId, currentStage);
        }
    }

    // Remembers which method succeeded: an activation code clears the account and the email login,
    // while a login stores the email and marks the device as using login, which startupFailed and
    // the READY branch read later.
    private void saveLogin() {
        if (useActivationCode) {
            ApiConfiguration.accountID = null;
            SettingsController.setEmailLogin("");
            SettingsController.setUsedLogin(false);
        } else {
            SettingsController.setEmailLogin(usernameLogin);
            SettingsController.setUsedLogin(true);
        }
        attemptActivation = false;
    }

    // Picks the step after the service is ready. A required password change comes first; a
    // PROGRAM_VALID state sends the disclaimer acceptance to the service and sets no stage;
    // otherwise the meter state is updated and the flow goes to the status check or to
    // EnableBiometrics. setStage's switch has no case for EnableBiometrics, so only the fragment's
    // onChange acts on it.
    private void initStateReady() {
        if (ApiConfiguration.accountID != null && AuthenticationController.INSTANCE.getMustChangePassword()) {
            setStage(Stages.ChangePasswordStage);

        } else if (Connection.getRalvirexInitState() == RalvirexInitState.PROGRAM_VALID) {
            Connection.sendDisclaimerAccepted();
        } else {
            // The status check runs directly only for an account session without a pending
            // biometrics prompt; sessions without an account also reach EnableBiometrics.
            if (ApiConfiguration.accountID != null && !askBiometrics) {
                Connection.updateMeterState();
                setStage(Stages.CheckStatusStage);
            } else {
                askBiometrics = false;
                Connection.updateMeterState();
                setStage(Stages.EnableBiometrics);
            }
        }
    }

    @Override
    public void notifyCommandNak(IRalvirexServiceObserver.CommsResult nakReason) {
        // Only these three reasons change the stage, and each of their stages returns to login
        // after 4 s; other reasons are ignored here.
        if (nakReason == IRalvirexServiceObserver.CommsResult.MDT_NOT_AUTHORISED) {
            setStage(Stages.MdtNotAuthorisedStage);
        } else if (nakReason == IRalvirexServiceObserver.CommsResult.REGISTRATION_UNAVAILABLE) {
            setStage(Stages.RegistrationUnavailableStage);
        } else if (nakReason == IRalvirexServiceObserver.CommsResult.WRONG_SYSTEM) {
            setStage(Stages.WrongSystemStage);
        }
    }

    // Kept as a field so the same reference is passed to observe and to remove.
    private final ExtendedSharedFlow.Observer<IRalvirexServiceObserver.PasswordChangeResult> passwordChangeObserver = this::onPasswordChange;

    @Override
    public void onPasswordChange(IRalvirexServiceObserver.PasswordChangeResult result) {
        // Results are ignored unless a change requested from this screen is in progress. Success
        // continues the startup; every failure shows its message, and OK continues the startup
        // anyway.
        if (currentStage == Stages.ChangingPasswordStage) {
            String message;
            switch (result) {
                case INVALID_CREDENTIALS:
                    message = getString(R.string.change_password_invalid_credentials);
                    break;
                case WRONG_TERMINAL:
                    message = getString(R.string.change_password_wrong_terminal);
                    break;
                case BAD_PASSWORD:
                    message = getString(R.string.change_password_bad_password);
                    break;
                case PASSWORD_IN_USE:
                    message = getString(R.string.change_password_password_in_use);
                    break;
                case SUCCESS:
                    initStateReady();
                    return;

                default:
                    message = getString(R.string.change_password_failed);
                    break;
            }

            if (passwordFailedDialog != null && passwordFailedDialog.isShowing()) {
                passwordFailedDialog.dismiss();
                passwordFailedDialog = null;
            }

            passwordFailedDialog = new MaterialDialog(this, MaterialDialog.getDEFAULT_BEHAVIOR());
            passwordFailedDialog.title(R.string.change_password, null);
            passwordFailedDialog.message(null, message, null);
            passwordFailedDialog.cancelable(false);
            passwordFailedDialog.cancelOnTouchOutside(false);

            passwordFailedDialog.positiveButton(R.string.ok, null, dialog -> {
                initStateReady();
                return null;
            });
            showDialog(passwordFailedDialog);
        }
    }

    @Override
    public boolean doAfter(RalvirexMessenger.ResponseObject response) {
        // Claims only the status query response and returns true for it; it acts only while in
        // StatusQueriedStage.
        if (UtilMethods.isMessage(uuidQueryStatus, response)) {
            // Cleared first so the timer or the resend below can issue a fresh query.
            uuidQueryStatus = null;
            if (currentStage == Stages.StatusQueriedStage) {
                if (response.isSuccess()) {
                    onStatusChanged();
                } else {
                    // With the service gone, binding starts over; otherwise the query is sent
                    // again at once.
                    if (!getMainApplication().isServiceConnected()) {
                        Toast.makeText(this, getString(R.string.no_service), Toast.LENGTH_LONG).show();
                        setStage(Stages.StartServiceStage);
                    } else {
                        uuidQueryStatus = RalvirexMessenger.queryStatus(null);
                    }
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean doAfter(WebAPIConnection.ResponseObject response) {
        // Routes each web API response by UUID. Each handler clears its UUID; success moves on, a
        // retryable failure shows a retry dialog whose new UUID replaces the stored one, and any
        // other failure sets the matching failed stage.
        if (UtilMethods.isMessage(uuidAvailableCapabilities, response)) {
            uuidAvailableCapabilities = null;
            if (response.isSuccess()) {
                WorkFiltersController controller = KoinJavaComponent.get(WorkFiltersController.class);
                // The capabilities list goes to the WorkFiltersController held by Koin, as a raw
                // ArrayList.
                controller.setAvailableCapabilities((ArrayList) response.getResponse());
                setStage(Stages.VersionStage);
            } else if (response.isRetry()) {
                uuidAvailableCapabilities = retryDialog(response);
            } else {
                setStage(Stages.FailedAvailableCapabilities);
            }
        }
        if (UtilMethods.isMessage(uuidAuthenticate, response)) {
            uuidAuthenticate = null;
            if (response.isSuccess()) {
                AuthenticationResponse authenticationResponse = (AuthenticationResponse) response.getResponse();
                // Error 0 is success. The account and authorisation flags are stored in
                // Configuration for StartMainAppStage and later screens, and the login is logged
                // as ACCOUNT, PIN or NO PIN.
                if (authenticationResponse.getError() == 0) {
                    Configuration.paymentOverdue = authenticationResponse.isPaymentOverdue();
                    Configuration.activationCodeEnabled = authenticationResponse.activationCodeEnabled();
                    Configuration.authorisationsEnabled = authenticationResponse.authorisationsEnabled();
                    Configuration.driverHasAuthorisation = authenticationResponse.driverHasAuthorisation();
                    Configuration.graceDaysRemaining = authenticationResponse.getGraceDays();

                    Bundle bundle = new Bundle();
                    if (ApiConfiguration.accountID != null) {
                        bundle.putString("method", "ACCOUNT");
                    } else {
                        if (Configuration.pinLength > 0) {
                            bundle.putString("method", "PIN");
                        } else {
                            bundle.putString("method", "NO PIN");
                        }
                    }
                    bundle.putBoolean("success", true);
                    MainApplication.getAnswers().logEvent("login", bundle);

                    // Web API 68 or later fetches driver documents before the settings; the
                    // documents handler then continues with SettingsStage.
                    if (ApiConfiguration.webApiVersion >= 68) {
                        setStage(Stages.DriverDocumentStage);
                    } else {
                        setStage(Stages.SettingsStage);
                    }
                } else if (authenticationResponse.getError() == 4) {
                    ApiConfiguration.driverPin = -1;
                    ApiConfiguration.webApiToken = null;
                    Configuration.pinLength = authenticationResponse.getPinLength();
                    if (Configuration.pinLength < 1) {
                        setStage(Stages.InvalidPinLengthStage);
                    } else if (Configuration.appControlledMeter) {
                        if (ssoDriverPin > 0) {
                            sendDriverPin(ssoDriverPin);
                        } else {
                            setStage(Stages.AwaitMeterSsoStage);
                        }
                    } else {
                        setStage(Stages.PinAuthenticateStage);
                    }
                } else if (authenticationResponse.getError() == 5) {
                    ApiConfiguration.driverPin = -1;
                    ApiConfiguration.webApiToken = null;
                    Toast.makeText(this, R.string.init_invalid_pin, Toast.LENGTH_SHORT).show();
                    Configuration.pinLength = authenticationResponse.getPinLength();
                    if (Configuration.pinLength < 1) {
                        setStage(Stages.InvalidPinLengthStage);
                    } else {
                        Bundle bundle = new Bundle();
                        if (Configuration.pinLength <= 0) {
                            bundle.putString("method", "NO PIN");
                        } else {
                            bundle.putString("method", "PIN");
                        }
                        bundle.putBoolean("success", false);
                        bundle.putString("Reason", "Invalid Pin");
                        MainApplication.getAnswers().logEvent("login", bundle);

                        setStage(Stages.PinAuthenticateStage);
                    }
                } else if (authenticationResponse.getError() == 1) {
                    ApiConfiguration.driverPin = -1;
                    ApiConfiguration.webApiToken = null;
                    ApiConfiguration.accountID = null;
                    usernameLogin = null;
                    passwordLogin = null;

                    Bundle bundle = new Bundle();
                    bundle.putBoolean("success", false);
                    bundle.putString("Reason", "Wrong System ID");
                    MainApplication.getAnswers().logEvent("login", bundle);
                    setStage(Stages.FailedAuthenticateWrongSystemIDStage);
                } else if (authenticationResponse.getError() == 2) {
                    ApiConfiguration.driverPin = -1;
                    ApiConfiguration.webApiToken = null;
                    ApiConfiguration.accountID = null;
                    usernameLogin = null;
                    passwordLogin = null;

                    Bundle bundle = new Bundle();
                    bundle.putBoolean("success", false);
                    bundle.putString("Reason", "Unknown MDT");
                    MainApplication.getAnswers().logEvent("login", bundle);
                    setStage(Stages.FailedAuthenticateUnknownMDTStage);
                } else if (authenticationResponse.getError() == 3) {
                    ApiConfiguration.driverPin = -1;
                    ApiConfiguration.webApiToken = null;
                    ApiConfiguration.accountID = null;
                    usernameLogin = null;
                    passwordLogin = null;

                    Bundle bundle = new Bundle();
                    bundle.putBoolean("success", false);
                    bundle.putString("Reason", "Awaiting Activation");
                    MainApplication.getAnswers().logEvent("login", bundle);
                    setStage(Stages.FailedAuthenticateStage);
                } else if (authenticationResponse.getError() == 6) {
                    ApiConfiguration.driverPin = -1;
                    ApiConfiguration.webApiToken = null;
                    ApiConfiguration.accountID = null;
                    usernameLogin = null;
                    passwordLogin = null;

                    Bundle bundle = new Bundle();
                    bundle.putBoolean("success", false);
                    bundle.putString("Reason", "Driver On Shift Another MDT");
                    MainApplication.getAnswers().logEvent("login", bundle);
                    setStage(Stages.FailedAuthenticateDriverOnShiftDifMDTStage);
                } else if (authenticationResponse.getError() == 7) {
                    ApiConfiguration.driverPin = -1;
                    ApiConfiguration.webApiToken = null;
                    ApiConfiguration.accountID = null;
                    usernameLogin = null;
                    passwordLogin = null;

                    Bundle bundle = new Bundle();
                    bundle.putBoolean("success", false);
                    bundle.putString("Reason", "Internal Error");
                    MainApplication.getAnswers().logEvent("login", bundle);
                    setStage(Stages.FailedAuthenticateInternalErrorStage);
                } else if (authenticationResponse.getError() == 8) {
                    ApiConfiguration.driverPin = -1;
                    ApiConfiguration.webApiToken = null;
                    ApiConfiguration.accountID = null;
                    usernameLogin = null;
                    passwordLogin = null;

                    Bundle bundle = new Bundle();
                    bundle.putBoolean("success", false);
                    bundle.putString("Reason", "Internal Error");
                    MainApplication.getAnswers().logEvent("login", bundle);
                    setStage(Stages.FailedAuthenticateInternalErrorStage);
                } else if (authenticationResponse.getError() == 9) {
                    ApiConfiguration.driverPin = -1;
                    ApiConfiguration.webApiToken = null;
                    ApiConfiguration.accountID = null;
                    usernameLogin = null;
                    passwordLogin = null;

                    Bundle bundle = new Bundle();
                    bundle.putBoolean("success", false);
                    bundle.putString("Reason", "Other User Online");
                    MainApplication.getAnswers().logEvent("login", bundle);
                    setStage(Stages.FailedAuthenticateUserOnlineStage);
                } else {
                    ApiConfiguration.driverPin = -1;
                    ApiConfiguration.webApiToken = null;
                    ApiConfiguration.accountID = null;
                    usernameLogin = null;
                    passwordLogin = null;

                    Bundle bundle = new Bundle();
                    bundle.putBoolean("success", false);
                    bundle.putString("Reason", "Unknown Error");
                    MainApplication.getAnswers().logEvent("login", bundle);

                    // An unrecognised code shows the server's message, or the generic internal
                    // error text when the message is empty.
                    errorLoginMessage = authenticationResponse.getMessage();
                    if (errorLoginMessage == null || errorLoginMessage.isEmpty()) {
                        errorLoginMessage = getString(R.string.init_internal_error_authenticate);
                    }
                    setStage(Stages.FailedAuthenticateUnknownStage);
                }
            } else {
                ApiConfiguration.driverPin = -1;
                ApiConfiguration.webApiToken = null;
                ApiConfiguration.accountID = null;
                usernameLogin = null;
                passwordLogin = null;

                Bundle bundle = new Bundle();
                bundle.putBoolean("success", false);
                bundle.putString("Reason", "Connection Error");
                MainApplication.getAnswers().logEvent("login", bundle);

                setStage(Stages.FailedAuthenticateStage);
            }
            return true;
        }
        // Starts as the stored settings so the receipt and charging area handlers can read their
        // modified dates; the settings branch replaces it with the fresh response.
        DriverSettings driverSettings = ApiConfiguration._driverSettings;
        if (UtilMethods.isMessage(uuidSettings, response)) {
            uuidSettings = null;
            if (response.isSuccess()) {
                try {
                    driverSettings = (DriverSettings) response.getResponse();
                    // A null settings body is a failure, and the stored settings are cleared as
                    // well.
                    if (driverSettings == null) {
                        ApiConfiguration._driverSettings = null;
                        setStage(Stages.FailedSettingsStage);
                    } else {
                        ApiConfiguration._driverSettings = driverSettings;
                        Configuration.mapType = driverSettings.getMapType();
                        AnalyticsController.getInstance().logFeature("ActiveBidList", driverSettings.showActiveBids());
                        AnalyticsController.getInstance().logFeature("Incentives", driverSettings.showIncentives());

                        ZonesController.start();
                        // Cached date and id of the last downloaded logo and receipt, compared
                        // below with the server's values.
                        Calendar logoDate = (Calendar) UtilMethods.readCacheFile("CurrentLogoDate.dat");
                        int customLogoId = SettingsController.getCurrentLogoId();

                        Calendar receiptDate = (Calendar) UtilMethods.readCacheFile("ReceiptTemplateDate.dat");
                        int receiptId = SettingsController.getReceiptTemplateId();

                        // A server receipt id of 0 that differs from the stored id clears the
                        // template on the connection and stores 0 with its date. For example,
                        // stored 5 and server 0 leaves 0 stored for the next start.
                        if (driverSettings.getReceiptTemplateId() == 0 && driverSettings.getReceiptTemplateId() != receiptId) {
                            Connection.setReceiptTemplate(null, null);

                            UtilMethods.writeCacheFile("ReceiptTemplateDate.dat", driverSettings.getReceiptTemplateModifiedDate());
                            SettingsController.setReceiptTemplateId(driverSettings.getReceiptTemplateId());
                        }

                        // The receipt download is skipped below web API 48, when the server has no
                        // template (id 0), or when the id matches and the cached date is at or
                        // after the server's. The logo follows the same rule from web API 47. For
                        // example, on version 50 with receipt 3 cached and current, and server
                        // logo 7 against stored 5, the next stage is LogoDownloadStage.
                        if (ApiConfiguration.webApiVersion < 48 || driverSettings.getReceiptTemplateId() == 0 || (driverSettings.getReceiptTemplateId() == receiptId && UtilMethods.afterOrEqual(receiptDate, SystemTimeExt.parseDateToCalendar(driverSettings.getReceiptTemplateModified())))) {
                            if (ApiConfiguration.webApiVersion < 47 || (driverSettings.getCustomLogoId() == customLogoId && UtilMethods.afterOrEqual(logoDate, SystemTimeExt.parseDateToCalendar(driverSettings.getCustomLogoModified())))) {
                                // A vehicle callsign in the status means vehicle details come
                                // before driver details.
                                if (StatusController.getStatus().VehicleCallsign != null) {
                                    setStage(Stages.VehicleDownloadStage);
                                } else {
                                    setStage(Stages.DriverDownloadStage);
                                }
                            } else {
                                setStage(Stages.LogoDownloadStage);
                            }
                        } else {
                            setStage(Stages.ReceiptDownloadStage);
                        }
                    }
                } catch (Exception ex) {
                    FirebaseCrashlytics.getInstance().recordException(ex);
                    setStage(Stages.FailedSettingsStage);
                }
            } else {
                if (response.isRetry()) {
                    uuidSettings = retryDialog(response);
                } else {
                    setStage(Stages.FailedSettingsStage);
                }
            }
            return true;
        }
        if (UtilMethods.isMessage(uuidLogo, response)) {
            uuidLogo = null;
            if (response.isSuccess()) {
                try {
                    WebAPIConnection.CustomLogoImage logo = (WebAPIConnection.CustomLogoImage) response.getResponse();
                    // A null logo still lets startup continue through FailedLogoStage.
                    if (logo == null) {
                        setStage(Stages.FailedLogoStage);
                    } else {
                        setStage(Stages.UpdateLogoStage);
                    }
                } catch (Exception ex) {
                    FirebaseCrashlytics.getInstance().recordException(ex);
                    setStage(Stages.FailedLogoStage);
                }
            } else {
                if (response.isRetry()) {
                    uuidLogo = retryDialog(response);
                } else {
                    setStage(Stages.FailedLogoStage);
                }
            }
            return true;
        }
        if (UtilMethods.isMessage(uuidReceipt, response)) {
            uuidReceipt = null;
            if (response.isSuccess()) {
                try {
                    WebAPIConnection.ReceiptTemplate template = (WebAPIConnection.ReceiptTemplate) response.getResponse();
                    if (template == null) {
                        setStage(Stages.FailedReceiptStage);
                    } else {
                        // Passes the template and its logo to the connection, then stores the date
                        // and id so the next start can skip this download, and then applies the
                        // same logo rule as the settings handler.
                        Connection.setReceiptTemplate(template.getTemplate(), template.getLogo());

                        // Uses the settings loaded earlier in this run; this stage is reached only
                        // after they arrive.
                        UtilMethods.writeCacheFile("ReceiptTemplateDate.dat", SystemTimeExt.parseDateToCalendar(driverSettings.getReceiptTemplateModified()));
                        SettingsController.setReceiptTemplateId(driverSettings.getReceiptTemplateId());

                        Calendar logoDate = (Calendar) UtilMethods.readCacheFile("CurrentLogoDate.dat");
                        int customLogoId = SettingsController.getCurrentLogoId();

                        if (ApiConfiguration.webApiVersion < 47 || (driverSettings.getCustomLogoId() == customLogoId && UtilMethods.afterOrEqual(logoDate, SystemTimeExt.parseDateToCalendar(driverSettings.getCustomLogoModified())))) {
                            if (StatusController.getStatus().VehicleCallsign != null) {
                                setStage(Stages.VehicleDownloadStage);
                            } else {
                                setStage(Stages.DriverDownloadStage);
                            }
                        } else {
                            setStage(Stages.LogoDownloadStage);
                        }
                    }
                } catch (Exception ex) {
                    FirebaseCrashlytics.getInstance().recordException(ex);
                    setStage(Stages.FailedReceiptStage);
                }
            } else {
                if (response.isRetry()) {
                    uuidReceipt = retryDialog(response);
                } else {
                    setStage(Stages.FailedReceiptStage);
                }
            }
            return true;
        }
        if (UtilMethods.isMessage(uuidVehicleDetails, response)) {
            uuidVehicleDetails = null;
            if (response.isSuccess()) {
                try {
                    // Web API 59 or later also fetches the vehicle's editable licence fields.
                    if (ApiConfiguration.webApiVersion >= 59) {
                        setStage(Stages.VehicleEditableFieldsStage);
                    } else {
                        setStage(Stages.DriverDownloadStage);
                    }
                } catch (Exception ex) {
                    FirebaseCrashlytics.getInstance().recordException(ex);
                    setStage(Stages.FailedVehicleStage);
                }
            } else {
                if (response.isRetry()) {
                    uuidVehicleDetails = retryDialog(response);
                } else {
                    setStage(Stages.FailedVehicleStage);
                }
            }
            return true;
        }
        if (UtilMethods.isMessage(uuidDriverDocuments, response)) {
            uuidDriverDocuments = null;
            if (response.isSuccess()) {
                // The documents are stored before continuing with the settings download.
                DataStore.setDriverDocuments((ArrayList) response.getResponse());
                try {
                    setStage(Stages.SettingsStage);
                } catch (Exception ex) {
                    FirebaseCrashlytics.getInstance().recordException(ex);
                    setStage(Stages.FailedDriverDocumentsStage);
                }
            } else {
                if (response.isRetry()) {
                    uuidDriverDocuments = retryDialog(response);
                } else {
                    setStage(Stages.FailedDriverDocumentsStage);
                }
            }
            return true;
        }
        if (UtilMethods.isMessage(uuidDriverDetails, response)) {
            uuidDriverDetails = null;
            if (response.isSuccess()) {
                try {
                    // The details are stored first because the work filter, the connection's
                    // driver and vehicle info, messaging and analytics all read them here.
                    Configuration.driverDetails = (DriverDetails) response.getResponse();
                    ((WorkFiltersController) KoinJavaComponent.get(WorkFiltersController.class)).setWorkFilter(Configuration.driverDetails.getWorkFilter());
                    Connection.setDriverVehicleInfo();

                    MessageController.INSTANCE.onDriverLogin(Configuration.driverDetails.getId());
                    AnalyticsController.getInstance().setUser(SettingsController.getEmailLogin());

                    if (Configuration.driverDetails != null) {
                        // Next stage by web API version: 59 or later editable fields, then 46
                        // messages, 36 disclaimer, 32 zones, else the geocoder file. For example,
                        // version 50 continues with DriverMessagesStage.
                        if (ApiConfiguration.webApiVersion >= 59) {
                            setStage(Stages.DriverEditableFieldsStage);
                        } else if (ApiConfiguration.webApiVersion >= 46) {
                            setStage(Stages.DriverMessagesStage);
                        } else if (ApiConfiguration.webApiVersion >= 36) {
                            setStage(Stages.DisclaimerDownloadStage);
                        } else if (ApiConfiguration.webApiVersion >= 32) {
                            setStage(Stages.ZonesDownloadStage);
                        } else {
                            setStage(Stages.GeoDownloadStage);
                        }
                    } else {
                        setStage(Stages.FailedDriverStage);
                    }
                } catch (Exception ex) {
                    FirebaseCrashlytics.getInstance().recordException(ex);
                    setStage(Stages.FailedDriverStage);
                }
            } else {
                if (response.isRetry()) {
                    uuidDriverDetails = retryDialog(response);
                } else {
                    setStage(Stages.FailedDriverStage);
                }
            }
            return true;
        }

        if (UtilMethods.isMessage(uuidDriverMessages, response)) {
            uuidDriverMessages = null;
            if (response.isSuccess()) {
                try {
                    WebAPIConnection.DriverMessages driverMessages = (WebAPIConnection.DriverMessages) response.getResponse();

                    // Success requires a body with messages; only updated messages are passed to
                    // the controller.
                    if (driverMessages != null && driverMessages.hasMessages()) {
                        if (driverMessages.isUpdated()) {
                            DriverMessageController.update(driverMessages.getMessages(), true);
                        }
                        if (ApiConfiguration.webApiVersion >= 36) {
                            setStage(Stages.DisclaimerDownloadStage);
                        } else if (ApiConfiguration.webApiVersion >= 32) {
                            setStage(Stages.ZonesDownloadStage);
                        } else {
                            setStage(Stages.GeoDownloadStage);
                        }
                    } else {
                        setStage(Stages.FailedDriverMessagesStage);
                    }
                } catch (Exception ex) {
                    FirebaseCrashlytics.getInstance().recordException(ex);
                    setStage(Stages.FailedDriverMessagesStage);
                }
            } else {
                if (response.isRetry()) {
                    uuidDriverMessages = retryDialog(response);
                } else {
                    setStage(Stages.FailedDriverMessagesStage);
                }
            }
            return true;
        }
        if (UtilMethods.isMessage(uuidDisclaimer, response)) {
            uuidDisclaimer = null;
            if (response.isSuccess()) {
                try {
                    WebAPIConnection.Disclaimer disclaimer = (WebAPIConnection.Disclaimer) response.getResponse();
                    if (disclaimer != null) {
                        // An unchanged disclaimer moves on; an updated one clears the stored
                        // acceptance so it must be accepted again.
                        if (!disclaimer.isUpdated()) {
                            if (ApiConfiguration.webApiVersion >= 32) {
                                setStage(Stages.ZonesDownloadStage);
                            } else {
                                setStage(Stages.GeoDownloadStage);
                            }
                        } else {
                            SettingsController.setDisclaimerAccepted(false);
                            setStage(Stages.NewDisclaimerStage);
                        }
                    } else {
                        setStage(Stages.FailedDisclaimerStage);
                    }
                } catch (Exception ex) {
                    FirebaseCrashlytics.getInstance().recordException(ex);
                    setStage(Stages.FailedDisclaimerStage);
                }
            } else {
                if (response.isRetry()) {
                    uuidDisclaimer = retryDialog(response);
                } else {
                    setStage(Stages.FailedDisclaimerStage);
                }
            }
            return true;
        }
        if (UtilMethods.isMessage(uuidZones, response)) {
            uuidZones = null;
            if (response.isSuccess()) {
                try {
                    WebAPIConnection.Zones zones = (WebAPIConnection.Zones) response.getResponse();
                    if (zones != null) {
                        // The zones replace the connection's zones, then charging areas are
                        // considered.
                        Connection.replaceZones(zones);
                        setStage(Stages.ChargingAreasDownloadStage);
                    } else {
                        setStage(Stages.FailedZonesStage);
                    }
                } catch (Exception ex) {
                    FirebaseCrashlytics.getInstance().recordException(ex);
                    setStage(Stages.FailedZonesStage);
                }
            } else {
                if (response.isRetry()) {
                    uuidZones = retryDialog(response);
                } else {
                    setStage(Stages.FailedZonesStage);
                }
            }
            return true;
        }
        if (UtilMethods.isMessage(uuidChargingAreas, response)) {
            uuidChargingAreas = null;
            if (response.isSuccess()) {
                try {
                    List chargingAreas = (List) response.getResponse();
                    if (chargingAreas != null) {
                        // The server's modified date is stored with the areas and becomes the next
                        // start's comparison value.
                        Connection.replaceChargingAreas(chargingAreas, SystemTimeExt.parseDateToCalendar(driverSettings.getChargingAreasModified()));
                        setStage(Stages.GeoDownloadStage);
                    } else {
                        setStage(Stages.FailedChargingAreasDownloadStage);
                    }
                } catch (Exception ex) {
                    FirebaseCrashlytics.getInstance().recordException(ex);
                    setStage(Stages.FailedChargingAreasDownloadStage);
                }
            } else {
                if (response.isRetry()) {
                    uuidChargingAreas = retryDialog(response);
                } else {
                    setStage(Stages.FailedChargingAreasDownloadStage);
                }
            }
            return true;
        }
        if (UtilMethods.isMessage(uuidCreateAccount, response)) {
            uuidCreateAccount = null;
            if (response.isSuccess()) {
                try {
                    WebAPIConnection.AuthoriseObject authoriseObject = (WebAPIConnection.AuthoriseObject) response.getResponse();
                    if (authoriseObject != null) {
                        // The authorise result carries its own success flag; a failure keeps the
                        // server's error text for the dialog.
                        if (authoriseObject.isSuccess()) {
                            setStage(Stages.CheckEmailReceived);
                        } else {
                            errorMessage = authoriseObject.getError();
                            setStage(Stages.FailedCreateAccountStage);
                        }

                    } else {
                        setStage(Stages.FailedCreateAccountStage);
                    }
                } catch (Exception ex) {
                    FirebaseCrashlytics.getInstance().recordException(ex);
                    setStage(Stages.FailedCreateAccountStage);
                }
            } else {
                if (response.isRetry()) {
                    uuidCreateAccount = retryDialog(response);
                } else {
                    setStage(Stages.FailedCreateAccountStage);
                }
            }
            return true;
        }
        if (UtilMethods.isMessage(uuidResetPassword, response)) {
            uuidResetPassword = null;
            if (response.isSuccess()) {
                try {
                    WebAPIConnection.AuthoriseObject authoriseObject = (WebAPIConnection.AuthoriseObject) response.getResponse();
                    if (authoriseObject != null) {
                        if (authoriseObject.isSuccess()) {
                            // A successful reset marks the driver as holding an authorisation.
                            Configuration.driverHasAuthorisation = true;
                            setStage(Stages.CheckPasswordReceived);
                        } else {
                            errorMessage = authoriseObject.getError();
                            setStage(Stages.FailedResetPasswordStage);
                        }

                    } else {
                        setStage(Stages.FailedResetPasswordStage);
                    }
                } catch (Exception ex) {
                    FirebaseCrashlytics.getInstance().recordException(ex);
                    setStage(Stages.FailedResetPasswordStage);
                }
            } else {
                if (response.isRetry()) {
                    uuidResetPassword = retryDialog(response);
                } else {
                    setStage(Stages.FailedResetPasswordStage);
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean doAfter(AzureConnection.ResponseObject response) {
        if (UtilMethods.isMessage(uuidMasterApkManifestFile, response)) {
            uuidMasterApkManifestFile = null;
            if (response.isSuccess()) {
                File file = response.getResponse();
                ApkMasterManifest manifest;
                Gson gson;
                try {
                    gson = new Gson();
                    if (file != null) {
                        // The master manifest is kept in Configuration for the later full APK
                        // fallback. Its revisions are keyed by system version, and a missing key
                        // fails the update.
                        manifest = gson.fromJson(new FileReader(file), ApkMasterManifest.class);
                        Configuration.masterApkManifest = manifest;

                        String systemVersion = SettingsController.getSystemVersion();

                        if (manifest.getRevisions().containsKey(systemVersion)) {
                            // The revision manifest name is built from the system version through
                            // DRIVER_COMPANION_MANIFEST_FORMAT.
                            uuidRevisionApkManifestFile = getFile(getString(R.string.apk_patch_settings), DRIVER_COMPANION_APK_MANIFEST, String.format(DRIVER_COMPANION_MANIFEST_FORMAT, systemVersion));
                        } else {
                            setStage(Stages.FailedApkDownloadStage);
                        }
                    } else {
                        setStage(Stages.FailedApkDownloadStage);
                    }
                } catch (Exception ex) {
                    // Any read or parse error fails the update without a retry.
                    setStage(Stages.FailedApkDownloadStage);
                }
            } else {
                if (response.isRetry()) {
                    uuidMasterApkManifestFile = retryDialog(response);
                } else {
                    setStage(Stages.FailedApkDownloadStage);
                }
            }
            return true;
        }
        if (UtilMethods.isMessage(uuidRevisionApkManifestFile, response)) {
            uuidRevisionApkManifestFile = null;
            if (response.isSuccess()) {
                File file = response.getResponse();
                Gson gson;
                ApkVersionManifest manifest;
                try {
                    gson = new Gson();
                    if (file != null) {
                        manifest = gson.fromJson(new FileReader(file), ApkVersionManifest.class);
                        if (manifest != null) {
                            String version = DataStore.getCurrentVersion();
                            String systemVersion = SettingsController.getSystemVersion();

                            // Patches are keyed by the installed version. A patch is fetched when
                            // one exists, and the full APK for the system version otherwise. For
                            // example, installed "A" and system "B": B's manifest has a patch for
                            // A, so the patch is fetched; if not, the full B APK is.
                            if (manifest.getPatches().containsKey(version)) {
                                getApkPatch(manifest, version);
                            } else {
                                getAPK(Configuration.masterApkManifest, systemVersion);
                            }
                        } else {
                            setStage(Stages.FailedApkDownloadStage);
                        }
                    } else {
                        setStage(Stages.FailedApkDownloadStage);
                    }
                } catch (Exception ex) {
                    setStage(Stages.FailedApkDownloadStage);
                }
            } else {
                if (response.isRetry()) {
                    uuidRevisionApkManifestFile = retryDialog(response);
                } else {
                    setStage(Stages.FailedApkDownloadStage);
                }
            }
            return true;
        }
        if (UtilMethods.isMessage(uuidPatchApk, response)) {
            uuidPatchApk = null;
            if (response.isSuccess()) {
                File file = response.getResponse();
                try {
                    if (file != null) {
                        // PatchingApkTask applies the patch inside the APK directory, and its
                        // result arrives in the PatchingApkTask doAfter.
                        uuidPatchingApk = PatchingApkTask.patchApk(getString(R.string.patching_apk_file), file, DataStore.getAPKDirectory());
                    } else {
                        setStage(Stages.FailedApkDownloadStage);
                    }
                } catch (Exception ex) {
                    setStage(Stages.FailedApkDownloadStage);
                }
            } else {
                if (response.isRetry()) {
                    uuidPatchApk = retryDialog(response);
                } else {
                    setStage(Stages.FailedApkDownloadStage);
                }
            }
            return true;
        }
        if (UtilMethods.isMessage(uuidApk, response)) {
            uuidApk = null;
            if (response.isSuccess()) {
                File file = response.getResponse();
                try {
                    if (file != null) {
                        // The file is kept in Configuration.newAPK, which install() hands to the
                        // installer.
                        Configuration.newAPK = file;
                        install();
                    } else {
                        setStage(Stages.FailedApkDownloadStage);
                    }
                } catch (Exception ex) {
                    setStage(Stages.FailedApkDownloadStage);
                }
            } else {
                if (response.isRetry()) {
                    uuidApk = retryDialog(response);
                } else {
                    setStage(Stages.FailedApkDownloadStage);
                }
            }
            return true;
        }
        // The geocoder file is optional: success, failure, retry and exception all continue, and a
        // null file leaves the current geocoder settings unchanged.
        if (UtilMethods.isMessage(uuidUseGeoCoderFile, response)) {
            uuidUseGeoCoderFile = null;
            if (response.isSuccess()) {
                File file = response.getResponse();
                GeoCoderFile geoCoderFile;
                Gson gson;
                try {
                    gson = new Gson();
                    if (file != null) {
                        geoCoderFile = gson.fromJson(new FileReader(file), GeoCoderFile.class);
                        Configuration.useGeocoderSDK = geoCoderFile.useGeocoderSDK();
                        Configuration.ralvirexDirectionsUrl = geoCoderFile.getRalvirexDirectionsUrl();
                        ApiConfiguration.googlePlacesKey = geoCoderFile.getPlacesKey();
                        ApiConfiguration.googleAssetKey = geoCoderFile.getAssetKey();
                        ApiConfiguration.useGoogleDirections = geoCoderFile.useGoogleDirections();
                        ApiConfiguration.useOSMDirections = geoCoderFile.useOSMDirections();
                        Configuration.useGoogleSearch = geoCoderFile.useGoogleSearch();
                    }
                    // Web API 66 or later fetches the available capabilities before the version
                    // check.
                    if (ApiConfiguration.webApiVersion >= 66) {
                        setStage(Stages.AvailableCapabilities);
                    } else {
                        setStage(Stages.VersionStage);
                    }
                } catch (Exception ex) {
                    if (ApiConfiguration.webApiVersion >= 66) {
                        setStage(Stages.AvailableCapabilities);
                    } else {
                        setStage(Stages.VersionStage);
                    }
                }
            } else {
                if (response.isRetry()) {
                    if (ApiConfiguration.webApiVersion >= 66) {
                        setStage(Stages.AvailableCapabilities);
                    } else {
                        setStage(Stages.VersionStage);
                    }
                } else {
                    if (ApiConfiguration.webApiVersion >= 66) {
                        setStage(Stages.AvailableCapabilities);
                    } else {
                        setStage(Stages.VersionStage);
                    }
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean doAfter(PatchingApkTask.ResponseObject response) {
        // A successful patch installs; a failed one shows a toast and falls back to downloading
        // the full APK for the system version.
        if (UtilMethods.isMessage(uuidPatchingApk, response)) {
            uuidPatchingApk = null;
            if (response.isSuccess()) {
                install();
            } else {
                Toast.makeText(this, R.string.patch_failed, Toast.LENGTH_LONG).show();
                String systemVersion = SettingsController.getSystemVersion();
                getAPK(Configuration.masterApkManifest, systemVersion);
            }
            return true;
        }
        return false;
    }

    @Override
    public void progress(PatchingApkTask.Holder holder) {
        if (UtilMethods.isAfterOnSaveInstanceState(this)) {
            return;
        }

        if ((currentStage == Stages.ApkDownloadingStage) && UtilMethods.isMessage(uuidPatchingApk, holder)) {
            SplashScreenFragment splashScreenFragment = (SplashScreenFragment) getSupportFragmentManager().findFragmentByTag(SPLASH_SCREEN_TAG);
            if (splashScreenFragment != null) {
                splashScreenFragment.showLoadingArea(currentStage, R.string.init_apk_patching_percent, holder.getProgress());
            }
        }
    }

    @Override
    public void progress(AzureConnection.Holder holder) {
        if (UtilMethods.isAfterOnSaveInstanceState(this)) {
            return;
        }

        if (UtilMethods.isMessage(uuidApk, holder) && (currentStage == Stages.ApkDownloadingStage)) {
            SplashScreenFragment splashScreenFragment = (SplashScreenFragment) getSupportFragmentManager().findFragmentByTag(SPLASH_SCREEN_TAG);
            if (splashScreenFragment != null) {
                splashScreenFragment.showLoadingArea(currentStage, R.string.init_apk_downloading_percent, holder.getProgress());
            }
        }
        if (UtilMethods.isMessage(uuidPatchApk, holder) && (currentStage == Stages.ApkDownloadingStage)) {
            SplashScreenFragment splashScreenFragment = (SplashScreenFragment) getSupportFragmentManager().findFragmentByTag(SPLASH_SCREEN_TAG);
            if (splashScreenFragment != null) {
                splashScreenFragment.showLoadingArea(currentStage, R.string.init_apk_downloading_percent, holder.getProgress());
            }
        }
    }

    // Clears and recreates the shared temp-updates folder before each download, so only the latest
    // request's file remains there, and returns the download UUID that doAfter matches. Extra tags
    // pass straight through.
    private UUID getFile(String dialogTitle, String folderName, String fileName, String... tags) {
        File file = new File(DataStore.getFilesDir(), "temp-updates");
        if (!file.exists()) {
            file.mkdirs();
        } else {
            UtilMethods.deleteRecursive(file);
            file.mkdirs();
        }

        return AzureConnection.getFile(dialogTitle, String.format("https://cdn.vendor.example/%s/%s", folderName, fileName), file.getAbsolutePath(), fileName, tags);
    }

    /**
     * checks whether a queryStatus is in progress and queries the status if not
     */
    public void checkQueryStatus() {
        // Sends a status query only when no status is known and none is pending, and schedules a
        // 10 s timer that drops the pending query and tries again while there is still no status.
        // A known status goes straight to onStatusChanged.
        if (checkRestartRequired()) {
            return;
        }
        RalvirexStatus status = StatusController.getStatus();
        if (status == null && uuidQueryStatus == null) {
            uuidQueryStatus = RalvirexMessenger.queryStatus(null);

            // The earlier timer is cancelled so that only one retry chain runs.
            if (queryStatusTask != null) {
                queryStatusTask.cancel();
                queryStatusTask = null;
            }
            // The timer body returns Unit.INSTANCE because the Kotlin scheduler expects a
            // Unit-returning lambda.
            queryStatusTask = Timer.INSTANCE.schedule(10000, () -> {
                uuidQueryStatus = null;
                RalvirexMessenger.clearPreviousCommand(R.string.status);

                if (StatusController.getStatus() != null) {
                    return Unit.INSTANCE;
                }

                checkQueryStatus();
                return Unit.INSTANCE;
            });
        } else if (status != null) {
            onStatusChanged();
        }
    }

    @Override
    public void onStatusChanged() {
        RalvirexStatus status = StatusController.getStatus();
        if (status != null) {
            if (queryStatusTask != null) {
                queryStatusTask.cancel();
            }

            if (currentStage == Stages.StatusQueriedStage) {
                setStage(Stages.AuthenticateStage);
            }
        }
    }

    @Override
    public void onBackPressed() {
        if (UtilMethods.isAfterOnSaveInstanceState(this)) {
            return;
        }

        SplashScreenFragment fragment = (SplashScreenFragment) getSupportFragmentManager().findFragmentByTag(SPLASH_SCREEN_TAG);
        // The splash fragment handles back first, for example to leave a form; otherwise the
        // default back behaviour runs.
        if (fragment != null && fragment.onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }

    /**
     * Walks through the location services, battery optimisation, overlay, unknown sources install
     * and runtime permission prompts one at a time, then starts the service once none is left.
     */
    private void getPermissions() {
        boolean locationServicesEnabled = isLocationServicesEnabled();
        // Each check below shows its dialog and returns. Skip sets a Configuration flag and calls
        // this method again, so the next check runs; opening a settings screen clears actualStage
        // so that returning redraws PermissionsStage and runs the checks from the top.
        if (locationServicesEnabled || Configuration.skipLocation) {
            if (locationDialog != null && locationDialog.isShowing()) {
                locationDialog.dismiss();
                locationDialog = null;
            }
            // Below Android 6 these checks, including the runtime permission dialog, are skipped
            // and the service starts directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                String packageName = this.getPackageName();
                PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                boolean ignoringBatteryOptimizations = pm.isIgnoringBatteryOptimizations(packageName);

                if (!ignoringBatteryOptimizations && !Configuration.skipWhiteList) {
                    whiteListDialog = new MaterialDialog(this, MaterialDialog.getDEFAULT_BEHAVIOR());
                    whiteListDialog.title(R.string.white_list_title, null);
                    whiteListDialog.message(R.string.white_list_message, null, null);
                    whiteListDialog.cancelable(false);
                    whiteListDialog.cancelOnTouchOutside(false);
                    whiteListDialog.positiveButton(R.string.white_list, null, dialog -> {
                        Intent whiteList = new Intent();
                        whiteList.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                        whiteList.setData(Uri.parse("package:" + SplashActivity.this.getPackageName()));
                        try {
                            actualStage = null;
                            startActivity(whiteList);
                        } catch (Exception e) {
                            FirebaseCrashlytics.getInstance().recordException(e);
                            Toast.makeText(SplashActivity.this, R.string.can_not_open_white_list, Toast.LENGTH_SHORT).show();
                            Configuration.skipWhiteList = true;
                            getPermissions();
                        }
                        return null;
                    });
                    whiteListDialog.negativeButton(R.string.skip, null, dialog -> {
                        Configuration.skipWhiteList = true;
                        getPermissions();
                        return null;
                    });
                    showDialog(whiteListDialog);
                    return;
                } else {
                    if (whiteListDialog != null && whiteListDialog.isShowing()) {
                        whiteListDialog.dismiss();
                        whiteListDialog = null;
                    }
                    // Overlay permission, unless it is already allowed or skipped.
                    if (!UtilMethods.canDrawOverlays() && !Configuration.skipOverlay) {
                        systemDrawDialog = new MaterialDialog(this, MaterialDialog.getDEFAULT_BEHAVIOR());
                        systemDrawDialog.title(R.string.system_draw_permission_required_title, null);
                        systemDrawDialog.message(R.string.system_draw_permission_required_message, null, null);
                        systemDrawDialog.cancelable(false);
                        systemDrawDialog.cancelOnTouchOutside(false);
                        systemDrawDialog.positiveButton(R.string.system_draw_permission, null, dialog -> {
                            Intent drawIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                            drawIntent.setData(Uri.parse("package:" + this.getPackageName()));
                            drawIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            try {
                                actualStage = null;
                                startActivity(drawIntent);
                            } catch (Exception e) {
                                FirebaseCrashlytics.getInstance().recordException(e);
                                Toast.makeText(SplashActivity.this, R.string.can_not_open_settings, Toast.LENGTH_SHORT).show();
                                Configuration.skipOverlay = true;
                                getPermissions();
                            }
                            return null;
                        });
                        systemDrawDialog.negativeButton(R.string.skip, null, dialog -> {
                            Configuration.skipOverlay = true;
                            getPermissions();
                            return null;
                        });
                        showDialog(systemDrawDialog);
                        return;

                    } else {
                        if (systemDrawDialog != null && systemDrawDialog.isShowing()) {
                            systemDrawDialog.dismiss();
                            systemDrawDialog = null;
                        }
                        // Install-unknown-apps permission, asked only for builds not installed
                        // from the store.
                        if (UtilMethods.isNotFromStore() && !Install.canRequestPackageInstalls(getPackageManager()) && !Configuration.skipInstall) {
                            systemInstallDialog = new MaterialDialog(this, MaterialDialog.getDEFAULT_BEHAVIOR());
                            systemInstallDialog.title(R.string.system_install_permission_required_title, null);
                            systemInstallDialog.message(R.string.system_install_permission_required_message, null, null);
                            systemInstallDialog.cancelable(false);
                            systemInstallDialog.cancelOnTouchOutside(false);
                            systemInstallDialog.positiveButton(R.string.system_install_permission, null, dialog -> {
                                try {
                                    actualStage = null;
                                    startActivity(Install.getUnknownInstallIntent(getPackageName()));
                                } catch (Exception e) {
                                    FirebaseCrashlytics.getInstance().recordException(e);
                                    Toast.makeText(SplashActivity.this, R.string.can_not_open_settings, Toast.LENGTH_SHORT).show();
                                    Configuration.skipInstall = true;
                                    getPermissions();
                                }
                                return null;
                            });
                            systemInstallDialog.negativeButton(R.string.skip, null, dialog -> {
                                Configuration.skipInstall = true;
                                getPermissions();
                                return null;
                            });
                            showDialog(systemInstallDialog);
                            return;
                        } else {
                            if (systemInstallDialog != null && systemInstallDialog.isShowing()) {
                                systemInstallDialog.dismiss();
                                systemInstallDialog = null;
                            }
                            // Collects the runtime permissions still missing; an empty list lets
                            // the service start.
                            List<String> necessaryList = new ArrayList<>();
                            for (String perm : PERMISSIONS) {
                                if (perm == null) {
                                    continue;
                                }
                                int result = ContextCompat.checkSelfPermission(this, perm);
                                if (result != PackageManager.PERMISSION_GRANTED) {
                                    necessaryList.add(perm);
                                }
                            }
                            if (!necessaryList.isEmpty()) {
                                View view = getLayoutInflater().inflate(R.layout.other_permission_dialog, null);
                                TextView textView = view.findViewById(R.id.location_permission_description);

                                // The explanation dialog shows a section only for the kinds
                                // missing; the microphone section is always shown and the phone
                                // section never, and the location wording differs from Android 10.
                                textView.setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? R.string.location_q_permission_description : R.string.location_permission_description);
                                view.findViewById(R.id.location_permission_container).setVisibility((necessaryList.contains(Manifest.permission.ACCESS_COARSE_LOCATION) || necessaryList.contains(Manifest.permission.ACCESS_FINE_LOCATION)) ? View.VISIBLE : View.GONE);
                                view.findViewById(R.id.notification_permission_container).setVisibility(necessaryList.contains(Manifest.permission.POST_NOTIFICATIONS) ? View.VISIBLE : View.GONE);
                                view.findViewById(R.id.phone_permission_container).setVisibility(View.GONE);
                                view.findViewById(R.id.ex_file_permission_container).setVisibility((necessaryList.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE) || necessaryList.contains(Manifest.permission.READ_EXTERNAL_STORAGE)) ? View.VISIBLE : View.GONE);
                                view.findViewById(R.id.mic_permission_container).setVisibility(View.VISIBLE);

                                otherPermissionsDialog = new MaterialDialog(this, MaterialDialog.getDEFAULT_BEHAVIOR());
                                otherPermissionsDialog.title(R.string.other_permissions, null);
                                DialogCustomViewExtKt.customView(otherPermissionsDialog, null, view, false, false, false, false);
                                otherPermissionsDialog.cancelable(false);
                                otherPermissionsDialog.cancelOnTouchOutside(false);
                                otherPermissionsDialog.positiveButton(R.string.proceed, null, dialog -> {
                                    String[] request = new String[necessaryList.size()];
                                    necessaryList.toArray(request);
                                    // The answer returns in onRequestPermissionsResult with
                                    // PERMISSIONS_REQUEST_CODE.
                                    ActivityCompat.requestPermissions(this, request, PERMISSIONS_REQUEST_CODE);
                                    return null;
                                });
                                showDialog(otherPermissionsDialog);
                                return;
                            } else if (otherPermissionsDialog != null && otherPermissionsDialog.isShowing()) {
                                otherPermissionsDialog.dismiss();
                                otherPermissionsDialog = null;
                            }
                        }
                    }
                }
            }
            // Reached only after every check above has passed or been skipped.
            setStage(Stages.StartServiceStage);
        } else {
            // Location services are off: the dialog opens location settings or skips the location
            // requirement.
            locationDialog = new MaterialDialog(this, MaterialDialog.getDEFAULT_BEHAVIOR());
            locationDialog.title(R.string.location_services_disabled, null);
            locationDialog.message(R.string.warning_location_services, null, null);
            locationDialog.cancelable(false);
            locationDialog.cancelOnTouchOutside(false);
            locationDialog.positiveButton(R.string.settings, null, dialog -> {
                Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    actualStage = null;
                    startActivity(myIntent);
                } catch (ActivityNotFoundException ex) {
                    FirebaseCrashlytics.getInstance().recordException(ex);
                    Toast.makeText(SplashActivity.this, R.string.can_not_open_location, Toast.LENGTH_SHORT).show();
                    Configuration.skipLocation = true;
                    getPermissions();
                }
                return null;
            });
            locationDialog.negativeButton(R.string.skip, null, dialog -> {
                Configuration.skipLocation = true;
                getPermissions();
                return null;
            });
            showDialog(locationDialog);
        }
    }


    // Only the GPS provider counts; an IllegalArgumentException is recorded and treated as
    // disabled.
    private boolean isLocationServicesEnabled() {
        boolean gps_enabled = false;
        LocationManager lm = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        try {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (IllegalArgumentException ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        }

        return gps_enabled;
    }

    public void onServiceConnected() {
        // Moves on to reading the state of the newly bound service.
        setStage(Stages.ConnectingServiceStage);
    }

    /**
     * re-evaluates the current init state reported by the service
     */
    private void checkRalvirexInitState() {
        // The first check since resume passes resetFrame true and may change the stage; later
        // checks pass false.
        onRalvirexInitState(Connection.getRalvirexInitState(), firstStatusCheck);
        firstStatusCheck = false;
    }

    /**
     * Sends the entered activation code to the service to activate the device
     *
     * @param code     the activation code
     * @param password flag passed on with the activation request
     */
    public void sendActivationCode(String code, boolean password) {
        activationCode = code;
        failedStartup = false;
        try {
            // Set before sending so that a READY state is treated as the result of this
            // activation.
            attemptActivation = true;
            SettingsController.setEmailLogin("");
            askBiometrics = false;
            AuthenticationController.startActivation(code, password);

            setStage(Stages.ActivatingStage);

        } catch (Connection.ServiceException ex) {
            // The service was missing, so startup returns to binding it.
            Toast.makeText(SplashActivity.this, "No service detected restarting.", Toast.LENGTH_LONG).show();
            setStage(Stages.StartServiceStage);
        }
    }

    public void promptActivation() {
        // promptActivation and promptLogin pick the sign-in method before showing its entry
        // screen.
        useActivationCode = true;
        setStage(Stages.ActivateStage);
    }

    public void promptLogin() {
        useActivationCode = false;
        setStage(Stages.LoginStage);
    }

    private void getAvailableCapabilities() {
        // The result arrives in the web API doAfter, which stores the capabilities and continues
        // with VersionStage.
        uuidAvailableCapabilities = WebAPIConnection.getCapabilities();
    }

    public void onMeterSSO(int pin) {
        // The PIN is always kept; it is sent at once only while a PIN is awaited, otherwise the
        // error 4 branch of authentication uses it later.
        ssoDriverPin = pin;
        if (currentStage == Stages.PinAuthenticateStage || currentStage == Stages.AwaitMeterSsoStage) {
            sendDriverPin(pin);
        }
    }

    public void sendDriverPin(int pin) {
        // The PIN is set in ApiConfiguration before the authenticate request is sent.
        ApiConfiguration.driverPin = pin;
        uuidAuthenticate = WebAPIConnection.authenticate();
        setStage(Stages.PinAuthenticatingStage);
    }


    public void sendDriverLogin(String email, String password, boolean activate, boolean replaceMdt) {
        // A null email or password falls back to the activation screen.
        if (email != null && password != null) {
            usernameLogin = email;
            passwordLogin = password;
            // The flags are ORed in: a first attempt with activate true and a retry with false
            // still sends true.
            activateLogin |= activate;
            replaceMdtLogin |= replaceMdt;
            failedStartup = false;
            // The account ID is cleared so a READY verdict comes from this login; askBiometrics
            // makes initStateReady offer biometrics afterwards.
            ApiConfiguration.accountID = null;
            try {
                attemptActivation = true;
                AnalyticsController.getInstance().logConnectionMethod(email, activate, replaceMdt);
                askBiometrics = true;
                AuthenticationController.sendLogin(email, password, activateLogin, replaceMdtLogin);
                setStage(Stages.LoggingInStage);

            } catch (Connection.ServiceException ex) {
                Toast.makeText(SplashActivity.this, "No service detected restarting.", Toast.LENGTH_LONG).show();
                setStage(Stages.StartServiceStage);
            }
        } else {
            setStage(Stages.ActivateStage);
        }
    }

    private void setupBluetooth() {
        // Fails only when there is no adapter, Bluetooth is required, and the device is not an
        // emulator.
        if (BluetoothAdapter.getDefaultAdapter() == null && Configuration.bluetoothRequired && !PlatformDetails.isEmulator()) {
            setStage(Stages.FailedNoBluetooth);
        } else {
            setStage(Stages.SetupNfcStage);
        }
    }

    private void disableNFC() {
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        // Asks to turn NFC off only when it is on and a card reader is in use, unless
        // isUsingCabCardGo reports true; every other case continues to map init.
        if (nfcAdapter == null || !nfcAdapter.isEnabled() || !Configuration.isUsingCardReader() || Configuration.isUsingCabCardGo()) {
            if (nfcDialog != null && nfcDialog.isShowing()) {
                nfcDialog.dismiss();
                nfcDialog = null;
            }
            setStage(Stages.MapInitStage);
        } else {
            nfcDialog = new MaterialDialog(this, MaterialDialog.getDEFAULT_BEHAVIOR());
            nfcDialog.title(R.string.system_disable_nfc_title, null);
            nfcDialog.message(R.string.system_disable_nfc_message, null, null);
            nfcDialog.cancelable(false);
            nfcDialog.cancelOnTouchOutside(false);
            nfcDialog.positiveButton(R.string.system_permission, null, dialog -> {
                Intent myIntent = new Intent(Settings.ACTION_NFC_SETTINGS);
                myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    actualStage = null;
                    startActivity(myIntent);
                } catch (ActivityNotFoundException ex) {
                    FirebaseCrashlytics.getInstance().recordException(ex);
                    Toast.makeText(SplashActivity.this, R.string.can_not_open_nfc, Toast.LENGTH_SHORT).show();
                    setStage(Stages.MapInitStage);
                }
                return null;
            });
            nfcDialog.negativeButton(R.string.ignore, null, dialog -> {
                setStage(Stages.MapInitStage);
                return null;
            });
            showDialog(nfcDialog);
        }
    }

    // Starts location and the meter service, marks the app ready so a later onCreate bypasses the
    // splash, then brings MainActivity forward and finishes this activity.
    private void openMainActivity() {
        AnalyticsController.getInstance().logMethod(SplashActivity.class);
        LocationController.start();
        getMainApplication().startMeterService();

        getMainApplication().setApplicationReady(true);

        Connection.setShowLoggedOffMessages(true);

        logConnectedDevices();

        Intent main = new Intent(this, MainActivity.class);
        // REORDER_TO_FRONT brings an existing MainActivity in the task to the front instead of
        // stacking a new one.
        main.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(main);
        finish();
    }

    @Override
    public UUID retryDialog(RalvirexMessenger.ResponseObject response) {
        MainApplication.log("last_UI_action", "Show RetryInterrupt");
        response.setUuid(UUID.randomUUID());
        RetryInterrupt newFragment = RetryInterrupt.newInstance(response);
        getSupportFragmentManager()
                .beginTransaction()
                .add(newFragment, "RetryInterrupt")
                .commitAllowingStateLoss();
        return response.getUuid();
    }

    @Override
    public UUID retryDialog(WebAPIConnection.ResponseObject response) {
        MainApplication.log("last_UI_action", "show WebAPIConnectionRetryInterrupt");
        response.setUuid(UUID.randomUUID());
        WebAPIConnectionRetryInterrupt newFragment = WebAPIConnectionRetryInterrupt.newInstance(response);
        getSupportFragmentManager()
                .beginTransaction()
                .add(newFragment, "WebAPIConnectionRetryInterrupt")
                .commitAllowingStateLoss();
        return response.getUuid();
    }

    @Override
    public void retryDialog(WebAPIConnection.ResponseObject response, UUID uuid) {
        MainApplication.log("last_UI_action", "show WebAPIConnectionRetryInterrupt");
        response.setUuid(uuid);
        WebAPIConnectionRetryInterrupt newFragment = WebAPIConnectionRetryInterrupt.newInstance(response);
        getSupportFragmentManager()
                .beginTransaction()
                .add(newFragment, "WebAPIConnectionRetryInterrupt")
                .commitAllowingStateLoss();

    }

    @Override
    public void retryDialog(RalvirexMessenger.ResponseObject response, UUID uuid) {
        MainApplication.log("last_UI_action", "Show RetryInterrupt");
        response.setUuid(uuid);
        RetryInterrupt newFragment = RetryInterrupt.newInstance(response);
        getSupportFragmentManager()
                .beginTransaction()
                .add(newFragment, "RetryInterrupt")
                .commitAllowingStateLoss();
    }

    // The AzureConnection variant follows the same fresh-UUID pattern for file downloads.
    public UUID retryDialog(AzureConnection.ResponseObject response) {
        MainApplication.log("last_UI_action", "show AzureConnectionRetryInterrupt");
        response.setUuid(UUID.randomUUID());
        AzureConnectionRetryInterrupt newFragment = AzureConnectionRetryInterrupt.newInstance(response);
        getSupportFragmentManager()
                .beginTransaction()
                .add(newFragment, "AzureConnectionRetryInterrupt")
                .commitAllowingStateLoss();
        return response.getUuid();
    }

    @Override
    public void showDialog(BaseInterrupt interrupt, BaseInterrupt.InterruptTags tag, boolean cancelable) {
        // Nothing is shown once the activity is finishing or destroyed; the tag name doubles as
        // the fragment tag.
        if (isFinishing() || isDestroyed()) {
            return;
        }
        MainApplication.log("last_UI_action", String.format("show %s", tag.name()));
        getSupportFragmentManager()
                .beginTransaction()
                .add(interrupt, tag.name())
                .commitAllowingStateLoss();
    }

    @Override
    public void showDialogSheath() {
        if (dialogSheath != null) {
            dialogSheath.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void hideDialogSheath() {
        if (dialogSheath != null) {
            dialogSheath.setVisibility(View.GONE);
        }
    }

    /**
     * Starts downloading the apk update
     */
    public void installApkUpdate() {
        // Fetches the master manifest first; ApkDownloadingStage lets the progress callbacks show
        // percentages.
        uuidMasterApkManifestFile = getFile(getString(R.string.apk_version_settings), DRIVER_COMPANION_APK_MANIFEST, MASTER_APK_MANIFEST);
        setStage(Stages.ApkDownloadingStage);
    }

    /**
     * Get the Current Geocoding status
     */
    public void checkUseGeocoder() {
        // The download result is handled in the AzureConnection doAfter, which always moves on.
        uuidUseGeoCoderFile = getFile(getString(R.string.use_internal_geocoder), GEOCODING_SETTINGS, GEOCODING_SETTINGS_FILE);
        setStage(Stages.GeoDownloadingStage);
    }

    public void checkVersion() {
        // When compareVersions reports true for the installed version against the system version,
        // an update is offered; if it also reports true against the minimum version, the update is
        // required. Otherwise the device checks continue.
        if (UtilMethods.compareVersions(DataStore.getCurrentVersion(), SettingsController.getSystemVersion())) {
            if (UtilMethods.compareVersions(DataStore.getCurrentVersion(), SettingsController.getMinimumVersion())) {
                setStage(Stages.UpdateRequired);
            } else {
                setStage(Stages.UpdateAvailable);
            }
        } else {
            setStage(Stages.GPSCheck);
        }
    }

    public void updateApp() {
        // Sideloaded builds download the APK themselves; store builds open the app store.
        if (UtilMethods.isNotFromStore()) {
            setStage(Stages.ApkDownloadStage);
        } else {
            UtilMethods.openAppStore(this);
        }
    }


    // Empties the APK directory, then downloads the full APK named by the master manifest revision
    // for the given system version.
    private void getAPK(ApkMasterManifest manifest, String version) {
        File apkDirectory = DataStore.getAPKDirectory();
        UtilMethods.deleteRecursive(apkDirectory);
        apkDirectory.mkdirs();

        String revision = manifest.getRevisions().get(version);
        String url = String.format("https://cdn.vendor.example/%s/%s", DRIVER_COMPANION_APK_FULL, revision);
        uuidApk = AzureConnection.getFile(getString(R.string.apk_file), url, apkDirectory.getAbsolutePath(), revision);
    }

    // Empties the APK directory, then downloads the patch listed for the installed version.
    private void getApkPatch(ApkVersionManifest versionManifest, String mdtVersion) {
        File apkDirectory = DataStore.getAPKDirectory();
        UtilMethods.deleteRecursive(apkDirectory);
        apkDirectory.mkdirs();

        String patch = versionManifest.getPatches().get(mdtVersion);
        String url = String.format("https://cdn.vendor.example/%s/%s", DRIVER_COMPANION_APK_PATCH, patch);
        uuidPatchApk = AzureConnection.getFile(getString(R.string.apk_patch_file), url, apkDirectory.getAbsolutePath(), patch);
    }

    // After handing the file to the installer, the stage is recorded as failed without drawing it,
    // so if the activity regains focus without the update having replaced it, onWindowFocusChanged
    // shows the failure dialog. A thrown exception draws that stage at once.
    private void install() {
        try {
            Install.install(this, Configuration.newAPK);
            currentStage = Stages.FailedApkDownloadStage;
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            Toast.makeText(this, R.string.can_not_open_installer, Toast.LENGTH_SHORT).show();
            setStage(Stages.FailedApkDownloadStage);
        }
    }

    public void goToLogin() {
        // Clears the account and the PIN and marks the startup as failed, so after the restart the
        // READY state sends the user to login or activation.
        ApiConfiguration.accountID = null;
        ApiConfiguration.driverPin = -1;
        failedStartup = true;
        setStage(Stages.RestartStage);

    }

    public void updatePassword(String password) {
        // Needs the credentials of a login made in this activity; without them the startup
        // continues as if no change were needed.
        if (usernameLogin != null && passwordLogin != null && password != null) {
            setStage(Stages.ChangingPasswordStage);
            AuthenticationController.sendPasswordChange(usernameLogin, passwordLogin, password);
        } else {
            initStateReady();
        }
    }

    @Override
    public void onAccepted() {
        if (getSupportFragmentManager().findFragmentByTag(SPLASH_SCREEN_TAG) == null) {
            MainApplication.log("last_UI_action", "first show splashFragment");

            getSupportFragmentManager()
                    .beginTransaction()
                    .setCustomAnimations(R.anim.fade_in, R.anim.fade_out)
                    .replace(R.id.fragmentHost, new SplashScreenFragment(), SPLASH_SCREEN_TAG)
                    .runOnCommit(() -> {
                        if (skipDisclaimer && currentStage == Stages.DisclaimerStage) {
                            setStage(Stages.RestartStage);
                        } else if (installApkUpdate && currentStage == Stages.DisclaimerStage) {
                            setStage(Stages.ApkDownloadStage);
                        } else {
                            setStage(currentStage, false);
                        }
                    })
                    .commitAllowingStateLoss();
            SettingsController.setHasAcceptedGdprViaPatch(10005);
        }
    }

    @Override
    public UUID retry(WebAPIConnection.ResponseObject response) {
        return retryDialog(response);
    }

    @Override
    public UUID retry(RalvirexMessenger.ResponseObject response) {
        return retryDialog(response);
    }

    @Override
    public void retry(WebAPIConnection.ResponseObject response, UUID uuid) {
        retryDialog(response, uuid);
    }

    @Override
    public void retry(RalvirexMessenger.ResponseObject response, UUID uuid) {
        retryDialog(response, uuid);
    }

    // Startup stages. The current stage is saved with putSerializable, and Java serialises enum
    // constants by name, so renaming a constant stops a saved state holding the old name from
    // restoring.
    public enum Stages {
        DisclaimerStage,
        PermissionsStage,
        PermissionsRequiredStage,
        FailedPermissionsStage,
        StartServiceStage,
        FailedStartServiceStage,
        ConnectingServiceStage,
        ActivateStage,
        LoginStage,
        LoggingInStage,
        LoginInvalidCredentialsStage,
        LoginInactiveAccountStage,
        LoginWrongTerminalStage,
        ActivatingStage,
        ActivateCodeInUseStage,
        ActivateCodeInvalidStage,
        ActivateDownloadFailedStage,
        RestartStage,
        RestartToLoginStage,
        EnableBiometrics,
        CheckStatusStage,
        StatusQueriedStage,
        FailedStatusStage,
        MdtNotAuthorisedStage,
        RegistrationUnavailableStage,
        WrongSystemStage,
        AuthenticateStage,
        AuthenticatingStage,
        FailedAuthenticateLoginRetryStage,
        FailedAuthenticateStage,
        FailedAuthenticateWrongSystemIDStage,
        FailedAuthenticateUnknownMDTStage,
        FailedAuthenticateDriverOnShiftDifMDTStage,
        FailedAuthenticateInternalErrorStage,
        FailedAuthenticateUserOnlineStage,
        FailedAuthenticateUnknownStage,
        AwaitMeterSsoStage,
        PinAuthenticateStage,
        PinAuthenticatingStage,
        InvalidPinLengthStage,
        ChangePasswordStage,
        ChangingPasswordStage,
        SettingsStage,
        SettingsDownloadingStage,
        FailedSettingsStage,
        FailedNoMapsSettingsStage,
        ReceiptDownloadStage,
        ReceiptDownloadingStage,
        FailedReceiptStage,
        LogoDownloadStage,
        LogoDownloadingStage,
        FailedLogoStage,
        UpdateLogoStage,
        VehicleDownloadStage,
        VehicleEditableFieldsStage,
        VehicleDownloadingStage,
        VehicleEditableFieldsDownloadingStage,
        DriverDocumentStage,
        DriverDocumentDownloadStage,
        FailedDriverDocumentsStage,
        FailedVehicleStage,
        FailedVehicleEditableFieldsStage,
        DriverDownloadStage,
        DriverEditableFieldsStage,
        DriverDownloadingStage,
        DriverEditableFieldsDownloadingStage,
        FailedDriverStage,
        FailedDriverEditableFieldsStage,
        DriverMessagesStage,
        DriverMessagesDownloadingStage,
        FailedDriverMessagesStage,
        DisclaimerDownloadStage,
        DisclaimerDownloadingStage,
        NewDisclaimerStage,
        FailedDisclaimerStage,
        ZonesDownloadStage,
        ZonesDownloadingStage,
        FailedZonesStage,
        ChargingAreasDownloadStage,
        ChargingAreasDownloadingStage,
        FailedChargingAreasDownloadStage,
        GeoDownloadStage,
        GeoDownloadingStage,
        VersionStage,
        UpdateAvailable,
        UpdateRequired,
        ApkDownloadStage,
        ApkDownloadingStage,
        FailedApkDownloadStage,
        GPSCheck,
        SetupBluetoothStage,
        SetupNfcStage,
        MapInitStage,
        FailedNoBluetooth,
        CreateAccountStage,
        CreatingAccountStage,
        FailedCreateAccountStage,
        ResetPasswordStage,
        ResettingPasswordStage,
        FailedResetPasswordStage,
        CheckEmailReceived,
        CheckPasswordReceived,
        FailedAvailableCapabilities,
        AvailableCapabilities,
        StartMainAppStage
    }

    private StageChangeListener stageChangeListener;

    // The splash screen has no header, so it reports a height of 0.
    @Override
    public int getHeaderHeight() {
        return 0;
    }

    // Callback that tells the splash fragment about each stage drawn; setUpFragment and setStage
    // assign SplashScreenFragment to it.
    interface StageChangeListener {
        void onChange(Stages currentStage);
    }


    @Override
    public void onUpdateDownloaded() {

    }


    @Override
    public void complete(File file) {

    }
}

/*
 * Application entry point that creates the app's libraries, storage and connection singletons
 * once, then acts as a static hub. It keeps weak references to the current activity and to a
 * second registered activity, exposes the analytics instance, and routes log messages to logcat, a
 * rotating log file and Crashlytics once init switches logging on. It is also the
 * ServiceConnection for ForegroundService: it binds the service, starts it if it isn't running,
 * and receives the service object through a separate callback that wires up the connection and
 * controller layers. The applicationReady flag depends on that service and is reset on disconnect
 * or when driver details or settings are missing. shutdownApp tears all of this down and exits the
 * process.
 */
package com.ralvirex.driverapp;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;

import com.ralvirex.apkupdate.apkpatch.PatchingApkTask;
import com.ralvirex.driverapp.businesslogic.base.controllers.XamarinController;
import com.ralvirex.driverapp.businesslogic.base.services.KtorApiClientKt;
import com.ralvirex.driverapp.businesslogic.base.settings.controllers.SettingsController;
import com.ralvirex.driverapp.businesslogic.base.utils.ApiConfiguration;
import com.ralvirex.driverapp.businesslogic.devicesecurity.services.SecurityService;
import com.ralvirex.driverapp.businesslogic.messages.controllers.DriverMessageController;
import com.ralvirex.driverapp.businesslogic.parameters.configuration.BusinessLogicConfiguration;
import com.ralvirex.driverapp.controllers.AnalyticsController;
import com.ralvirex.driverapp.controllers.PayByLinkController;
import com.ralvirex.driverapp.meter.BackgroundManager;
import com.ralvirex.driverapp.meter.ExternalMeter;
import com.ralvirex.driverapp.services.WebAPIConnection;
import com.ralvirex.driverapp.splashscreen.SplashActivity;
import com.ralvirex.driverapp.util.RalvirexMessenger;
import com.ralvirex.driverapp.util.AzureConnection;
import com.ralvirex.driverapp.util.Configuration;
import com.ralvirex.driverapp.util.Connection;
import com.ralvirex.driverapp.util.DataStore;
import com.ralvirex.driverapp.util.MessageDbHelper;
import com.ralvirex.driverapp.util.paymentHandlers.SumUpHandler;
import com.bugsee.library.Bugsee;
import com.bugsee.library.LaunchOptions;
import com.bugsee.library.data.VideoMode;
import com.google.android.gms.security.ProviderInstaller;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.mikepenz.iconics.Iconics;

import io.github.aakira.napier.DebugAntilog;
import io.github.aakira.napier.Napier;

import java.io.File;
import java.io.FileWriter;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import kotlin.Lazy;

import org.joda.time.format.DateTimeFormat;
import org.koin.java.KoinJavaComponent;

public class MainApplication extends Application implements ServiceConnection, PatchingApkTask.CommandListener {

    /**
     * Set first thing in onCreate; getContext and shutdownApp read it, so both see null before
     * then.
     */
    private static MainApplication mainApplication;
    private static final int MAX_FILE_SIZE = 2097152;   //2MB = 2048KB = 2097152B
    protected static final SimpleDateFormat LOG_DATE_FORMAT = new SimpleDateFormat("dd/MM/yy HH:mm:ss", Locale.ENGLISH);
    /**
     * Weak references let a finished activity be collected even if it never cleared itself; the
     * getters then return null.
     */
    private static WeakReference<BaseActivity> currentActivity;
    private static WeakReference<BaseActivity> currentSumUpActivity;
    protected boolean applicationInitialised;
    private boolean applicationReady;
    private ForegroundService mService;
    /**
     * Resolved from Koin on the first getValue call, not when the application is constructed.
     */
    private Lazy<AnalyticsController> analyticsController = KoinJavaComponent.inject(AnalyticsController.class);
    public static boolean hasShownIntro = false;
    /**
     * Stays false until near the end of init, so any log call made before that point is dropped
     * entirely.
     */
    private static boolean startLogging = false;
    public static final String MOBILOCK_PACKAGE_NAME = "com.promobitech.mobilock";
    public static final String WAZE_PACKAGE = "com.waze";

    private static FirebaseAnalytics mFirebaseAnalytics;

    public static BaseActivity getCurrentActivity() {
        return currentActivity != null ? currentActivity.get() : null;
    }

    public static void setCurrentActivity(BaseActivity currentActivity) {

        // Passing null clears the reference rather than wrapping null.
        MainApplication.currentActivity = currentActivity != null ? new WeakReference<>(currentActivity) : null;
    }

    public static boolean isActive() {

        return currentActivity != null && currentActivity.get() != null;
    }

    public static void log(String message){
        log(Log.DEBUG, "Crashlytics", message);
    }

    public static void log(String tag, String message) {
        log(Log.DEBUG, tag, message);
    }

    /** {@link Log#DEBUG}, {@link Log#ERROR}, {@link Log#INFO}, {@link Log#VERBOSE}, {@link Log#WARN}
     *
     * @param priority   debug = {@link Log#DEBUG}
     * @param tag
     * @param message
     */
    public static void log(int priority, String tag, String message) {
        // Each message goes to logcat, to the log file and to Crashlytics; the file and
        // Crashlytics receive it as "tag:message".
        if(startLogging) {
            Log.println(priority, tag, message);

            logToFile(tag + ":" + message);

            FirebaseCrashlytics.getInstance().log(tag + ":" + message);
        }
    }

    public static BaseActivity getSumUpCurrentActivity() {
        return currentSumUpActivity != null ? currentSumUpActivity.get() : null;
    }

    public static void setSumUpCurrentActivity(BaseActivity currentActivity) {

        MainApplication.currentSumUpActivity = currentActivity != null ? new WeakReference<>(currentActivity) : null;
    }

    @Override
    public void onCreate() {
        mainApplication = this;
        // init runs after mainApplication is set and before super.onCreate, so getContext already
        // returns this application during setup.
        init();
        super.onCreate();

        Napier.INSTANCE.base(new DebugAntilog());

        try {
            // Asks Google Play services to update the security provider; any failure is recorded
            // and start-up continues.
            ProviderInstaller.installIfNeeded(this);
        }catch(Exception exception){
           FirebaseCrashlytics.getInstance().recordException(exception);
        }

    }

    /**
     * Reads the ANDROID_ID setting as US-ASCII bytes; init passes the result to SecurityService as
     * the device id.
     */
    private byte[] getUniqueId(){
        byte[] id = null;
        String string = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        id = string.getBytes(StandardCharsets.US_ASCII);
        return id;
    }
    public static Context getContext(){
        return mainApplication;
    }

    public void init() {
        // Guarded by applicationInitialised, so repeated calls do nothing until shutdownApp resets
        // the flag.
        if (!applicationInitialised) {
            applicationInitialised = true;

            ApiConfiguration.isBugsee = BuildConfig.BUGSEE;
            KtorApiClientKt.setContext(this);
            Bootstrap.start(this);

            BackgroundManager.init(this);

            FirebaseApp.initializeApp(this);

            FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);

            mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

            // Storage and the message database are created first, then the connection classes,
            // then the patching task, which is attached with this application as its listener.
            DataStore.newInstance(this);
            MessageDbHelper.newInstance(this);
            Connection.newInstance(this);
            WebAPIConnection.newInstance(this);
            RalvirexMessenger.newInstance(this);
            AzureConnection.newInstance(this);
            PatchingApkTask.newInstance(getPackageManager(), getPackageName());
            PatchingApkTask.attach(this);
            SumUpHandler.init(this);
            PayByLinkController.init();
            DriverMessageController.init();

            Configuration.orientation = SettingsController.getAppOrientation();
            ApiConfiguration.versionName = BuildConfig.VERSION_NAME;
            Bugsee.getAppearance().NotificationTitle = "Beta Feedback";
            // The per-version video mode chosen by getLaunchOptions is overwritten with V3 before
            // launch.
            LaunchOptions launchOptions = getLaunchOptions();
            launchOptions.Video.setVideoMode(VideoMode.V3);
            Bugsee.launch(this, getString(R.string.bugsee_key), launchOptions);
            // Turns off HTTP keep-alive for the platform's HttpURLConnection, so requests do not
            // reuse pooled connections.
            System.setProperty("http.keepAlive", "false");

            // Logging is switched on only from here, so none of the setup steps above it produce
            // log output.
            startLogging = true;
            // The start time is formatted in UTC using a short date style and a medium time style,
            // then attached to crash reports as a custom key.
            String currentTime = DateTimeFormat.forStyle("SM").withZoneUTC().print(java.util.Calendar.getInstance().getTimeInMillis());
            FirebaseCrashlytics.getInstance().setCustomKey("Start Time", currentTime);

            // Records the installed versions of three packages, including Google Play services, as
            // a single analytics event.
            checkPackages(MOBILOCK_PACKAGE_NAME, "com.google.android.gms", WAZE_PACKAGE);

            String theme;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                theme = this.getString(R.string.auto_theme);
            } else {
                theme = this.getString(R.string.system_theme);
            }
            String filteredTheme = SettingsController.getAppTheme();
            if(filteredTheme != null)
                theme = filteredTheme;

            // Logs one App_Theme event per start for auto, light or dark; the system theme and
            // unrecognised values log no event.
            if (theme.equals(this.getString(R.string.auto_theme_value))) {
                Bundle bundle = new Bundle();
                bundle.putString("Theme", "Auto");
                getAnswers().logEvent("App_Theme", bundle);
            } else if (theme.equals(this.getString(R.string.light_theme_value))) {
                Bundle bundle = new Bundle();
                bundle.putString("Theme", "Light");
                getAnswers().logEvent("App_Theme", bundle);
            } else if (theme.equals(this.getString(R.string.dark_theme_value))) {
                Bundle bundle = new Bundle();
                bundle.putString("Theme", "Dark");
                getAnswers().logEvent("App_Theme", bundle);
            }

            WebAPIConnection.Disclaimer disclaimer = DataStore.getFromDisclaimerCache();
            // Custom is "True" only when a cached disclaimer exists and its text is non-empty.
            if(disclaimer != null && disclaimer.getText() != null && !disclaimer.getText().isEmpty()){
                Bundle bundle = new Bundle();
                bundle.putString("Custom", "True");
                getAnswers().logEvent("Disclaimer", bundle);
            } else {
                Bundle bundle = new Bundle();
                bundle.putString("Custom", "False");
                getAnswers().logEvent("Disclaimer", bundle);
            }

            Iconics.registerFont(FontAwesomeProFont.INSTANCE);

            // Initializing device security with a custom device id.
            SecurityService.INSTANCE.setUniqueDeviceId(getUniqueId());
            // setting up the app version to the business logic configuration singleton
            BusinessLogicConfiguration.softwareVersion = BuildConfig.VERSION_NAME;
        }
    }

    /**
     * Chooses video mode V2 from API 24 upward and V1 below that.
     */
    public static LaunchOptions getLaunchOptions() {
        LaunchOptions launchOptions = new LaunchOptions();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            launchOptions.Video.setVideoMode(VideoMode.V2);
        } else {
            launchOptions.Video.setVideoMode(VideoMode.V1);
        }
        return launchOptions;
    }

    /**
     * Each package is first looked up directly. If that lookup throws, launcher activities are
     * scanned for a class name containing the package name, and the first match's own package and
     * version are recorded instead. Only the text before the first space of a version is kept, so
     * "5.2 beta" becomes "5.2". A package found neither way is stored as "Not Installed", and all
     * results go out together as one Packages event.
     */
    private void checkPackages(String... packages) {
        Bundle bundle = new Bundle();
        for (String packageName : packages) {
            try {
                PackageInfo info = getPackageManager().getPackageInfo(packageName, 0);
                log(packageName + " " + info.versionName + " installed");
                bundle.putString(packageName, info.versionName.split(" ")[0]);
            } catch (Exception e) {
                try {
                    boolean found = false;
                    Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
                    mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                    List<ResolveInfo> list = getPackageManager().queryIntentActivities(mainIntent, 0);
                    for (ResolveInfo resolveInfo : list) {
                        if (resolveInfo.activityInfo.name.contains(packageName)) {
                            PackageInfo info = getPackageManager().getPackageInfo(resolveInfo.activityInfo.packageName, 0);
                            log(resolveInfo.activityInfo.packageName + " " + info.versionName + " installed");
                            bundle.putString(resolveInfo.activityInfo.packageName, info.versionName.split(" ")[0]);
                            found = true;
                            break;
                        }
                    }
                    if (found) {
                        continue;
                    }
                } catch (Exception e1) {
                }
                log(packageName + " not installed");
                bundle.putString(packageName, "Not Installed");
            }
        }
        getAnswers().logEvent("Packages", bundle);
    }

    /**
     * Probes a content provider authority first. If no client can be acquired, the method throws
     * before binding, so the service is not bound in that case.
     */
    public void bindService() throws IllegalStateException {
        analyticsController.getValue().logMethod(MainApplication.class);

        ContentProviderClient client = getContentResolver()
                .acquireContentProviderClient("com.ralvirex.driverapp.mono.MonoRuntimeProvider.__mono_init__");

        if (client != null) {
            // From API 24, close replaces the deprecated release.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                client.close();
            } else {
                client.release();
            }
        } else {
            throw new IllegalStateException("Failed to acquire MonoRuntimeProvider");
        }

        Intent intent = new Intent(this, ForegroundService.class);
        // BIND_AUTO_CREATE creates the service if it is not already running, and this application
        // receives the connection callbacks.
        bindService(intent, this, Context.BIND_AUTO_CREATE);
    }

    public void unbindService() {
        analyticsController.getValue().logMethod(MainApplication.class);

        unbindService(this);
    }

    /**
     * Takes the service object directly, separately from the binder callback, and ignores null.
     * Otherwise it stores the service as mService, hands it to Connection, registers the
     * connection observer with the app version, and sets up the controller with getKmpService().
     * If the current activity is a SplashActivity, it is told the service is connected.
     */
    public void onServiceConnected(ForegroundService service) {
        analyticsController.getValue().logMethod(MainApplication.class);

        if (service != null) {

            this.mService = service;
            Connection.setRalvirexService(mService);
            mService.setObserver(Connection.getServiceObserver(), BuildConfig.VERSION_NAME);

            XamarinController.setUp(mService.getKmpService());

            BaseActivity currentActivity = getCurrentActivity();
            if (currentActivity instanceof SplashActivity) {
                ((SplashActivity) currentActivity).onServiceConnected();
            }
        }
    }

    /**
     * Handles only binders of type ForegroundService.Binder: the service is given this application
     * and, if it isn't already running, is started with the start action. mService is not set
     * here, and any exception is printed and swallowed.
     */
    @Override
    public void onServiceConnected(ComponentName className,
                                   IBinder service) {
        analyticsController.getValue().logMethod(MainApplication.class, className);
        try {
            if (service instanceof ForegroundService.Binder) {
                ForegroundService foregroundService = ((ForegroundService.Binder)service).getService();
                foregroundService.setMainApplication(this);
                if (!foregroundService.isRunning()) {
                    Intent intent = new Intent(this, ForegroundService.class);
                    intent.setAction("com.ralvirex.driverapp.ForegroundService.start");
                    startService(intent);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * False until a service object has arrived through the one-argument onServiceConnected.
     */
    public boolean isServiceConnected() {

        return mService != null && mService.isServiceConnected();
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
        analyticsController.getValue().logMethod(MainApplication.class, className);

        // Only the ready flag is cleared; mService keeps the old reference.
        applicationReady = false;
    }

    @Override
    public boolean doAfter(PatchingApkTask.ResponseObject response) {

        return false;
    }

    @Override
    public void complete(File newApk) {

        // Stores the finished patched APK in Configuration.newAPK.
        Configuration.newAPK = newApk;
    }

    @Override
    public void progress(PatchingApkTask.Holder holder) {
    }

    public ForegroundService getService() {
        return mService;
    }

    public boolean isApplicationInitialised() {

        return applicationInitialised;
    }

    public void setApplicationInitialised(boolean applicationInitialised) {

        this.applicationInitialised = applicationInitialised;
    }

    public boolean isApplicationReady() {

        // this should not ever be the case, however this acts as a final check. We might come out of
        //  here thinking that the applicationReady flag is true, while critical items are somehow null,
        //  since we had all our preconditions met at the start. If this is the case we set our
        //  applicationReady flag to false and don't serve up any fragments until it's true again.
        if (applicationReady && mService != null &&
                (Configuration.driverDetails == null || ApiConfiguration._driverSettings == null)) {
            setApplicationReady(false);
        }

        return applicationReady;
    }

    /**
     * With no service, the flag is forced to false and startForegroundService is not called.
     * Otherwise the service is told the new state before the flag is stored.
     */
    public void setApplicationReady(boolean applicationReady) {
        if (mService != null) {
            mService.startForegroundService(applicationReady);
            this.applicationReady = applicationReady;
        } else {
            this.applicationReady = false;
        }
    }

    public void startMeterService() {
        Intent meterIntent = new Intent(MainApplication.this, ExternalMeter.class);
        // Binds the meter service using the same connection callbacks; its binder is acted on only
        // if it is a ForegroundService.Binder.
        bindService(meterIntent, this, Context.BIND_AUTO_CREATE);
    }

    public static FirebaseAnalytics getAnswers() {
        return mFirebaseAnalytics;
    }

    /**
     * Clears the initialised and ready flags, unbinds, and finishes the current activity. Any
     * exception along the way, including unbinding when nothing is bound, is recorded, and the
     * process exits with status 0 either way.
     */
    public static void shutdownApp() {
        try {
            mainApplication.analyticsController.getValue().logMethod(MainApplication.class);
            mainApplication.setApplicationInitialised(false);
            mainApplication.setApplicationReady(false);
            mainApplication.unbindService();

            BaseActivity activity = MainApplication.getCurrentActivity();
            if (activity != null) {
                activity.finish();
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        System.exit(0);
    }

    /**
     * Appends one line, "dd/MM/yy HH:mm:ss | GeneralLog | message" ending in CRLF, to
     * Logs/GeneralLog.log under the DataStore external directory, after rotating the file if
     * needed. Errors are reported straight to Crashlytics rather than through log, so a failing
     * write does not re-enter logToFile.
     */
    public static void logToFile(String message) {
        File logFile = new File(DataStore.getExternalFilesDir(), "Logs/GeneralLog.log");
        FileWriter logFileWriter = null;
        try {
            archiveLog(logFile);

            String processName = "GeneralLog";
            String timestamp;
            // SimpleDateFormat is not thread-safe, so the shared instance is locked while
            // formatting.
            synchronized (LOG_DATE_FORMAT) {
                timestamp = LOG_DATE_FORMAT.format(new Date());
            }
            String logMessage = String.format("%s | %s | %s\r\n", timestamp, processName, message);
            logFileWriter = new FileWriter(logFile, true);
            logFileWriter.write(logMessage);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        // The writer is closed outside the first try, so it is released even when the write itself
        // failed.
        if(logFileWriter != null){
            try{
                logFileWriter.close();
            }catch(Exception ex){
                FirebaseCrashlytics.getInstance().recordException(ex);
            }
        }
    }

    /**
     * Rotates only once the file exceeds MAX_FILE_SIZE; otherwise it just makes sure the Logs
     * directory exists. With .archive1 to .archive20 present, .archive20 is deleted, .archive19
     * becomes .archive20, and so on down to .archive1 becoming .archive2; then the current log
     * becomes .archive1. Counting down keeps each rename from landing on a file not yet moved, and
     * the next append recreates the log file empty.
     */
    private static void archiveLog(File logFile) {
        String logFileName = logFile.getAbsolutePath();
        if (logFile.exists() &&
                logFile.length() > MAX_FILE_SIZE) {                                                     //delete previous archive, archive the current file

            for (int i = 20; i >= 0; i--) {
                File archiveFile = new File(logFileName + ".archive" + i);
                if (i == 20) {                                                                          //delete the last file
                    if (archiveFile.exists()) {
                        archiveFile.delete();
                    }
                } else if (i == 0) {                                                                    //archive the first file
                    logFile.renameTo(new File(logFileName + ".archive" + (i + 1)));
                } else {                                                                                //shuffle the files down
                    if (archiveFile.exists()) {
                        archiveFile.renameTo(new File(logFileName + ".archive" + (i + 1)));
                    }
                }
            }
        } else {
            //create the path ignoring whether the path exists or not
            //if it already exists nothing works but no error is thrown and if it doesn't exist mkdirs() works.
            logFile.getParentFile().mkdirs();
        }
    }
}

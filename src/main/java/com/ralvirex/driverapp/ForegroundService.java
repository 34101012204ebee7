/*
 * Keeps the app process in the foreground with an ongoing notification and puts a logging layer in
 * front of MainService. onStartCommand must receive START_SERVICE_ACTION before any interface
 * method is used, because it builds MainService and stores the binder in mService, which every
 * forwarding method calls without a null check. Each forwarding method records the call with
 * AnalyticsController, usually also with BugseeLog, then delegates; most rethrow any exception
 * after logging it. startForegroundService(true) creates the notification channels, enters the
 * foreground and attaches this instance as a listener. Through those listeners, web API responses,
 * new messages and destination-mode timers post notifications, and moving to the background
 * schedules a shutdown one hour later.
 */
package com.ralvirex.driverapp;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.ralvirex.driverapp.businesslogic.base.utils.ApiConfiguration;
import com.ralvirex.driverapp.businesslogic.jobhistory.models.Job;
import com.ralvirex.driverapp.businesslogic.jobhistory.models.JobStage;
import com.ralvirex.driverapp.businesslogic.utils.SharedTimeUtilsKt;
import com.ralvirex.driverapp.controllers.AnalyticsController;
import com.ralvirex.driverapp.controllers.DestinationModeController;
import com.ralvirex.driverapp.controllers.DocumentController;
import com.ralvirex.driverapp.controllers.DriverDocumentController;
import com.ralvirex.driverapp.controllers.MessageController;
import com.ralvirex.driverapp.controllers.NotificationController;
import com.ralvirex.driverapp.controllers.StatusController;
import com.ralvirex.driverapp.controllers.ZoneChangeController;
import com.ralvirex.driverapp.controllers.ZonesController;
import com.ralvirex.driverapp.meter.BackgroundManager;
import com.ralvirex.driverapp.services.GetDriverDocuments;
import com.ralvirex.driverapp.services.WebAPIConnection;
import com.ralvirex.driverapp.splashscreen.SplashActivity;
import com.ralvirex.driverapp.util.BugseeLog;
import com.ralvirex.driverapp.util.Configuration;
import com.ralvirex.driverapp.util.Connection;
import com.ralvirex.driverapp.util.DataStore;
import com.ralvirex.driverapp.util.DeletePreviewBroadcastReceiver;
import com.ralvirex.driverapp.util.MessageItem;
import com.ralvirex.driverapp.util.UtilMethods;
import com.ralvirex.driverservice.RalvirexBluetoothDevice;
import com.ralvirex.driverservice.RalvirexChargingArea;
import com.ralvirex.driverservice.RalvirexConfig;
import com.ralvirex.driverservice.RalvirexDestination;
import com.ralvirex.driverservice.RalvirexInitState;
import com.ralvirex.driverservice.RalvirexJob;
import com.ralvirex.driverservice.RalvirexMeterState;
import com.ralvirex.driverservice.RalvirexMeterTotals;
import com.ralvirex.driverservice.RalvirexOdometerState;
import com.ralvirex.driverservice.RalvirexPaymentTotals;
import com.ralvirex.driverservice.RalvirexPaymentTransaction;
import com.ralvirex.driverservice.RalvirexSignatureVertex;
import com.ralvirex.driverservice.RalvirexZone;
import com.ralvirex.driverservice.RalvirexZonePolygon;
import com.ralvirex.driverservice.IRalvirexService;
import com.ralvirex.driverservice.IRalvirexServiceObserver;
import com.ralvirex.driverservice.IKmpService;
import com.ralvirex.driverservice.MainService;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.koin.java.KoinJavaComponent;

/**
 * Foreground service that keeps the app process alive and wraps the IRalvirexService from
 * MainService, logging each call to AnalyticsController. It also posts the job-preview, message
 * and destination-mode notifications.
 */
public class ForegroundService extends Service implements IRalvirexService,
        WebAPIConnection.CommandListener, Connection.ConnectionListener, MessageController.Listener, DestinationModeController.DestinationModeTimerListener {

    /**
     * Tag that MainApplication.log attaches to the lifecycle messages written by this service.
     */
    private static final String LOG_TAG = "ForegroundService";

    /**
     * onStartCommand builds MainService only for an intent whose action equals this string. Any
     * other intent, and the null intent that a sticky restart delivers, just returns START_STICKY.
     */
    public static final String START_SERVICE_ACTION = "com.ralvirex.driverapp.ForegroundService.start";

    /**
     * startForegroundService registers the first four channel IDs on Android O and later. The
     * notification builders pass them on every API level.
     */
    private static final String SERVICE_CHANNEL_ID = "SERVICE_CHANNEL_ID";
    private static final String MESSAGE_CHANNEL_ID = "MESSAGE_CHANNEL_ID";
    private static final String PREVIEW_CHANNEL_ID = "PREVIEW_CHANNEL_ID";
    private static final String DESTINATION_MODE_CHANNEL_ID = "DESTINATION_MODE_CHANNEL_ID";
    private static final String JOB_OFFER_CHANNEL_ID = "JOB_OFFER_CHANNEL_ID";

    /**
     * Each kind of notification uses a fixed ID, so a new post replaces the previous one of its
     * kind and they never stack. The preview, message and destination-mode IDs also serve as
     * request codes for their PendingIntents.
     */
    private static final int FOREGROUND_SERVICE = 101;
    private static final int PRE_ALLOCATED_JOB_NOTIFICATION_ID = 102;
    private static final int MESSAGE_NOTIFICATION_ID = 103;
    private static final int DESTINATION_MODE_NOTIFICATION_ID = 104;
    /**
     * Short time style for the locale that is current when the class loads. Preview notifications
     * use it to show scheduled pickup times.
     */
    private static final DateFormat TIME_FORMAT = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());

    // Binder given to clients
    private final IBinder mBinder = new Binder();

    /**
     * Binder from MainService that each IRalvirexService method here forwards to. It stays null
     * until onStartCommand handles the start action, and isServiceConnected reports exactly that.
     */
    private IRalvirexService mService;
    /**
     * MainService instance built in onStartCommand. startForegroundService(false) keeps it so it
     * can call shutdown, then sets it to null, while mService keeps its old reference.
     */
    private MainService iService;
    /**
     * Set on the first start action, so later start intents reuse the same MainService instead of
     * building another.
     */
    private boolean running;
    /**
     * Set through setMainApplication and possibly still null when onStartCommand runs. In that
     * case setMainApplication delivers onServiceConnected instead.
     */
    private MainApplication mainApplication;
    /**
     * Request IDs of the outstanding job-preview and driver-document calls. doAfter matches
     * incoming responses against them, and each one is set back to null when its response is
     * handled.
     */
    private UUID previewUUID;
    private UUID getDriverDocumentsUUID;

    /**
     * The job-preview diff accumulates across responses so one notification can summarise every
     * pending change. handlePreview drops older entries for a booking ID before adding the new
     * ones, and clearJobPreviewCache empties all three lists.
     */
    private final ArrayList<Job> addedJobs = new ArrayList<>();
    private final ArrayList<Job> changedJobs = new ArrayList<>();
    private final ArrayList<Job> removedJobs = new ArrayList<>();

    /**
     * Whether an activity is in the foreground, as reported by the BackgroundManager listener; it
     * starts true. onNewMessage and onDestinationModeAboutToEnd post only while it is false.
     */
    public boolean activityVisible = true;

    /**
     * 3,600,000 ms: how long the app may stay in the background before shutdown is attempted.
     */
    private static final long ONE_HOUR = TimeUnit.HOURS.toMillis(1);
    /**
     * A no-argument Handler binds to the looper of the thread that constructs it. For a Service
     * that is the main thread, so the delayed shutdown runs there.
     */
    private final Handler timeoutShutdownHandler = new Handler();
    /**
     * Registered by startForegroundService(true) and unregistered by
     * startForegroundService(false). It passes visibility changes to becameForeGround and
     * becameBackground.
     */
    private final BackgroundManager.Listener backgroundListener =
        new BackgroundManager.Listener() {

        @Override
        public void onBecameForeground(Activity activity) {
            becameForeGround();
        }

        @Override
        public void onBecameBackground(Activity activity) {
            becameBackground();
        }
    };
    /**
     * Marks the UI hidden, lets Connection recompute power saving, and re-arms the one-hour
     * shutdown timer.
     */
    private void becameBackground() {
        try {
            // Pattern shared by the methods here: log the call, do the work, and on any exception
            // log it to analytics and rethrow so the caller still sees the failure.
            final AnalyticsController controller = AnalyticsController.getInstance();
            controller.logServiceMethod();
            activityVisible = false;
            // Runs after activityVisible is updated, so anything reading the flag during this call
            // sees the new value.
            Connection.updatePowerSaving();
            // Removing before posting leaves at most one pending shutdown. Going to the background
            // twice moves the deadline later rather than queuing two shutdowns.
            timeoutShutdownHandler.removeCallbacks(timeoutShutdownRunnable);
            timeoutShutdownHandler.postDelayed(timeoutShutdownRunnable, ONE_HOUR);
        } catch (Exception e) {
            AnalyticsController.getInstance().logException(e);
            throw e;
        }
    }

    /**
     * Marks the UI visible and cancels any pending shutdown. onNewMessage and
     * onDestinationModeAboutToEnd post only while the UI is hidden, so their notifications are
     * dismissed here, but only once the application reports ready.
     */
    private void becameForeGround() {
        try {
            final AnalyticsController controller = AnalyticsController.getInstance();
            controller.logServiceMethod();
            activityVisible = true;
            Connection.updatePowerSaving();
            if (mainApplication.isApplicationReady()) {
                clearMessageNotifications();
                clearDestinationModeNotifications();
            }
            // Returning to the foreground within the hour cancels the shutdown scheduled by
            // becameBackground.
            timeoutShutdownHandler.removeCallbacks(timeoutShutdownRunnable);
        } catch (Exception e) {
            AnalyticsController.getInstance().logException(e);
            throw e;
        }
    }

    /**
     * The method reference is held in a field so the same instance can be both posted and removed.
     * removeCallbacks matches by identity, so a fresh lambda on each call could never be
     * cancelled.
     */
    private final Runnable timeoutShutdownRunnable = this::shutdown;

    /**
     * Runs one hour after the app went to the background. The app shuts down only if
     * StatusController reports the driver is not working. Otherwise nothing happens, and no new
     * timer is set until the next move to the background.
     */
    private void shutdown() {
        try {
            final AnalyticsController controller = AnalyticsController.getInstance();
            controller.logServiceMethod();
            if (!StatusController.isWorking()) {
                MainApplication.shutdownApp();
            }
        } catch (Exception e) {
            AnalyticsController.getInstance().logException(e);
            throw e;
        }
    }

    /**
     * With true, creates the channels, posts the ongoing service notification, enters the
     * foreground and attaches this service to the web API, connection, message and
     * destination-mode controllers and the background tracker. With false, unregisters the
     * background listener, cancels the shutdown timer, shuts down MainService and stops itself.
     * The false branch dereferences iService, so onStartCommand must have built MainService before
     * it runs.
     */
    public void startForegroundService(boolean isAppReady) {
        try {
            final AnalyticsController controller = AnalyticsController.getInstance();
            controller.logServiceMethod(isAppReady);
            if (isAppReady) {
                MainApplication.log(Log.INFO, LOG_TAG, "Received Start Foreground Intent");

                // Notification channels exist only from Android O (API 26). Below that,
                // NotificationCompat ignores the channel ID given to each builder.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                    /* Setup foreground service notification channel */
                    String channelName =
                            getString(R.string.service_channel_name);
                    // Minimum importance with no sound keeps the permanent service notification
                    // unobtrusive. Recreating an existing channel updates its name and description
                    // but not its importance or sound.
                    NotificationChannel serviceChannel = new NotificationChannel(
                            SERVICE_CHANNEL_ID, channelName,
                            NotificationManager.IMPORTANCE_MIN);
                    serviceChannel.setSound(null, null);
                    notificationManager.createNotificationChannel(serviceChannel);

                    /* Setup message notification channel */
                    channelName = getString(R.string.message_channel_name);
                    String channelDescription = getString(R.string.channel_description);
                    // Message, preview and destination-mode channels use high importance so their
                    // notifications can pop up. Their sound is switched off at the channel level.
                    NotificationChannel messageChannel =
                            new NotificationChannel(MESSAGE_CHANNEL_ID, channelName,
                                    NotificationManager.IMPORTANCE_HIGH);
                    messageChannel.setDescription(channelDescription);
                    messageChannel.setSound(null, null);
                    notificationManager.createNotificationChannel(messageChannel);

                    // The preview channel reuses the generic channel_description string, as the
                    // message channel does.
                    channelName = getString(R.string.preview_channel_name);
                    channelDescription = getString(R.string.channel_description);
                    final NotificationChannel previewChannel =
                            new NotificationChannel(PREVIEW_CHANNEL_ID, channelName,
                                    NotificationManager.IMPORTANCE_HIGH);
                    previewChannel.setDescription(channelDescription);
                    previewChannel.setSound(null, null);
                    notificationManager.createNotificationChannel(previewChannel);

                    // The destination-mode channel takes its visible name from the same
                    // destination_mode_title string that onDestinationModeAboutToEnd uses as the
                    // notification title.
                    String destinationChannelDescription =
                            getString(R.string.destination_mode_channel_description);
                    channelName = getString(R.string.destination_mode_title);
                    NotificationChannel destinationModeChannel = new NotificationChannel(
                            DESTINATION_MODE_CHANNEL_ID, channelName,
                            NotificationManager.IMPORTANCE_HIGH);
                    destinationModeChannel.setDescription(destinationChannelDescription);
                    destinationModeChannel.setSound(null, null);
                    notificationManager.createNotificationChannel(destinationModeChannel);
                }

                // Tapping the service notification starts SplashActivity in a new task, which is
                // required when starting an activity from a service context. FLAG_IMMUTABLE
                // satisfies the explicit mutability requirement from Android 12.
                Intent notificationIntent = new Intent(ForegroundService.this, SplashActivity.class);
                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                PendingIntent pendingIntentSplash =
                        PendingIntent.getActivity(ForegroundService.this,
                                0, notificationIntent,
                                PendingIntent.FLAG_IMMUTABLE);

                // Ongoing, minimum-priority notification whose text includes the call sign from
                // Configuration.driverDetails, so driver details must be loaded before this runs.
                // The priority matters only below Android O, where channels do not exist.
                NotificationCompat.Builder notificationBuilder =
                        new NotificationCompat.Builder(ForegroundService.this, SERVICE_CHANNEL_ID)
                                .setContentTitle(getString(R.string.app_name))
                                .setContentText(getString(R.string.service_content,
                                        Configuration.driverDetails.getCallSign()))
                                .setSmallIcon(R.drawable.ic_notification)
                                .setColor(ContextCompat.getColor(ForegroundService.this,
                                        R.color.ralvirex_color))
                                .setContentIntent(pendingIntentSplash)
                                .setOngoing(true)
                                .setPriority(NotificationCompat.PRIORITY_MIN);

                // Start foreground service.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) { // API 34
                    // From Android 14 a foreground service must state its type. The type given
                    // here must match a type declared for the service in the manifest, or
                    // startForeground fails.
                    startForeground(FOREGROUND_SERVICE, notificationBuilder.build(),
                            ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
                } else {
                    startForeground(FOREGROUND_SERVICE, notificationBuilder.build());
                }

                // From here, doAfter, the Connection callbacks, onNewMessage and the
                // destination-mode timer callbacks begin reaching this instance.
                WebAPIConnection.attach(this);
                Connection.attach(this);
                MessageController.attach(this);
                DestinationModeController.attach(this);
                BackgroundManager.get().registerListener(backgroundListener);
            } else {
                MainApplication.log(Log.INFO, LOG_TAG, "Received Stop Foreground Intent");
                // Stop path: unregistering the listener and removing the runnable keeps a pending
                // background shutdown from firing after the service stops.
                BackgroundManager.get().unregisterListener(backgroundListener);
                timeoutShutdownHandler.removeCallbacks(timeoutShutdownRunnable);
                // Shuts down the MainService built in onStartCommand before the service leaves the
                // foreground.
                iService.shutdown();
                iService = null;
                // stopForeground(true) removes the ongoing notification. stopSelf then ends the
                // sticky service.
                stopForeground(true);
                stopSelf();
            }
        } catch (Exception e) {
            AnalyticsController.getInstance().logException(e);
            throw e;
        }
    }

    /**
     * Returns START_STICKY on every path that does not throw, so the system recreates the service
     * after killing it. The recreated service may receive a null intent, which skips
     * initialisation here.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            final AnalyticsController controller = AnalyticsController.getInstance();
            controller.logServiceMethod(flags, startId);

            if (intent != null && ForegroundService.START_SERVICE_ACTION.equals(intent
                    .getAction())) {
                // Guards against building a second MainService when the start intent is delivered
                // more than once to the same service instance.
                if (!running) {
                    running = true;
                    // start service
                    try {
                        // MainService receives this service as its context. Its binder becomes the
                        // delegate for every forwarding method below.
                        iService = new MainService(this);
                        mService = iService.getBinder();
                        // If the application registered before the service started, it is told
                        // here. Otherwise setMainApplication tells it on arrival, so the callback
                        // comes from whichever of the two runs last.
                        if (mainApplication != null) {
                            mainApplication.onServiceConnected(ForegroundService.this);
                        }
                    } catch (ClassCastException e1) {
                        e1.printStackTrace();
                    }
                }
            }
            return START_STICKY;
        } catch (Exception e) {
            AnalyticsController.getInstance().logException(e);
            throw e;
        }
    }

    /**
     * True once onStartCommand has built MainService. The forwarding methods dereference mService
     * directly, so callers check this first.
     */
    public boolean isServiceConnected() {
        return mService != null;
    }

    /**
     * Only logs. MainService is shut down in startForegroundService(false), not here.
     */
    @Override
    public void onDestroy() {
        try {
            final AnalyticsController controller = AnalyticsController.getInstance();
            controller.logServiceMethod();
            super.onDestroy();
            MainApplication.log(Log.INFO, LOG_TAG, "In onDestroy");
        } catch (Exception e) {
            AnalyticsController.getInstance().logException(e);
            throw e;
        }
    }

    /**
     * Returns the same local binder on every bind, including before mService is set.
     */
    @Override
    public IBinder onBind(Intent intent) {
        try {
            AnalyticsController.getInstance().logServiceMethod();
            return mBinder;
        } catch (Exception e) {
            AnalyticsController.getInstance().logException(e);
            throw e;
        }
    }

    /**
     * Local binder: clients in the same process cast the IBinder from onBind to this type and call
     * getService to reach the service object directly.
     */
    public class Binder extends android.os.Binder {
        ForegroundService getService() {
            return ForegroundService.this;
        }
    }

    /**
     * Registers the observer with MainService together with a language tag and returns
     * MainService's initial state. Analytics records the language only.
     */
    @Override
    public RalvirexInitState setObserver(@NonNull IRalvirexServiceObserver obs,
                                        @NonNull String lang) {
        try {
            AnalyticsController.getInstance().logServiceMethod(lang);
            return mService.setObserver(obs, lang);
        } catch (Exception e) {
            AnalyticsController.getInstance().logException(e);
            throw e;
        }
    }

    /**
     * Unlike the other forwarders, it has no logging and no exception wrapper.
     */
    @Override
    public IKmpService getKmpService() {
        return mService.getKmpService();
    }

    /**
     * Exceptions are logged but not rethrown, so the caller sees no failure from this call, unlike
     * the other forwarders.
     */
    @Override
    public void setPowerSaving(boolean power_saving) {
        try {
            AnalyticsController.getInstance().logServiceMethod(power_saving);
            mService.setPowerSaving(power_saving);
        } catch (Exception e) {
            AnalyticsController.getInstance().logException(e);
        }
    }

    @Override
    public long getTotalManagedMemory() {
        try {
            AnalyticsController.getInstance().logServiceMethod();
            return mService.getTotalManagedMemory();
        } catch (Exception e) {
            AnalyticsController.getInstance().logException(e);
            throw e;
        }
    }

    @Override
    public void restart() {
        try {
            AnalyticsController.getInstance().logServiceMethod();
            mService.restart();
        } catch (Exception e) {
            AnalyticsController.getInstance().logException(e);
            throw e;
        }
    }

    @Override
    public void DisclaimerAccepted() {
        try {
            AnalyticsController.getInstance().logServiceMethod();
            mService.DisclaimerAccepted();
        } catch (Exception e) {
            AnalyticsController.getInstance().logException(e);
            throw e;
        }
    }

    /**
     * Besides the analytics call, BugseeLog records the flag before it is forwarded.
     */
    @Override
    public void setWebApiUnreachable(boolean state) {
        try {
            AnalyticsController.getInstance().logServiceMethod(state);
            BugseeLog.log(state);
            mService.setWebApiUnreachable(state);
        } catch (Exception e) {
            AnalyticsController.getInstance().logException(e);
            throw e;
        }
    }

    @Override
    public void setShowLoggedOffMessages(boolean show) {
        try {
            AnalyticsController.getInstance().logServiceMethod(show);
            BugseeLog.log(show);
            mService.setShowLoggedOffMessages(show);
        } catch (Exception e) {
            AnalyticsController.getInstance().logException(e);
            throw e;
        }
    }

    /**
     * BugseeLog.logWithResult receives the result, then the arguments, then the result again, and
     * its return value is what the caller gets. Times and amounts are ints passed through
     * unchanged.
     */
    @Override
    public boolean sendFare(int jobNo,
                            int pickupTime,
                            int doorOpenTime,
                            int estimatedFare,
                            int actualFare,
                            int toll1,
                            boolean manualFare) {
        try {
            AnalyticsController.getInstance().logServiceMethod(jobNo, pickupTime, doorOpenTime, estimatedFare, actualFare, toll1, manualFare);
            final boolean result = mService.sendFare(jobNo, pickupTime, doorOpenTime, estimatedFare, actualFare, toll1, manualFare);
            return BugseeLog.logWithResult(result, jobNo, pickupTime, doorOpenTime, estimatedFare, actualFare, toll1, manualFare, result);
        } catch (Exception e) {
            AnalyticsController.getInstance().logException(e);
            throw e;
        }
    }

    @Override
    public boolean SendLoginPin(String pin) {
        try {
            // the PIN is kept out of the logs
            AnalyticsController.getInstance().logServiceMethod();
            return BugseeLog.logWithResult(mService.SendLoginPin(pin));
        } catch (Exception e) {
            AnalyticsController.getInstance().logException(e);
            throw e;
        }
    }

    /**
     * Both card and code go to analytics and to MainService. BugseeLog records only the result.
     */
    @Override
    public boolean sendLoyaltyCard(String card, String code) {
        try {
            AnalyticsController.getInstance().logServiceMethod(card, code);
            return BugseeLog.logWithResult(mService.sendLoyaltyCard(card, code));
        } catch (Exception e) {
            AnalyticsController.getInstance().logException(e);
            throw e;
        }
    }

    /**
     * Local copy of the last value passed to setRejectNonCodeBookings, so getRejectNonCodeBookings
     * answers without asking MainService. It starts false whatever MainService holds.
     */
    private boolean rejectNonCodeBookings = false;

    public boolean getRejectNonCodeBookings() {
        try {
            AnalyticsController.getInstance().logServiceMethod();
            return BugseeLog.logWithResult(rejectNonCodeBookings);
        } catch (Exception e) {
            AnalyticsController.getInstance().logException(e);
            throw e;
        }
    }

    @Override
    public void setRejectNonCodeBookings(boolean v) {
        try {
            AnalyticsController.getInstance().logServiceMethod(v);
            // The local copy changes before forwarding. If MainService throws,
            // getRejectNonCodeBookings already returns the new value.
            rejectNonCodeBookings = v;
            BugseeLog.log(v);
            mService.setRejectNonCodeBookings(v);
        } catch (Exception e) {
            AnalyticsController.getInstance().logException(e);
            throw e;
        }
    }

    /**
     * Cancels the job-offer notification before forwarding, so it disappears even if MainService
     * returns false or throws. NotificationController comes from Koin's global container.
     */
    @Override
    public boolean acceptOrRejectJob(byte appToken, AcceptOrReject acceptOrReject) {
        try {
            AnalyticsController.getInstance().logServiceMethod(appToken, acceptOrReject);
            BugseeLog.log(appToken, acceptOrReject);
            final NotificationController notificationController = KoinJavaComponent.get(NotificationController.class);
            notificationController.cancelNotification(NotificationController.Type.JobOffer);
            return mService.acceptOrRejectJob(appToken, acceptOrReject);
        } catch (Exception e) {
            AnalyticsController.getInstance().logException(e);
            throw e;
        }
    }

    /**
     * Analytics sees only the token. BugseeLog records the address, the token and the result.
     */
    @Override
    public boolean selectAddress(RalvirexDestination address, byte appToken) {
        try {
            AnalyticsController.getInstance().logServiceMethod(appToken);
            return BugseeLog.logWithResult(mService.selectAddress(address, appToken), address, appToken);
        } catch (Exception e) {
            AnalyticsController.getInstance().logException(e);
            throw e;
        }
    }

    @Override
    public boolean selectDestination(RalvirexDestination address) {
        try {
            AnalyticsController.getInstance().logServiceMethod(address);
            return BugseeLog.logWithResult(mService.selectDestination(address), address);
        } catch (Exception e) {
            AnalyticsController.getInstance().logException(e);
            throw e;
        }
    }

    /**
     * The vertex list is kept out of the analytics call and goes only to BugseeLog with the
     * result.
     */
    @Override
    public boolean setSignature(List<RalvirexSignatureVertex> vertices) {
        try {
            AnalyticsController.getInstance().logServiceMethod();
            return BugseeLog.logWithResult(mService.setSignature(vertices), vertices);
        } catch (Exception e) {
            AnalyticsController.getInstance().logException(e);
            throw e;
        }
    }

    /**
     * Returns the byte array MainService builds from the vertices and text. Both inputs are logged
     * to analytics and BugseeLog.
     */
    @Override
    public byte[] signatureToBlob(List<RalvirexSignatureVertex> vertices, String text) {
        try {
            AnalyticsController.getInstance().logServiceMethod(vertices, text);
            return BugseeLog.logWithResult(mService.signatureToBlob(vertices, text), vertices, text);
        } catch (Exception e) {
            AnalyticsController.getInstance().logException(e);
            throw e;
        }
    }

    @Override
    public RalvirexConfig GetConfig() {
        try {
            AnalyticsController.getInstance().logServiceMethod();
            final RalvirexConfig config = mService.GetConfig();
            BugseeLog.log(config);
            return config;
        } catch (Exception e) {
            AnalyticsController.getInstance().logException(e);
            throw e;
        }
    }

    /**
     * Returns the zone number for a point, which getZoneName can turn into a name. The coordinates
     * are ints passed through unchanged.
     */
    @Override
    public short getZoneContainingPoint(int latitude, int longitude) {
        try {
            AnalyticsController.getInstance().logServiceMethod(latitude, longitude);
            return BugseeLog.logWithResult(mService.getZoneContainingPoint(latitude, longitude), latitude, longitude);
        } catch (Exception e) {
            AnalyticsController.getInstance().logException(e);
            throw e;
        }
    }

    @Override
    public String getZoneName(short zoneNumber) {
        try {
            AnalyticsController.getInstance().logServiceMethod(zoneNumber);
            return BugseeLog.logWithResult(mService.getZoneName(zoneNumber), zoneNumber);
        } catch (Exception e) {
            AnalyticsController.getInstance().logException(e);
            throw e;
        }
    }

    /**
     * Analytics records only the date. The full area list goes to BugseeLog with the result.
     */
    @Override
    public boolean replaceChargingAreas(List<RalvirexChargingArea> changingAreas,
                                        Date changingDate) {
        try {
            AnalyticsController.getInstance().logServiceMethod(changingDate);
            return BugseeLog.logWithResult(mService.replaceChargingAreas(changingAreas, changingDate), changingAreas, changingDate);
        } catch (Exception e) {
            AnalyticsController.getInstance().logException(e);
            throw e;
        }
    }

    /**
     * Analytics records only the zone version. The zone and polygon lists go to BugseeLog.
     */
    @Override
    public boolean replaceZones(List<RalvirexZone> zones,
                                List<RalvirexZonePolygon> polygons,
                                short zoneVersion) {
        try {
            AnalyticsController.getInstance().logServiceMethod(zoneVersion);
            return BugseeLog.logWithResult(mService.replaceZones(zones, polygons, zoneVersion), zones, polygons, zoneVersion);
        } catch (Exception e) {
            AnalyticsController.getInstance().logException(e);
            throw e;
        }
    }

    @Override
    public RalvirexJob GetHistoryJob(int bookingID) {
        try {
            AnalyticsController.getInstance().logServiceMethod(bookingID);
            BugseeLog.log(bookingID);
            return mService.GetHistoryJob(bookingID);
        } catch (Exception e) {
            AnalyticsController.getInstance().logException(e);
            throw e;
        }
    }

    @Override
    public boolean RequestMeterTimetable() {
        try {
            AnalyticsController.getInstance().logServiceMethod();
            return BugseeLog.logWithResult(mService.RequestMeterTimetable());
        } catch (Exception e) {
            AnalyticsController.getInstance().logException(e);
            throw e;
        }
    }

    @Override
    public boolean SetMeterState(RalvirexMeterState.Mode newMeterMode) {
        try {
            AnalyticsController.getInstance().logServiceMethod(newMeterMode);
            return BugseeLog.logWithResult(mService.SetMeterState(newMeterMode), newMeterMode);
        } catch (Exception e) {
            AnalyticsController.getInstance().logException(e);
            throw e;
        }
    }

    @Override
    public void SelectManualTariff() {
        try {
            AnalyticsController.getInstance().logServiceMethod();
            BugseeLog.log();
            mService.SelectManualTariff();
        } catch (Exception e) {
            AnalyticsController.getInstance().logException(e);
            throw e;
        }
    }

    @Override
    public List<String> getAvailableTariffNames() {
        try {
            AnalyticsController.getInstance().logServiceMethod();
            BugseeLog.log();
            return mService.getAvailableTariffNames();
        } catch (Exception e) {
            AnalyticsController.getInstance().logException(e);
            throw e;
        }
    }

    /**
     * The tariff name reaches analytics. BugseeLog is called with no arguments.
     */
    @Override
    public void selectTariffByName(String name) {
        try {
            AnalyticsController.getInstance().logServiceMethod(name);
            BugseeLog.log();
            mService.selectTariffByName(name);
        } catch (Exception e) {
            AnalyticsController.getInstance().logException(e);
            throw e;
        }
    }

    @Override
    public void MeterStartWaiting() {
        try {
            AnalyticsController.getInstance().logServiceMethod();
            BugseeLog.log();
            mService.MeterStartWaiting();
        } catch (Exception e) {
            AnalyticsController.getInstance().logException(e);
            throw e;
        }
    }

    @Override
    public void setMeterExtras(int firstExtra, int secondExtra) {
        try {
            AnalyticsController.getInstance().logServiceMethod(firstExtra, secondExtra);
            BugseeLog.log(firstExtra, secondExtra);
            mService.setMeterExtras(firstExtra, secondExtra);
        } catch (Exception e) {
            AnalyticsController.getInstance().logException(e);
            throw e;
        }
    }

    /**
     * The gratuity is an integer number of pence, passed through unchanged.
     */
    @Override
    public void setMeterGratuity(int gratuity_in_pence) {
        try {
            AnalyticsController.getInstance().logServiceMethod(gratuity_in_pence);
            BugseeLog.log(gratuity_in_pence);
            mService.setMeterGratuity(gratuity_in_pence);
        } catch (Exception e) {
            AnalyticsController.getInstance().logException(e);
            throw e;
        }
    }

    @Override
    public void ResetShiftTotals() {
        try {
            AnalyticsController.getInstance().logServiceMethod();
            BugseeLog.log();
            mService.ResetShiftTotals();
        } catch (Exception e) {
            AnalyticsController.getInstance().logException(e);
            throw e;
        }
    }

    /**
     * toString is called on the result before it is returned. A null from MainService therefore
     * surfaces as a NullPointerException, which is logged and rethrown.
     */
    @Override
    public RalvirexMeterState getInternalMeterState() {
        try {
            AnalyticsController.getInstance().logServiceMethod();
            final RalvirexMeterState result = mService.getInternalMeterState();
            BugseeLog.log(result.toString());
            return result;
        } catch (Exception e) {
            AnalyticsController.getInstance().logException(e);
            throw e;
        }
    }

    /**
     * year_mode selects which totals MainService returns. As with the meter state, the result's
     * toString is logged, so it must not be null.
     */
    @Override
    public RalvirexMeterTotals GetMeterTotals(boolean year_mode) {
        try {
            AnalyticsController.getInstance().logServiceMethod(year_mode);
            final RalvirexMeterTotals totals = mService.GetMeterTotals(year_mode);
            BugseeLog.log(year_mode, totals.toString());
            return totals;
        } catch (Exception e) {
            AnalyticsController.getInstance().logException(e);
            throw e;
        }
    }

    @Override
    public boolean isMeterActive() {
        try {
            AnalyticsController.getInstance().logServiceMethod();
            return BugseeLog.logWithResult(mService.isMeterActive());
        } catch (Exception e) {
            AnalyticsController.getInstance().logException(e);
            throw e;
        }
    }

    /**
     * Same shape as getInternalMeterState: the result is logged through toString before being
     * returned.
     */
    @Override
    public ExternalMeterState getExternalMeterState() {
        try {
            AnalyticsController.getInstance().logServiceMethod();
            final ExternalMeterState result = mService.getExternalMeterState();
            BugseeLog.log(result.toString());
            return result;
        } catch (Exception e) {
            AnalyticsController.getInstance().logException(e);
            throw e;
        }
    }

    /**
     * All five values are in pence and reach analytics. BugseeLog is called with no arguments.
     */
    @Override
    public void setMeterCompanionFare(int estimated_fare_offset_in_pence,
                                      int actual_fare_offset_in_pence,
                                      int initial_actual_fare_in_pence,
                                      int estimated_next_fare_in_pence,
                                      int actual_next_fare_in_pence) {
        try {
            AnalyticsController.getInstance().logServiceMethod(estimated_fare_offset_in_pence, actual_fare_offset_in_pence, initial_actual_fare_in_pence, estimated_next_fare_in_pence, actual_next_fare_in_pence);
            BugseeLog.log();
            mService.setMeterCompanionFare(estimated_fare_offset_in_pence, actual_fare_offset_in_pence, initial_actual_fare_in_pence, estimated_next_fare_in_pence, actual_next_fare_in_pence);
        } catch (Exception e) {
            AnalyticsController.getInstance().logException(e);
            throw e;
        }
    }

    /**
     * Both flags go to analytics and MainService. BugseeLog records only that the call happened.
     */
    @Override
    public void setMeterCompanionState(boolean can_toggle_plugin,
                                       boolean can_toggle_offline) {
        try {
            AnalyticsController.getInstance().logServiceMethod(can_toggle_plugin, can_toggle_offline);
            BugseeLog.log();
            mService.setMeterCompanionState(can_toggle_plugin, can_toggle_offline);
        } catch (Exception e) {
            AnalyticsController.getInstance().logException(e);
            throw e;
        }
    }

    @Override
    public void sendExternalMeterFare() {
        try {
            AnalyticsController.getInstance().logServiceMethod();
            BugseeLog.log();
            mService.sendExternalMeterFare();
        } catch (Exception e) {
            AnalyticsController.getInstance().logException(e);
            throw e;
        }
    }

    @Override
    public void requestExternalMeterFare() {
        try {
            AnalyticsController.getInstance().logServiceMethod();
            BugseeLog.log();
            mService.requestExternalMeterFare();
        } catch (Exception e) {
            AnalyticsController.getInstance().logException(e);
            throw e;
        }
    }

    @Override
    public RalvirexOdometerState getJourneyDistance() {
        try {
            AnalyticsController.getInstance().logServiceMethod();
            BugseeLog.log();
            return mService.getJourneyDistance();
        } catch (Exception e) {
            AnalyticsController.getInstance().logException(e);
            throw e;
        }
    }

    @Override
    public void changeOdometer(OdometerCommand desired_state) {
        try {
            AnalyticsController.getInstance().logServiceMethod(desired_state);
            BugseeLog.log(desired_state);
            mService.changeOdometer(desired_state);
        } catch (Exception e) {
            AnalyticsController.getInstance().logException(e);
            throw e;
        }
    }

    @Override
    public void onRouteCalculated(int jobId, long tripDistance, int tripDuration) {
        try {
            AnalyticsController.getInstance().logServiceMethod(jobId, tripDistance, tripDuration);
            BugseeLog.log(jobId, tripDistance, tripDuration);
            mService.onRouteCalculated(jobId, tripDistance, tripDuration);
        } catch (Exception e) {
            AnalyticsController.getInstance().logException(e);
            throw e;
        }
    }

    @Override
    public boolean initialisePayment() {
        try {
            AnalyticsController.getInstance().logServiceMethod();
            return BugseeLog.logWithResult(mService.initialisePayment());
        } catch (Exception e) {
            AnalyticsController.getInstance().logException(e);
            throw e;
        }
    }

    @Override
    public void setCardReaderConnected(boolean connected) {
        try {
            AnalyticsController.getInstance().logServiceMethod(connected);
            BugseeLog.log(connected);
            mService.setCardReaderConnected(connected);
        } catch (Exception e) {
            AnalyticsController.getInstance().logException(e);
            throw e;
        }
    }

    @Override
    public void setDriverVehicleInfo(String number_plate_info) {
        try {
            AnalyticsController.getInstance().logServiceMethod(number_plate_info);
            BugseeLog.log(number_plate_info);
            mService.setDriverVehicleInfo(number_plate_info);
        } catch (Exception e) {
            AnalyticsController.getInstance().logException(e);
            throw e;
        }
    }

    /**
     * Unlike the other getters that log a result, a null transaction is allowed and logged as the
     * word null.
     */
    @Override
    public RalvirexPaymentTransaction createPaymentTransaction(int amount_in_pence,
                                                              String reference,
                                                              boolean try_contactless_first) {
        try {
            AnalyticsController.getInstance().logServiceMethod(amount_in_pence, reference, try_contactless_first);
            final RalvirexPaymentTransaction result = mService.createPaymentTransaction(amount_in_pence, reference, try_contactless_first);
            BugseeLog.log(amount_in_pence, reference, try_contactless_first, "result - " + (result == null ? "null" : result.toString()));
            return result;
        } catch (Exception e) {
            AnalyticsController.getInstance().logException(e);
            throw e;
        }
    }

    /**
     * The transaction calls below are forwarded independently. Any ordering between check, begin,
     * end and abort is left to MainService.
     */
    @Override
    public boolean canBeginTransaction() {
        try {
            AnalyticsController.getInstance().logServiceMethod();
            return BugseeLog.logWithResult(mService.canBeginTransaction());
        } catch (Exception e) {
            AnalyticsController.getInstance().logException(e);
            throw e;
        }
    }

    @Override
    public boolean beginTransaction(RalvirexPaymentTransaction transaction) {
        try {
            AnalyticsController.getInstance().logServiceMethod();
            return BugseeLog.logWithResult(mService.beginTransaction(transaction), transaction);
        } catch (Exception e) {
            AnalyticsController.getInstance().logException(e);
            throw e;
        }
    }

    @Override
    public boolean endTransaction(RalvirexPaymentTransaction transaction) {
        try {
            AnalyticsController.getInstance().logServiceMethod();
            return BugseeLog.logWithResult(mService.endTransaction(transaction), transaction);
        } catch (Exception e) {
            AnalyticsController.getInstance().logException(e);
            throw e;
        }
    }

    @Override
    public void abortTransaction(RalvirexPaymentTransaction transaction) {
        try {
            AnalyticsController.getInstance().logServiceMethod();
            BugseeLog.log(transaction);
            mService.abortTransaction(transaction);
        } catch (Exception e) {
            AnalyticsController.getInstance().logException(e);
            throw e;
        }
    }

    /**
     * Totals are logged through toString, so a null result would throw before being returned.
     */
    @Override
    public RalvirexPaymentTotals getPaymentTotals() {
        try {
            AnalyticsController.getInstance().logServiceMethod();
            final RalvirexPaymentTotals totals = mService.getPaymentTotals();
            BugseeLog.log(totals.toString());
            return totals;
        } catch (Exception e) {
            AnalyticsController.getInstance().logException(e);
            throw e;
        }
    }

    @Override
    public boolean connectBluetoothDevice(RalvirexBluetoothDevice device) {
        try {
            AnalyticsController.getInstance().logServiceMethod();
            return BugseeLog.logWithResult(mService.connectBluetoothDevice(device), device);
        } catch (Exception e) {
            AnalyticsController.getInstance().logException(e);
            throw e;
        }
    }

    @Override
    public boolean disconnectBluetoothDevice(RalvirexBluetoothDevice.Type device) {
        try {
            AnalyticsController.getInstance().logServiceMethod(device);
            return BugseeLog.logWithResult(mService.disconnectBluetoothDevice(device), device);
        } catch (Exception e) {
            AnalyticsController.getInstance().logException(e);
            throw e;
        }
    }

    /**
     * The value logWithResult returns is discarded. The original list is what the caller receives.
     */
    @Override
    public List<RalvirexBluetoothDevice> getConnectedBluetoothDevices() {
        try {
            AnalyticsController.getInstance().logServiceMethod();
            final List<RalvirexBluetoothDevice> devices = mService.getConnectedBluetoothDevices();
            BugseeLog.logWithResult(devices.toString());
            return devices;
        } catch (Exception e) {
            AnalyticsController.getInstance().logException(e);
            throw e;
        }
    }

    @Override
    public boolean isPrinterAvailable() {
        try {
            AnalyticsController.getInstance().logServiceMethod();
            return BugseeLog.logWithResult(mService.isPrinterAvailable());
        } catch (Exception e) {
            AnalyticsController.getInstance().logException(e);
            throw e;
        }
    }

    /**
     * Analytics receives only the template name. The raw bytes go to BugseeLog.
     */
    @Override
    public void setReceiptTemplate(String name, byte[] av) {
        try {
            AnalyticsController.getInstance().logServiceMethod(name);
            BugseeLog.log(name, av);
            mService.setReceiptTemplate(name, av);
        } catch (Exception e) {
            AnalyticsController.getInstance().logException(e);
            throw e;
        }
    }

    /**
     * Every amount is in pence. markAsCopy is forwarded so MainService can mark the receipt as a
     * copy.
     */
    @Override
    public void buildReceipt(int fareInPence,
                             int extrasInPence,
                             int vatInPence,
                             int gratuityInPence,
                             int tipsInPence,
                             boolean markAsCopy) {
        try {
            AnalyticsController.getInstance().logServiceMethod(fareInPence, extrasInPence, vatInPence, gratuityInPence, tipsInPence, markAsCopy);
            BugseeLog.log(fareInPence, extrasInPence, vatInPence, gratuityInPence, tipsInPence, markAsCopy);
            mService.buildReceipt(fareInPence, extrasInPence, vatInPence, gratuityInPence, tipsInPence, markAsCopy);
        } catch (Exception e) {
            AnalyticsController.getInstance().logException(e);
            throw e;
        }
    }

    @Override
    public boolean haveReceipt() {
        try {
            AnalyticsController.getInstance().logServiceMethod();
            return BugseeLog.logWithResult(mService.haveReceipt());
        } catch (Exception e) {
            AnalyticsController.getInstance().logException(e);
            throw e;
        }
    }

    @Override
    public void printReceipt() {
        try {
            AnalyticsController.getInstance().logServiceMethod();
            BugseeLog.log();
            mService.printReceipt();
        } catch (Exception e) {
            AnalyticsController.getInstance().logException(e);
            throw e;
        }
    }

    @Override
    public List<String> GetReceipt() {
        try {
            AnalyticsController.getInstance().logServiceMethod();
            BugseeLog.log();
            return mService.GetReceipt();
        } catch (Exception e) {
            AnalyticsController.getInstance().logException(e);
            throw e;
        }
    }

    @Override
    public void abortPrinting() {
        try {
            AnalyticsController.getInstance().logServiceMethod();
            BugseeLog.log();
            mService.abortPrinting();
        } catch (Exception e) {
            AnalyticsController.getInstance().logException(e);
            throw e;
        }
    }

    /**
     * The confirmation flag is logged to both analytics and BugseeLog, then forwarded.
     */
    @Override
    public void confirmPrint(boolean ok) {
        try {
            AnalyticsController.getInstance().logServiceMethod(ok);
            BugseeLog.log(ok);
            mService.confirmPrint(ok);
        } catch (Exception e) {
            AnalyticsController.getInstance().logException(e);
            throw e;
        }
    }

    /**
     * Returns MainService's warning value as an int, logged with the result.
     */
    @Override
    public int getUserWarnings() {
        try {
            AnalyticsController.getInstance().logServiceMethod();
            return BugseeLog.logWithResult(mService.getUserWarnings());
        } catch (Exception e) {
            AnalyticsController.getInstance().logException(e);
            throw e;
        }
    }

    /**
     * If MainService is already running, the application is told immediately, mirroring the check
     * in onStartCommand.
     */
    public void setMainApplication(MainApplication mainApplication) {
        this.mainApplication = mainApplication;
        if (mService != null) {
            mainApplication.onServiceConnected(this);
        }
    }

    /**
     * True once a start action has been handled. It is never reset, including on the stop path.
     */
    public boolean isRunning() {
        return running;
    }

    /**
     * Requests a job-preview diff only when driver settings are loaded and enable previews. The
     * request ID is stored so doAfter can route the response to handlePreview, and a second call
     * replaces it.
     */
    public void notifyNewPreAllocatedJob() {
        try {
            AnalyticsController.getInstance().logServiceMethod();
            // Checks the raw _driverSettings field before calling getDriverSettings, so unloaded
            // settings skip the request instead of reaching showJobPreview.
            if (ApiConfiguration._driverSettings != null && ApiConfiguration.getDriverSettings().showJobPreview()) {
                previewUUID = WebAPIConnection.getJobPreviewDifference(false);
            }
        } catch (Exception e) {
            AnalyticsController.getInstance().logException(e);
            throw e;
        }
    }

    /**
     * Refreshes DocumentController on a document-change notice and records the call in both logs.
     */
    public void notifyDocumentChange() {
        try {
            AnalyticsController.getInstance().logServiceMethod();
            BugseeLog.log();
            DocumentController.update();
        } catch (Exception e) {
            AnalyticsController.getInstance().logException(e);
            throw e;
        }
    }

    /**
     * Starts a driver-document fetch and stores its ID so doAfter can recognise the response.
     */
    public void notifyDriverDocumentChange() {
        getDriverDocumentsUUID = GetDriverDocuments.perform();
    }

    /**
     * Hands zone changes straight to ZoneChangeController, with no logging or exception wrapper.
     */
    public void notifyZoneChange() {
        ZoneChangeController.onZoneChanged();
    }

    /**
     * Empties the accumulated diff so the next preview response starts fresh. The visible
     * notification stays until clearJobPreviewNotifications cancels it.
     */
    public void clearJobPreviewCache() {
        BugseeLog.log();
        addedJobs.clear();
        changedJobs.clear();
        removedJobs.clear();
    }

    /**
     * Routes web API responses. A preview response goes to handlePreview; a driver-document
     * response clears its ID and goes to handleDriverDocuments. Both paths return true, and any
     * other response returns false.
     */
    @Override
    public boolean doAfter(WebAPIConnection.ResponseObject response) {
        if (UtilMethods.isMessage(previewUUID, response)) {
            return handlePreview(response);
        } else if (UtilMethods.isMessage(getDriverDocumentsUUID, response)) {
            getDriverDocumentsUUID = null;
            handleDriverDocuments(response);
        } else {
            return false;
        }

        return true;
    }

    /**
     * Merges a preview response into the cached diff, then posts or clears the preview
     * notification. The ID is cleared first, so even a failed response ends the request. A failed
     * response, a missing group array or an app not ready for work leaves the cache unchanged, and
     * the method always returns true.
     */
    private boolean handlePreview(WebAPIConnection.ResponseObject
                                                  response) {
        previewUUID = null;
        if (response.isSuccess()) {
            //get all jobs bulked up into groups so we can handle them accordingly
            ArrayList[] jobGroups = (ArrayList[]) response.getResponse();
            // The response is expected to hold at least three raw lists of Job objects: added,
            // changed and removed, in that order.
            if (jobGroups != null && UtilMethods.isAppReadyForWork()) {
                //drop cached entries for every job that appears in the new response
                for (ArrayList jobGroup : jobGroups) {
                    Job job;

                    //Get each job in the group
                    for (Object item : jobGroup) {
                        // The groups are raw lists, so each item is cast to Job before its booking
                        // ID is compared.
                        job = (Job) item;
                        //remove any entries with the same booking ID from the groups
                        for (Job addedJob : addedJobs.toArray(new Job[]{})) {
                            if (addedJob.getBookingID() == job.getBookingID()) {
                                addedJobs.remove(addedJob);
                            }
                        }
                        for (Job changedJob : changedJobs.toArray(new Job[]{})) {
                            if (changedJob.getBookingID() == job.getBookingID()) {
                                changedJobs.remove(changedJob);
                            }
                        }
                        for (Job removedJob : removedJobs.toArray(new Job[]{})) {
                            if (removedJob.getBookingID() == job.getBookingID()) {
                                removedJobs.remove(removedJob);
                            }
                        }
                    }
                }

                // Example: the cache holds added [7] and changed [9], and the response has changed
                // [7] and removed [12]. Booking 7 leaves added, giving added [], changed [9, 7]
                // and removed [12]. Booking 9 stays because the response does not mention it.
                addedJobs.addAll(jobGroups[0]);
                changedJobs.addAll(jobGroups[1]);
                removedJobs.addAll(jobGroups[2]);

                // All three lists are empty only when the cache was already empty and every
                // response group was empty, because any job in the response is added back after
                // removal.
                if (addedJobs.isEmpty() && changedJobs.isEmpty() &&
                        removedJobs.isEmpty()) {
                    //clear existing notifications
                    clearJobPreviewNotifications();
                } else {
                    //Present notifications
                    final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, PREVIEW_CHANNEL_ID);
                    builder.setSmallIcon(R.drawable.ic_future_white_24dp);
                    builder.setColor(ContextCompat.getColor(this, R.color.ralvirex_color));
                    // Auto-cancel removes the notification once it is tapped.
                    builder.setAutoCancel(true);

                    // Tapping opens MainActivity with the job-preview fragment as the target,
                    // passed through the TO_FRAGMENT extra.
                    Intent notificationIntent = new Intent(this, MainActivity.class);
                    notificationIntent.putExtra("TO_FRAGMENT", MainActivity.JOB_PREVIEW);

                    // FLAG_UPDATE_CURRENT refreshes the extras on any existing PendingIntent with
                    // this request code instead of keeping the old ones.
                    builder.setContentIntent(PendingIntent.getActivity(this, PRE_ALLOCATED_JOB_NOTIFICATION_ID, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

                    // Swiping the notification away broadcasts to DeletePreviewBroadcastReceiver.
                    // Its request code is the literal 102, the same value as
                    // PRE_ALLOCATED_JOB_NOTIFICATION_ID.
                    Intent intent = new Intent(ForegroundService.this,
                            DeletePreviewBroadcastReceiver.class);
                    intent.setAction("delete notification");
                    PendingIntent pendingIntent =
                            PendingIntent.getBroadcast(getApplicationContext(),
                                    102, intent,
                                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    builder.setDeleteIntent(pendingIntent);

                    // With exactly one job cached, exactly one list has size 1. The checks below
                    // pick it in added, changed, removed order, and that choice sets the title.
                    if ((addedJobs.size() + changedJobs.size() + removedJobs.size()) == 1) {
                        final String title;
                        final Job job;
                        if (addedJobs.size() == 1) {
                            job = addedJobs.get(0);
                            title = getString(R.string.new_pre_allocated_job_notif_title);
                        } else if (changedJobs.size() == 1) {
                            job = changedJobs.get(0);
                            title = getString(R.string.changed_pre_allocated_job_notif_title);
                        } else {
                            job = removedJobs.get(0);
                            title = getString(R.string.removed_pre_allocated_job_notif_title);
                        }

                        // The first stage supplies the zone and street address shown for the job.
                        final JobStage stage = job.getStagesNotNull().get(0);

                        // The message string is formatted with three values: the scheduled pickup
                        // time in short style, the zone name looked up from the stage's zone ID,
                        // and the address.
                        final String bigText = getString(R.string.pre_allocated_job_notif_message,
                                TIME_FORMAT.format(new Date(SharedTimeUtilsKt.getScheduledPickupDate(job).getTimeInMillis())),
                                ZonesController.getZoneNameFromId(stage.getJobAddress().getZone()),
                                stage.getJobAddress().getAddress());

                        builder.setContentTitle(title);
                        builder.setContentText(bigText);
                        builder.setSmallIcon(R.drawable.ic_future_white_24dp);
                        // PRIORITY_MAX governs only below Android O. On later versions the
                        // high-importance preview channel decides how the notification appears.
                        builder.setPriority(NotificationCompat.PRIORITY_MAX);
                        final NotificationCompat.BigTextStyle style =
                                new NotificationCompat.BigTextStyle();
                        style.setBigContentTitle(title);
                        style.bigText(bigText);
                        builder.setStyle(style);
                    } else {
                        // sort all the jobs by scheduled time
                        final ArrayList<Job> jobs = new ArrayList<>();
                        jobs.addAll(addedJobs);
                        jobs.addAll(changedJobs);
                        jobs.addAll(removedJobs);
                        // Jobs from all three lists are merged and sorted by scheduled pickup,
                        // earliest first, so the summary and inbox lines read in time order.
                        Collections.sort(jobs, (job1, job2) -> SharedTimeUtilsKt.getScheduledPickupDate(job1).compareTo(SharedTimeUtilsKt.getScheduledPickupDate(job2)));

                        final StringBuilder text = new StringBuilder();
                        Job job;

                        // One inbox line per job, in the same sorted order as the summary text.
                        final String[] lines = new String[jobs.size()];

                        for (int i = 0; i < jobs.size(); i++) {
                            job = jobs.get(i);

                            final JobStage stage = job.getStagesNotNull().get(0);
                            final long scheduledPickupMs = SharedTimeUtilsKt.getScheduledPickupDate(job).getTimeInMillis();
                            final String time = TIME_FORMAT.format(new Date(scheduledPickupMs));
                            final String zoneName = ZonesController.getZoneNameFromId((stage.getJobAddress().getZone()));
                            final String address = stage.getJobAddress().getAddress();

                            // Builds the collapsed summary as repeated "time - zone, " pieces. The
                            // final separator is trimmed after the loop.
                            text.append(time);
                            text.append(" - ");
                            text.append(zoneName);
                            text.append(", ");

                            // When at least two of the three lists are non-empty, each line names
                            // its job's kind, because the title alone cannot. When only one kind
                            // is present, the title states it and the lines use the plain format.
                            if (((addedJobs.size() > 0 && changedJobs.size() > 0)) ||
                                    ((addedJobs.size() > 0 && removedJobs.size() > 0)) ||
                                    (removedJobs.size() > 0 && changedJobs.size() > 0)) {
                                // Membership is checked with contains in added-then-changed order.
                                // A job found in neither list is labelled removed.
                                if (addedJobs.contains(job)) {
                                    lines[i] = getString(R.string.new_pre_allocated_job_notif_message,
                                            time, zoneName, address);
                                } else if (changedJobs.contains(job)) {
                                    lines[i] = getString(R.string.edited_pre_allocated_job_notif_message,
                                            time, zoneName, address);
                                } else {
                                    lines[i] = getString(R.string.removed_pre_allocated_job_notif_message,
                                            time, zoneName, address);
                                }
                            } else {
                                lines[i] = getString(R.string.pre_allocated_job_notif_message,
                                        time, zoneName, address);
                            }
                        }

                        //Remove trailing comma & space
                        String commaSeparatedJobs = text.toString();
                        // Example: two jobs give "10:00 - Zone A, 10:30 - Zone B, ". Dropping the
                        // last two characters leaves "10:00 - Zone A, 10:30 - Zone B".
                        if (commaSeparatedJobs.endsWith(", ")) {
                            commaSeparatedJobs = commaSeparatedJobs.substring(0,
                                    commaSeparatedJobs.length() - 2);
                        }

                        // The title names the combination of kinds present: all three first, then
                        // each pair, then a single kind. Each is formatted with the total job
                        // count. Example: two added and one removed select the new-and-removed
                        // title with the count 3.
                        if (addedJobs.size() > 0 && changedJobs.size() > 0 && removedJobs.size() > 0) {
                            builder.setContentTitle(getString(R.string.multi_new_edited_removed_pre_allocated_job_notif_title, jobs.size()));
                        } else if (addedJobs.size() > 0 && changedJobs.size() > 0) {
                            builder.setContentTitle(getString(R.string.multi_new_edited_pre_allocated_job_notif_title, jobs.size()));
                        } else if (addedJobs.size() > 0 && removedJobs.size() > 0) {
                            builder.setContentTitle(getString(R.string.multi_new_removed_pre_allocated_job_notif_title, jobs.size()));
                        } else if (changedJobs.size() > 0 && removedJobs.size() > 0) {
                            builder.setContentTitle(getString(R.string.multi_edited_removed_pre_allocated_job_notif_title, jobs.size()));
                        } else if (addedJobs.size() > 0) {
                            builder.setContentTitle(getString(R.string.multi_new_pre_allocated_job_notif_title, jobs.size()));
                        } else if (changedJobs.size() > 0) {
                            builder.setContentTitle(getString(R.string.multi_edited_pre_allocated_job_notif_title, jobs.size()));
                        } else if (removedJobs.size() > 0) {
                            builder.setContentTitle(getString(R.string.multi_removed_pre_allocated_job_notif_title, jobs.size()));
                        }

                        builder.setContentText(commaSeparatedJobs);
                        builder.setPriority(NotificationCompat.PRIORITY_MAX);

                        // The expanded view repeats the same title chain and shows one line per
                        // job beneath it.
                        final NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();

                        if (addedJobs.size() > 0 && changedJobs.size() > 0 && removedJobs.size() > 0) {
                            style.setBigContentTitle(getString(R.string.multi_new_edited_removed_pre_allocated_job_notif_title, jobs.size()));
                        } else if (addedJobs.size() > 0 && changedJobs.size() > 0) {
                            style.setBigContentTitle(getString(R.string.multi_new_edited_pre_allocated_job_notif_title, jobs.size()));
                        } else if (addedJobs.size() > 0 && removedJobs.size() > 0) {
                            style.setBigContentTitle(getString(R.string.multi_new_removed_pre_allocated_job_notif_title, jobs.size()));
                        } else if (changedJobs.size() > 0 && removedJobs.size() > 0) {
                            style.setBigContentTitle(getString(R.string.multi_edited_removed_pre_allocated_job_notif_title, jobs.size()));
                        } else if (addedJobs.size() > 0) {
                            style.setBigContentTitle(getString(R.string.multi_new_pre_allocated_job_notif_title, jobs.size()));
                        } else if (changedJobs.size() > 0) {
                            style.setBigContentTitle(getString(R.string.multi_edited_pre_allocated_job_notif_title, jobs.size()));
                        } else if (removedJobs.size() > 0) {
                            style.setBigContentTitle(getString(R.string.multi_removed_pre_allocated_job_notif_title, jobs.size()));
                        }

                        for (String line : lines) {
                            style.addLine(line);
                        }

                        builder.setStyle(style);
                    }

                    // Posting under the fixed preview ID replaces any earlier preview
                    // notification.
                    MainApplication.log("Show Notification: Job Preview");
                    NotificationManagerCompat.from(this).notify(PRE_ALLOCATED_JOB_NOTIFICATION_ID,
                            builder.build());
                }
            }
        }

        return true;
    }

    /**
     * A failed response is ignored. On success the list is stored in DataStore before
     * DriverDocumentController.update, so the update runs with the new data already in place.
     */
    private void handleDriverDocuments(WebAPIConnection.ResponseObject result) {
        if (result.isSuccess()) {
            DataStore.setDriverDocuments((ArrayList) result.getResponse());
            DriverDocumentController.update();
        }
    }

    /**
     * Posts a notification only when there are unread messages, the app is ready for work, no
     * payment transaction has started and the UI is hidden. The first unread message supplies the
     * text and urgency; the title shows the count when there is more than one.
     */
    @Override
    public void onNewMessage() {
        BugseeLog.log();
        final List<MessageItem> messages = MessageController.getUnreadMessages();
        if (!messages.isEmpty() && UtilMethods.isAppReadyForWork() &&
                !Connection.transactionStarted && !activityVisible) {
            final NotificationCompat.Builder builder =
                    new NotificationCompat.Builder(this, MESSAGE_CHANNEL_ID);
            builder.setSmallIcon(R.drawable.ic_email_white_24dp);
            builder.setColor(ContextCompat.getColor(this, R.color.ralvirex_color));
            builder.setAutoCancel(true);

            // Empty for normal messages. It becomes "urgent " for urgent ones and is inserted into
            // the title string.
            String prefix = "";

            final Intent notificationIntent = new Intent(this, MainActivity.class);
            notificationIntent.putExtra("TO_FRAGMENT", MainActivity.MESSAGE_CENTRE);
            // A new-task flag is required because the activity is started from a service context
            // rather than from an activity.
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            final MessageItem message = messages.get(0);
            final PendingIntent pendingIntent = PendingIntent.getActivity(this, MESSAGE_NOTIFICATION_ID,
                    notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT |
                            PendingIntent.FLAG_IMMUTABLE);

            final String text = message.getMessage();
            builder.setContentText(text);
            builder.setSmallIcon(R.drawable.ic_email_white_24dp);
            builder.setContentIntent(pendingIntent);
            // An urgent message gets a full-screen intent, stays ongoing so it cannot be swiped
            // away, and is coloured red.
            if (message.getMessageType() == MessageItem.MessageType.URGENT) {
                prefix = "urgent ";
                builder.setFullScreenIntent(pendingIntent, true);
                builder.setOngoing(true);
                builder.setPriority(NotificationCompat.PRIORITY_MAX);
                builder.setColor(ContextCompat.getColor(this, R.color.alert_red));
            } else {
                // Both branches use maximum priority. They differ in colour and in the full-screen
                // and ongoing behaviour.
                builder.setPriority(NotificationCompat.PRIORITY_MAX);
                builder.setColor(ContextCompat.getColor(this, R.color.ralvirex_color));
            }

            final NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
            // Example: three unread messages with an urgent one first select the multi-message
            // title, formatted with 3 and "urgent ". A single normal message uses the single title
            // with an empty prefix.
            final String title = messages.size() > 1 ? getString(R.string.multi_new_message_notif_title,
                    messages.size(), prefix) :
                    getString(R.string.new_message_notif_title, prefix);
            style.setBigContentTitle(title);
            builder.setContentTitle(title);
            style.bigText(text);
            builder.setStyle(style);
            Notification notification = builder.build();
            // FLAG_INSISTENT is set on the built notification, not through the builder. It makes
            // the alert repeat until the user responds to it.
            if (message.getMessageType() == MessageItem.MessageType.URGENT) {
                notification.flags |= Notification.FLAG_INSISTENT;
            }
            // The fixed message ID means each new post replaces the previous message notification.
            NotificationManagerCompat.from(this).notify(MESSAGE_NOTIFICATION_ID, notification);
        }
    }

    @Override
    public void onDestinationModeEnds() {
        // do nothing
    }

    /**
     * Warns that destination mode is ending, but only while the screen is interactive and no
     * activity is visible, since a visible UI can show the warning itself.
     */
    @Override
    public void onDestinationModeAboutToEnd() {
        BugseeLog.log();
        final PowerManager pm = (PowerManager) getApplicationContext()
                .getSystemService(Context.POWER_SERVICE);

        if (pm.isInteractive() && !activityVisible) {
            final NotificationCompat.Builder builder =
                    new NotificationCompat.Builder(this, DESTINATION_MODE_CHANNEL_ID);
            builder.setSmallIcon(R.drawable.ic_notification);
            builder.setPriority(NotificationCompat.PRIORITY_HIGH);
            builder.setColor(ContextCompat.getColor(this, R.color.ralvirex_color));

            final NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
            final String title = getString(R.string.destination_mode_title);
            style.setBigContentTitle(title);
            builder.setContentTitle(title);
            final String text = getString(R.string.destination_mode_offline_soon);
            style.bigText(text);
            builder.setContentText(text);
            builder.setStyle(style);
            // The notification is not auto-cancelled. It stays until
            // clearDestinationModeNotifications runs, for example when the app returns to the
            // foreground once ready.
            builder.setContentIntent(PendingIntent.getActivity(this, DESTINATION_MODE_NOTIFICATION_ID, new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE));

            NotificationManagerCompat.from(this).notify(DESTINATION_MODE_NOTIFICATION_ID, builder.build());
        }
    }

    /**
     * Cancels the message notification. becameForeGround calls it once the application is ready.
     */
    public void clearMessageNotifications() {
        BugseeLog.log();
        NotificationManagerCompat.from(this).cancel(MESSAGE_NOTIFICATION_ID);
    }

    /**
     * Cancels only the visible preview notification. The cached diff stays until
     * clearJobPreviewCache runs.
     */
    public void clearJobPreviewNotifications() {
        BugseeLog.log();
        NotificationManagerCompat.from(this).cancel(PRE_ALLOCATED_JOB_NOTIFICATION_ID);
    }

    /**
     * Cancels the destination-mode warning. becameForeGround calls it alongside the message clear.
     */
    public void clearDestinationModeNotifications() {
        BugseeLog.log();
        NotificationManagerCompat.from(this).cancel(DESTINATION_MODE_NOTIFICATION_ID);
    }

    /**
     * Listener callbacks that take no action in this service.
     */
    @Override
    public void notifyFormRequest() {
        // do nothing
    }

    @Override
    public void onFareUpdated() {
        // do nothing
    }

    @Override
    public void onAutoplotStateChanged() {
        // do nothing
    }
}

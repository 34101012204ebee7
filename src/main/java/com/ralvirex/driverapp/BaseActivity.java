/*
 * Base class for the app's activities. Before creation it applies the stored night-mode theme and
 * screen orientation. While alive or resumed it registers itself in MainApplication's static
 * activity references, and between onStart and onStop it listens for retry messages so it can show
 * a retry dialog. While resumed it runs a main-thread loop that recreates the activity when the
 * auto theme no longer matches the computed day or night, and it applies the stored screen
 * brightness. Subclasses supply the dialog, loading and retry UI methods, and isNotResumed tracks
 * whether the activity is past its resumed state.
 */
package com.ralvirex.driverapp;

import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PersistableBundle;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import com.ralvirex.apkupdate.apkpatch.PatchingApkTask;
import com.ralvirex.driverapp.businesslogic.base.settings.controllers.SettingsController;
import com.ralvirex.driverapp.businesslogic.utils.ExtendedSharedFlow;
import com.ralvirex.driverapp.controllers.RetryController;
import com.ralvirex.driverapp.interrupt.BaseInterrupt;
import com.ralvirex.driverapp.interrupt.RetryInterrupt;
import com.ralvirex.driverapp.services.WebAPIConnection;
import com.ralvirex.driverapp.util.RalvirexMessenger;
import com.ralvirex.driverapp.util.AzureConnection;
import com.ralvirex.driverapp.util.Connection;
import com.ralvirex.driverapp.util.DayNightCalculator;
import com.ralvirex.driverapp.util.UtilMethods;

import java.util.Calendar;
import java.util.UUID;

import kotlin.Pair;

public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Starts true and stays so until onPostResume clears it; onPause and the two-argument
     * onSaveInstanceState set it again, and isAfterOnSaveInstanceState returns it.
     */
    protected boolean isNotResumed = true;

    public void requestPhonePermission(String action) {}
    public abstract void showDialog(BaseInterrupt dialog, BaseInterrupt.InterruptTags tag, boolean fade);
    public abstract void showDialogSheath();
    public abstract void hideDialogSheath();
    public abstract int getHeaderHeight();
    public abstract UUID retryDialog(WebAPIConnection.ResponseObject retryObject);
    public abstract UUID retryDialog(RalvirexMessenger.ResponseObject retryObject);
    public abstract void retryDialog(WebAPIConnection.ResponseObject retryObject, UUID uuid);
    public abstract void retryDialog(RalvirexMessenger.ResponseObject retryObject, UUID uuid);
    public abstract void startLoading(UUID uuid);
    public abstract void stopLoading(UUID uuid);

    private Handler nightDayHandler;
    private Runnable nightDayRunnable;

    public MainApplication getMainApplication() {
        return (MainApplication) getApplication();
    }

    /**
     * Receives a message pair from the retry flow observer and skips the dialog entirely while
     * UtilMethods reports the activity is past saving its state.
     */
    public <T> void retryMessageDialogFromController(Pair<String, String> msg) {
        if(!UtilMethods.isAfterOnSaveInstanceState(this))
        showDialog(RetryInterrupt.newInstance(msg), BaseInterrupt.InterruptTags.RALVIREX_MESSENGER_RETRY, false);

    }

    /**
     * Kept in one field so that onStart and onStop pass the very same object to observe and to
     * remove.
     */
    private final ExtendedSharedFlow.Observer<Pair<String, String>> requestHolderObserver = this::retryMessageDialogFromController;

    /**
     * Does nothing until MainApplication reports it is initialised. The default string depends on
     * API level, and a non-null stored setting replaces it. The result is matched against the
     * auto, light, dark and system value strings, and a string matching none of them leaves the
     * night mode as it is.
     */
    protected void setAppTheme(){
        if (getMainApplication().isApplicationInitialised()) {
            String theme;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                theme = this.getString(R.string.auto_theme);
            } else {
                theme = this.getString(R.string.system_theme);
            }
            String filteredTheme = SettingsController.getAppTheme();
            if(filteredTheme != null)
                theme = filteredTheme;

            if (theme.equals(this.getString(R.string.auto_theme_value))) {
                if (isNightTime()) {
                    // The mode is changed only when it differs, since setting a new default night
                    // mode can recreate running AppCompat activities.
                    if (AppCompatDelegate.getDefaultNightMode() != AppCompatDelegate.MODE_NIGHT_YES) {
                        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                    }
                } else {
                    if (AppCompatDelegate.getDefaultNightMode() != AppCompatDelegate.MODE_NIGHT_NO) {
                        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                    }
                }
            } else if (theme.equals(this.getString(R.string.light_theme_value))) {
                if(AppCompatDelegate.getDefaultNightMode() != AppCompatDelegate.MODE_NIGHT_NO)
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            } else if (theme.equals(this.getString(R.string.dark_theme_value))) {
                if(AppCompatDelegate.getDefaultNightMode() != AppCompatDelegate.MODE_NIGHT_YES)
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            } else if (theme.equals(this.getString(R.string.system_theme_value))) {
                // Set without first comparing against the current mode, unlike the other three
                // branches.
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Theme and orientation are applied before super.onCreate so the AppCompat delegate and
        // the first layout already use them. The second static reference set here is cleared again
        // in onDestroy.
        setAppTheme();
        setOrientation();
        MainApplication.setSumUpCurrentActivity(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reapplied on every resume so an orientation setting changed while away takes effect on
        // return.
        setOrientation();
    }

    /**
     * Tablets follow the stored setting: "1" lets the sensor choose any rotation, "2" locks
     * portrait, and any other value locks landscape. Non-tablets are always locked to portrait.
     */
    private void setOrientation(){
        if(UtilMethods.isTablet()) {
            switch (SettingsController.getAppOrientation()) {
                case "1":
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
                    break;
                case "2":
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    break;
                default:
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    break;
            }
        }else{
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // The activity is registered as current only once resuming has fully finished.
        MainApplication.setCurrentActivity(this);
        isNotResumed = false;

        // A fresh handler and runnable are built on each resume; onPause removes the pending run,
        // so only the resumed instance keeps looping.
        nightDayHandler = new Handler(getMainLooper());
        nightDayRunnable = new Runnable() {
            @Override
            public void run() {
                //Checking if current view theme mode matches current Night/Day from calculations
                String theme;
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    theme = BaseActivity.this.getString(R.string.auto_theme);
                } else {
                    theme = BaseActivity.this.getString(R.string.system_theme);
                }
                String filteredTheme = SettingsController.getAppTheme();
                if(filteredTheme != null)
                    theme = filteredTheme;
                // For any non-auto theme the runnable returns without reposting, so it runs just
                // once per resume.
                if (theme.equals(BaseActivity.this.getString(R.string.auto_theme_value))) {
                    // The applied mode counts as night only when it is exactly MODE_NIGHT_YES.
                    boolean isNight = AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES;
                    //Just wait if Job is started
                    if (Connection.transactionStarted) {
                        // While Connection.transactionStarted is set, the check only retries every
                        // minute, so this loop does not recreate the activity during it.
                        nightDayHandler.postDelayed(this, 60000);
                    } else if (isNight != BaseActivity.this.isNightTime()) {
                        // Recreating does not repost the runnable; the new instance starts its own
                        // loop in its onPostResume.
                        BaseActivity.this.recreate();
                    } else {
                        long timeNow = Calendar.getInstance().getTimeInMillis();
                        long nextNightTime = DayNightCalculator.calculateNextDayNight(timeNow, 0);
                        // Waits one minute past the time returned by calculateNextDayNight. For
                        // example, if that time is 90 minutes ahead of now, the next check runs
                        // after 91 minutes.
                        long interval = ((60000 + nextNightTime) - timeNow);
                        nightDayHandler.postDelayed(this, interval);
                    }
                }
            }
        };
        // The first check runs as soon as the main looper reaches it.
        nightDayHandler.post(nightDayRunnable);

        // On each resume, the connection classes and the patching task are asked to check their
        // status.
        WebAPIConnection.checkStatus();
        RalvirexMessenger.checkStatus();
        AzureConnection.checkStatus();
        PatchingApkTask.checkStatus();

        //Setting up the screen brightness
        WindowManager.LayoutParams lp = this.getWindow().getAttributes();
        Float screenBrightness = SettingsController.getScreenBrightness();
        if(screenBrightness == null) {
            // -1 is WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, so with no stored value
            // the window follows the system brightness.
            screenBrightness = -1f;
        }
        if(lp != null) {
            lp.screenBrightness = screenBrightness;
            this.getWindow().setAttributes(lp);
        }
    }

    @Override
    protected void onStart(){
        super.onStart();
        // The observer is registered only while the activity is started, so retry messages emitted
        // while it is stopped are not delivered to it.
        RetryController.Companion.getExtendedRequestsSharedFlow().observe(requestHolderObserver);
    }

    @Override
    protected void onStop(){
        super.onStop();
        RetryController.Companion.getExtendedRequestsSharedFlow().remove(requestHolderObserver);
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        // Marks the activity as past state saving before the framework stores its state.
        isNotResumed = true;
        super.onSaveInstanceState(outState, outPersistentState);
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        // Cleared only if the reference still points here, so a newer activity that has already
        // registered itself is kept.
        if(MainApplication.getSumUpCurrentActivity() == this){
            MainApplication.setSumUpCurrentActivity(null);
        }
    }

    @Override
    protected void onPause(){
        // The flag is set and the current-activity reference released before super.onPause,
        // following the same points-here rule used in onDestroy.
        isNotResumed = true;
        if(MainApplication.getCurrentActivity() == this){
            MainApplication.setCurrentActivity(null);
        }
        super.onPause();

        // The handler is null until the first onPostResume; removing the callback stops the
        // day/night loop while the activity is paused.
        if(nightDayHandler != null){
            nightDayHandler.removeCallbacks(nightDayRunnable);
        }
    }

    public boolean isAfterOnSaveInstanceState() {
        return isNotResumed;
    }

    public ActionBar getSupportToolBar(){
        return getSupportActionBar();
    }

    public View getRootView(){
        // Returns the framework's content container that holds the activity's layout.
        return this.findViewById(android.R.id.content);
    }

    public Boolean isNightTime() {
        // True only when DayNightCalculator.isDayNight() returns 1; the result is boxed.
        return DayNightCalculator.isDayNight() == 1;
    }
}

/*
 * Base class for payment device handlers: it declares the contract for connecting a device, taking
 * and aborting payments and reporting state, and supplies shared helpers. log appends timestamped
 * lines to Logs/PaymentInterface.log under the external files directory and mirrors them to the
 * application log. The file is rotated to a single .archive copy once it passes 2 MiB.
 * onStateChanged notifies the shared payment subject, and updateFromPaymentTotals raises the
 * stored gratuity from the totals reported by Connection.
 */
package com.ralvirex.driverapp.util.paymentHandlers;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import com.ralvirex.driverapp.BaseActivity;
import com.ralvirex.driverapp.MainApplication;
import com.ralvirex.driverapp.controllers.FareController;
import com.ralvirex.driverapp.controllers.JobController;
import com.ralvirex.driverapp.controllers.MeterController;
import com.ralvirex.driverapp.controllers.StatusController;
import com.ralvirex.driverapp.util.Connection;
import com.ralvirex.driverapp.util.DataStore;
import com.ralvirex.driverservice.RalvirexPaymentTotals;
import com.ralvirex.driverservice.RalvirexPaymentTransaction;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public abstract class PaymentHandler {
    /**
     * Subclasses use the same four values for both connection progress and payment progress.
     */
    public enum State {IDLE, WORKING, SUCCESS, FAILED}

    private static final int MAX_FILE_SIZE = 1024 * 1024 *2;            //  2M maximum file size
    protected final static SimpleDateFormat LOG_DATE_FORMAT = new SimpleDateFormat("dd/MM/yy HH:mm:ss", Locale.ENGLISH);

    /**
     * Exceptions are recorded in Crashlytics rather than thrown, so logging cannot break a payment
     * flow.
     */
    static public void log (String text) {
        final File logFile = new File(DataStore.getExternalFilesDir(), "Logs/PaymentInterface.log");

        FileWriter fileWriter= null;
        try {
            //  Archive the file if it's too big
            archiveLog(logFile);
            final String date;
            // SimpleDateFormat is not thread-safe, so every call formats on the shared instance
            // under its lock.
            synchronized (LOG_DATE_FORMAT) {
                date = LOG_DATE_FORMAT.format(new Date());
            }
            final String format = "%s | Payment | %s\r\n";
            final String msg = String.format(format, date, text);
            MainApplication.log(" Payment | " + text);

            // The file is opened in append mode on each call and closed afterwards, so no handle
            // stays open between messages.
            fileWriter = new FileWriter(logFile, true);

            fileWriter.write(msg);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        if (fileWriter != null) {
            try {
                fileWriter.close();
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    /**
     * Keeps at most one archive. Once the file exceeds 2,097,152 bytes, the old archive is deleted
     * and the current file is renamed over it. The check runs before the write, so the file can
     * pass the limit by one message. When the file does not exist yet, its parent directories are
     * created so FileWriter can create it.
     */
    private static void archiveLog(final File logFile) {
        final String logFileName = logFile.getAbsolutePath();
        final File archiveFile = new File(logFileName + ".archive");
        if (logFile.exists()) {
            if (logFile.length() > MAX_FILE_SIZE) {
                if (archiveFile.exists()) {
                    //  delete the old logfile archive
                    archiveFile.delete();
                }
                //  Rename the first logfile, we're not that worried if it fails
                logFile.renameTo(archiveFile);
                //  Make sure we're starting on a clean file even if the rename failed
                final File newLogFile = new File(logFileName);
                newLogFile.delete();
            }
        } else {
            // Ensure the directory exists
            logFile.getParentFile().mkdirs();
        }
    }

    public abstract boolean isConnected();

    public abstract boolean isAuthorised();

    public abstract void authorise();

    public abstract void checkToken(boolean getReportOnly);

    public abstract PaymentSubject.State getState();

    public abstract int getErrorMessage(int errorCode);

    public abstract void updateReader();

    /**
     * Defaults to true. Handlers that work without a paired device can override it.
     */
    public boolean requiresDevice() {
        return true;
    }

    public abstract void connectDevice(final BluetoothDevice device);

    public abstract void disconnectDevice();

    public abstract void takePayment(final RalvirexPaymentTransaction paymentTransaction, final BaseActivity activity);

    public abstract void abortTransaction();

    public abstract void handleActivityResult(int requestCode, Intent data);

    public abstract boolean hasSettings();

    public abstract void openSettings();

    public abstract String getPreferenceDeviceName();

    public void onStateChanged() {
        log("onStateChanged");
        DataStore.getPaymentSubject().notifyState();
    }

    public abstract boolean isTakingPayment();

    public abstract boolean clearTransaction();

    public abstract String getProgress();

    /**
     * Acts only when no further payment is required and totals are available. The target is chosen
     * in order: recalculated fare, internal meter, external meter, then the fare controller. The
     * gratuity is only ever raised: for example, a stored 100 becomes 150 when the totals report
     * 150, but stays 100 when they report 80.
     */
    public void updateFromPaymentTotals() {
        final RalvirexPaymentTotals totals = Connection.getPaymentTotals();

        if (!StatusController.paymentRequired() && totals != null) {
            if (JobController.isFareRecalculated()) {
                // gratuity is left unchanged when the fare has been recalculated
            } else if (JobController.isUsingInternalMeter()) {
                if (MeterController.getGratuity() < totals.Gratuity) {
                    MeterController.setGratuity(totals.Gratuity);
                }
            } else if (JobController.isUsingExternalMeter()) {
                if (MeterController.getExternalDriverGratuity() < totals.Gratuity) {
                    MeterController.setExternalGratuity(totals.Gratuity);
                }
            } else {
                if (FareController.getGratuity() < totals.Gratuity) {
                    FareController.getGratuityItem().setIntValue(totals.Gratuity);
                }
            }
        }
    }
}

/*
 * Carries bytes over a USB accessory link for an IRalvirexUsbObserver. The caller polls
 * checkConnection. With no link and no request pending, it asks permission for the first attached
 * accessory. When permission is granted, the broadcast receiver calls OpenAccessory, which opens
 * the accessory's file descriptor, creates the streams and starts a thread running run(). run()
 * passes each block it reads to the observer. CloseAccessory is called on detach, on read failure
 * or when checkConnection finds the link stale. It clears the streams, and this ends the read
 * loop.
 */
package com.ralvirex.driverapp.util;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.ParcelFileDescriptor;

import androidx.core.content.ContextCompat;

import com.ralvirex.driverservice.IRalvirexUsbObserver;
import com.ralvirex.driverservice.IRalvirexUsbTransport;

import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Objects;

public class TrapezeUsbTransport implements Runnable, IRalvirexUsbTransport {

    /**
     * Broadcast action for the permission result; the same string is used in the PendingIntent and
     * in the receiver's filter.
     */
    final String ACTION_USB_PERMISSION = "com.ralvirex.driverapp.USB_PERMISSION";
    IRalvirexUsbObserver iObserver;

    UsbManager iUsbManager;
    PendingIntent iPermissionIntent;
    BroadcastReceiver iReceiver;
    Context iContext;

    UsbAccessory iAccessory;
    boolean iConnecting;
    ParcelFileDescriptor iFileDescriptor;
    FileOutputStream iOutput;
    FileInputStream iInput;
    Thread iReadThread;

    /**
     * Counts checkConnection calls since the observer last accepted a block. OpenAccessory resets
     * it to zero.
     */
    private int iInvalidReadCount;

    public TrapezeUsbTransport(Context context, IRalvirexUsbObserver aObserver) {
        iObserver = aObserver;
        iContext = context;

        iUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

        Intent permissionIntent = new Intent(ACTION_USB_PERMISSION);
        permissionIntent.setPackage(context.getPackageName());
        // FLAG_MUTABLE lets the system add the accessory and the permission-granted extras to this
        // intent.
        iPermissionIntent = PendingIntent.getBroadcast(context, 0, permissionIntent, PendingIntent.FLAG_MUTABLE);

        iReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log("Intent received: " + intent.getAction());

                if (Objects.equals(intent.getAction(), ACTION_USB_PERMISSION)) {
                    iAccessory = intent.getParcelableExtra(UsbManager.EXTRA_ACCESSORY);
                    boolean permission = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);

                    if (permission) {
                        if (iAccessory != null) {
                            OpenAccessory(iAccessory);
                        }
                    } else {
                        Log("Permission not granted");
                    }
                    // Cleared whatever the outcome, so a later checkConnection can ask again after
                    // a denial.
                    iConnecting = false;
                } else if (Objects.equals(intent.getAction(), UsbManager.ACTION_USB_ACCESSORY_DETACHED)) {
                    CloseAccessory();
                }
            }
        };

        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_ACCESSORY_DETACHED);
        ContextCompat.registerReceiver(context, iReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void run() {
        int ret;
        byte[] data = new byte[4096];

        FileInputStream input;
        // Reads iInput again on every pass, so once CloseAccessory clears it the loop stops.
        while ((input = iInput) != null) {
            try {
                ret = input.read(data);
            } catch (IOException e) {
                // A null iInput means CloseAccessory caused this error, so it is neither logged
                // nor closed a second time.
                if (iInput != null) {
                    Log("Read error " + e.getMessage());
                    CloseAccessory();
                }
                break;
            }
            if (ret <= 0) {
                Log("Nothing read");
                CloseAccessory();
                break;
            }
            IRalvirexUsbObserver observer = iObserver;
            if (observer != null) {
                // Only blocks the observer accepts reset the stale counter. The same buffer is
                // reused on the next read, so the observer must use data before it returns.
                if (observer.onReceive(data, ret)) {
                    iInvalidReadCount = 0;
                }
            }
        }
    }

    @Override
    public boolean checkConnection() {
        if (iOutput != null) {
            // Increments once per poll. After 121 polls with no accepted block, the link is
            // closed.
            iInvalidReadCount++;
            Thread readThread = iReadThread;
            if (readThread != null && !readThread.isAlive()) {
                Log("iReadThread has died!");
                CloseAccessory();
            } else if (!iUsbManager.hasPermission(iAccessory)) {
                Log("No permission");
                CloseAccessory();
            } else if (iInvalidReadCount > 120) {
                Log("No valid packets received");
                CloseAccessory();
            }
            // Returns true whenever output was open at the start of the call, even if a check
            // above has just closed it.
            return true;
        } else {
            if (!iConnecting) {
                UsbAccessory[] accessories = iUsbManager.getAccessoryList();
                if (accessories != null && accessories.length > 0) {
                    // Only the first accessory in the list is tried.
                    UsbAccessory accessory = accessories[0];
                    Log("Connecting...");
                    iConnecting = true;
                    iUsbManager.requestPermission(accessory, iPermissionIntent);
                }
            }
            return false;
        }
    }

    @Override
    public boolean send(byte[] aData) {
        FileOutputStream output = iOutput;
        if (output != null) {
            // The data is copied into a byte stream and written to the accessory in one writeTo
            // call. It returns false when no link is open or when the write fails.
            try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
                outputStream.write(aData);
                outputStream.writeTo(output);
                return true;
            } catch (IOException e) {
                Log("Write error " + e.getMessage());
            }
        }
        return false;
    }

    @Override
    public void close() {
        BroadcastReceiver receiver = iReceiver;
        if (receiver != null) {
            iReceiver = null;
            // The field is cleared before unregistering, so a second close skips this step.
            iContext.unregisterReceiver(receiver);
        }
        CloseAccessory();
        // With the observer cleared, Log does nothing and the read thread passes no more data on.
        iObserver = null;
    }

    void OpenAccessory(UsbAccessory aAccessory) {
        try {
            ParcelFileDescriptor descriptor = iUsbManager.openAccessory(aAccessory);
            iFileDescriptor = descriptor;
            if (descriptor != null) {
                FileDescriptor fd = descriptor.getFileDescriptor();
                iInvalidReadCount = 0;
                iOutput = new FileOutputStream(fd);
                iInput = new FileInputStream(fd);
                iReadThread = new Thread(null, this, "TrapezeUsbTransport");
                iReadThread.start();
                Log("Opened accessory");
            } else {
                Log("OpenAccessory returned null");
            }
        } catch (RuntimeException e) {
            Log("OpenAccessory error: " + e.getMessage());
        }
    }

    /**
     * The fields are cleared before the descriptor is closed, so the read thread, woken by the
     * close, sees iInput as null and exits quietly. It is safe to call with nothing open.
     */
    void CloseAccessory() {
        Log("Closing accessory");
        ParcelFileDescriptor fileDescriptor = iFileDescriptor;
        iFileDescriptor = null;
        iOutput = null;
        iInput = null;
        if (fileDescriptor != null) {
            try {
                fileDescriptor.close();
            } catch (IOException e) {
                Log("Error closing ParcelFileDescriptor: " + e.getMessage());
            }
        }
        Log("Closed accessory");
    }

    void Log(String aMessage) {
        IRalvirexUsbObserver observer = iObserver;
        if (observer != null) observer.log(aMessage);
    }
}

/*
 * Handles a broadcast by asking the app's ForegroundService to clear its job preview cache. It
 * does nothing when the application context is not a MainApplication or no service is available.
 */
package com.ralvirex.driverapp.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ralvirex.driverapp.ForegroundService;
import com.ralvirex.driverapp.MainApplication;

public class DeletePreviewBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // The instanceof test is false for null, so the cast below only runs on a MainApplication.
        if (context != null && context.getApplicationContext() != null && context.getApplicationContext() instanceof MainApplication)
        {
            ForegroundService service = ((MainApplication) context.getApplicationContext()).getService();

            if (service != null)
            {
                service.clearJobPreviewCache();
            }
        }
    }
}

package com.ralvirex.driverapp.meter;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * The service MainApplication.startMeterService binds once the app is ready, so the meter link
 * keeps the app's process bound while it runs. The meter's state and fare themselves come through
 * the driver service (Connection.getExternalMeterState / requestExternalMeterFare).
 */
public class ExternalMeter extends Service {

    private final IBinder binder = new Binder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}

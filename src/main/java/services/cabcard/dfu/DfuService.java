package services.cabcard.dfu;

import android.app.Activity;

import no.nordicsemi.android.dfu.DfuBaseService;

public class DfuService extends DfuBaseService {
    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        // No activity is opened from the DFU notification
        return null;
    }

    @Override
    protected boolean isDebug() {
        // Keeps the DFU library's debug output off in every build.
        return false;
    }
}

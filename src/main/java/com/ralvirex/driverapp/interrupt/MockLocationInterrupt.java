/*
 * Shows a dialog that back press and outside touch cannot close, warning about an app given by its
 * label and package name. Its one button opens the system app details screen for that package so
 * the app can be uninstalled. When the fragment is destroyed, MessageController's listeners are
 * notified.
 */
package com.ralvirex.driverapp.interrupt;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.ralvirex.driverapp.R;
import com.ralvirex.driverapp.controllers.MessageController;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class MockLocationInterrupt extends BaseInterrupt {
    public static MockLocationInterrupt newInstance(String label, String packageName) {
        final MockLocationInterrupt interrupt = new MockLocationInterrupt();
        // Set on the fragment as well as on the dialog below, so neither back press nor an outside
        // touch closes it.
        interrupt.setCancelable(false);
        final Bundle args = new Bundle();
        args.putString("label", label);
        args.putString("packageName", packageName);
        // Label and package name travel as arguments so onCreateDialog can read them again
        // whenever the dialog is rebuilt.
        interrupt.setArguments(args);
        return interrupt;
    }

    @SuppressLint("InflateParams")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final View mMessageView = LayoutInflater.from(getContext()).inflate(R.layout.message_content, null, false);
        TextView messageText = mMessageView.findViewById(R.id.messageText);
        messageText.setText(R.string.new_settings_message);

        final Bundle args = getArguments();
        final String label = args.getString("label");
        final String packageName = args.getString("packageName");
        final MaterialDialog materialDialog = new MaterialDialog(getActivity(), MaterialDialog.getDEFAULT_BEHAVIOR());
        materialDialog.title(R.string.mock_location_services_disable, null);
        // The label fills the placeholder in the warning text.
        materialDialog.message(null, getString(R.string.warning_mock_location_services, label), null);
        materialDialog.cancelable(false);
        materialDialog.cancelOnTouchOutside(false);
        materialDialog.positiveButton(R.string.uninstall, null, dialog -> {
            final Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // The "package:" URI picks the details page of exactly that package.
            intent.setData(Uri.parse("package:" + packageName));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException exception) {
                FirebaseCrashlytics.getInstance().recordException(exception);
                Toast.makeText(getActivity(), R.string.can_not_open_dev_settings, Toast.LENGTH_SHORT).show();
            }
            return null;
        });

        setMaterialDialog(materialDialog);

        return materialDialog;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // notify the message listeners once this dialog is closed
        MessageController.notifyListeners();
    }

    @Override
    public void close() {}
}

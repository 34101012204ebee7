/*
 * Launches the system installer for an APK file and handles the unknown-sources install
 * permission. A caller can test canRequestPackageInstalls first and, when it is false, open the
 * settings screen from getUnknownInstallIntent before calling install.
 */
package com.ralvirex.apkupdate.apkpatch;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import java.io.File;

public class Install {
    private static final String AUTHORITY = "com.ralvirex.driverapp.provider";
    private static final String TYPE = "application/vnd.android.package-archive";

    public static void install(Activity activity, File file) {

        // From Android 7.0 a file Uri may not be passed to another app, so a FileProvider content
        // Uri is used; FileProvider throws IllegalArgumentException if the file lies outside the
        // provider's configured paths.
        Uri uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? FileProvider.getUriForFile(activity, AUTHORITY, file) : Uri.fromFile(file);

        Intent intent = new Intent(Intent.ACTION_VIEW)
                .setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK)
                .setDataAndType(uri, TYPE);

        activity.startActivity(intent);
    }

    public static boolean canRequestPackageInstalls(PackageManager packageManager) {

        // Below Android 8.0 there is no per-app install permission, so this check always passes.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O || packageManager.canRequestPackageInstalls();
    }

    public static Intent getUnknownInstallIntent(String packageName) {

        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
        intent.setData(Uri.parse("package:" + packageName));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        return intent;
    }
}

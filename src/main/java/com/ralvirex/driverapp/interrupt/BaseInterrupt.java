/*
 * Base for modal dialogs built on a MaterialDialog held inside a DialogFragment. A subclass builds
 * its MaterialDialog in onCreateDialog and passes it to setMaterialDialog. That method stores the
 * dialog, forwards released hardware keys to the MeterDeviceController singleton and, by default,
 * styles the title, buttons and background from theme attributes and places the window below the
 * activity header. While the fragment is resumed, the host BaseActivity shows a dialog sheath, and
 * it hides the sheath again on pause. Lifecycle steps are logged under "UI State", and an optional
 * DismissListener is notified after each dismissal.
 */
package com.ralvirex.driverapp.interrupt;

import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.WhichButton;
import com.afollestad.materialdialogs.actions.DialogActionExtKt;
import com.afollestad.materialdialogs.internal.button.DialogActionButton;
import com.ralvirex.driverapp.BaseActivity;
import com.ralvirex.driverapp.MainActivity;
import com.ralvirex.driverapp.MainApplication;
import com.ralvirex.driverapp.R;
import com.ralvirex.driverapp.controllers.MeterDeviceController;
import com.ralvirex.driverapp.splashscreen.SplashActivity;
import com.ralvirex.driverapp.util.UtilMethods;

public abstract class BaseInterrupt extends DialogFragment {

    /**
     * Theme colours filled in by setupStyle; all three stay 0 until styling runs.
     */
    protected int appBackground;
    protected int appTextColor;
    protected int appButtonColor;

    /**
     * Set only through setMaterialDialog; it is null until a subclass calls it, and setupStyle
     * dereferences it.
     */
    private MaterialDialog dialog;
    protected DismissListener dismissListener;

    public interface DismissListener {
        void onDismiss();
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        MainApplication.log("UI State", "onDismiss - " + getClass().getName());
        super.onDismiss(dialog);
        // The listener runs after DialogFragment has handled the dismissal, and only if one was
        // registered.
        if (dismissListener != null) {
            dismissListener.onDismiss();
        }
    }

    /**
     * Cleanup hook for subclasses; this base class never calls it.
     */
    public abstract void close();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        MainApplication.log("UI State", "onCreate - " + getClass().getName());
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        MainApplication.log("UI State", "onCreateView - " + getClass().getName());
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onResume() {
        MainApplication.log("UI State", "onResume - " + getClass().getName());
        super.onResume();
        // getActivity returns null once the fragment is detached, so the sheath call is guarded.
        BaseActivity activity = getBaseActivity();
        if (activity != null) {
            activity.showDialogSheath();
        }
    }

    @Override
    public void onStart() {
        MainApplication.log("UI State", "onStart - " + getClass().getName());
        super.onStart();
    }

    @Override
    public void onStop() {
        MainApplication.log("UI State", "onStop - " + getClass().getName());
        super.onStop();
    }

    @Override
    public void onPause() {
        MainApplication.log("UI State", "onPause - " + getClass().getName());
        super.onPause();
        // Hides the sheath that onResume showed, so the two calls stay paired across pause and
        // resume.
        BaseActivity activity = getBaseActivity();
        if (activity != null) {
            activity.hideDialogSheath();
        }
    }

    @Override
    public void onDestroyView() {
        MainApplication.log("UI State", "onDestroyView - " + getClass().getName());
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        MainApplication.log("UI State", "onDestroy - " + getClass().getName());
        super.onDestroy();
    }

    public MaterialDialog getMaterialDialog() {
        return dialog;
    }

    /**
     * Defaults to full styling with the background tint.
     */
    protected void setMaterialDialog(MaterialDialog dialog) {
        setMaterialDialog(dialog, true);
    }

    protected void setMaterialDialog(MaterialDialog dialog, boolean applyStyle) {
        setMaterialDialog(dialog, applyStyle, true);
    }

    protected void setMaterialDialog(MaterialDialog dialog, boolean applyStyle, boolean applyBackground) {
        this.dialog = dialog;
        // Key events go to the focused dialog window instead of the activity, so they are
        // forwarded to the controller here. Only ACTION_UP events are forwarded, and the
        // controller's result decides whether the key is consumed. Key-down events always return
        // false and pass through.
        this.dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    return MeterDeviceController.getInstance().onKeyEvent(event.getKeyCode());
                }
                return false;
            }
        });
        if (applyStyle) {
            setupStyle(applyBackground);
        }
    }

    /**
     * Default does not handle back; subclasses override to intercept it.
     */
    public boolean onBackPressed() {
        return false;
    }

    public enum InterruptTags {
        WEBAPI_CONNECTION_RETRY,
        RALVIREX_MESSENGER_RETRY,
        CARD_PAYMENT,
        PAY_BY_LINK,
        ENABLE_CARD_READER,
        CARD_READER_PROGRESS,
        GOOGLE_MAPS_REQUIRE,
        REROUTE_REQUIRE,
        SIGNATURE_REQUIRED,
        NO_LOCATION,
        SELECT_DESTINATION,
        NEW_MAP,
        NEW_APK,
        NO_IMAGE,
        CLEAR_ON_METER,
        RESTART_TOKEN,
        RESTART_SETTINGS,
        RECOVER_JOB_CONFIRMATION,
        NO_JOB_CONFIRMATION,
        INPUT_TEXT,
        LOYALTY_CARD,
        SIGNATORY,
        REPLOT_LIST,
        TARIFF_LIST,
        MESSAGE,
        CUSTOM_MESSAGE,
        FORM,
        MOCK_LOCATION,
        WAIT_CHANGED,
        USER_ENQUIRY,
        PRINT_RECEIPT,
        RETRY_PRINT_RECEIPT,
        ACCOUNT_CREATED,
        DEST_MODE_TIMEOUT,
        SEND_SMS,
        PASSENGER_CHAT,
        WHATS_NEW
    }

    protected void setupStyle(boolean applyBackground) {
        // The order of this attribute array fixes the indices 0, 1 and 2 read below; an attribute
        // missing from the theme yields 0.
        TypedArray a = getActivity().obtainStyledAttributes(new int[]{R.attr.app_dialog_background, R.attr.app_dialog_text_secondary, R.attr.colorAccent});
        appBackground = a.getColor(0, 0);
        appTextColor = a.getColor(1, 0);
        appButtonColor = a.getColor(2, 0);
        a.recycle();

        // The font is loaded from assets on every styling call; createFromAsset throws if the file
        // is absent.
        Typeface typefaceBold = Typeface.createFromAsset(getActivity().getAssets(), "fonts/zona_pro_bold.ttf");

        TextView textView = dialog.getView().getTitleLayout().findViewById(R.id.md_text_title);
        textView.setTextColor(appTextColor);
        textView.setTypeface(typefaceBold);

        DialogActionButton negativeButton = DialogActionExtKt.getActionButton(dialog, WhichButton.NEGATIVE);
        DialogActionButton positiveButton = DialogActionExtKt.getActionButton(dialog, WhichButton.POSITIVE);
        DialogActionButton neutralButton = DialogActionExtKt.getActionButton(dialog, WhichButton.NEUTRAL);

        negativeButton.updateTextColor(appTextColor);
        negativeButton.setTypeface(typefaceBold, Typeface.BOLD);
        // A float passed to setTextSize is read in scaled sp units.
        negativeButton.setTextSize(24F);

        positiveButton.updateTextColor(appTextColor);
        positiveButton.setTypeface(typefaceBold, Typeface.BOLD);
        positiveButton.setTextSize(24F);

        neutralButton.updateTextColor(appTextColor);
        neutralButton.setTypeface(typefaceBold, Typeface.BOLD);
        neutralButton.setTextSize(24F);


        if (applyBackground) {
            // MULTIPLY tints the existing background drawable with the theme colour and keeps its
            // shape.
            dialog.getView().getBackground().setColorFilter(appBackground, PorterDuff.Mode.MULTIPLY);
        }

        Window dialogWindow = dialog.getWindow();

        if (getBaseActivity() != null) {
            getBaseActivity().showDialogSheath();
        }

        // The window is repositioned only when the activity reports a header. The work is posted
        // so it runs after the dialog view has been laid out and getHeight is meaningful.
        if (getBaseActivity().getHeaderHeight() > 0) {
            dialog.getView().post(new Runnable() {
                @Override
                public void run() {
                    if (getBaseActivity() != null) {
                        int height = dialog.getView().getHeight();

                        Window window = dialog.getWindow();
                        WindowManager.LayoutParams layoutParams = window.getAttributes();
                        // With TOP gravity, layoutParams.y becomes an offset from the top of the
                        // window area.
                        layoutParams.gravity = Gravity.TOP;

                        int headerHeight = getBaseActivity().getHeaderHeight();

                        int padding = UtilMethods.dpToPx(24);

                        // Example at density 2 (24dp = 48px), with a 1920px root and a 200px
                        // header: maxHeight = 1920 - 200 - 48 = 1672, and the threshold below is
                        // 1672 - 48 = 1624.
                        int maxHeight = getBaseActivity().getRootView().getHeight() - headerHeight - padding;

                        int maxHeightWithButtonPadding = maxHeight - UtilMethods.dpToPx(24);

                        // A dialog taller than the threshold is pinned under the header and capped
                        // at maxHeight. With the figures above, a 1700px dialog gets y = 200 and
                        // height = 1672.
                        if (height > maxHeightWithButtonPadding) {
                            layoutParams.y = headerHeight;
                            layoutParams.height = maxHeight;
                        } else {
                            // A shorter dialog is centred in the space below the header. A 1000px
                            // dialog gets y = 200 + (1672 - 1000) / 2 = 536, and integer division
                            // drops any half pixel.
                            layoutParams.y = headerHeight + ((maxHeight - height) / 2);
                        }
                        window.setAttributes(layoutParams);
                    }
                }
            });
        }
    }

    /**
     * These casts are unchecked: each returns null while detached and throws ClassCastException
     * when the host is a different activity type.
     */
    protected SplashActivity getSplashActivity() {
        return (SplashActivity) getActivity();
    }

    protected MainActivity getMainActivity() {
        return (MainActivity) getActivity();
    }

    protected BaseActivity getBaseActivity() {
        return (BaseActivity) getActivity();
    }

    public void setOnDismissListener(DismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

}

/*
 * Shows a QR code for a URL passed in the arguments, sized to the screen width, inside a dialog
 * without a title. Unlike the other interrupts, it builds no MaterialDialog: onCreateDialog only
 * changes the window, and onCreateView supplies the content. The close button dismisses the
 * fragment.
 */
package com.ralvirex.driverapp.interrupt;

import android.app.Dialog;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import androidmads.library.qrgenearator.QRGEncoder;

import com.ralvirex.driverapp.R;

public class LargeQrCodeInterrupt extends BaseInterrupt {

    public static LargeQrCodeInterrupt newInstance(String url) {
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        LargeQrCodeInterrupt interrupt = new LargeQrCodeInterrupt();
        interrupt.setArguments(bundle);
        return interrupt;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The window feature must be requested before content is added to the window, which is why
        // it is done on the bare dialog right after creation.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        String url = getArguments().getString("url");

        View linearlayout = inflater.inflate(R.layout.dialog_large_ar_code, container, false);

        ImageView imageView = linearlayout.findViewById(R.id.large_qr_code);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        requireActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // The full display width in pixels is the size passed to the encoder, so a 1080-pixel-wide
        // screen requests a 1080-pixel code.
        int width = displayMetrics.widthPixels;
        QRGEncoder qrgEncoder = new QRGEncoder(url, null, "TEXT_TYPE", width);
        imageView.setImageBitmap(qrgEncoder.getBitmap());

        Button button = linearlayout.findViewById(R.id.close_button);
        // The button dismisses the whole fragment, not just the dialog.
        button.setOnClickListener(view -> dismiss());

        return linearlayout;
    }

    @Override
    public void close() {

    }

}

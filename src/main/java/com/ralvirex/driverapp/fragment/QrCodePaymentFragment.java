/*
 * Shows a payment link as a QR code with a countdown to its expiry; the link and the expiry are
 * read from the fragment arguments under URL and EXPIRY. onCreateView reads the url before
 * building the QR image and buttons, then starts the timer. Each second the timer rewrites the
 * "expires in" text, and when it runs out it shows a toast and goes back. Tapping the code shows
 * it large in a LargeQrCodeInterrupt, and the buttons go back, open the url with ACTION_VIEW, or
 * hand it to MainActivity's phone number dialog.
 */
package com.ralvirex.driverapp.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;

import com.ralvirex.driverapp.MainActivity;
import com.ralvirex.driverapp.R;
import com.ralvirex.driverapp.interfaces.OnBackPressedListener;
import com.ralvirex.driverapp.interrupt.LargeQrCodeInterrupt;
import com.ralvirex.driverapp.util.UtilMethods;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class QrCodePaymentFragment extends BaseFragment implements OnBackPressedListener {

    /**
     * Argument keys: URL holds the link string and EXPIRY the lifetime in whole seconds.
     */
    public static final String URL = "URL";
    public static final String EXPIRY = "EXPIRY";

    private String url;
    private View rootView;
    private TextView expiresIn;
    private CountDownTimer timer = null;
    private LargeQrCodeInterrupt interruptFragment;

    /**
     * No arguments are set here, but onCreateView calls getArguments() without a null check, so
     * the caller must add URL and EXPIRY before the view is created.
     */
    public static BaseFragment newInstance() {
        return new QrCodePaymentFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_pay_by_qr, container, false);
        expiresIn = rootView.findViewById(R.id.expires_in);
        // The url must be read before setupQrCode and setupButtons, because both of them use it.
        url = getArguments().getString(URL);
        setupQrCode();
        setupButtons();
        startTimer();
        return rootView;
    }

    private void setupButtons() {
        CardView cancel_button = rootView.findViewById(R.id.cancel_button);
        // Cancel goes through the activity's back handling, the same path that onFinish takes when
        // the link expires.
        cancel_button.setOnClickListener(view -> requireActivity().onBackPressed());
        CardView open = rootView.findViewById(R.id.open);
        open.setOnClickListener(view -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))));
        CardView sms = rootView.findViewById(R.id.send_sms);
        // The host activity is cast to MainActivity, which shows the number dialog for the link.
        sms.setOnClickListener(view -> ((MainActivity) getActivity()).showTelephoneNumberDialog(url));
    }

    private void setupQrCode() {
        ImageView qrCodeView = rootView.findViewById(R.id.qr_code_view);
        qrCodeView.setImageBitmap(UtilMethods.getQrCodeForUrl(requireActivity(), url));
        qrCodeView.setOnClickListener(v -> {
            // One interrupt is kept while it is shown, and its dismiss listener clears the field
            // so the next tap builds a new one. The isAdded check stops repeated taps from adding
            // the same fragment twice.
            if (interruptFragment == null) {
                interruptFragment = LargeQrCodeInterrupt.newInstance(url);
            }
            interruptFragment.setOnDismissListener(() -> interruptFragment = null);
            if (!interruptFragment.isAdded())
                requireActivity().getSupportFragmentManager().beginTransaction().add(interruptFragment, LargeQrCodeInterrupt.class.getName()).commitAllowingStateLoss();
        });
    }

    void startTimer() {
        // EXPIRY is given in seconds; for example, 300 gives a 300,000 ms countdown with a tick
        // every second.
        timer = new CountDownTimer(getArguments().getInt(EXPIRY) * 1000, 1000) {

            public void onTick(long millisUntilFinished) {
                // The remaining milliseconds are treated as an instant after the epoch so the
                // formatter prints minutes and seconds; for example, 125,000 ms gives "02:05".
                Date date = new Date(millisUntilFinished);
                DateFormat formatter = new SimpleDateFormat("mm:ss");
                // the remaining time is a duration, so it must not be shifted by the device's time zone
                formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
                String dateFormatted = formatter.format(date);
                expiresIn.setText(getString(R.string.expires_in, dateFormatted));
            }

            public void onFinish() {
                Toast.makeText(requireContext(), R.string.expired_link, Toast.LENGTH_SHORT).show();
                // Leaves the screen once the link can no longer be used.
                requireActivity().onBackPressed();
            }
        }.start();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The timer is started again in onCreateView when the view is recreated.
        if (timer != null) timer.cancel();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The timer is cancelled again when the fragment itself goes away.
        timer.cancel();
    }

    @Override
    public View getRootView() {
        return rootView;
    }

    /**
     * Returns false and leaves the handling of the back press to the caller.
     */
    @Override
    public boolean onBackPressed() {
        return false;
    }
}

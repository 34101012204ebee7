/*
 * Shows a dialog whose subtitle counts down the prebook mode time read from the status controller,
 * refreshed once a second by a CountDownTimer, with a confirm button that only dismisses it.
 * onStart sizes the window to 85% of the screen width. The timer is started in onViewCreated and
 * cancelled in onDestroyView, so a recreated view starts a new countdown from the status value
 * current at that moment.
 */
package com.ralvirex.driverapp.fragment;

import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.ralvirex.driverapp.R;
import com.ralvirex.driverapp.controllers.StatusController;
import com.ralvirex.driverapp.util.UtilMethods;

public class PrebookingDialogFragment extends DialogFragment {

    public static final String TAG = "PrebookingDialogFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflating with a null parent drops the root's layout params, so the dialog width is set
        // on the window in onStart instead.
        return inflater.inflate(R.layout.dialog_fragment_prebooking, null);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Resources.getSystem() gives the metrics of the whole display; for example, a 1080 px
        // wide screen gives a width of 918 px.
        Resources resources = Resources.getSystem();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        Rect rect = new Rect(0, 0, metrics.widthPixels, metrics.heightPixels);
        float width = 0.85f * rect.width();

        // set width to 85% of the width of the screen size
        requireDialog().getWindow().setLayout((int) width, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancelling here stops onTick from writing into the subtitle of a view that has been
        // destroyed.
        timer.cancel();
        timer = null;
    }

    private CountDownTimer timer;

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        TextView subTitle = v.findViewById(R.id.prebooking_sub_title);

        // The subtitle first shows the full prebook time, and the timer then replaces it on each
        // tick.
        subTitle.setText(getString(R.string.prebooking_dialog_sub_text, UtilMethods.secondToHourAndMinReadableString(StatusController.getStatus().PrebookModeTimeSeconds)));

        v.findViewById(R.id.prebooking_confirm).setOnClickListener(v1 -> dismiss());


        // The seconds are multiplied by 1000L so the product is a long, with a tick every 1000 ms;
        // for example, 5400 s gives 5,400,000 ms.
        timer = new CountDownTimer(StatusController.getStatus().PrebookModeTimeSeconds * 1000L, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {

                // For example, 5,399,400 ms left gives 5399 seconds for the readable string.
                int seconds = (int) millisUntilFinished / 1000;

                String text = PrebookingDialogFragment.this.getString(R.string.prebooking_dialog_sub_text, UtilMethods.secondToHourAndMinReadableString(seconds));

                subTitle.setText(text);

            }

            // Nothing happens at the end, so the subtitle keeps the text from the last tick.
            @Override
            public void onFinish() {
            }
        }.start();



    }
}

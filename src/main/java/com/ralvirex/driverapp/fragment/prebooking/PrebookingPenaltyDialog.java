/*
 * Shows a dialog telling the driver how long a prebooking penalty still lasts, as two-digit hours
 * and minutes. newInstance turns a penalty end time into whole hours plus leftover minutes and
 * stores both in the arguments bundle. onCreate reads them back into fields, and onCreateView then
 * pads them for display and wires two tap targets that close the dialog.
 */
package com.ralvirex.driverapp.fragment.prebooking;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.ralvirex.driverapp.R;

import java.util.Calendar;

public class PrebookingPenaltyDialog extends DialogFragment
{
    private static final String PENALTY_MINS = "PENALTY_MINS";
    private static final String PENALTY_HOURS = "PENALTY_HOURS";
    private int minsArg;
    private int hoursArg;

    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        // getArguments() is only filled by newInstance, so creating the dialog any other way
        // leaves no bundle to read here.
        minsArg = getArguments().getInt( PENALTY_MINS );
        hoursArg = getArguments().getInt( PENALTY_HOURS );
    }

    public View onCreateView( LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState )
    {

        View v = inflater.inflate( R.layout.dialog_pre_booking_bidding_not_allowed, container, false );

        TextView tvMin = v.findViewById( R.id.prebookings_penalty_min_text );
        // Values below 10 get a leading zero, so 5 shows as "05" and 12 shows as "12".
        tvMin.setText(minsArg<10?"0"+minsArg:String.valueOf( minsArg ));

        TextView tvHour = v.findViewById( R.id.prebookings_penalty_hour_text );
        tvHour.setText(hoursArg<10?"0"+hoursArg:String.valueOf( hoursArg ));

        FrameLayout frameLayout = v.findViewById(R.id.prebookings_penalty_button);
        frameLayout.setOnClickListener(v1 -> dismiss());
        ImageButton imageButton = v.findViewById(R.id.prebookings_penalty_button_inner);
        imageButton.setOnClickListener(v1 -> { dismiss(); });

        if(getDialog() != null && getDialog().getWindow() != null)
        {
            // A transparent window background lets the inflated layout supply the dialog's visible
            // shape.
            getDialog().getWindow().setBackgroundDrawable( new ColorDrawable(Color.TRANSPARENT));
            getDialog().getWindow().requestFeature( Window.FEATURE_NO_TITLE );
        }

        return v;
    }

    /**
     * penaltyEndDate is compared against the current clock in milliseconds, so it must use the
     * same epoch-millisecond scale.
     */
    public static PrebookingPenaltyDialog newInstance(long penaltyEndDate){

        PrebookingPenaltyDialog fragment = new PrebookingPenaltyDialog();
        Calendar endDate = Calendar.getInstance();

        // Remaining time is rounded up to whole minutes. For example, 125,000 ms ahead is about
        // 2.08 minutes, which becomes 3.
        int minutes = (int) Math.ceil( (penaltyEndDate - endDate.getTimeInMillis())/ 1000f / 60f);
        int hours = minutes / 60;
        // The total is split into hours and the remainder. For example, 125 minutes gives hours 2
        // and mins 5.
        int mins = minutes - (hours*60);
        // A zero remainder is raised to 1. So 120 minutes displays as 02 hours and 01 minute, and
        // a penalty already ended shows 00 and 01.
        if(mins == 0 ) mins = 1;

        Bundle args = new Bundle();
        args.putInt( PENALTY_MINS, mins);
        args.putInt( PENALTY_HOURS, hours );
        fragment.setArguments( args );

        return fragment;

    }
}

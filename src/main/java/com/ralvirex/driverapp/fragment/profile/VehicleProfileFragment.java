/*
 * Shows a vehicle profile screen with a make-and-model title, two cards leading to vehicle details
 * and licences, and a badge on each card. Badges reflect rejected detail updates and the expiry or
 * rejection state of licences; they are refreshed when the view is created, on resume and on
 * document changes. The fragment registers with StatusController when its view is created and
 * unregisters in onDestroy. When the status shows no vehicle callsign, or there are no vehicle
 * details, it asks MainActivity to remove it. It also colours the status bar while started and
 * pads its header from the meter's reported bounds.
 */
package com.ralvirex.driverapp.fragment.profile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.ralvirex.driverapp.MainActivity;
import com.ralvirex.driverapp.R;
import com.ralvirex.driverapp.controllers.StatusController;
import com.ralvirex.driverapp.data.Licence;
import com.ralvirex.driverapp.data.PendingDetailUpdate;
import com.ralvirex.driverapp.fragment.BaseFragment;
import com.ralvirex.driverapp.interfaces.OnBackPressedListener;
import com.ralvirex.driverapp.interfaces.OnDocumentUpdatedListener;
import com.ralvirex.driverapp.util.Configuration;
import com.ralvirex.driverapp.util.DateExpiryHelper;
import com.ralvirex.driverapp.viewmodel.NavigationViewModel;
import com.ralvirex.driverservice.RalvirexStatus;

public class VehicleProfileFragment extends BaseFragment implements OnBackPressedListener, View.OnClickListener, OnDocumentUpdatedListener, StatusController.Listener {

    private View rootView;
    private ImageView notificationDetails;
    private ImageView notificationLicenses;
    private View header;


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_profile_main, container, false);
        StatusController.attach( this );

        // Back button
        rootView.findViewById(R.id.navigate_back).setOnClickListener(this);

        // Builds "Make Model" from whichever parts exist. Make "Ford" with model "Focus" gives
        // "Ford Focus", and a null make with model "Focus" gives "Focus". The space is added only
        // when make is non-empty.
        StringBuilder builder = new StringBuilder();
        String make = null;
        if (Configuration.vehicleDetails != null)
        {
            make = Configuration.vehicleDetails.getMake();
            if(make!=null) builder.append(make);
        }

        if (Configuration.vehicleDetails != null)
        {
            String model = Configuration.vehicleDetails.getModel();
            if(model!=null) {
                if (make != null && !make.isEmpty()) builder.append(" ");
                builder.append(model);
            }
        }

        TextView title = rootView.findViewById(R.id.title);
        // With neither make nor model the title is removed from the layout entirely, not left
        // blank.
        if(builder.length()>0) {
            title.setText(builder);
        }
        else {
            title.setVisibility(View.GONE);
        }

        // Title and descriptions
        TextView detailTitle = rootView.findViewById(R.id.detail_title);
        detailTitle.setText(R.string.vehicle_details);
        TextView detailDescription = rootView.findViewById(R.id.detail_desc);
        detailDescription.setText(R.string.vehicle_details_description);
        TextView licenseTitle = rootView.findViewById(R.id.licence_title);
        licenseTitle.setText(R.string.licence);
        TextView licenseDesc = rootView.findViewById(R.id.licence_desc);
        licenseDesc.setText(R.string.licence_vehicle_description);

        // Card listeners
        rootView.findViewById(R.id.detail_card).setOnClickListener(this);
        rootView.findViewById(R.id.licence_card).setOnClickListener(this);

        // Notifications
        notificationLicenses = rootView.findViewById(R.id.licence_notification);
        notificationDetails = rootView.findViewById(R.id.detail_notification);
        header = rootView.findViewById(R.id.header);

        updateUi();

        return rootView;
    }

    @Override
    public void onHiddenChanged (boolean hidden){
        super.onHiddenChanged(hidden);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        updateUi();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        StatusController.remove( this );
    }

    public void updateUi(){
        // With no vehicle details or no pending-update array this returns early, leaving both
        // badges in whatever state they were in. The licences array is passed on as is and may be
        // null.
        if(Configuration.vehicleDetails == null){
            return;
        }

        PendingDetailUpdate[] updates = Configuration.vehicleDetails.getPendingUpdates();
        Licence[] licences = Configuration.vehicleDetails.getLicences();

        if(updates == null ) {
            return;
        }
        // Check if there are rejected details
        if(DateExpiryHelper.hasRejectedDetailUpdate(updates)){
            setToReject(notificationDetails);
        } else {
            notificationDetails.setVisibility(View.GONE);
        }

        // Check for expired or rejected licenses
        if(DateExpiryHelper.hasExpiredLicences(updates, licences) || DateExpiryHelper.hasRejectedLicences(updates, licences)){
            setToReject(notificationLicenses);
        }
        // Check for warning licenses
        else if(DateExpiryHelper.hasWarningLicences(updates, licences)){
            setToWarning(notificationLicenses);
        } else {
            notificationLicenses.setVisibility(View.GONE);
        }
    }

    /**
     * requireContext throws if the fragment is detached, so this must only run while attached.
     */
    private void setToReject(ImageView item){
        item.setVisibility(View.VISIBLE);
        item.setImageResource(R.drawable.circle_rejected);
        item.setBackgroundTintList(ContextCompat.getColorStateList(requireContext(), R.color.red));
    }

    private void setToWarning(ImageView item){
        item.setVisibility(View.VISIBLE);
        item.setImageResource(R.drawable.ic_detail_notification);
        item.setBackgroundTintList(ContextCompat.getColorStateList(requireContext(), R.color.profile_alert));
    }

    @Override
    public boolean onBackPressed() {
        // Always returns false; the fragment does no back-press handling of its own.
        return false;
    }

    @Override
    public void onDocumentChange() {
        updateUi();
    }


    @Override
    public View getRootView()
    {
        return rootView;
    }

    @Override
    public void onClick(View v) {

        MainActivity ma = (MainActivity)requireActivity();

        int id = v.getId();
        if (id == R.id.navigate_back) {
            // The back arrow removes this screen through its FragmentDetail entry rather than
            // popping the back stack directly.
            ma.removeFragment(NavigationViewModel.FragmentDetail.VEHICLE_PROFILE_DETAIL);
        } else if (id == R.id.detail_card) {
            ma.showVehicleDetails();
        } else if (id == R.id.licence_card) {
            ma.showVehicleLicences();
        }
    }

    @Override
    public void onStart(){
        super.onStart();
        // The status bar takes the screen's background colour while started and is set back to
        // transparent in onStop.
        requireActivity().getWindow().setStatusBarColor( getResources().getColor(R.color.app_background_two_color) );
    }

    @Override
    public void onStop(){
        super.onStop();
        requireActivity().getWindow().setStatusBarColor(getResources().getColor(R.color.transparent));
    }

    @Override
    public void onMeterVisible(int left, int top, int right, int bottom){
        // The header's padding is set to the four values passed in, replacing any padding it had
        // before.
        header.setPadding(left, top, right, bottom);
    }

    @Override
    public void onStatusChanged(){
        RalvirexStatus status = StatusController.getStatus();

        // If there is no vehicle, remove the fragment.
        if(null == status ||
                status.VehicleCallsign == null ||
                status.VehicleCallsign.isEmpty() ||
                Configuration.vehicleDetails == null){
            MainActivity activity = (MainActivity) requireActivity();
            activity.removeFragment(NavigationViewModel.FragmentDetail.VEHICLE_PROFILE_DETAIL);
        }

    }
}

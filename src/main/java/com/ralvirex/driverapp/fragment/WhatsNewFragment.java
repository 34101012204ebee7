/*
 * Shows a "what's new" panel inside MainActivity and registers itself as that activity's back
 * handler while resumed. The title gets a release name from Configuration.whatsNew, or else a
 * major.minor version built by DataStore. The description and image are filled only when they are
 * present. Close and Learn more both remove the fragment and clear MainActivity.showWhatsNew.
 * Learn more also opens the web view and stores isDismissed=false in the arguments. onBackPressed
 * reads that flag, together with the driver's working status, to decide whether to ask
 * MainActivity for whatsNewDialog.
 */
package com.ralvirex.driverapp.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvirex.driverapp.MainActivity;
import com.ralvirex.driverapp.R;
import com.ralvirex.driverapp.controllers.StatusController;
import com.ralvirex.driverapp.data.WhatsNewFile;
import com.ralvirex.driverapp.interfaces.OnBackPressedListener;
import com.ralvirex.driverapp.util.Configuration;
import com.ralvirex.driverapp.util.DataStore;
import com.ralvirex.driverapp.viewmodel.NavigationViewModel;

import java.util.Locale;

public class WhatsNewFragment extends BaseFragment implements OnBackPressedListener, View.OnClickListener {

    private View rootView;

    public static WhatsNewFragment newInstance() {
        return new WhatsNewFragment();
    }

    @Override
    public void onPause() {
        // Paired with onResume, so MainActivity routes back presses under WHATS_NEW_DETAIL to this
        // fragment only while it is resumed.
        super.onPause();
        ((MainActivity) getBaseActivity()).removeFragmentBackListener(NavigationViewModel.FragmentDetail.WHATS_NEW_DETAIL);
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity) getBaseActivity()).addFragmentBackListener(NavigationViewModel.FragmentDetail.WHATS_NEW_DETAIL, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_whats_new, container, false);

        // A clickable root consumes taps on empty space rather than letting them reach views
        // beneath it. onClick does nothing for an id outside its two cases.
        rootView.setOnClickListener(this);

        WhatsNewFile.WhatsNew whatsNew = null;
        String name;

        // whatsNew stays null when no configuration is loaded or when getVersion returns null.
        // Both cases fall back to the installed version below.
        if (Configuration.whatsNew != null) {
            whatsNew = Configuration.whatsNew.getVersion();
        }

        if (whatsNew == null) {
            int[] versionDetails = DataStore.getCurrentVersionByComponents();
            // Only the first two components are used, so components 4, 12, 1 give "4.12".
            // Locale.ENGLISH keeps the digits ASCII whatever the device locale is.
            name = String.format(Locale.ENGLISH, "%d.%d", versionDetails[0], versionDetails[1]);
        } else {
            name = whatsNew.getName();
        }

        ((TextView) rootView.findViewById(R.id.tv_whats_new_title)).append(String.format("\n%s", name));

        // Without a non-empty description, the layout's own text for this view is left in place.
        if (whatsNew != null && whatsNew.getDescription() != null && !whatsNew.getDescription().isEmpty()) {
            ((TextView) rootView.findViewById(R.id.tv_whats_new_desc)).setText(whatsNew.getDescription());
        }

        if (Configuration.whatsNewImage != null) {
            ((ImageView) rootView.findViewById(R.id.iv_whats_new_image)).setImageBitmap(Configuration.whatsNewImage);
        }

        rootView.findViewById(R.id.tv_close).setOnClickListener(this);
        rootView.findViewById(R.id.btn_learn_more).setOnClickListener(this);

        return rootView;
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.tv_close:
                ((MainActivity) getActivity()).showWhatsNew = false;
                ((MainActivity) getActivity()).removeFragment(NavigationViewModel.FragmentDetail.WHATS_NEW_DETAIL);
                break;
            case R.id.btn_learn_more:
                Bundle bundle = new Bundle();
                // onBackPressed reads this flag back, and the value false stops it from calling
                // whatsNewDialog.
                bundle.putBoolean("isDismissed", false);

                setArguments(bundle);

                ((MainActivity) getActivity()).removeFragment(NavigationViewModel.FragmentDetail.WHATS_NEW_DETAIL);
                ((MainActivity) getActivity()).showWhatsNew = false;
                ((MainActivity) getActivity()).showWhatsNewWebView();
                break;
        }
    }

    @Override
    public View getRootView() {
        return rootView;
    }

    @Override
    public boolean onBackPressed() {
        Bundle bundle = getArguments();

        // The dialog is requested only when StatusController reports not working and the arguments
        // are absent or lack isDismissed=false. The default of true covers a missing key. The
        // method returns false in every case.
        if (!StatusController.isWorking() && (bundle == null || bundle.getBoolean("isDismissed", true))) {
            ((MainActivity) getActivity()).whatsNewDialog();
        }
        return false;
    }
}

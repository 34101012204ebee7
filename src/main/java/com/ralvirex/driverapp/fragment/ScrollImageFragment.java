/*
 * Displays one drawable resource whose id is read from the fragment arguments under
 * IMAGE_FRAGMENT.
 */
package com.ralvirex.driverapp.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ralvirex.driverapp.R;

public class ScrollImageFragment extends BaseFragment {

    private static final String IMAGE_FRAGMENT = "IMAGE_FRAGMENT";

    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_scroll_image, container, false);
        ImageView mock_image = rootView.findViewById(R.id.mock_image);
        // The caller must store the resource id as an int under IMAGE_FRAGMENT; if the key is
        // absent, getInt returns 0.
        mock_image.setImageResource(getArguments().getInt(IMAGE_FRAGMENT));
        return rootView;
    }

    @Override
    public View getRootView() {
        return rootView;
    }

}

/*
 * Shows one drawable in fragment_image, taking its resource id from the arguments under
 * IMAGE_FRAGMENT and keeping the inflated root for getRootView.
 */
package com.ralvirex.driverapp.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ralvirex.driverapp.R;

public class ImageFragment extends BaseFragment {
    public static final String IMAGE_FRAGMENT = "IMAGE_FRAGMENT";
    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_image, container, false);
        ImageView imageView = rootView.findViewById(R.id.mock_image);
        // Arguments must be set before the view is created; Bundle.getInt returns 0 when the key
        // is absent.
        imageView.setImageResource(getArguments().getInt(IMAGE_FRAGMENT));
        return rootView;
    }

    @Override
    public View getRootView() {
        return rootView;
    }
}

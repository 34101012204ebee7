/*
 * Loads a URL taken from the arguments in an embedded WebView with JavaScript and DOM storage
 * turned on, and keeps link navigation inside that same view. While resumed, the fragment
 * registers with MainActivity as the back listener for the FragmentDetail given to newInstance. A
 * back press then steps back through the page history, and it falls through only when there is no
 * history or NAV_BACK is false.
 */
package com.ralvirex.driverapp.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralvirex.driverapp.MainActivity;
import com.ralvirex.driverapp.MainApplication;
import com.ralvirex.driverapp.R;
import com.ralvirex.driverapp.interfaces.OnBackPressedListener;
import com.ralvirex.driverapp.viewmodel.NavigationViewModel;

public class WebViewFragment extends BaseFragment implements OnBackPressedListener {

    public static final String PARAM_URL = "URL";
    public static final String PARAM_RELEVANT_DETAIL = "PARAM_RELEVANT_DETAIL";
    public static final String PARAM_NAV_BACK = "NAV_BACK";

    private View rootView;

    private WebView webView;

    /**
     * URL is not put here, but onCreateView reads it from these same arguments, so it has to be
     * added to this bundle before the view is created.
     */
    public static WebViewFragment newInstance(NavigationViewModel.FragmentDetail relevantFragment) {
        WebViewFragment webViewFragment = new WebViewFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable(PARAM_RELEVANT_DETAIL, relevantFragment);
        webViewFragment.setArguments(bundle);
        return webViewFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_web_view, container, false);
        webView = rootView.findViewById(R.id.web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                MainApplication.log("WebView", "Load URL: " + url);
                view.loadUrl(url);
                return true;
            }
        });
        String url = getArguments().getString(PARAM_URL);
        MainApplication.log("WebView", "Load URL: " + url);
        webView.loadUrl(url);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity) getBaseActivity()).addFragmentBackListener((NavigationViewModel.FragmentDetail)
                getArguments().getSerializable(PARAM_RELEVANT_DETAIL), this);
    }

    @Override
    public void onPause() {
        super.onPause();
        ((MainActivity) getBaseActivity()).removeFragmentBackListener((NavigationViewModel.FragmentDetail)
                getArguments().getSerializable(PARAM_RELEVANT_DETAIL));
    }

    @Override
    public View getRootView() {
        return rootView;
    }

    @Override
    public boolean onBackPressed() {
        // NAV_BACK defaults to true when absent. With history and no flag, back goes to the
        // previous page and returns true; with the flag set to false, it returns false.
        boolean canGoBack = getArguments().getBoolean(PARAM_NAV_BACK, true);
        if (webView.canGoBack() && canGoBack) {
            webView.goBack();
            return true;
        }
        return false;
    }
}

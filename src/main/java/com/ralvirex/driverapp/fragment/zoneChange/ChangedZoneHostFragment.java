/*
 * Hosts a swipeable pager of changed zones and passes the undo, close, forward and back taps to
 * ChangeZoneHostViewModel, which holds the navigation state. The view model's live data drives the
 * screen: a new zone list rebuilds the pager adapter, an index value pages to it, flags show or
 * hide the forward, back and skip views, and an exit event removes the screen through
 * MainActivity. While the fragment is started, the status bar takes the screen's second background
 * colour.
 */
package com.ralvirex.driverapp.fragment.zoneChange;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager2.widget.ViewPager2;

import com.ralvirex.driverapp.MainActivity;
import com.ralvirex.driverapp.R;
import com.ralvirex.driverapp.fragment.BaseFragment;
import com.ralvirex.driverapp.viewmodel.ChangeZoneHostViewModel;
import com.ralvirex.driverapp.viewmodel.NavigationViewModel;

public class ChangedZoneHostFragment extends BaseFragment
{

    private View rootView;
    private ViewPager2 pager;
    private ChangeZoneHostViewModel viewModel;
    private FrameLayout close;
    private FrameLayout forward;
    private FrameLayout backwards;
    private View skipView;

    public static ChangedZoneHostFragment newInstance()
    {
        return new ChangedZoneHostFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.fragment_changed_zone_host_fragment, container, false);
        viewModel = new ViewModelProvider(this).get(ChangeZoneHostViewModel.class);
        // The view model observes the fragment's own lifecycle rather than the view's, so it gets
        // the fragment's lifecycle events.
        getLifecycle().addObserver(viewModel);

        pager = rootView.findViewById(R.id.view_pager);
        close = rootView.findViewById(R.id.close);
        forward = rootView.findViewById(R.id.forward);
        backwards = rootView.findViewById(R.id.back);
        skipView = rootView.findViewById(R.id.time_out);
        skipView.setVisibility(View.GONE);

        rootView.findViewById(R.id.undo).setOnClickListener(v -> viewModel.onUndoClicked());
        close.setOnClickListener(v -> viewModel.onCloseClicked());
        // The current page and the page count are read when the button is tapped and handed to the
        // view model to pick the next index. getAdapter() is only set once changedZonesLiveData
        // has delivered a list.
        forward.setOnClickListener(v -> viewModel.onForwardsClicked(pager.getCurrentItem(), pager.getAdapter().getItemCount()));
        backwards.setOnClickListener(v -> viewModel.onBackwardsClicked(pager.getCurrentItem(), pager.getAdapter().getItemCount()));

        skipView.setVisibility(View.GONE);
        setUpObservers();
        return rootView;
    }

    private void setUpObservers()
    {
        // Each emitted list replaces the adapter. The adapter is bound to this fragment, so the
        // pages are its child fragments.
        viewModel.changedZonesLiveData
                .observe(getViewLifecycleOwner(), changedZones -> pager.setAdapter(new ChangeZoneHostAdapter(this, changedZones)));

        // The emitted value is ignored. Any emission closes the ZONE_CHANGED screen, which needs
        // the host activity to be a MainActivity.
        viewModel.exitScreenLiveData
                .observe(getViewLifecycleOwner(), nothing -> ((MainActivity) requireActivity()).removeFragment(NavigationViewModel.FragmentDetail.ZONE_CHANGED));

        viewModel.showSkippingLiveData.observe(getViewLifecycleOwner(), showSkipping -> {
            if (showSkipping)
            {
                skipView.setVisibility(View.VISIBLE);
            } else
            {
                skipView.setVisibility(View.GONE);
            }
        });

        // Scrolls with animation to the index the view model chose; with three zones, index 2
        // moves the pager to the last page.
        viewModel.currentZoneIndexLiveData.observe(getViewLifecycleOwner(), zoneIndex -> pager.setCurrentItem(zoneIndex, true));
        // GONE frees the arrow's space in the layout, so an arrow vanishes whenever the view model
        // reports that the move is not possible.
        viewModel.canGoBackwardsLiveData.observe(getViewLifecycleOwner(), canGoBack -> {
            if (canGoBack)
            {
                backwards.setVisibility(View.VISIBLE);
            } else
            {
                backwards.setVisibility(View.GONE);
            }
        });
        viewModel.canGoForwardsLiveData.observe(getViewLifecycleOwner(), canGoForwards -> {
            if (canGoForwards)
            {
                forward.setVisibility(View.VISIBLE);
            } else
            {
                forward.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // The colour is set here and put back to transparent in onStop, so it only applies while
        // this screen is started.
        requireActivity().getWindow().setStatusBarColor(getColourAttribute(R.attr.app_background_second));
    }

    @Override
    public void onStop()
    {
        super.onStop();
        requireActivity().getWindow().setStatusBarColor(getResources().getColor(R.color.transparent));
    }

    @Override
    public View getRootView()
    {
        return rootView;
    }
}

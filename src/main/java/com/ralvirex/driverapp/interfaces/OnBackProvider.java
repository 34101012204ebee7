package com.ralvirex.driverapp.interfaces;

import androidx.fragment.app.Fragment;

import com.ralvirex.driverapp.fragment.BaseFragment;
import com.ralvirex.driverapp.viewmodel.NavigationViewModel;

/**
 * Navigation operations a host offers for back handling: looking up fragments by tag, popping or
 * removing them (optionally right away), reaching the main fragment, and resetting the drawer
 * selection and the detail panels.
 */
public interface OnBackProvider {
    Fragment getFragment(String tag);
    void popFragment();
    void removeFragment(NavigationViewModel.FragmentDetail fragment);
    void removeFragment(NavigationViewModel.FragmentDetail fragment, boolean isImmediate);
    BaseFragment getMainFragment();
    void setDrawerItemSelected();
    void hideHelpWebDetail();
    void hidePrebookingsAssignedDetails();
}

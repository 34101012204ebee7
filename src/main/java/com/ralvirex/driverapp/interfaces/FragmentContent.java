/*
 * Base for content fragments nested inside a MainFragment within a MainActivity. Each lifecycle
 * step is logged under the "UI State" tag with the concrete class name before the step is passed
 * on to Fragment. Subclasses must implement update() to refresh what they show.
 */
package com.ralvirex.driverapp.interfaces;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.ralvirex.driverapp.MainActivity;
import com.ralvirex.driverapp.MainApplication;
import com.ralvirex.driverapp.fragment.MainFragment;

public abstract class FragmentContent extends Fragment {
    /**
     * Unchecked cast: returns null when the fragment has no parent fragment, and throws
     * ClassCastException when the parent is some other fragment type.
     */
    protected MainFragment getMainFragment() {
        return (MainFragment) getParentFragment();
    }

    /**
     * Returns null while the fragment is detached, and throws ClassCastException when the host
     * activity is not a MainActivity.
     */
    protected MainActivity getMainActivity() {
        return (MainActivity) getActivity();
    }

    /**
     * Refresh hook for subclasses; nothing in this class calls it.
     */
    public abstract void update();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        MainApplication.log("UI State", "onCreate - " + getClass().getName());
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        MainApplication.log("UI State", "onCreateView - " + getClass().getName());
        // Returns Fragment's default view, which is null unless a layout id was given to the
        // Fragment constructor, so subclasses normally override this.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        MainApplication.log("UI State", "onViewCreated - " + getClass().getName());
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onStart() {
        MainApplication.log("UI State", "onStart - " + getClass().getName());
        super.onStart();
    }

    @Override
    public void onResume() {
        MainApplication.log("UI State", "onResume - " + getClass().getName());
        super.onResume();
    }

    @Override
    public void onPause() {
        MainApplication.log("UI State", "onPause - " + getClass().getName());
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        MainApplication.log("UI State", "onDestroyView - " + getClass().getName());
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        MainApplication.log("UI State", "onDestroy - " + getClass().getName());
        super.onDestroy();
    }
}

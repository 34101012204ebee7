/*
 * Ancestor of the app's fragments: logs each lifecycle callback it overrides under the "UI State"
 * tag with the concrete class name, passes meter padding to subclasses when the view is created,
 * and keeps the fragment subscribed to SnackbarController between onResume and onPause. Subclasses
 * must supply getRootView, because onHeightChange looks up the snackbar spacer through it while
 * the fragment is resumed.
 */
package com.ralvirex.driverapp.fragment;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.ralvirex.driverapp.BaseActivity;
import com.ralvirex.driverapp.MainApplication;
import com.ralvirex.driverapp.R;
import com.ralvirex.driverapp.controllers.SnackbarController;
import com.ralvirex.driverapp.listeners.SnackBarListener;
import com.ralvirex.driverapp.util.UtilMethods;

/**
 * BaseFragment is the ancestral Fragment from all others, that logs its lifecycle changes on UI.
 */

public abstract class BaseFragment extends Fragment implements SnackBarListener {
    /**
     * Empty hooks; subclasses override them when they need to react to being shown or hidden.
     */
    public void show() {
    }

    public void hide() {
    }

    /**
     * Must return the inflated view by onResume, since onResume calls onHeightChange, which
     * dereferences it.
     */
    public abstract View getRootView();

    /**
     * Does nothing by default; onViewCreated calls it with the padding the meter needs.
     */
    public void onMeterVisible(int paddingStart, int paddingTop, int paddingEnd, int paddingBottom) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        MainApplication.log("UI State", "onCreate - " + getClass().getName());
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MainApplication.log("UI State", "onCreateView - " + getClass().getName());
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        MainApplication.log("UI State", "onViewCreated - " + getClass().getName());
        // The meter width becomes start padding in landscape, and the meter height becomes top
        // padding in portrait.
        if (UtilMethods.isMeterVisible()) {
            //The meter sits at the side in landscape and at the top in portrait.
            if (UtilMethods.isLandscape()) {
                onMeterVisible(UtilMethods.getInternalMeterWidth(), 0, 0, 0);
            } else {
                onMeterVisible(0, UtilMethods.getMeterHeight(requireContext()), 0, 0);
            }
        }
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onStart() {
        MainApplication.log("UI State", "onStart - " + getClass().getName());
        super.onStart();
        SnackbarController.refresh();
    }

    @Override
    public void onResume() {
        MainApplication.log("UI State", "onResume - " + getClass().getName());
        super.onResume();
        // The current height is applied right after attaching so the spacer is sized at once,
        // without waiting for a later change.
        SnackbarController.attach(this);
        onHeightChange(SnackbarController.getHeight());
        SnackbarController.update();
    }

    @Override
    public void onPause() {
        MainApplication.log("UI State", "onPause - " + getClass().getName());
        super.onPause();
        // Detaching on pause stops a hidden fragment from being resized; update runs after removal
        // so the controller sees the new listener set.
        SnackbarController.remove(this);
        SnackbarController.update();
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

    /**
     * Returns this fragment's binding activity
     *
     * @return BaseActivity object.
     */
    protected BaseActivity getBaseActivity() {
        return (BaseActivity) getActivity();
    }

    @Override
    public void onHeightChange(float height) {
        // Layouts without a snack_bottom view are left alone; the float height is truncated, so
        // 48.7 becomes 48 pixels.
        View wrapper = getRootView().findViewById(R.id.snack_bottom);
        if (wrapper != null) {
            ViewGroup.LayoutParams l = wrapper.getLayoutParams();
            l.height = (int) height;
            wrapper.setLayoutParams(l);
        }
    }

    protected int getColourAttribute(int attr) {
        TypedValue typedValue = new TypedValue();
        // Passing true follows attribute references, so data holds the final resolved colour
        // value.
        requireContext().getTheme().resolveAttribute(attr, typedValue, true);
        return typedValue.data;
    }
}

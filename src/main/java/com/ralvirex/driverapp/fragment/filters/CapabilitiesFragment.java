/*
 * Lets the driver order capabilities by dragging and give each one a colour from a fixed palette,
 * then submits the result. onCreateView builds the working list items from clones of the work
 * filter's capabilities, then appends any available capability not yet present. The row adapter
 * shares items, so drag swaps and colour edits appear after notify calls. Tapping a row opens an
 * overlay picker; Confirm applies the pending colour via changeColourForItem, swapping it away
 * from any capability already using it. Submit sends only coloured entries, in list order, to
 * MainActivity; onFail restores the button. The status bar colour follows the fragment's start,
 * stop and picker state.
 */
package com.ralvirex.driverapp.fragment.filters;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.graphics.ColorUtils;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralvirex.driverapp.MainActivity;
import com.ralvirex.driverapp.R;
import com.ralvirex.driverapp.adapter.CapabilitiesAdapter;
import com.ralvirex.driverapp.adapter.CapabilitiesColourPickerAdapter;
import com.ralvirex.driverapp.data.CapabilitiesModel;
import com.ralvirex.driverapp.data.ColourModel;
import com.ralvirex.driverapp.fragment.BaseFragment;
import com.ralvirex.driverapp.util.Configuration;
import com.ralvirex.driverapp.util.DataStore;
import com.ralvirex.driverapp.view.draganddrop.adapter.MyItemTouchHelperCallback;
import com.ralvirex.driverapp.view.draganddrop.interfaces.CallbackItemTouch;
import com.ralvirex.driverapp.viewmodel.NavigationViewModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CapabilitiesFragment extends BaseFragment {
    private View rootView;

    RecyclerView recyclerView;
    private CapabilitiesAdapter adapter;

    private ProgressBar loading;
    private CardView submit;

    @Override
    public View getRootView() {
        return rootView;
    }

    /**
     * Working copy edited by the adapter, picker and drag callback. Nothing is written back to the
     * work filter here; changes leave only through summitWorkFilterChange.
     */
    private final List<CapabilitiesModel> items = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_capabilities, container, false);

        // onCreateView can run again on the same instance when the view is recreated. Clearing
        // first stops entries being duplicated.
        items.clear();
        // The saved filter order comes first. Example: filter [A, B] and available [B, C] give
        // items [A, B, C], with B's name refreshed from the available list and C appended with no
        // colour unless its clone carries one.
        for (CapabilitiesModel capabilitiesModel : Configuration.driverDetails.getWorkFilter().capabilities) {
            items.add((CapabilitiesModel)capabilitiesModel.clone());
        }

        if (DataStore.getAvailableCapabilities() != null) {
            for (CapabilitiesModel capabilitiesModel : DataStore.getAvailableCapabilities()) {
                boolean found = false;
                for (CapabilitiesModel cm : items) {
                    // Matching is by code, so every available capability needs a non-null code.
                    if (capabilitiesModel.code.equals(cm.code)) {
                        found = true;
                        cm.name = capabilitiesModel.name;
                        break;
                    }
                }

                if (!found) {
                    items.add((CapabilitiesModel)capabilitiesModel.clone());
                }
            }
        }

        setUpView(rootView);

        return rootView;
    }

    private void setUpView(View view) {
        view.findViewById(R.id.navigate_back).setOnClickListener(v -> {
            // While the picker is open, back closes the picker instead of leaving the fragment.
            if (colourPickerHolder.getVisibility() == View.VISIBLE) {
                hideColourPicker();
            } else {
                ((MainActivity) requireActivity()).removeFragment(NavigationViewModel.FragmentDetail.CAPABILITIES);
            }
        });

        selectedCapabilitiesColor = rootView.findViewById(R.id.capabilities_color);

        TextView colourCancel = rootView.findViewById(R.id.colour_picker_cancel);
        colourCancel.setClickable(true);
        colourCancel.setOnClickListener(v -> hideColourPicker());

        colourPickerHolder = view.findViewById(R.id.capabilities_colour_picker_holder);
        colourPickerHolder.setVisibility(View.GONE);

        loading = view.findViewById(R.id.capabilities_loading);
        submit = view.findViewById(R.id.capabilities_ok_holder);

        submit.setOnClickListener((v) -> {
            MainActivity activity = (MainActivity) getActivity();
            if (activity != null) {

                loading.setVisibility(View.VISIBLE);
                submit.setVisibility(View.GONE);

                // Only capabilities with a colour are sent, in their current order. Example: items
                // [A red, B unset, C blue] send [A, C].
                List<CapabilitiesModel> dataToSend = new ArrayList<>();
                for (CapabilitiesModel capabilitiesModel : items) {
                    if (capabilitiesModel.colour != null ) {
                        dataToSend.add(capabilitiesModel);
                    }
                }

                activity.summitWorkFilterChange(new ArrayList<>(dataToSend));
            }
        });

        recyclerView = view.findViewById(R.id.capabilities_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        ItemTouchHelper touchHelper = new ItemTouchHelper(touchCallback);
        touchHelper.attachToRecyclerView(recyclerView);

        adapter = new CapabilitiesAdapter((v) -> {
            // The row's tag holds the capability code, which is used to find the model whose
            // colour is being edited.
            String id = (String) v.getTag();

            for (CapabilitiesModel item : items) {
                if (item.code.equals(id)) {
                    modelSelected = item;
                    break;
                }
            }

            colourPickerHolder.setVisibility(View.VISIBLE);
            // Darkens the status bar to match the overlay: the app background blended 60% toward
            // black.
            final int colour = ColorUtils.blendARGB(
                    getResources().getColor(R.color.app_background_two_color),
                    getResources().getColor(R.color.black),
                    0.6f
            );

            requireActivity().getWindow().setStatusBarColor(colour);

            ((TextView) rootView.findViewById(R.id.capabilities_selected_name)).setText(modelSelected.name);
            // The pending choice starts as the current colour, so confirming without picking
            // leaves the capability unchanged.
            selectedColourModel = modelSelected.colour;

            if (modelSelected.colour != null) {
                selectedCapabilitiesColor.setBackgroundTintList(ColorStateList.valueOf(
                        Color.rgb(
                                modelSelected.colour.r,
                                modelSelected.colour.g,
                                modelSelected.colour.b
                        )
                ));
            } else {
                // A tint of 0 is fully transparent and is used when no colour is set.
                selectedCapabilitiesColor.setBackgroundTintList(ColorStateList.valueOf(0));
            }
        });
        // The adapter shares this exact list rather than a copy, so swaps and colour changes in
        // items show after notify calls.
        adapter.items = items;

        recyclerView.setAdapter(adapter);

        recyclerColourPickerView = view.findViewById(R.id.capabilities_colour_picker_list);
        recyclerColourPickerView.setLayoutManager(new GridLayoutManager(getContext(), 3));
        adapterColourPicker = new CapabilitiesColourPickerAdapter((v) -> {

            if (v.getTag() != null) {
                ColourModel colourModel = (ColourModel) v.getTag();

                selectedCapabilitiesColor.setBackgroundTintList(ColorStateList.valueOf(
                        Color.rgb(
                        colourModel.r,
                        colourModel.g,
                        colourModel.b
                )));

                selectedColourModel = colourModel;
            } else {
                selectedCapabilitiesColor.setBackgroundTintList(ColorStateList.valueOf(0));
                selectedColourModel = null;
            }

        });
        // Filled by setUpColourItems below; each entry pairs a display name with a colour, or null
        // for "not set".
        adapterColourPicker.items =  new ArrayList<>();

        TextView confirmView = rootView.findViewById(R.id.confirm);
        confirmView.setPaintFlags(confirmView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        confirmView.setOnClickListener((v -> {
            changeColourForItem(selectedColourModel);
            // A whole-list refresh is needed because a swap in changeColourForItem can change two
            // rows.
            adapter.notifyDataSetChanged();
            hideColourPicker();
        }));

        setUpColourItems();
    }

    /**
     * Reads seven colour resources as strings and parses each to RGB, dropping alpha. Only colours
     * whose getColourName is non-empty are offered, followed by one "not set" entry with a null
     * model as the last grid cell.
     */
    private void setUpColourItems() {
        List<String> colours = new ArrayList<>();
        colours.add(requireContext().getResources().getString(R.color.cap_1_v3));
        colours.add(requireContext().getResources().getString(R.color.cap_2_v3));
        colours.add(requireContext().getResources().getString(R.color.cap_3_v3));
        colours.add(requireContext().getResources().getString(R.color.cap_4_v3));
        colours.add(requireContext().getResources().getString(R.color.cap_5_v3));
        colours.add(requireContext().getResources().getString(R.color.cap_6_v3));
        colours.add(requireContext().getResources().getString(R.color.cap_7_v3));

        List<ColourModel> colourModels = new ArrayList<>();

        for (String colour : colours) {
            // Color.parseColor throws IllegalArgumentException on a string it cannot parse.
            int color = Color.parseColor(colour);
            int red = Color.red(color);
            int green = Color.green(color);
            int blue = Color.blue(color);

            ColourModel colourModel = new ColourModel();
            colourModel.b = blue;
            colourModel.g = green;
            colourModel.r = red;

            colourModels.add(colourModel);
        }

        for (ColourModel colourModel : colourModels) {
            if (!colourModel.getColourName().isEmpty()) {
                adapterColourPicker.items.add(new Pair<>(colourModel.getColourName(), colourModel));
            }
        }

        adapterColourPicker.items.add(new Pair<>(getString(R.string.not_set), null));
        recyclerColourPickerView.setAdapter(adapterColourPicker);
    }

    /**
     * Applies the pending colour to modelSelected, keeping named colours unique. Example: A red
     * and B blue; picking blue for A finds B, so A becomes blue and B red. If the match is A
     * itself, the swap leaves A unchanged. A null colour simply clears A. Colours are compared by
     * getColourName, not by RGB.
     */
    private void changeColourForItem(ColourModel colour) {
        ColourModel previousColour = modelSelected.colour;

        CapabilitiesModel need = null;

        // A colour already used by another capability is swapped with the selected one
        if (colour != null) {
            for (CapabilitiesModel capabilitiesModel : items) {
                if (
                        capabilitiesModel.colour != null &&
                                capabilitiesModel.colour.getColourName().equals(colour.getColourName())
                ) {
                    need = capabilitiesModel;
                    break;
                }
            }
        }

        if (need != null) {
            modelSelected.colour = need.colour;
            need.colour = previousColour;
        } else {
            modelSelected.colour = colour;
        }
    }

    RecyclerView recyclerColourPickerView;
    private CapabilitiesColourPickerAdapter adapterColourPicker;

    /**
     * Pending picker choice, applied to modelSelected only when Confirm is tapped.
     */
    private ColourModel selectedColourModel;
    private View colourPickerHolder;
    private View selectedCapabilitiesColor;
    /**
     * Row whose picker is open. It is set by the row click listener and read by
     * changeColourForItem.
     */
    private CapabilitiesModel modelSelected = null;

    /**
     * Drag handling: each move swaps the two positions in items, and that order becomes the
     * submission order.
     */
    MyItemTouchHelperCallback touchCallback = new MyItemTouchHelperCallback(new CallbackItemTouch() {
        @Override
        public void itemTouchOnMove(int oldPosition, int newPosition) {
            // Swapping in items keeps the data in step with the adapter, which shares the same
            // list.
            Collections.swap(items, oldPosition, newPosition);
            if (recyclerView.getAdapter() != null) {
                recyclerView.getAdapter().notifyItemMoved(oldPosition, newPosition);
            }
        }

        @Override
        public void onMovement(boolean isSelected, RecyclerView.ViewHolder viewHolder) {
            LinearLayout linearLayout = viewHolder.itemView.findViewById(R.id.root);

            // The row's background drawable is changed in place here, so the layout must give the
            // row a GradientDrawable background.
            GradientDrawable gumDrawable = (GradientDrawable) linearLayout.getBackground();

            CapabilitiesAdapter.CapabilitiesViewHolder vh = (CapabilitiesAdapter.CapabilitiesViewHolder) viewHolder;
            ColourModel colourModel = vh.colourModel;

            if (isSelected) {
                linearLayout.setElevation(5f);
                if (colourModel != null) {
                    gumDrawable.setStroke(2, ColorStateList.valueOf(Color.rgb(
                            colourModel.r,
                            colourModel.g,
                            colourModel.b
                    )));

                    linearLayout.setBackgroundDrawable(gumDrawable);
                }
            } else {
                linearLayout.setElevation(0f);
                gumDrawable.setStroke(0, ColorStateList.valueOf(Color.TRANSPARENT));
                linearLayout.setBackgroundDrawable(gumDrawable);
            }
        }
    });

    /**
     * Restores the submit button after a failed request. It reuses the bid radius failure message.
     */
    public void onFail() {
        loading.setVisibility(View.GONE);
        submit.setVisibility(View.VISIBLE);
        Toast.makeText(DataStore.getMainApplication(), R.string.bid_radius_fail, Toast.LENGTH_LONG).show();
    }

    private void hideColourPicker() {
        colourPickerHolder.setVisibility(View.GONE);
        requireActivity().getWindow().setStatusBarColor(getResources().getColor(R.color.app_background_two_color));
    }

    @Override
    public void onStart() {
        super.onStart();
        // While the fragment is started, the status bar matches the app background. onStop resets
        // it to transparent.
        requireActivity().getWindow().setStatusBarColor(getResources().getColor(R.color.app_background_two_color));
    }

    @Override
    public void onStop() {
        super.onStop();
        requireActivity().getWindow().setStatusBarColor(getResources().getColor(R.color.transparent));
    }
}

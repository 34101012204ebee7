/*
 * Shows the current vehicle's make, model, registration, size, colour and year of manufacture as
 * fields, lets the driver edit those that the driver settings allow, and submits the edits as one
 * update request. Each field starts from Configuration.vehicleDetails, but shows a pending
 * update's new value instead when there is one, with a status icon, or with an error carrying the
 * rejection reason when rejected. Every edit is compared with the field's original and pending
 * values to keep a list of VehicleDetailChange entries, and that list drives the confirm button.
 * Submitting starts a chain of requests: the update, then a refetch of vehicle details, then a
 * vehicle licences lookup whose observed result refreshes the fields. A UUID per step ties each
 * response to its loading indicator.
 */
package com.ralvirex.driverapp.fragment.profile;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.ralvirex.driverapp.MainActivity;
import com.ralvirex.driverapp.R;
import com.ralvirex.driverapp.businesslogic.base.utils.ApiConfiguration;
import com.ralvirex.driverapp.businesslogic.base.utils.DriverSettings;
import com.ralvirex.driverapp.controllers.LicencesController;
import com.ralvirex.driverapp.controllers.StatusController;
import com.ralvirex.driverapp.data.PendingDetailUpdate;
import com.ralvirex.driverapp.data.VehicleDetailChange;
import com.ralvirex.driverapp.data.VehicleDetailChange.ChangeType;
import com.ralvirex.driverapp.fragment.BaseFragment;
import com.ralvirex.driverapp.interfaces.OnBackPressedListener;
import com.ralvirex.driverapp.services.WebAPIConnection;
import com.ralvirex.driverapp.util.Configuration;
import com.ralvirex.driverapp.util.UtilMethods;
import com.ralvirex.driverapp.viewmodel.NavigationViewModel;
import com.ralvirex.driverservice.RalvirexStatus;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.UUID;

/**
 * Listens to StatusController from onCreateView until onDestroy, and to WebAPIConnection only
 * between onResume and onPause, so doAfter runs only while this fragment is resumed.
 */
public class VehicleProfileDetailFragment extends BaseFragment implements OnBackPressedListener, View.OnFocusChangeListener, View.OnClickListener, TextView.OnEditorActionListener, WebAPIConnection.CommandListener, StatusController.Listener {

    /**
     * Field names matched against PendingDetailUpdate.getUpdatedField() in updateFields to route
     * each pending update to its field; an update whose name matches none of these is skipped.
     */
    public static final String VEHICLE_DETAILS_MAKE = "Make";
    public static final String VEHICLE_DETAILS_MODEL = "Model";
    public static final String VEHICLE_DETAILS_REGISTRATION = "Registration";
    public static final String VEHICLE_DETAILS_SIZE = "Size";
    public static final String VEHICLE_DETAILS_COLOUR = "Colour";
    public static final String VEHICLE_DETAILS_YEAR_OF_MANUFACTURE = "YearOfManufacture";
    /**
     * Stroke and text colour for a focused field without an error; resolved from resources in
     * onCreateView.
     */
    private int activeColour;
    /**
     * Stored values start as empty strings and are replaced only by non-null getters, so the
     * equals checks in processTextChange never compare against a null original; size and year hold
     * the String.valueOf form of their getters.
     */
    private String origMake = "";
    private String origModel = "";
    private String origReg = "";
    private String origSize = "";
    private String origColour = "";
    private String origYear = "";
    private MaterialCardView makeContainer;
    private EditText makeValue;
    private ImageView makeStatus;
    private MaterialCardView modelContainer;
    private EditText modelValue;
    private ImageView modelStatus;
    private MaterialCardView regContainer;
    private EditText regValue;
    private ImageView regStatus;
    private MaterialCardView sizeContainer;
    private EditText sizeValue;
    private ImageView sizeStatus;
    private MaterialCardView colourContainer;
    private EditText colourValue;
    private ImageView colourStatus;
    private MaterialCardView yearContainer;
    private EditText yearValue;
    private ImageView yearStatus;
    private FloatingActionButton confirm;
    /**
     * Ids of the outstanding refetch, licences lookup and update requests; each is set while its
     * request is running and reset to null once its response or result is handled.
     */
    private UUID uuidVehicleDetails;
    private UUID uuidVehicleDetailsLookup;
    private UUID uuidVehicleDetailsUpdate;
    private View rootView;
    /**
     * New values from pending updates, null when no update is pending for that field; all are
     * cleared at the start of every updateFields call.
     */
    private String pendingMake;
    private String pendingModel;
    private String pendingReg;
    private String pendingSize;
    private String pendingColour;
    private String pendingYear;
    /**
     * Rejection text of a pending update, kept only when that update is rejected and null
     * otherwise.
     */
    private String rejectionReasonMake;
    private String rejectionReasonModel;
    private String rejectionReasonReg;
    private String rejectionReasonSize;
    private String rejectionReasonColour;
    private String rejectionReasonYear;
    private View header;
    /**
     * Text colour of the make field as inflated, reused for every unfocused field without an
     * error.
     */
    private int defaultEditTextColour;
    private int errorColour;
    /**
     * One watcher is shared by every editable field; afterTextChanged finds the field by comparing
     * the Editable by reference with each field's current text, then passes that field's original,
     * pending and rejection values as they stand at that moment.
     */
    private final TextWatcher onValueEdited = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (s == makeValue.getText()) {
                processTextChange(ChangeType.MAKE, makeValue, origMake, pendingMake, rejectionReasonMake, makeStatus);
            } else if (s == modelValue.getText()) {
                processTextChange(ChangeType.MODEL, modelValue, origModel, pendingModel, rejectionReasonModel, modelStatus);
            } else if (s == regValue.getText()) {
                processTextChange(ChangeType.REG, regValue, origReg, pendingReg, rejectionReasonReg, regStatus);
            } else if (s == sizeValue.getText()) {
                processTextChange(ChangeType.SIZE, sizeValue, origSize, pendingSize, rejectionReasonSize, sizeStatus);
            } else if (s == colourValue.getText()) {
                processTextChange(ChangeType.COLOUR, colourValue, origColour, pendingColour, rejectionReasonColour, colourStatus);
            } else if (s == yearValue.getText()) {
                processTextChange(ChangeType.YEAR, yearValue, origYear, pendingYear, rejectionReasonYear, yearStatus);
            }
        }
    };
    /**
     * Holds at most one entry per ChangeType, in the order fields were first changed;
     * processTextChange enables confirm while it is non-empty.
     */
    private final ArrayList<VehicleDetailChange> changes = new ArrayList<>();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_vehicle_details, container, false);
        // Registered here and removed in onDestroy, so onStatusChanged can close this screen when
        // the vehicle status changes.
        StatusController.attach(this);
        rootView.findViewById(R.id.navigate_back).setOnClickListener(this);
        errorColour = ContextCompat.getColor(requireContext(), R.color.red);
        activeColour = ContextCompat.getColor(requireContext(), R.color.detail_text_highlighted);

        ((TextView) rootView.findViewById(R.id.call_sign_value)).setText(String.format("%s %s", getString(R.string.call_sign_colon), Configuration.driverDetails.getCallSign()));

        // Each original is read only when vehicle details and the getter's value exist, so a
        // missing value keeps the empty-string default; updateFields repeats this read.
        if (Configuration.vehicleDetails != null && Configuration.vehicleDetails.getMake() != null) {
            origMake = Configuration.vehicleDetails.getMake();
        }
        makeContainer = rootView.findViewById(R.id.make_card);
        makeValue = rootView.findViewById(R.id.make_value);
        // Read before any colour change is made, so it holds the layout's own text colour.
        defaultEditTextColour = makeValue.getCurrentTextColor();
        makeStatus = rootView.findViewById(R.id.make_status);
        // Status icons start hidden; updateFields or processTextChange shows them when a pending
        // update applies.
        makeStatus.setVisibility(View.GONE);

        if (Configuration.vehicleDetails != null && Configuration.vehicleDetails.getModel() != null) {
            origModel = Configuration.vehicleDetails.getModel();
        }
        modelContainer = rootView.findViewById(R.id.model_card);
        modelValue = rootView.findViewById(R.id.model_value);
        modelStatus = rootView.findViewById(R.id.model_status);
        modelStatus.setVisibility(View.GONE);

        if (Configuration.vehicleDetails != null && Configuration.vehicleDetails.getRegistration() != null) {
            origReg = Configuration.vehicleDetails.getRegistration();
        }
        regContainer = rootView.findViewById(R.id.reg_card);
        regValue = rootView.findViewById(R.id.reg_value);
        regStatus = rootView.findViewById(R.id.reg_status);
        regStatus.setVisibility(View.GONE);

        if (Configuration.vehicleDetails != null) {
            origSize = String.valueOf(Configuration.vehicleDetails.getSize());
        }
        sizeContainer = rootView.findViewById(R.id.size_card);
        sizeValue = rootView.findViewById(R.id.size_value);
        sizeStatus = rootView.findViewById(R.id.size_status);
        sizeStatus.setVisibility(View.GONE);

        if (Configuration.vehicleDetails != null && Configuration.vehicleDetails.getColour() != null) {
            origColour = Configuration.vehicleDetails.getColour();
        }
        colourContainer = rootView.findViewById(R.id.colour_card);
        colourValue = rootView.findViewById(R.id.colour_value);
        colourStatus = rootView.findViewById(R.id.colour_status);
        colourStatus.setVisibility(View.GONE);

        if (Configuration.vehicleDetails != null) {
            origYear = String.valueOf(Configuration.vehicleDetails.getYearOfManufacture());
        }
        yearContainer = rootView.findViewById(R.id.year_card);
        yearValue = rootView.findViewById(R.id.year_value);
        yearStatus = rootView.findViewById(R.id.year_status);
        yearStatus.setVisibility(View.GONE);

        this.confirm = rootView.findViewById(R.id.confirm);
        this.confirm.setOnClickListener(this);

        header = rootView.findViewById(R.id.header);

        // Runs before any TextWatcher is attached, so filling the fields here does not call
        // processTextChange or touch the changes list.
        updateFields();
        DriverSettings driverSettings = ApiConfiguration.getDriverSettings();
        // A field gets the focus, text and editor listeners only when its setting allows editing.
        // The last editable field in make, model, reg, size, colour order gets the Done action so
        // Done submits from there; for example, with only make and colour editable, colour gets
        // Done and make keeps the layout's action. Year's action is never set here.
        if (driverSettings.makeIsEditable) {
            makeValue.setEnabled(true);
            makeValue.setOnFocusChangeListener(this);
            makeValue.addTextChangedListener(onValueEdited);
            makeValue.setOnEditorActionListener(this);
            if (!driverSettings.modelIsEditable && !driverSettings.regIsEditable && !driverSettings.sizeIsEditable && !driverSettings.colourIsEditable && !driverSettings.yearOfManufactureIsEditable) {
                makeValue.setImeOptions(EditorInfo.IME_ACTION_DONE);
            }
        } else {
            // A disabled field has no watcher, so it never adds entries to changes.
            makeValue.setEnabled(false);
        }
        if (driverSettings.modelIsEditable) {
            modelValue.setEnabled(true);
            modelValue.setOnFocusChangeListener(this);
            modelValue.addTextChangedListener(onValueEdited);
            modelValue.setOnEditorActionListener(this);
            if (!driverSettings.regIsEditable && !driverSettings.sizeIsEditable && !driverSettings.colourIsEditable && !driverSettings.yearOfManufactureIsEditable) {
                modelValue.setImeOptions(EditorInfo.IME_ACTION_DONE);
            }
        } else {
            modelValue.setEnabled(false);
        }
        if (driverSettings.regIsEditable) {
            regValue.setEnabled(true);
            regValue.setOnFocusChangeListener(this);
            regValue.addTextChangedListener(onValueEdited);
            regValue.setOnEditorActionListener(this);
            if (!driverSettings.sizeIsEditable && !driverSettings.colourIsEditable && !driverSettings.yearOfManufactureIsEditable) {
                regValue.setImeOptions(EditorInfo.IME_ACTION_DONE);
            }
        } else {
            regValue.setEnabled(false);
        }
        if (driverSettings.sizeIsEditable) {
            sizeValue.setEnabled(true);
            sizeValue.setOnFocusChangeListener(this);
            sizeValue.addTextChangedListener(onValueEdited);
            sizeValue.setOnEditorActionListener(this);
            if (!driverSettings.colourIsEditable && !driverSettings.yearOfManufactureIsEditable) {
                sizeValue.setImeOptions(EditorInfo.IME_ACTION_DONE);
            }
        } else {
            sizeValue.setEnabled(false);
        }
        if (driverSettings.colourIsEditable) {
            colourValue.setEnabled(true);
            colourValue.setOnFocusChangeListener(this);
            colourValue.addTextChangedListener(onValueEdited);
            colourValue.setOnEditorActionListener(this);
            if (!driverSettings.yearOfManufactureIsEditable) {
                colourValue.setImeOptions(EditorInfo.IME_ACTION_DONE);
            }
        } else {
            colourValue.setEnabled(false);
        }
        if (driverSettings.yearOfManufactureIsEditable) {
            yearValue.setEnabled(true);
            yearValue.setOnFocusChangeListener(this);
            yearValue.addTextChangedListener(onValueEdited);
            yearValue.setOnEditorActionListener(this);
        } else {
            yearValue.setEnabled(false);
        }

        header = rootView.findViewById(R.id.header);
        // Observers are set up after the fields exist, because their callbacks call updateFields.
        setUpObserver();
        return rootView;
    }

    /**
     * Both observers use the view lifecycle owner, so they stop with this view. Success and error
     * both stop the lookup's loading indicator, clear its id and refresh the fields; only success
     * also asks MainActivity to process the vehicle details status.
     */
    private void setUpObserver() {
        LicencesController.INSTANCE.getVehicleLicencesSuccess().observe(getViewLifecycleOwner(), unit -> {
            // A null value carries no result, so nothing is stopped or refreshed.
            if (unit == null) {
                return;
            }

            getBaseActivity().stopLoading(uuidVehicleDetailsLookup);
            uuidVehicleDetailsLookup = null;
            updateFields();
            ((MainActivity) getActivity()).processVehicleDetailsStatus();
        });

        LicencesController.INSTANCE.getVehicleLicencesError().observe(getViewLifecycleOwner(), failed -> {
            // failed is a nullable Boolean, so the null check must come before it is unboxed in
            // the condition.
            if (failed != null && failed) {
                getBaseActivity().stopLoading(uuidVehicleDetailsLookup);
                uuidVehicleDetailsLookup = null;
                updateFields();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // Paired with the remove in onPause, so responses are handled only while this screen is in
        // front.
        WebAPIConnection.attach(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        WebAPIConnection.remove(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        StatusController.remove(this);
    }

    /**
     * Rebuilds the text and status of every field from Configuration.vehicleDetails. Pending
     * values and reasons are cleared first, so a pending update that is no longer listed stops
     * showing. Originals keep their previous values when a getter returns null. If two pending
     * updates name the same field, the later one wins.
     */
    private void updateFields() {
        pendingMake = pendingModel = pendingReg = pendingSize = pendingColour = pendingYear = null;
        rejectionReasonMake = rejectionReasonModel = rejectionReasonReg = null;
        rejectionReasonSize = rejectionReasonColour = rejectionReasonYear = null;
        if (Configuration.vehicleDetails != null) {
            if (Configuration.vehicleDetails.getMake() != null) {
                origMake = Configuration.vehicleDetails.getMake();
            }
            if (Configuration.vehicleDetails.getModel() != null) {
                origModel = Configuration.vehicleDetails.getModel();
            }
            if (Configuration.vehicleDetails.getRegistration() != null) {
                origReg = Configuration.vehicleDetails.getRegistration();
            }
            origSize = String.valueOf(Configuration.vehicleDetails.getSize());
            if (Configuration.vehicleDetails.getColour() != null) {
                origColour = Configuration.vehicleDetails.getColour();
            }
            origYear = String.valueOf(Configuration.vehicleDetails.getYearOfManufacture());
        }
        PendingDetailUpdate[] pendingUpdates = null;
        if (Configuration.vehicleDetails != null) {
            pendingUpdates = Configuration.vehicleDetails.getPendingUpdates();
        }
        if (pendingUpdates != null) {
            for (PendingDetailUpdate pendingUpdate : pendingUpdates) {
                String newValue = pendingUpdate.getNewValue();
                // The reason is kept only for rejected updates, so a pending update that is not
                // rejected never shows error text.
                String rejectionReason = pendingUpdate.isRejected() ? pendingUpdate.getRejectionReason() : null;
                EditText valueTextView = null;
                ImageView statusImageView = null;
                // The switch is on the field name string; a name matching no case leaves both
                // views null, so the check below skips that update.
                switch (pendingUpdate.getUpdatedField()) {
                    case VEHICLE_DETAILS_MAKE -> {
                        valueTextView = makeValue;
                        statusImageView = makeStatus;
                        pendingMake = newValue;
                        rejectionReasonMake = rejectionReason;
                    }
                    case VEHICLE_DETAILS_MODEL -> {
                        valueTextView = modelValue;
                        statusImageView = modelStatus;
                        pendingModel = newValue;
                        rejectionReasonModel = rejectionReason;
                    }
                    case VEHICLE_DETAILS_REGISTRATION -> {
                        valueTextView = regValue;
                        statusImageView = regStatus;
                        pendingReg = newValue;
                        rejectionReasonReg = rejectionReason;
                    }
                    case VEHICLE_DETAILS_SIZE -> {
                        valueTextView = sizeValue;
                        statusImageView = sizeStatus;
                        pendingSize = newValue;
                        rejectionReasonSize = rejectionReason;
                    }
                    case VEHICLE_DETAILS_COLOUR -> {
                        valueTextView = colourValue;
                        statusImageView = colourStatus;
                        pendingColour = newValue;
                        rejectionReasonColour = rejectionReason;
                    }
                    case VEHICLE_DETAILS_YEAR_OF_MANUFACTURE -> {
                        valueTextView = yearValue;
                        statusImageView = yearStatus;
                        pendingYear = newValue;
                        rejectionReasonYear = rejectionReason;
                    }
                }
                if (valueTextView != null && statusImageView != null) {
                    handleFieldStatus(pendingUpdate.isRejected(), rejectionReason, valueTextView, statusImageView);
                }
            }
        }
        // Each field shows its pending value if there is one, otherwise the original. Once the
        // watchers are attached, these setText calls also fire onValueEdited; the text then equals
        // the pending or original value, so processTextChange drops that field's entry from
        // changes. onFocusChange then recolours the field for the error state set above.
        makeValue.setText(pendingMake == null ? origMake : pendingMake);
        onFocusChange(makeValue, makeValue.hasFocus());
        modelValue.setText(pendingModel == null ? origModel : pendingModel);
        onFocusChange(modelValue, modelValue.hasFocus());
        regValue.setText(pendingReg == null ? origReg : pendingReg);
        onFocusChange(regValue, regValue.hasFocus());
        sizeValue.setText(pendingSize == null ? origSize : pendingSize);
        onFocusChange(sizeValue, sizeValue.hasFocus());
        colourValue.setText(pendingColour == null ? origColour : pendingColour);
        onFocusChange(colourValue, colourValue.hasFocus());
        yearValue.setText(pendingYear == null ? origYear : pendingYear);
        onFocusChange(yearValue, yearValue.hasFocus());
        // Confirm ends disabled after every refresh, even after the watcher calls above have set
        // it.
        setConfirmState(false);
    }

    /**
     * Not rejected: the error is cleared and the status icon shown. Rejected: the reason becomes
     * the field's error with the circle_rejected drawable as its icon, and the status icon is
     * hidden. setBounds comes first because setError with a Drawable draws it using bounds that
     * are already set.
     */
    private void handleFieldStatus(boolean isRejected, String rejectionReason, EditText valueTextView, View statusImageView) {
        if (!isRejected) {
            valueTextView.setError(null);
            statusImageView.setVisibility(View.VISIBLE);
        } else {
            Drawable icon = ContextCompat.getDrawable(getContext(), R.drawable.circle_rejected);
            icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
            valueTextView.setError(rejectionReason, icon);
            statusImageView.setVisibility(View.GONE);
        }
    }

    @Override
    public View getRootView() {
        return rootView;
    }

    /**
     * Called by the framework on focus changes and directly by updateFields and processTextChange
     * to recolour a field after its error state changes; views other than the six fields are
     * ignored.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (v == makeValue) {
            focusView(hasFocus, makeContainer, makeValue);
        } else if (v == modelValue) {
            focusView(hasFocus, modelContainer, modelValue);
        } else if (v == regValue) {
            focusView(hasFocus, regContainer, regValue);
        } else if (v == sizeValue) {
            focusView(hasFocus, sizeContainer, sizeValue);
        } else if (v == colourValue) {
            focusView(hasFocus, colourContainer, colourValue);
        } else if (v == yearValue) {
            focusView(hasFocus, yearContainer, yearValue);
        }
    }

    /**
     * An error overrides focus: a field with an error gets errorColour for stroke and text whether
     * focused or not. Otherwise focus gives the active colour, and losing focus gives a
     * transparent stroke and the default text colour.
     */
    private void focusView(boolean hasFocus, MaterialCardView container, EditText field) {
        if (field.getError() == null) {
            if (hasFocus) {
                container.setStrokeColor(activeColour);
                field.setTextColor(activeColour);
            } else {
                container.setStrokeColor(Color.TRANSPARENT);
                field.setTextColor(defaultEditTextColour);
            }
        } else {
            container.setStrokeColor(errorColour);
            field.setTextColor(errorColour);
        }
        container.requestLayout();
    }

    // Records the edit as a change unless it matches the original or the pending value
    private void processTextChange(@NonNull ChangeType changeType, EditText valueTextView, String origValue, String pendingValue, String rejectionReason, View statusImageView) {
        String newValue = valueTextView.getText().toString();
        // Matching either stored value leaves nothing to send for this field. Example with
        // original "Ford" and pending "Fiat": typing "Fiat" restores the pending status, typing
        // "Ford" clears both error and icon, and typing "Opel" records a change. A pending value
        // of null matches nothing.
        if (newValue.equals(origValue) || newValue.equals(pendingValue)) {
            if (newValue.equals(pendingValue)) {
                // A rejection with an empty reason counts as not rejected here, so the status icon
                // shows instead of an error.
                handleFieldStatus(rejectionReason != null && !rejectionReason.isEmpty(), rejectionReason, valueTextView, statusImageView);
            } else {
                valueTextView.setError(null);
                statusImageView.setVisibility(View.GONE);
            }
            // The loop breaks right after removing, so the for-each iterator never advances past
            // the change and no ConcurrentModificationException is thrown.
            for (VehicleDetailChange vdc : changes) {
                if (vdc.getType() == changeType) {
                    changes.remove(vdc);
                    break;
                }
            }
        } else {
            // An edited value no longer matches the pending update, so its error and status icon
            // no longer apply.
            valueTextView.setError(null);
            statusImageView.setVisibility(View.GONE);
            boolean found = false;
            // An existing entry for this type is updated in place, so each ChangeType appears at
            // most once.
            for (VehicleDetailChange vdc : changes) {
                if (vdc.getType() == changeType) {
                    vdc.setValue(newValue);
                    found = true;
                    break;
                }
            }
            if (!found) {
                changes.add(new VehicleDetailChange(changeType, newValue));
            }
        }
        // Recolours the field because its error may have just been set or cleared.
        onFocusChange(valueTextView, valueTextView.hasFocus());
        setConfirmState(changes.size() > 0);
    }

    /**
     * A disabled confirm button stays visible, dimmed to 0.6 alpha.
     */
    private void setConfirmState(boolean enabled) {
        if (enabled) {
            confirm.setEnabled(true);
            confirm.setAlpha(1f);
        } else {
            confirm.setEnabled(false);
            confirm.setAlpha(0.6f);
        }
    }

    /**
     * Only editable fields have this listener, so only they reach here.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, @Nullable KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            // This submits only when there are changes to send. Otherwise it returns false so the
            // default editor handling runs.
            if (confirm.isEnabled()) {
                sendChanges();
                return true;
            }
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        // The back button closes the soft keyboard before MainActivity removes this fragment.
        int id = v.getId();
        if (id == R.id.navigate_back) {
            UtilMethods.closeSoftKeyboard(getActivity());
            ((MainActivity) requireActivity()).removeFragment(NavigationViewModel.FragmentDetail.VEHICLE_PROFILE_DETAILS_DETAIL);
        } else if (id == R.id.confirm) {
            sendChanges();
        }
    }

    /**
     * Stops the loading indicator of any update still tracked before sending, so only the newest
     * update id is tracked. The changes are sent as a new array and the list is not cleared here;
     * entries drop out only as the refreshed fields fire the watcher.
     */
    private void sendChanges() {
        getBaseActivity().stopLoading(uuidVehicleDetailsUpdate);
        uuidVehicleDetailsUpdate = WebAPIConnection.sendVehicleSpecUpdateRequest(changes.toArray(new VehicleDetailChange[0]));
        getBaseActivity().startLoading(uuidVehicleDetailsUpdate);
    }

    /**
     * Handles the first two steps of the submit chain and returns true when the response matches
     * one of this fragment's ids. A successful update refetches the current vehicle's details; a
     * successful refetch starts the licences lookup, whose result arrives through the observers in
     * setUpObserver. On failure with isRetry, the id from retryDialog replaces the old one so the
     * retried response still matches; otherwise the id stays null and the chain stops.
     */
    @Override
    public boolean doAfter(@NonNull WebAPIConnection.ResponseObject response) {
        if (UtilMethods.isMessage(uuidVehicleDetailsUpdate, response)) {
            getBaseActivity().stopLoading(uuidVehicleDetailsUpdate);
            uuidVehicleDetailsUpdate = null;
            if (response.isSuccess()) {
                // getId().intValue() needs both vehicleDetails and its id to be non-null at this
                // point.
                uuidVehicleDetails = WebAPIConnection.getVehicleDetails(true, Configuration.vehicleDetails.getId().intValue(), null);
                getBaseActivity().startLoading(uuidVehicleDetails);
            } else {
                if (response.isRetry()) {
                    uuidVehicleDetailsUpdate = getBaseActivity().retryDialog(response);
                    getBaseActivity().startLoading(uuidVehicleDetailsUpdate);
                }
            }
            return true;
        }
        if (UtilMethods.isMessage(uuidVehicleDetails, response)) {
            getBaseActivity().stopLoading(uuidVehicleDetails);
            uuidVehicleDetails = null;
            if (response.isSuccess()) {
                uuidVehicleDetailsLookup = LicencesController.INSTANCE.getVehicleLicencesList();
                getBaseActivity().startLoading(uuidVehicleDetailsLookup);
            } else {
                if (response.isRetry()) {
                    uuidVehicleDetails = getBaseActivity().retryDialog(response);
                    getBaseActivity().startLoading(uuidVehicleDetails);
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public void onMeterVisible(int left, int top, int right, int bottom) {
        // Applies the four given values as the header's padding.
        header.setPadding(left, top, right, bottom);
    }

    /**
     * Closes this screen when there is no status, the status has no vehicle callsign, or vehicle
     * details are null.
     */
    @Override
    public void onStatusChanged() {
        RalvirexStatus status = StatusController.getStatus();
        if (status == null || status.VehicleCallsign == null || status.VehicleCallsign.isEmpty() || Configuration.vehicleDetails == null) {
            ((MainActivity) requireActivity()).removeFragment(NavigationViewModel.FragmentDetail.VEHICLE_PROFILE_DETAILS_DETAIL);
        }
    }

    /**
     * Returning false leaves back handling to the caller.
     */
    @Override
    public boolean onBackPressed() {
        return false;
    }
}

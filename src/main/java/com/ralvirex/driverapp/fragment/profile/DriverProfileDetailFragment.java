/*
 * Shows the driver's stored personal details (names, date of birth, mobile number and postal
 * address) as cards. Where a field has an update awaiting approval, it shows that value with a
 * status icon, or the rejection reason as an error, and it sends the driver's edits as one update
 * request. Original and pending values come from the shared Configuration.driverDetails, and
 * updateFields rebuilds both them and the screen from it. A single text watcher compares each edit
 * with those values and maintains the changes list, which alone decides whether confirm is
 * enabled. Submitting runs three requests in a chain, each tracked by a UUID: the update, then a
 * driver details fetch, then a licence lookup whose result arrives through LicencesController's
 * LiveData and reloads the fields again.
 */
package com.ralvirex.driverapp.fragment.profile;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.ralvirex.driverapp.MainActivity;
import com.ralvirex.driverapp.MainApplication;
import com.ralvirex.driverapp.R;
import com.ralvirex.driverapp.businesslogic.base.utils.ApiConfiguration;
import com.ralvirex.driverapp.businesslogic.base.utils.DriverSettings;
import com.ralvirex.driverapp.controllers.LicencesController;
import com.ralvirex.driverapp.data.DriverDetailChange;
import com.ralvirex.driverapp.data.PendingDetailUpdate;
import com.ralvirex.driverapp.fragment.BaseFragment;
import com.ralvirex.driverapp.interfaces.OnBackPressedListener;
import com.ralvirex.driverapp.interrupt.ChangePasswordInterrupt;
import com.ralvirex.driverapp.interrupt.ChangeUsernameInterrupt;
import com.ralvirex.driverapp.interrupt.CreateUsernameInterrupt;
import com.ralvirex.driverapp.interrupt.ResetPasswordInterrupt;
import com.ralvirex.driverapp.services.WebAPIConnection;
import com.ralvirex.driverapp.util.Configuration;
import com.ralvirex.driverapp.util.UtilMethods;
import com.ralvirex.driverapp.viewmodel.NavigationViewModel;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/**
 * One instance serves as the focus, click, editor-action and command listener for every field;
 * each callback finds its field by comparing the view reference against the stored field
 * references.
 */
public class DriverProfileDetailFragment extends BaseFragment implements OnBackPressedListener, View.OnFocusChangeListener, View.OnClickListener, TextView.OnEditorActionListener, WebAPIConnection.CommandListener {
    /**
     * Keys that updateFields matches against each pending update's updated-field name; a pending
     * update whose name matches none of the cases in its switch changes nothing on screen.
     */
    public static final String DRIVER_DETAILS_FORENAME = "Forename";
    public static final String DRIVER_DETAILS_SURNAME = "Surname";
    public static final String DRIVER_DETAILS_DOB = "DateOfBirth";
    public static final String DRIVER_DETAILS_MOBILE = "Mobile";
    public static final String DRIVER_DETAILS_EMAIL = "EmailAddresses";
    public static final String DRIVER_DETAILS_ADDRESS_ONE = "PostalAddress.AddressLine1";
    public static final String DRIVER_DETAILS_ADDRESS_TWO = "PostalAddress.AddressLine2";
    public static final String DRIVER_DETAILS_TOWN = "PostalAddress.Town";
    public static final String DRIVER_DETAILS_REGION = "PostalAddress.Region";
    public static final String DRIVER_DETAILS_POSTCODE = "PostalAddress.Postcode";

    private View rootView;
    private View header;
    private MaterialCardView firstNameContainer;
    private EditText firstNameValue;
    private ImageView firstNameStatus;
    /**
     * For each field, orig holds the value last read from Configuration.driverDetails, pending the
     * value of a pending update (null when there is none), and rejectionReason the reason when
     * that update was rejected; the same trio repeats for every field below.
     */
    private String origFirstName;
    private String pendingFirstName;
    private String rejectionReasonFirstName;
    private MaterialCardView secondNameContainer;
    private EditText secondNameValue;
    private ImageView secondNameStatus;
    private String origSecondName;
    private String pendingSecondName;
    private String rejectionReasonSecondName;
    private MaterialCardView dateOfBirthContainer;
    private EditText dateOfBirthValue;
    private ImageView dateOfBirthStatus;
    private String origDob;
    private String pendingDob;
    private String rejectionReasonDob;
    private MaterialCardView mobileNoContainer;
    private EditText mobileNoValue;
    private ImageView mobileNoStatus;
    private String origMobileNo;
    private String pendingMobileNo;
    private String rejectionReasonMobileNo;
    private MaterialCardView addressLine1Container;
    private EditText addressLine1Value;
    private ImageView addressLine1Status;
    private String origAddressLine1;
    private String pendingAddressLine1;
    private String rejectionReasonAddressLine1;
    private MaterialCardView addressLine2Container;
    private EditText addressLine2Value;
    private ImageView addressLine2Status;
    private String origAddressLine2;
    private String pendingAddressLine2;
    private String rejectionReasonAddressLine2;
    private MaterialCardView addressTownContainer;
    private EditText addressTownValue;
    private ImageView addressTownStatus;
    private String origAddressTown;
    private String pendingAddressTown;
    private String rejectionReasonAddressTown;
    private MaterialCardView addressRegionContainer;
    private EditText addressRegionValue;
    private ImageView addressRegionStatus;
    private String origAddressRegion;
    private String pendingAddressRegion;
    private String rejectionReasonAddressRegion;
    private MaterialCardView addressPostcodeContainer;
    private EditText addressPostcodeValue;
    private ImageView addressPostcodeStatus;
    private String origAddressPostcode;
    private String pendingAddressPostcode;
    private String rejectionReasonAddressPostcode;
    /**
     * Enabled only while changes holds at least one entry, through setConfirmState.
     */
    private FloatingActionButton confirm;

    /**
     * Colours used by focusView: defaultEditTextColour is read from the first-name field in
     * onCreateView before any recolouring happens, while errorColour and activeColour come from
     * resources.
     */
    private int defaultEditTextColour;
    private int errorColour;
    private int activeColour;

    /**
     * Holds the last date picked in the dialog, set at local midnight.
     */
    Calendar calendarDob;
    /**
     * One picker instance is reused for every open, which is why showTimeCalendar checks isAdded
     * before showing it again.
     */
    private final DatePickerDialog dobDatePicker = new DatePickerDialog();
    /**
     * Builds the chosen date and writes it to the date-of-birth field, so the change then flows
     * through onValueEdited exactly like typed input on the other fields.
     */
    private final DatePickerDialog.OnDateSetListener dobDateSet = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePickerDialog dialog, int year, int monthOfYear, int dayOfMonth) {
            // clear wipes the current time that getInstance fills in, so hour, minute and second
            // are zero and only the picked date remains; monthOfYear is passed straight to
            // Calendar.MONTH, which counts January as 0.
            calendarDob = Calendar.getInstance();
            calendarDob.clear();
            calendarDob.set(Calendar.YEAR, year);
            calendarDob.set(Calendar.MONTH, monthOfYear);
            calendarDob.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            // This uses the same long format as getDateOfBirthString and formatDateOfBirth, so
            // picking the date already shown yields identical text and the watcher records no
            // change.
            dateOfBirthValue.setText(DateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault()).format(calendarDob.getTime()));
        }
    };

    /**
     * One watcher serves every editable field. afterTextChanged identifies the source by comparing
     * the Editable instance with each field's getText, then passes that field's original, pending
     * and rejection values to processTextChange.
     */
    private final TextWatcher onValueEdited = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            if(editable == firstNameValue.getText()){
                processTextChange(DriverDetailChange.ChangeType.FIRST_NAME, firstNameValue, origFirstName, pendingFirstName, rejectionReasonFirstName, firstNameStatus);
            } else if(editable == secondNameValue.getText()){
                processTextChange(DriverDetailChange.ChangeType.SECOND_NAME, secondNameValue, origSecondName, pendingSecondName, rejectionReasonSecondName, secondNameStatus);
            } else if(editable == mobileNoValue.getText()){
                processTextChange(DriverDetailChange.ChangeType.MOBILE, mobileNoValue, origMobileNo, pendingMobileNo, rejectionReasonMobileNo, mobileNoStatus);
            } else if(editable == addressLine1Value.getText()){
                processTextChange(DriverDetailChange.ChangeType.ADDRESS_LINE_1, addressLine1Value, origAddressLine1, pendingAddressLine1, rejectionReasonAddressLine1, addressLine1Status);
            } else if(editable == addressLine2Value.getText()){
                processTextChange(DriverDetailChange.ChangeType.ADDRESS_LINE_2, addressLine2Value, origAddressLine2, pendingAddressLine2, rejectionReasonAddressLine2, addressLine2Status);
            } else if(editable == addressTownValue.getText()){
                processTextChange(DriverDetailChange.ChangeType.ADDRESS_TOWN, addressTownValue, origAddressTown, pendingAddressTown, rejectionReasonAddressTown, addressTownStatus);
            } else if(editable == addressRegionValue.getText()){
                processTextChange(DriverDetailChange.ChangeType.ADDRESS_REGION, addressRegionValue, origAddressRegion, pendingAddressRegion, rejectionReasonAddressRegion, addressRegionStatus);
            } else if(editable == addressPostcodeValue.getText()){
                processTextChange(DriverDetailChange.ChangeType.ADDRESS_POSTCODE, addressPostcodeValue, origAddressPostcode, pendingAddressPostcode, rejectionReasonAddressPostcode, addressPostcodeStatus);
            } else if(editable == dateOfBirthValue.getText()){
                // Stored dates use the raw server pattern while the field shows a long local date,
                // so both reference values are formatted before comparing; a value that fails to
                // parse is compared unchanged, and a null pending date stays null.
                processTextChange(DriverDetailChange.ChangeType.DATE_OF_BIRTH, dateOfBirthValue, formatDateOfBirth(origDob), formatDateOfBirth(pendingDob), rejectionReasonDob, dateOfBirthStatus);
            }
        }
    };

    /**
     * Guards against starting a second submission. It is set by the confirm button or the GO
     * action and cleared when the update or details response arrives, or when the licence lookup
     * reports.
     */
    private boolean isSubmitting;
    /**
     * Holds at most one entry per ChangeType, because processTextChange updates an existing entry
     * of a type instead of adding another.
     */
    private final ArrayList<DriverDetailChange> changes = new ArrayList<>();
    /**
     * Ids of the three chained requests: details fetch, update, and licence lookup. Each is
     * non-null while its request is in flight and is used both to match responses and to stop the
     * matching loading indicator.
     */
    private UUID uuidDriverDetails;
    private UUID uuidDriverDetailsUpdate;
    private UUID uuidDriverDetailsLookup;

    /**
     * Reads the original values, wires each card, picks the account button labels and fills the
     * fields through updateFields. Only after that does it use DriverSettings to enable editable
     * fields and attach their listeners.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_driver_details, container, false);

        rootView.findViewById(R.id.navigate_back).setOnClickListener(this);
        header = rootView.findViewById(R.id.header);

        errorColour = ContextCompat.getColor(requireContext(), R.color.red);
        activeColour = ContextCompat.getColor(requireContext(), R.color.detail_text_highlighted);

        ((TextView) rootView.findViewById(R.id.call_sign_value)).setText(String.format("%s %s",
                getString(R.string.call_sign_colon), Configuration.driverDetails.getCallSign()));

        origFirstName = Configuration.driverDetails.getForename();
        firstNameContainer = rootView.findViewById(R.id.first_name_card);
        firstNameValue = rootView.findViewById(R.id.first_name_value);
        defaultEditTextColour = firstNameValue.getCurrentTextColor();
        firstNameStatus = rootView.findViewById(R.id.first_name_status);
        firstNameStatus.setVisibility(View.GONE);

        origSecondName = Configuration.driverDetails.getSurname();
        secondNameContainer = rootView.findViewById(R.id.second_name_card);
        secondNameValue = rootView.findViewById(R.id.second_name_value);
        secondNameStatus = rootView.findViewById(R.id.second_name_status);
        secondNameStatus.setVisibility(View.GONE);

        dateOfBirthContainer = rootView.findViewById(R.id.dob_card);
        origDob = Configuration.driverDetails.getDateOfBirth();
        dateOfBirthValue = rootView.findViewById(R.id.dob_value);
        // The date of birth cannot be typed into: the field is not focusable, has no input type,
        // and a click opens the date picker instead.
        dateOfBirthValue.setClickable(true);
        dateOfBirthValue.setFocusable(false);
        dateOfBirthValue.setInputType(InputType.TYPE_NULL);
        dateOfBirthValue.setOnClickListener(v -> showTimeCalendar());
        dateOfBirthStatus = rootView.findViewById(R.id.dob_status);
        dateOfBirthStatus.setVisibility(View.GONE);

        origMobileNo = Configuration.driverDetails.getMobileNumber();
        mobileNoContainer = rootView.findViewById(R.id.mobile_no_card);
        mobileNoValue = rootView.findViewById(R.id.mobile_no_value);
        mobileNoStatus = rootView.findViewById(R.id.mobile_no_status);
        mobileNoStatus.setVisibility(View.GONE);

        origAddressLine1 = Configuration.driverDetails.getAddressLine1();
        addressLine1Container = rootView.findViewById(R.id.address_line_1_card);
        addressLine1Value = rootView.findViewById(R.id.address_line_1_value);
        addressLine1Status = rootView.findViewById(R.id.address_line_1_status);
        addressLine1Status.setVisibility(View.GONE);

        origAddressLine2 = Configuration.driverDetails.getAddressLine2();
        addressLine2Container = rootView.findViewById(R.id.address_line_2_card);
        addressLine2Value = rootView.findViewById(R.id.address_line_2_value);
        addressLine2Status = rootView.findViewById(R.id.address_line_2_status);
        addressLine2Status.setVisibility(View.GONE);

        origAddressTown = Configuration.driverDetails.getAddressTown();
        addressTownContainer = rootView.findViewById(R.id.address_town_card);
        addressTownValue = rootView.findViewById(R.id.address_town_value);
        addressTownStatus = rootView.findViewById(R.id.address_town_status);
        addressTownStatus.setVisibility(View.GONE);

        origAddressRegion = Configuration.driverDetails.getAddressRegion();
        addressRegionContainer = rootView.findViewById(R.id.address_region_card);
        addressRegionValue = rootView.findViewById(R.id.address_region_value);
        addressRegionStatus = rootView.findViewById(R.id.address_region_status);
        addressRegionStatus.setVisibility(View.GONE);

        origAddressPostcode = Configuration.driverDetails.getAddressPostcode();
        addressPostcodeContainer = rootView.findViewById(R.id.address_postcode_card);
        addressPostcodeValue = rootView.findViewById(R.id.address_postcode_value);
        addressPostcodeStatus = rootView.findViewById(R.id.address_postcode_status);
        addressPostcodeStatus.setVisibility(View.GONE);

        rootView.findViewById(R.id.configure_username).setOnClickListener(this);
        TextView configureUsername = rootView.findViewById(R.id.configure_username_text);
        rootView.findViewById(R.id.configure_password).setOnClickListener(this);
        TextView configurePassword = rootView.findViewById(R.id.configure_password_text);

        // Labels are chosen in this order. An existing account offers change account and change
        // password. With authorisations off or activation codes on, both buttons are hidden. A
        // driver without authorisation gets only the new-account option. Otherwise the labels are
        // change account and reset. onClick branches on the same flags.
        if (ApiConfiguration.accountID != null) {
            configureUsername.setText(R.string.profile_change_account);
            configurePassword.setText(R.string.profile_change_password);
        } else if (!Configuration.authorisationsEnabled || Configuration.activationCodeEnabled) {
            configureUsername.setVisibility(View.GONE);
            configurePassword.setVisibility(View.GONE);
        } else if(!Configuration.driverHasAuthorisation){
            configureUsername.setText(R.string.profile_new_account);
            configurePassword.setVisibility(View.GONE);
        } else {
            configureUsername.setText(R.string.profile_change_account);
            configurePassword.setText(R.string.profile_reset_account);
        }

        confirm = rootView.findViewById(R.id.confirm);
        confirm.setOnClickListener(this);

        // This runs before any text watcher is attached, so filling the fields here adds nothing
        // to changes.
        updateFields();

        DriverSettings settings = ApiConfiguration.getDriverSettings();
        // Each editable field gets focus, text and editor-action listeners; a read-only field is
        // disabled and gets none, so it can never enter changes.
        if (settings.forenameIsEditable) {
            firstNameValue.setEnabled(true);
            firstNameValue.setOnFocusChangeListener(this);
            firstNameValue.addTextChangedListener(onValueEdited);
            firstNameValue.setOnEditorActionListener(this);

            // A field takes the GO keyboard action when every flag listed after it is read-only,
            // which lets the last editable field submit through onEditorAction. Example: with only
            // forename and surname editable, surname gets GO and forename keeps the action its
            // layout gives it.
            if (!settings.surnameIsEditable
                    && !settings.emailAddressesIsEditable
                    && !settings.mobileNumberIsEditable
                    && !settings.addressLine1IsEditable
                    && !settings.addressLine2IsEditable
                    && !settings.addressTownIsEditable
                    && !settings.addressRegionIsEditable
                    && !settings.addressPostcodeIsEditable
                    && !settings.dateOfBirthIsEditable) {
                firstNameValue.setImeOptions(EditorInfo.IME_ACTION_GO);
            }
        } else {
            firstNameValue.setEnabled(false);
        }
        if (settings.surnameIsEditable) {
            secondNameValue.setEnabled(true);
            secondNameValue.setOnFocusChangeListener(this);
            secondNameValue.addTextChangedListener(onValueEdited);
            secondNameValue.setOnEditorActionListener(this);

            if (!settings.emailAddressesIsEditable
                    && !settings.mobileNumberIsEditable
                    && !settings.addressLine1IsEditable
                    && !settings.addressLine2IsEditable
                    && !settings.addressTownIsEditable
                    && !settings.addressRegionIsEditable
                    && !settings.addressPostcodeIsEditable
                    && !settings.dateOfBirthIsEditable) {
                secondNameValue.setImeOptions(EditorInfo.IME_ACTION_GO);
            }
        } else {
            secondNameValue.setEnabled(false);
        }
        // Date of birth checks only the address and mobile flags, so it gets GO when those are all
        // read-only, even if a name field is editable.
        if (settings.dateOfBirthIsEditable) {
            dateOfBirthValue.setEnabled(true);
            dateOfBirthValue.setOnFocusChangeListener(this);
            dateOfBirthValue.addTextChangedListener(onValueEdited);
            dateOfBirthValue.setOnEditorActionListener(this);

            if (!settings.addressLine1IsEditable
                    && !settings.addressLine2IsEditable
                    && !settings.addressTownIsEditable
                    && !settings.addressRegionIsEditable
                    && !settings.addressPostcodeIsEditable
                    && !settings.mobileNumberIsEditable) {
                dateOfBirthValue.setImeOptions(EditorInfo.IME_ACTION_GO);
            }
        } else {
            dateOfBirthValue.setEnabled(false);
        }
        if (settings.mobileNumberIsEditable) {
            mobileNoValue.setEnabled(true);
            mobileNoValue.setOnFocusChangeListener(this);
            mobileNoValue.addTextChangedListener(onValueEdited);
            mobileNoValue.setOnEditorActionListener(this);

            if (!settings.addressLine1IsEditable
                    && !settings.addressLine2IsEditable
                    && !settings.addressTownIsEditable
                    && !settings.addressRegionIsEditable
                    && !settings.addressPostcodeIsEditable) {
                mobileNoValue.setImeOptions(EditorInfo.IME_ACTION_GO);
            }
        } else {
            mobileNoValue.setEnabled(false);
        }
        if (settings.addressLine1IsEditable) {
            addressLine1Value.setEnabled(true);
            addressLine1Value.setOnFocusChangeListener(this);
            addressLine1Value.addTextChangedListener(onValueEdited);
            addressLine1Value.setOnEditorActionListener(this);

            if (!settings.addressLine2IsEditable
                    && !settings.addressTownIsEditable
                    && !settings.addressRegionIsEditable
                    && !settings.addressPostcodeIsEditable) {
                addressLine1Value.setImeOptions(EditorInfo.IME_ACTION_GO);
            }
        } else {
            addressLine1Value.setEnabled(false);
        }
        if (settings.addressLine2IsEditable) {
            addressLine2Value.setEnabled(true);
            addressLine2Value.setOnFocusChangeListener(this);
            addressLine2Value.addTextChangedListener(onValueEdited);
            addressLine2Value.setOnEditorActionListener(this);

            if (!settings.addressTownIsEditable
                    && !settings.addressRegionIsEditable
                    && !settings.addressPostcodeIsEditable) {
                addressLine2Value.setImeOptions(EditorInfo.IME_ACTION_GO);
            }
        } else {
            addressLine2Value.setEnabled(false);
        }
        if (settings.addressTownIsEditable) {
            addressTownValue.setEnabled(true);
            addressTownValue.setOnFocusChangeListener(this);
            addressTownValue.addTextChangedListener(onValueEdited);
            addressTownValue.setOnEditorActionListener(this);

            if (!settings.addressRegionIsEditable
                    && !settings.addressPostcodeIsEditable) {
                addressTownValue.setImeOptions(EditorInfo.IME_ACTION_GO);
            }
        } else {
            addressTownValue.setEnabled(false);
        }
        if (settings.addressRegionIsEditable) {
            addressRegionValue.setEnabled(true);
            addressRegionValue.setOnFocusChangeListener(this);
            addressRegionValue.addTextChangedListener(onValueEdited);
            addressRegionValue.setOnEditorActionListener(this);

            if (!settings.addressPostcodeIsEditable) {
                addressRegionValue.setImeOptions(EditorInfo.IME_ACTION_GO);
            }
        } else {
            addressRegionValue.setEnabled(false);
        }
        // No GO action is assigned to the postcode here.
        if (settings.addressPostcodeIsEditable) {
            addressPostcodeValue.setEnabled(true);
            addressPostcodeValue.setOnFocusChangeListener(this);
            addressPostcodeValue.addTextChangedListener(onValueEdited);
            addressPostcodeValue.setOnEditorActionListener(this);
        } else {
            addressPostcodeValue.setEnabled(false);
        }

        // Observers are attached last, once every view they update exists.
        setupObserves();
        return rootView;
    }

    /**
     * Listens for the outcome of the licence lookup started in doAfter. Both observers are tied to
     * the view lifecycle, so they stop when the view is destroyed. Either outcome stops the lookup
     * spinner, clears isSubmitting and reloads the fields; only success also asks MainActivity to
     * process the driver details status.
     */
    private void setupObserves() {
        // The controller is cleared before observing, because a LiveData observer receives the
        // current value as soon as it becomes active; the null checks below skip an empty value.
        LicencesController.INSTANCE.clear();

        LicencesController.INSTANCE.getDriverLicencesSuccess().observe(getViewLifecycleOwner(), success -> {
            if (success == null) return;

            getBaseActivity().stopLoading(uuidDriverDetailsLookup);
            uuidDriverDetailsLookup = null;
            isSubmitting = false;
            updateFields();

            ((MainActivity) getActivity()).processDriverDetailsStatus();
        });

        // The lookup is only started after a successful update and details fetch, so the fields
        // are reloaded on this failure path as well.
        LicencesController.INSTANCE.getDriverLicencesError().observe(getViewLifecycleOwner(), error -> {
            if (error == null || !error) return;

            getBaseActivity().stopLoading(uuidDriverDetailsLookup);
            uuidDriverDetailsLookup = null;
            isSubmitting = false;
            updateFields();
        });
    }

    /**
     * The picker opens at today's date rather than the stored birth date. It uses the dark theme
     * only when the default night mode is forced on, and it is dismissed if the fragment pauses.
     * showNow commits the dialog immediately, so isAdded is already true for a quick second tap.
     */
    private void showTimeCalendar() {
        if (!dobDatePicker.isAdded()) {
            dobDatePicker.setAccentColor(getResources().getColor(R.color.accent));
            dobDatePicker.initialize(dobDateSet, Calendar.getInstance());
            dobDatePicker.dismissOnPause(true);
            dobDatePicker.setThemeDark(AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES);

            dobDatePicker.showNow(getFragmentManager(), null);
        }
    }

    /**
     * Response callbacks reach doAfter only while the fragment is resumed; onPause removes this
     * listener again.
     */
    @Override
    public void onResume() {
        super.onResume();
        WebAPIConnection.attach(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        WebAPIConnection.remove(this);
    }

    /**
     * Rebuilds all field state from Configuration.driverDetails in a fixed order: originals first,
     * then pending values, reasons, errors and status icons cleared, then pending updates applied,
     * and the texts set last. The order matters because setText fires the watcher on editable
     * fields, and processTextChange must already see the new original and pending values. For a
     * pending value it re-applies the status or error, and it drops any matching entry in changes.
     */
    private void updateFields() {
        origFirstName = Configuration.driverDetails.getForename();
        origSecondName = Configuration.driverDetails.getSurname();
        origDob = Configuration.driverDetails.getDateOfBirth();
        origMobileNo = Configuration.driverDetails.getMobileNumber();
        origAddressLine1 = Configuration.driverDetails.getAddressLine1();
        origAddressLine2 = Configuration.driverDetails.getAddressLine2();
        origAddressTown = Configuration.driverDetails.getAddressTown();
        origAddressRegion = Configuration.driverDetails.getAddressRegion();
        origAddressPostcode = Configuration.driverDetails.getAddressPostcode();
        // Reset before pending updates are applied, so a field whose pending update has gone shows
        // only its original value.
        pendingFirstName = pendingSecondName = pendingDob = pendingMobileNo = pendingAddressLine1 = pendingAddressLine2 = pendingAddressTown = pendingAddressRegion = pendingAddressPostcode = null;
        rejectionReasonFirstName = rejectionReasonSecondName = rejectionReasonDob = rejectionReasonMobileNo = rejectionReasonAddressLine1 = rejectionReasonAddressLine2 = rejectionReasonAddressTown = rejectionReasonAddressRegion = rejectionReasonAddressPostcode = null;
        for (EditText field : new EditText[]{firstNameValue, secondNameValue, dateOfBirthValue, mobileNoValue, addressLine1Value, addressLine2Value, addressTownValue, addressRegionValue, addressPostcodeValue}) {
            field.setError(null);
        }
        for (View status : new View[]{firstNameStatus, secondNameStatus, dateOfBirthStatus, mobileNoStatus, addressLine1Status, addressLine2Status, addressTownStatus, addressRegionStatus, addressPostcodeStatus}) {
            status.setVisibility(View.GONE);
        }

        // When a field has more than one pending update, the later one in the array wins, because
        // each overwrites the value set before it.
        PendingDetailUpdate[] pendingDetails = Configuration.driverDetails.getPendingUpdates();
        if(pendingDetails != null){
            for(PendingDetailUpdate detail : pendingDetails){
                String value = detail.getNewValue();
                // The reason is kept only for rejected updates, so a pending update that is not
                // rejected has a null reason.
                String rejectionReason = detail.isRejected() ? detail.getRejectionReason() : null;
                EditText inputField = null;
                View statusField = null;

                switch (detail.getUpdatedField()) {
                    case DRIVER_DETAILS_FORENAME:
                        pendingFirstName = value;
                        rejectionReasonFirstName = rejectionReason;
                        inputField = firstNameValue;
                        statusField = firstNameStatus;
                        break;
                    case DRIVER_DETAILS_SURNAME:
                        pendingSecondName = value;
                        rejectionReasonSecondName = rejectionReason;
                        inputField = secondNameValue;
                        statusField = secondNameStatus;
                        break;
                    case DRIVER_DETAILS_DOB:
                        pendingDob = value;
                        rejectionReasonDob = rejectionReason;
                        inputField = dateOfBirthValue;
                        statusField = dateOfBirthStatus;
                        break;
                    case DRIVER_DETAILS_MOBILE:
                        pendingMobileNo = value;
                        rejectionReasonMobileNo = rejectionReason;
                        inputField = mobileNoValue;
                        statusField = mobileNoStatus;
                        break;
                    case DRIVER_DETAILS_ADDRESS_ONE:
                        pendingAddressLine1 = value;
                        rejectionReasonAddressLine1 = rejectionReason;
                        inputField = addressLine1Value;
                        statusField = addressLine1Status;
                        break;
                    case DRIVER_DETAILS_ADDRESS_TWO:
                        pendingAddressLine2 = value;
                        rejectionReasonAddressLine2 = rejectionReason;
                        inputField = addressLine2Value;
                        statusField = addressLine2Status;
                        break;
                    case DRIVER_DETAILS_TOWN:
                        pendingAddressTown = value;
                        rejectionReasonAddressTown = rejectionReason;
                        inputField = addressTownValue;
                        statusField = addressTownStatus;
                        break;
                    case DRIVER_DETAILS_REGION:
                        pendingAddressRegion = value;
                        rejectionReasonAddressRegion = rejectionReason;
                        inputField = addressRegionValue;
                        statusField = addressRegionStatus;
                        break;
                    case DRIVER_DETAILS_POSTCODE:
                        pendingAddressPostcode = value;
                        rejectionReasonAddressPostcode = rejectionReason;
                        inputField = addressPostcodeValue;
                        statusField = addressPostcodeStatus;
                        break;
                }

                // An unrecognised field name leaves both references null, so nothing on screen
                // changes for it.
                if(inputField != null && statusField != null){
                    handleFieldStatus(detail.isRejected(), rejectionReason, inputField, statusField);
                }
            }
        }

        // The pending value takes priority over the original. The onFocusChange call then
        // recolours the card, turning it red if handleFieldStatus set an error.
        firstNameValue.setText(pendingFirstName != null ? pendingFirstName : origFirstName);
        onFocusChange(firstNameValue, firstNameValue.hasFocus());

        secondNameValue.setText(pendingSecondName != null ? pendingSecondName : origSecondName);
        onFocusChange(secondNameValue, secondNameValue.hasFocus());

        // getDateOfBirthString applies the same pending-over-original rule and formats the result
        // for display.
        dateOfBirthValue.setText(getDateOfBirthString());
        onFocusChange(dateOfBirthValue, dateOfBirthValue.hasFocus());

        mobileNoValue.setText(pendingMobileNo != null ? pendingMobileNo : origMobileNo);
        onFocusChange(mobileNoValue, mobileNoValue.hasFocus());


        addressLine1Value.setText(pendingAddressLine1 != null ? pendingAddressLine1 : origAddressLine1);
        onFocusChange(addressLine1Value, addressLine1Value.hasFocus());

        addressLine2Value.setText(pendingAddressLine2 != null ? pendingAddressLine2 : origAddressLine2);
        onFocusChange(addressLine2Value, addressLine2Value.hasFocus());

        addressTownValue.setText(pendingAddressTown != null ? pendingAddressTown : origAddressTown);
        onFocusChange(addressTownValue, addressTownValue.hasFocus());

        addressRegionValue.setText(pendingAddressRegion != null ? pendingAddressRegion : origAddressRegion);
        onFocusChange(addressRegionValue, addressRegionValue.hasFocus());

        addressPostcodeValue.setText(pendingAddressPostcode != null ? pendingAddressPostcode : origAddressPostcode);
        onFocusChange(addressPostcodeValue, addressPostcodeValue.hasFocus());

        // Confirm starts disabled after every reload; an edit re-enables it through
        // processTextChange.
        setConfirmState(false);
    }

    /**
     * Picks the pending value, else the original, else an empty string. It converts a value in the
     * server pattern (day/month/year with a literal T and Z) into the long local date. Example:
     * 25/12/1980T00:00:00Z becomes December 25, 1980 under a US English locale. Because the Z is a
     * literal, the time is read in the device time zone. Text that fails to parse is returned
     * unchanged.
     */
    private String getDateOfBirthString(){
        String dob = (pendingDob != null ? pendingDob : origDob != null ? origDob : "");

        if(!dob.isEmpty()){
            try{
                SimpleDateFormat isoFormat = new SimpleDateFormat("dd/MM/yyyy'T'HH:mm:ss'Z'", Locale.getDefault());
                Date dobDate = isoFormat.parse(dob);

                dob = DateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault()).format(dobDate.getTime());
            }catch (Exception ignored) {}
        }

        return dob;
    }

    /**
     * Does the same conversion as getDateOfBirthString for a single value and is used by the text
     * watcher. Null and empty input come back unchanged, so a missing pending date never equals
     * the field text.
     */
    private String formatDateOfBirth(String dob) {
        if (dob == null || dob.isEmpty()) return dob;
        try {
            Date dobDate = new SimpleDateFormat("dd/MM/yyyy'T'HH:mm:ss'Z'", Locale.getDefault()).parse(dob);
            return DateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault()).format(dobDate.getTime());
        } catch (Exception ignored) {
            return dob;
        }
    }

    /**
     * A pending update that is not rejected shows the status icon and no error. A rejected one
     * shows its reason as the field error, with the rejected-circle icon, and hides the status
     * icon.
     */
    private void handleFieldStatus(boolean isRejected, String rejectionReason, EditText inputField, View statusField){
        if(!isRejected){
            inputField.setError(null);
            statusField.setVisibility(View.VISIBLE);
        } else {
            Drawable errorIcon = ContextCompat.getDrawable(getContext(), R.drawable.circle_rejected);
            // setError with a Drawable needs the bounds set beforehand, so the icon is sized to
            // its intrinsic width and height.
            errorIcon.setBounds(0, 0, errorIcon.getIntrinsicWidth(), errorIcon.getIntrinsicHeight());

            inputField.setError(rejectionReason, errorIcon);
            statusField.setVisibility(View.GONE);
        }
    }

    @Override
    public View getRootView() {
        return rootView;
    }

    /**
     * Besides real focus changes, updateFields and processTextChange call this with the field's
     * current focus to refresh its colours after an error changes.
     */
    @Override
    public void onFocusChange(View view, boolean b) {
        if(view == firstNameValue){
            focusView(b, firstNameContainer, firstNameValue);
        } else if(view == secondNameValue){
            focusView(b, secondNameContainer, secondNameValue);
        } else if(view == mobileNoValue){
            focusView(b, mobileNoContainer, mobileNoValue);
        } else if(view == addressLine1Value){
            focusView(b, addressLine1Container, addressLine1Value);
        } else if(view == addressLine2Value){
            focusView(b, addressLine2Container, addressLine2Value);
        } else if(view == addressTownValue){
            focusView(b, addressTownContainer, addressTownValue);
        } else if(view == addressRegionValue){
            focusView(b, addressRegionContainer, addressRegionValue);
        } else if(view == addressPostcodeValue){
            focusView(b, addressPostcodeContainer, addressPostcodeValue);
        } else if(view == dateOfBirthValue){
            focusView(b, dateOfBirthContainer, dateOfBirthValue);
        }
    }

    /**
     * An error always wins: the card stroke and the text turn red whatever the focus. Without an
     * error, a focused field is highlighted, and an unfocused one gets a transparent stroke and
     * the default text colour.
     */
    private void focusView(boolean b, MaterialCardView container, EditText editText){
        if(editText.getError() == null){
            if(b) {
                container.setStrokeColor(activeColour);
                editText.setTextColor(activeColour);
            } else {
                container.setStrokeColor(Color.TRANSPARENT);
                editText.setTextColor(defaultEditTextColour);
            }
        } else {
            container.setStrokeColor(errorColour);
            editText.setTextColor(errorColour);
        }

        container.requestLayout();
    }

    /**
     * Keeps changes in step with the field text. Text equal to the original or pending value
     * removes this type's entry; any other text adds or updates a single entry. Example with
     * original Sam and no pending value: typing Samuel adds FIRST_NAME Samuel and enables confirm.
     * Deleting back to Sam removes that entry, and confirm is disabled if no other entry remains.
     */
    private void processTextChange(DriverDetailChange.ChangeType changeType, EditText editView, String originalValue, String pendingValue, String rejectionReason, View statusField) {
        String editText = editView.getText().toString();

        // A null original or pending value never equals the text, so only stored values count as
        // unchanged.
        if(editText.equals(originalValue) || editText.equals(pendingValue)){
            // Returning to the pending value restores its status; it counts as rejected when the
            // stored reason is non-empty.
            if(editText.equals(pendingValue)){
                handleFieldStatus((rejectionReason != null && !rejectionReason.isEmpty()), rejectionReason, editView, statusField);
            } else {
                editView.setError(null);
                statusField.setVisibility(View.GONE);
            }

            // Removal stops after the first match, which relies on changes holding one entry per
            // type.
            for (DriverDetailChange change : changes) {
                if (change.getType() == changeType) {
                    changes.remove(change);
                    break;
                }
            }
        } else {
            // New text hides the pending status and any rejection error, since both describe a
            // different value.
            editView.setError(null);
            statusField.setVisibility(View.GONE);

            DriverDetailChange changed = null;

            for(DriverDetailChange change : changes){
                if(change.getType() != changeType){
                    continue;
                }

                change.setValue(editText);

                changed = change;
                break;
            }

            // No entry of this type exists yet, so a new one is appended.
            if(changed == null){
                changes.add(new DriverDetailChange(changeType, editText));
            }
        }

        // Colours are refreshed because the error may just have been set or cleared.
        onFocusChange(editView, editView.hasFocus());
        setConfirmState(changes.size() > 0);
    }

    /**
     * A disabled confirm button is also dimmed to 60% opacity.
     */
    private void setConfirmState(boolean shouldEnable){
        if(shouldEnable){
            confirm.setEnabled(true);
            confirm.setAlpha(1.0f);
        } else {
            confirm.setEnabled(false);
            confirm.setAlpha(0.6f);
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // The KeyEvent is null when the action comes from the keyboard's action button rather than
        // an Enter key, so it is not checked here. Returning false leaves the action to
        // default handling.
        if (actionId == EditorInfo.IME_ACTION_GO) {
            // Mirrors the confirm button: it submits only when at least one change exists and no
            // request chain is running, and it then consumes the action.
            if(confirm.isEnabled() && !isSubmitting){
                isSubmitting = true;
                sendChanges();
                return true;
            }
        }
        return false;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();

        if(id == R.id.navigate_back){
            UtilMethods.closeSoftKeyboard(getActivity());
            ((MainActivity) requireActivity()).removeFragment(NavigationViewModel.FragmentDetail.DRIVER_PROFILE_DETAILS_DETAIL);
        } else if (id == R.id.configure_username) {
            // Each dialog is added only if no dialog with its tag is visible, so repeated taps do
            // not stack copies. commitAllowingStateLoss lets the add go through even after the
            // activity state has been saved.
            if (ApiConfiguration.accountID != null) {
                DialogFragment interrupter = (DialogFragment) getFragmentManager().findFragmentByTag("CHANGE_USERNAME_INTERRUPT");
                if (interrupter == null || !interrupter.isVisible()) {
                    MainApplication.log("last_UI_action", "show ChangeUsernameInterrupt");
                    getFragmentManager().beginTransaction().add(ChangeUsernameInterrupt.newInstance(), "CHANGE_USERNAME_INTERRUPT").commitAllowingStateLoss();
                }
            } else if (Configuration.authorisationsEnabled && !Configuration.activationCodeEnabled) {
                // With no account, CreateUsernameInterrupt opens whenever authorisations are
                // enabled and activation codes are off, whatever the driver's authorisation.
                DialogFragment interrupter = (DialogFragment) getFragmentManager().findFragmentByTag("CREATE_ACCOUNT_INTERRUPT");
                if (interrupter == null || !interrupter.isVisible()) {
                    MainApplication.log("last_UI_action", "show CreateUsernameInterrupt");
                    getFragmentManager().beginTransaction().add(CreateUsernameInterrupt.newInstance(), "CREATE_ACCOUNT_INTERRUPT").commitAllowingStateLoss();
                }
            }

        } else if(id == R.id.configure_password){
            if (ApiConfiguration.accountID != null) {
                DialogFragment interrupter = (DialogFragment) getFragmentManager().findFragmentByTag("CHANGE_PASSWORD_INTERRUPT");
                if (interrupter == null || !interrupter.isVisible()) {
                    MainApplication.log("last_UI_action", "show ChangePasswordInterrupt");
                    getFragmentManager().beginTransaction().add(ChangePasswordInterrupt.newInstance(), "CHANGE_PASSWORD_INTERRUPT").commitAllowingStateLoss();
                }
            } else if (Configuration.authorisationsEnabled && !Configuration.activationCodeEnabled) {
                // With no account, the password button does nothing unless the driver already has
                // an authorisation; for a driver without one, onCreateView hides this button.
                if(Configuration.driverHasAuthorisation){
                    DialogFragment interrupter = (DialogFragment) getFragmentManager().findFragmentByTag("RESET_ACCOUNT_INTERRUPT");
                    if (interrupter == null || !interrupter.isVisible()) {
                        MainApplication.log("last_UI_action", "show ResetPasswordInterrupt");
                        getFragmentManager().beginTransaction().add(ResetPasswordInterrupt.newInstance(), "RESET_ACCOUNT_INTERRUPT").commitAllowingStateLoss();
                    }
                }
            }
        } else if(id == R.id.confirm){
            // Taps are ignored while a submission chain runs; the flag is cleared in doAfter or in
            // the licence observers.
            if(isSubmitting) return;
            isSubmitting = true;
            sendChanges();
        }
    }

    /**
     * Stops the loading indicator of any previous update request before its id is replaced. It
     * then sends an array snapshot of the current changes and shows loading under the new id,
     * which doAfter uses to recognise the response.
     */
    private void sendChanges(){
        getBaseActivity().stopLoading(uuidDriverDetailsUpdate);
        uuidDriverDetailsUpdate = WebAPIConnection.sendDriverSpecUpdateRequest(changes.toArray(new DriverDetailChange[0]));
        getBaseActivity().startLoading(uuidDriverDetailsUpdate);
    }

    /**
     * Handles the responses to the update and details requests, matched against their stored ids,
     * and returns true only for those. A successful update starts the details fetch, and
     * successful details start the licence lookup, whose result comes back through the LiveData
     * observers rather than here.
     */
    @Override
    public boolean doAfter(WebAPIConnection.ResponseObject response) {
        if (UtilMethods.isMessage(uuidDriverDetailsUpdate, response)) {
            isSubmitting = false;
            getBaseActivity().stopLoading(uuidDriverDetailsUpdate);
            uuidDriverDetailsUpdate = null;

            if(response.isSuccess()){
                uuidDriverDetails = WebAPIConnection.getDriverDetails(null);
                getBaseActivity().startLoading(uuidDriverDetails);

                // Edits are dropped only on success. On a failure that is not retried they stay in
                // changes and confirm stays as it was, so the driver can submit again.
                changes.clear();
            } else if (response.isRetry()) {
                // retryDialog returns the id of the retried request, and storing it lets that
                // response be matched by this same branch.
                uuidDriverDetailsUpdate = getBaseActivity().retryDialog(response);
                getBaseActivity().startLoading(uuidDriverDetailsUpdate);
            }

            return true;
        }

        if (UtilMethods.isMessage(uuidDriverDetails, response)) {
            getBaseActivity().stopLoading(uuidDriverDetails);
            uuidDriverDetails = null;
            isSubmitting = false;

            if(response.isSuccess()){
                // The lookup id is kept so the licence observers can stop its loading indicator.
                uuidDriverDetailsLookup = LicencesController.INSTANCE.getDriverLicencesList();
                getBaseActivity().startLoading(uuidDriverDetailsLookup);
            } else if (response.isRetry()) {
                // A retried details fetch is tracked the same way as a retried update.
                uuidDriverDetails = getBaseActivity().retryDialog(response);
                getBaseActivity().startLoading(uuidDriverDetails);
            }

            return true;
        }

        return false;
    }

    @Override
    public void onMeterVisible(int left, int top, int right, int bottom) {
        // Applies the four values as the header's padding, in left, top, right, bottom order.
        header.setPadding(left, top, right, bottom);
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }
}

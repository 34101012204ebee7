/*
 * Shows one driver or vehicle licence (number, expiry date and time, and an optional document
 * image), lets the user edit it, and sends the changed fields to the server as PendingDetailUpdate
 * records. onCreateView reads the bundle built by newInstance, fills the views and restores saved
 * state. Edits from the text watcher and the two pickers go through processChange into the shared
 * changes list, and updateSummitStatus and setSubmitState turn that list into the submit button's
 * state. Submitting either uploads the image through MainActivity or calls sendUpdatedDetails
 * directly. doAfter then chains update request, details reload and licence-list lookup by request
 * UUID, and the LicencesController observers end the flow with the success pane.
 */
package com.ralvirex.driverapp.fragment.profile;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.ralvirex.driverapp.MainActivity;
import com.ralvirex.driverapp.R;
import com.ralvirex.driverapp.adapter.LicencesAdapter;
import com.ralvirex.driverapp.controllers.AnalyticsController;
import com.ralvirex.driverapp.controllers.LicencesController;
import com.ralvirex.driverapp.data.Licence;
import com.ralvirex.driverapp.data.PendingDetailUpdate;
import com.ralvirex.driverapp.fragment.BaseFragment;
import com.ralvirex.driverapp.interfaces.OnBackPressedListener;
import com.ralvirex.driverapp.services.WebAPIConnection;
import com.ralvirex.driverapp.util.Configuration;
import com.ralvirex.driverapp.util.UtilMethods;
import com.ralvirex.driverapp.view.ResultCode;
import com.ralvirex.driverapp.viewmodel.NavigationViewModel;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;
import com.google.android.material.card.MaterialCardView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.koin.java.KoinJavaComponent;

/**
 * One screen serves both driver and vehicle licences, chosen by isVehicleLicence. It is registered
 * as a WebAPIConnection listener only between onResume and onPause, so doAfter sees responses only
 * while the fragment is resumed.
 */
public class LicenceFragment extends BaseFragment implements OnBackPressedListener, View.OnFocusChangeListener, View.OnClickListener, WebAPIConnection.CommandListener {

    // region Fields
    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

    /**
     * One day is 1000 × 60 × 60 × 24 = 86,400,000 ms. checkIfExpired widens it to long before
     * multiplying by the warning days, so large day counts do not overflow int.
     */
    private static final int DAYS_IN_MILLISECONDS = 1000 * 60 * 60 * 24;

    /**
     * Argument keys below are written by newInstance and read back in onCreateView, so both sides
     * must use the same constants.
     */
    private static final String PARAM_IS_VEHICLE = "isVehicle";
    private static final String PARAM_VEHICLE_NUMBER = "vehicleNumber";
    private static final String PARAM_LICENCE = "licence";
    private static final String PARAM_PENDING_NUMBER = "pNumber";
    private static final String PARAM_PENDING_EXPIRY_DATE = "pDate";
    private static final String PARAM_STATUS = "status";
    private static final String PARAM_DESCRIPTION = "description";

    /**
     * Saved-state keys used by onSaveInstanceState and read back in onCreateView after recreation.
     */
    private static final String PARAM_SAVED_EXPIRY_DATE = "savedExpiryDate";
    private static final String PARAM_SAVED_TIME_DATE = "savedTimeDate";
    /**
     * Only whether this key is present is checked on restore. Its presence triggers reloading the
     * document image from the photos directory.
     */
    private static final String PARAM_HAS_DOCUMENT = "documentFilename";
    private static final String PARAM_HAS_CHANGES = "changesParam";

    private MainActivity mainActivity;
    private AnalyticsController analyticsController = KoinJavaComponent.<AnalyticsController>get(AnalyticsController.class);

    private View rootView;
    private MaterialCardView licenceNumberContainer;
    private EditText licenceNumberValue;
    private TextView numberRejectReason, dateRejectReason;
    private TextView expiryDate, expiryTime;
    private View selectDocumentContainer;
    private TextView selectDocument;
    private ImageView document;
    private View submit;
    private View uploadSuccess, uploadFailure;
    private TextView uploadFailureReason;
    private View header;

    /**
     * Captured from the EditText before any focus change, so onFocusChange can restore the
     * original colour after highlighting.
     */
    private int defaultEditTextColour;
    private int activeColour;

    private long vehicleNumber;
    private boolean isVehicleLicence;
    private Licence licence;
    /**
     * Server expiry date formatted with DATE_FORMAT, or null when the licence has none.
     * processChange compares picker values against it.
     */
    private String origExpiryDate;
    private String origLicenceNumber;
    /**
     * Values already awaiting approval, taken from the arguments. They are assigned only in
     * onCreateView, so edits never change them. Where both exist, the pending value is shown and
     * compared in preference to the original.
     */
    private String pendingLicenceNumber;
    private String pendingExpiryDate;
    /**
     * Used by checkIfExpired for the warning window and by onDateCardClicked to push the earliest
     * selectable date past that window.
     */
    private int licenceWarningDays = 0;
    /**
     * Built in onCreateView from the licence name plus its expiry (or the current time), so the
     * saved file can be found again after recreation.
     */
    private String documentFilename; // filename used to persist the document across recreation
    private SimpleDateFormat dateFormatter;
    /**
     * Guards against double submission. Set by the submit and retry clicks, and cleared by the
     * success observers or a failed response in doAfter.
     */
    private boolean isSubmitting;

    /**
     * Holds at most one entry per updatedField, which processChange enforces. It is stored in
     * saved state when non-empty and restored in onCreateView.
     */
    private ArrayList<PendingDetailUpdate> changes = new ArrayList<>();

    /**
     * Added in onResume and removed in onPause. The setText calls made during onCreateView
     * therefore never reach processChange.
     */
    TextWatcher onLicenceEdited = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {

            // The field name is the licence property name plus "Number". For a property name
            // "taxi" this gives "taxiNumber", the same key setRejectionReason and
            // sendUpdatedDetails use.
            String updatedField = String.format("%sNumber", licence.getPropertyName());
            String value = s.toString();

            // Every keystroke re-evaluates the change list and the submit button state.
            processChange(updatedField, value, origLicenceNumber, pendingLicenceNumber);
        }
    };

    // UI
    private Calendar pendingExpiryCalendar = Calendar.getInstance();
    /**
     * Replaced on every date-card click. It is kept in a field so the close and back paths in
     * onClick can dismiss a picker that is still showing.
     */
    private DatePickerDialog expiryDatePicker = new DatePickerDialog();
    // endregion Fields

    // region Lifecycle
    public static LicenceFragment newInstance(boolean isVehicle, long vehicleNumber, Licence licence, LicencesAdapter.Status status, String description, String pendingNumber, String pendingDate) {
        LicenceFragment f = new LicenceFragment();

        Bundle args = new Bundle();
        args.putBoolean(PARAM_IS_VEHICLE, isVehicle);
        args.putLong(PARAM_VEHICLE_NUMBER, vehicleNumber);
        args.putSerializable(PARAM_LICENCE, licence);
        args.putByte(PARAM_STATUS, (byte) status.ordinal());
        args.putString(PARAM_DESCRIPTION, description);
        // Pending values are only put when non-null, so getString in onCreateView returns null for
        // them rather than an empty string.
        if (pendingNumber != null) args.putString(PARAM_PENDING_NUMBER, pendingNumber);
        if (pendingDate != null) args.putString(PARAM_PENDING_EXPIRY_DATE, pendingDate);
        f.setArguments(args);

        return f;
    }

    @Override
    public View onCreateView(LayoutInflater i, final ViewGroup container, Bundle savedInstanceState) {
        // Later code uses this as a MainActivity for colours, image picking and uploads, so the
        // fragment is only usable inside that activity.
        mainActivity = (MainActivity) getActivity();

        rootView = i.inflate(R.layout.fragment_licence, container, false);

        rootView.findViewById(R.id.navigate_back).setOnClickListener(this);

        Bundle s = getArguments();

        // All licence-specific setup below depends on the arguments from newInstance.
        if (s != null) {
            isVehicleLicence = s.getBoolean(PARAM_IS_VEHICLE);
            // Defaults to -1 when the key is absent, for example for driver licences created
            // without a real vehicle number.
            vehicleNumber = s.getLong(PARAM_VEHICLE_NUMBER, -1);

            licence = (Licence) s.getSerializable(PARAM_LICENCE);
            // Must exist before origExpiryDate is formatted here and before setupExpiryCalendar
            // runs, since that method returns early without it.
            dateFormatter = new SimpleDateFormat(LicenceFragment.DATE_FORMAT);

            TextView title = rootView.findViewById(R.id.title);
            title.setText(licence.getName());
            origLicenceNumber = licence.getValue();
            origExpiryDate = licence.getExpiryDate() != null ? dateFormatter.format(licence.getExpiryDate().getTime()) : null;
            licenceWarningDays = licence.getLicenceWarningDays();

            pendingLicenceNumber = s.getString(PARAM_PENDING_NUMBER);
            pendingExpiryDate = s.getString(PARAM_PENDING_EXPIRY_DATE);

            // Called after origExpiryDate and pendingExpiryDate are set, because it seeds the
            // calendar from them.
            setupExpiryCalendar();

            {
                ImageView status = rootView.findViewById(R.id.status);
                TextView statusText = rootView.findViewById(R.id.status_text);
                numberRejectReason = rootView.findViewById(R.id.number_reject_reason);
                dateRejectReason = rootView.findViewById(R.id.date_reject_reason);

                // -1 means no status was stored. In that case the whole switch is skipped and the
                // status icon keeps its layout defaults.
                byte statusByte = s.getByte(PARAM_STATUS, (byte) -1);

                if (statusByte > -1) {
                    LicencesAdapter.Status sts = LicencesAdapter.Status.values()[statusByte];
                    switch (sts) {
                        case accepted: {
                            // Even an accepted licence gets the alert icon and red text once its
                            // expiry falls within the warning window.
                            if (checkIfExpired()) {
                                status.setImageResource(R.drawable.circle_notification);
                                status.setBackgroundTintList(ContextCompat.getColorStateList(mainActivity, R.color.profile_alert));
                                statusText.setTextColor(ContextCompat.getColor(requireContext(), R.color.red));
                            } else {
                                status.setImageResource(R.drawable.circle_accepted);
                                status.setBackgroundTintList(ContextCompat.getColorStateList(mainActivity, R.color.profile_accepted));
                            }
                            break;
                        }

                        case rejected: {
                            status.setImageResource(R.drawable.circle_rejected);
                            status.setBackgroundTintList(ContextCompat.getColorStateList(mainActivity, R.color.red));
                            statusText.setVisibility(View.INVISIBLE);
                            // Rejection reasons are only looked up for rejected licences.
                            // setRejectionReason checks the status again itself.
                            setRejectionReason(s);
                            break;
                        }

                        case pending: {
                            status.setImageResource(R.drawable.circle_pending);
                            status.setBackgroundTintList(ContextCompat.getColorStateList(mainActivity, R.color.profile_alert));
                            TextView pendingInfo = rootView.findViewById(R.id.pending_info);
                            pendingInfo.setVisibility(View.VISIBLE);
                            // Licences that need no attachment get a different pending message.
                            if (!licence.isAttachmentRequired()) {
                                pendingInfo.setText(R.string.none_document_pending_description);
                            }
                            break;
                        }

                        case warning: {
                            status.setImageResource(R.drawable.circle_notification);
                            status.setBackgroundTintList(ContextCompat.getColorStateList(mainActivity, R.color.profile_alert));
                            statusText.setTextColor(ContextCompat.getColor(requireContext(), R.color.red));
                            break;
                        }

                        // A licence not yet submitted shows no status icon or text.
                        case toSummit: {
                            status.setVisibility(View.GONE);
                            statusText.setVisibility(View.GONE);
                            break;
                        }
                    }
                }

                // The description may contain HTML markup, which is rendered rather than shown
                // raw.
                statusText.setText(Html.fromHtml(s.getString(PARAM_DESCRIPTION)));

                // Three layouts are possible. An existing number gives an editable field with
                // focus highlighting. A needed but missing number shows the empty card. Otherwise
                // the card is hidden.
                if (licence.getValue() != null && !licence.getValue().isEmpty()) {
                    licenceNumberContainer = rootView.findViewById(R.id.number_card);
                    licenceNumberValue = rootView.findViewById(R.id.number_value);
                    licenceNumberValue.setOnFocusChangeListener(this);
                    // A pending number takes precedence over the approved one, so the user sees
                    // what is awaiting approval.
                    licenceNumberValue.setText(pendingLicenceNumber == null ? origLicenceNumber : pendingLicenceNumber);
                    defaultEditTextColour = licenceNumberValue.getTextColors().getDefaultColor();
                    activeColour = ContextCompat.getColor(requireContext(), R.color.detail_text_highlighted);

                } else if (licence.getNeedsNumber()) {
                    licenceNumberContainer = rootView.findViewById(R.id.number_card);
                    licenceNumberContainer.setVisibility(View.VISIBLE);
                    licenceNumberValue = rootView.findViewById(R.id.number_value);
                    defaultEditTextColour = licenceNumberValue.getTextColors().getDefaultColor();
                    activeColour = ContextCompat.getColor(requireContext(), R.color.detail_text_highlighted);

                    //Prefill with the pending number if there is one
                    if (pendingLicenceNumber != null && !pendingLicenceNumber.isEmpty()) {
                        licenceNumberValue.setText(pendingLicenceNumber);
                    }
                } else {
                    licenceNumberContainer = rootView.findViewById(R.id.number_card);
                    // The EditText is still looked up when hidden, because onResume and onPause
                    // add and remove the text watcher on it regardless.
                    licenceNumberValue = rootView.findViewById(R.id.number_value);
                    licenceNumberContainer.setVisibility(View.GONE);
                }
            }

            expiryDate = rootView.findViewById(R.id.expiry_date);
            MaterialCardView expiryDateCard = rootView.findViewById(R.id.expiry_date_card);
            expiryDateCard.setOnClickListener(this);

            //Restore the displayed expiry date after recreation
            if (savedInstanceState != null && savedInstanceState.containsKey(PARAM_SAVED_EXPIRY_DATE)) {
                expiryDate.setText(savedInstanceState.getString(PARAM_SAVED_EXPIRY_DATE));
            } else if (origExpiryDate != null || pendingExpiryDate != null) {
                try {
                    // The stored DATE_FORMAT string (pending preferred) is reparsed and shown as a
                    // locale short date. A parse failure is only logged and leaves the hint text.
                    expiryDate.setText(DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault()).format(dateFormatter.parse(pendingExpiryDate == null ? origExpiryDate : pendingExpiryDate)));
                } catch (ParseException e) {
                    analyticsController.logException(e);
                }
            } else if (licence.getNeedExpiryDate()) {
                expiryDateCard.setVisibility(View.VISIBLE);
                expiryDate.setVisibility(View.VISIBLE);
            } else {
                expiryDateCard.setVisibility(View.GONE);
                expiryDate.setVisibility(View.GONE);
            }

            MaterialCardView cardExpiryTime = rootView.findViewById(R.id.expiry_time_card);
            cardExpiryTime.setOnClickListener(this);

            expiryTime = rootView.findViewById(R.id.expiry_time);
            // Same precedence as the date field: saved text, then a pending or original value as a
            // locale short time, then an empty visible card, then hidden.
            if (savedInstanceState != null && savedInstanceState.containsKey(PARAM_SAVED_TIME_DATE)) {
                expiryTime.setText(savedInstanceState.getString(PARAM_SAVED_TIME_DATE));
            } else if (origExpiryDate != null || pendingExpiryDate != null) {
                try {
                    expiryTime.setText(DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault()).format(dateFormatter.parse(pendingExpiryDate == null ? origExpiryDate : pendingExpiryDate)));
                } catch (ParseException e) {
                    analyticsController.logException(e);
                }
            } else if (licence.getNeedExpiryDate()) {
                cardExpiryTime.setVisibility(View.VISIBLE);
                expiryTime.setVisibility(View.VISIBLE);
            } else {
                cardExpiryTime.setVisibility(View.GONE);
                expiryTime.setVisibility(View.GONE);
            }

            selectDocumentContainer = rootView.findViewById(R.id.select_document_container);
            selectDocument = rootView.findViewById(R.id.select_document);
            document = rootView.findViewById(R.id.document);

            if (licence.isAttachmentRequired()) {
                Calendar expiry = licence.getExpiryDate();
                // The filename changes with the licence's expiry. With no expiry it includes the
                // current time, so a name built later will not match one built earlier.
                documentFilename = String.format("%s-%s", licence.getName(), expiry != null ? dateFormatter.format(expiry.getTime()) : dateFormatter.format(Calendar.getInstance().getTime()));

                selectDocumentContainer.setOnClickListener(this);
                selectDocumentContainer.setVisibility(View.VISIBLE);
                document.setVisibility(View.VISIBLE);

                // Restores the document written by onSaveInstanceState from filesDir/photos. The
                // file is deleted whether or not it loaded, so it is used at most once.
                if (savedInstanceState != null && savedInstanceState.containsKey(PARAM_HAS_DOCUMENT)) {
                    File photoDirectory = new File(getContext().getFilesDir(), "photos");
                    File documentFile = new File(photoDirectory, documentFilename);
                    if (documentFile.exists()) {
                        document.setImageBitmap(BitmapFactory.decodeFile(documentFile.getAbsolutePath()));
                        s.remove(PARAM_HAS_DOCUMENT);
                    }
                    documentFile.delete(); // delete the file so it doesnt take up space if we came back
                }
            } else {
                selectDocumentContainer.setOnClickListener(null);
                selectDocumentContainer.setVisibility(View.GONE);
                document.setVisibility(View.GONE);
            }

            // Restores edits made before recreation so the submit state and payload still include
            // them.
            if (savedInstanceState != null && savedInstanceState.containsKey(PARAM_HAS_CHANGES)) {
                changes = (ArrayList<PendingDetailUpdate>) savedInstanceState.getSerializable(PARAM_HAS_CHANGES);
            }
        }

        // Submit starts disabled and dimmed. updateSummitStatus and setSubmitState enable it once
        // edits or a document make the form valid.
        submit = rootView.findViewById(R.id.submit);
        submit.setOnClickListener(this);
        submit.setAlpha(0.6F);
        submit.setEnabled(false);

        uploadSuccess = rootView.findViewById(R.id.upload_success);
        rootView.findViewById(R.id.success_close).setOnClickListener(this);
        uploadFailure = rootView.findViewById(R.id.upload_failure);
        rootView.findViewById(R.id.failure_close).setOnClickListener(this);
        uploadFailureReason = rootView.findViewById(R.id.upload_failure_reason);
        rootView.findViewById(R.id.retry).setOnClickListener(this);

        final TextView successSubText = rootView.findViewById(R.id.success_sub_text);
        successSubText.setVisibility(View.VISIBLE);
        // When no attachment is needed, the success pane shows the same no-document pending
        // message as the status area.
        if (!licence.isAttachmentRequired())
            successSubText.setText(R.string.none_document_pending_description);

        header = rootView.findViewById(R.id.header);

        // Runs after every view is looked up, because the observers touch the success pane.
        setupObservers();

        return rootView;
    }

    /**
     * Seeds pendingExpiryCalendar from the pending expiry, or the original when there is none.
     * clear() resets all fields first, so only the parsed values remain. With neither string, the
     * calendar keeps the current time from Calendar.getInstance.
     */
    private void setupExpiryCalendar() {
        //Setup the pending expiry date calendar
        if (dateFormatter == null) {
            return;
        }

        String stringDate = origExpiryDate;
        if (pendingExpiryDate != null) {
            stringDate = pendingExpiryDate;
        }
        if (stringDate != null) {
            pendingExpiryCalendar.clear();
            try {
                Date d = dateFormatter.parse(stringDate);
                if (d != null)
                    pendingExpiryCalendar.setTime(d);
            } catch (ParseException e) {
                analyticsController.logException(e);
            }
        }
    }

    /**
     * Every LicencesFragment in the activity's support fragment manager is told to refresh. The
     * activity then re-evaluates the driver details status, so the list screens reflect any
     * submission when this screen closes.
     */
    private void refreshLicenses() {
        //Ask the licence lists to refresh so when we return we see changes
        FragmentManager fragmentManager = mainActivity.getSupportFragmentManager();
        List<Fragment> fragmentList = fragmentManager.getFragments();
        for (Fragment fragment : fragmentList) {
            if (fragment instanceof LicencesFragment) {
                LicencesFragment licencesFragment = (LicencesFragment) fragment;
                licencesFragment.refreshLicences();
            }
        }

        MainActivity activity = ((MainActivity) getActivity());
        activity.processDriverDetailsStatus();
    }

    /**
     * Observers are bound to the view lifecycle, so they stop with the view. clear is called
     * before observing because LiveData hands a new observer its current value at once.
     */
    private void setupObservers() {
        LicencesController.INSTANCE.clear();

        // This lookup only starts after the update and details reload already succeeded in
        // doAfter. A lookup error therefore still ends the spinner and shows the success pane.
        LicencesController.INSTANCE.getDriverLicencesError().observe(getViewLifecycleOwner(), it -> {
            if (it != null && it) {
                getBaseActivity().stopLoading(uuidDriverDetailsLookup);
                uuidDriverDetailsLookup = null;
                showSuccessfulUpload();
            }
        });

        LicencesController.INSTANCE.getVehicleLicencesError().observe(getViewLifecycleOwner(), it -> {
            if (it != null && it) {
                getBaseActivity().stopLoading(uuidVehicleDetailsLookup);
                uuidVehicleDetailsLookup = null;
                showSuccessfulUpload();
            }
        });

        // A null value is ignored. Any other value ends the lookup, refreshes the lists and
        // re-enables submitting.
        LicencesController.INSTANCE.getDriverLicencesSuccess().observe(getViewLifecycleOwner(), it -> {
            if (it == null) return;
            getBaseActivity().stopLoading(uuidDriverDetailsLookup);
            uuidDriverDetailsLookup = null;

            refreshLicenses();

            isSubmitting = false;
            showSuccessfulUpload();
        });

        LicencesController.INSTANCE.getVehicleLicencesSuccess().observe(getViewLifecycleOwner(), it -> {
            if (it == null) return;
            getBaseActivity().stopLoading(uuidVehicleDetailsLookup);
            uuidVehicleDetailsUpdate = null;

            refreshLicenses();

            isSubmitting = false;
            showSuccessfulUpload();
        });
    }

    /**
     * Reads the rejection reasons for this licence's number and expiry fields from the cached
     * driver details. Vehicle details are used instead when this is a vehicle licence and they are
     * loaded. Only rejected entries with a non-empty reason are shown.
     */
    private void setRejectionReason(Bundle arguments) {
        byte statusByte = arguments.getByte(PARAM_STATUS, (byte) -1);
        //Only look for rejection reasons when the status is missing or rejected
        if (statusByte > -1 && LicencesAdapter.Status.values()[statusByte] != LicencesAdapter.Status.rejected) {
            return;
        }

        // Copied into a mutable list because matched entries are removed during the loop.
        ArrayList<PendingDetailUpdate> pendingUpdates = new ArrayList<>(Arrays.asList(Configuration.driverDetails.getPendingUpdates()));
        if (isVehicleLicence) {
            if (Configuration.vehicleDetails != null) {
                pendingUpdates = new ArrayList<>(Arrays.asList(Configuration.vehicleDetails.getPendingUpdates()));
            }
        }

        PendingDetailUpdate numberUpdate = null;
        PendingDetailUpdate dateUpdate = null;

        //find number or date rejection reasons
        for (int i = 0; i < pendingUpdates.size(); i++) {
            if (pendingUpdates.get(i) == null) {
                continue;
            }
            String propertyName = licence.getPropertyName();
            //If the update is not for this licence we skip it
            if (!pendingUpdates.get(i).getUpdatedField().equals(String.format("%sNumber", propertyName)) &&
                    !pendingUpdates.get(i).getUpdatedField().equals(String.format("%sExpiryDate", propertyName))) {
                continue;
            }

            if (pendingUpdates.get(i).getUpdatedField().equals(String.format("%sNumber", propertyName))) {
                numberUpdate = pendingUpdates.get(i);
            } else if (pendingUpdates.get(i).getUpdatedField().equals(String.format("%sExpiryDate", propertyName))) {
                dateUpdate = pendingUpdates.get(i);
            }

            pendingUpdates.remove(pendingUpdates.get(i));
            i--;

            // Stops as soon as both a number and a date update are found.
            if ((numberUpdate != null) && (dateUpdate != null)) {
                break;
            }
        }

        if ((numberUpdate != null) && (numberUpdate.isRejected()) && (!numberUpdate.getRejectionReason().isEmpty())) {
            numberRejectReason.setVisibility(View.VISIBLE);
            numberRejectReason.setText(numberUpdate.getRejectionReason());
        }

        if ((dateUpdate != null) && (dateUpdate.isRejected()) && (!dateUpdate.getRejectionReason().isEmpty())) {
            dateRejectReason.setVisibility(View.VISIBLE);
            dateRejectReason.setText(dateUpdate.getRejectionReason());
        }
    }

    /**
     * Returns true when the expiry is less than licenceWarningDays days plus 1 ms after today's
     * midnight. For 30 warning days the limit is 2,592,000,001 ms, so an expiry exactly 30 days
     * after midnight counts as expired. With 0 days, any expiry at or before midnight counts. It
     * requires a non-null expiry date and is only called for accepted licences.
     */
    private boolean checkIfExpired() {
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);

        //compare in the timezone of the expiry date
        today.setTimeZone(licence.getExpiryDate().getTimeZone());

        return ((licence.getExpiryDate().getTimeInMillis() - today.getTimeInMillis()) < ((long) licenceWarningDays * (long) DAYS_IN_MILLISECONDS + 1));
    }

    /**
     * The watcher is attached only here, after the initial setText and view-state restore, so
     * setup never records a change.
     */
    @Override
    public void onResume() {
        super.onResume();

        licenceNumberValue.addTextChangedListener(onLicenceEdited);

        // Registers for server responses. onPause removes the registration.
        WebAPIConnection.attach(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        licenceNumberValue.removeTextChangedListener(onLicenceEdited);

        WebAPIConnection.remove(this);
    }

    /**
     * Saves the displayed date and time text, writes any BitmapDrawable document to
     * filesDir/photos as a JPEG at quality 90 on a separate thread, and stores the change list
     * only when non-empty.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        savedInstanceState.putString(PARAM_SAVED_EXPIRY_DATE, expiryDate.getText().toString());
        savedInstanceState.putString(PARAM_SAVED_TIME_DATE, expiryTime.getText().toString());

        if (document.getDrawable() instanceof BitmapDrawable) {
            // The bitmap is captured here, so the background thread does not read the ImageView.
            final Bitmap bitmap = ((BitmapDrawable) document.getDrawable()).getBitmap();
            new Thread(() -> {
                File photoDirectory = new File(requireContext().getFilesDir(), "photos");
                // mkdir only creates the last directory, which is enough because filesDir already
                // exists.
                if (!photoDirectory.exists()) {
                    photoDirectory.mkdir();
                }

                if (photoDirectory.exists()) {
                    try {
                        // documentFilename ties the saved image to this licence and expiry, so
                        // onCreateView loads it only for the matching licence.
                        FileOutputStream out = new FileOutputStream(new File(photoDirectory.getAbsolutePath(), documentFilename)); //user unique filename so we can be sure that this document is on the right license
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                        out.close();

                        File documentFile = new File(requireContext().getFilesDir(), documentFilename);
                        savedInstanceState.putBoolean(PARAM_HAS_DOCUMENT, documentFile.exists());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }

        if (changes.size() > 0) {
            savedInstanceState.putSerializable(PARAM_HAS_CHANGES, changes);
        }
    }

    /**
     * Gives BaseFragment this fragment's inflated root view.
     */
    @Override
    public View getRootView() {
        return rootView;
    }

    /**
     * Pads the header by the insets passed in, so the header clears whatever overlay the activity
     * reports.
     */
    @Override
    public void onMeterVisible(int left, int top, int right, int bottom) {
        header.setPadding(left, top, right, bottom);
    }

    /**
     * Returning true consumes the back press. The first press only closes a visible failure pane.
     * Otherwise the lists are refreshed and false lets normal back handling continue.
     */
    @Override
    public boolean onBackPressed() {
        //Closes the upload failure popup if it is visible
        if (uploadFailure.getVisibility() == View.VISIBLE) {
            uploadFailure.setVisibility(View.GONE);
            return true;
        }

        refreshLicenses();

        return false;
    }
    // endregion Lifecycle

    // region Controls Events
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            licenceNumberContainer.setStrokeColor(activeColour);
            licenceNumberValue.setTextColor(activeColour);
        } else {
            licenceNumberContainer.setStrokeColor(0);//Transparent - we hide the border until its used
            licenceNumberValue.setTextColor(defaultEditTextColour);
        }

        licenceNumberContainer.requestLayout();
    }

    /**
     * Routes every click on this screen by view id.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();

        if (id == R.id.expiry_date_card) {
            onDateCardClicked();
        } else if (id == R.id.expiry_time_card) {
            onTimeCardClicked();
        } else if ((id == R.id.success_close) || (id == R.id.navigate_back)) {
            // An open date picker is dismissed before this fragment is removed, so the picker is
            // not left over the previous screen.
            if (expiryDatePicker.isVisible() || expiryDatePicker.isAdded()) {
                expiryDatePicker.dismissAllowingStateLoss();
            }

            UtilMethods.closeSoftKeyboard(getActivity());
            ((MainActivity) requireActivity()).removeFragment(NavigationViewModel.FragmentDetail.DRIVER_PROFILE_LICENCE_DETAIL);
            ((MainActivity) requireActivity()).removeFragment(NavigationViewModel.FragmentDetail.VEHICLE_PROFILE_LICENCE_DETAIL);

            refreshLicenses();
        } else if (id == R.id.select_document_container) {
            try {
                // Starts image selection with the DOCUMENT_FOR_UPLOAD request code. Any exception
                // is reported to Crashlytics rather than crashing the screen.
                mainActivity.openImageIntent("document", ResultCode.DOCUMENT_FOR_UPLOAD.getCode(), false, true);
            } catch (Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
            }
        } else if (id == R.id.retry) {
            uploadFailure.setVisibility(View.GONE);

            // Ignores repeated taps while a submission is in flight.
            if (isSubmitting) return;
            isSubmitting = true;

            if (licence.isAttachmentRequired()) {
                // Retry passes true, so compressImage uses the smaller size limit on the second
                // attempt.
                sendImage(true);
            } else {
                sendUpdatedDetails(null);
            }
        } else if (id == R.id.submit) {
            if (isSubmitting) return;
            isSubmitting = true;

            if (licence.isAttachmentRequired()) {
                sendImage(false);
            } else {
                sendUpdatedDetails(null);
            }
        } else if (id == R.id.failure_close) {
            uploadFailure.setVisibility(View.GONE);
        }
    }

    /**
     * Loads the time selection dialog
     */
    private void onTimeCardClicked() {
        boolean darkmode = (AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES);
        int color = getResources().getColor(R.color.primary, requireContext().getTheme());
        if (darkmode) {
            color = getResources().getColor(R.color.accent, requireContext().getTheme());
        }

        TimePickerDialog.OnTimeSetListener onTimeSetListener = (dialog, hourOfDay, minute, second) -> { //get the informtion from the picker and update the calendar
            //get the pending expiry calendar and set the date from the picker
            pendingExpiryCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
            pendingExpiryCalendar.set(Calendar.MINUTE, minute);
            pendingExpiryCalendar.set(Calendar.SECOND, second);

            DateFormat dateFormat = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());
            expiryTime.setText(dateFormat.format(pendingExpiryCalendar.getTime()));

            String updatedField = String.format("%sExpiryDate", licence.getPropertyName());
            // UtilMethods.formatDate produces the value compared against the original and pending
            // strings. A change is recorded only when it differs from both.
            String value = UtilMethods.formatDate(pendingExpiryCalendar);
            processChange(updatedField, value, origExpiryDate, pendingExpiryDate);
            dialog.dismissAllowingStateLoss();
        };

        TimePickerDialog tpd = new TimePickerDialog();
        tpd.dismissOnPause(true);

        //set the theme colours for the dialog
        tpd.setThemeDark(darkmode);
        tpd.setAccentColor(color);

        try {
            Calendar date = Calendar.getInstance();
            // clear() zeroes every field so only the parsed hour and minute remain. The seconds
            // are passed as 0 from the short time format.
            date.clear();
            //set the time to the last value we set
            DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());
            date.setTime(timeFormat.parse(expiryTime.getText().toString()));

            tpd.initialize(
                    onTimeSetListener,
                    date.get(Calendar.HOUR_OF_DAY),
                    date.get(Calendar.MINUTE),
                    date.get(Calendar.SECOND),
                    false);
        } catch (ParseException e) {
            tpd.initialize(
                    onTimeSetListener,
                    0,
                    0,
                    0,
                    false);
            analyticsController.logException(e);
        }

        //show the dialog if we dont currently have one visible
        if (!tpd.isVisible() && !tpd.isAdded())
            tpd.show(requireActivity().getSupportFragmentManager(), TimePickerDialog.class.getName());
    }

    /**
     * Loads the date selection dialog
     */
    private void onDateCardClicked() {
        boolean darkmode = (AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES);
        int color = getResources().getColor(R.color.primary, requireContext().getTheme());
        if (darkmode) {
            color = getResources().getColor(R.color.accent, requireContext().getTheme());
        }

        //earliest date that can be selected
        Calendar prefillDate = Calendar.getInstance();
        prefillDate.add(Calendar.DAY_OF_MONTH, licenceWarningDays + 1);

        // Dismisses any earlier picker before replacing the field, so only one picker is ever
        // showing.
        if (expiryDatePicker.isVisible() || expiryDatePicker.isAdded())
            expiryDatePicker.dismissAllowingStateLoss();

        expiryDatePicker = new DatePickerDialog();
        expiryDatePicker.setMinDate(prefillDate);

        //check if we have a date we can apply
        if (!expiryDate.getText().toString().equals(getString(R.string.expiry_date_hint))) {
            try {
                Calendar date = Calendar.getInstance();
                date.clear();
                //set the date to the last value we set
                DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
                // Parses the locale short date back into a calendar to preset the picker. A parse
                // failure is logged and the picker opens without a preset.
                date.setTime(dateFormat.parse(expiryDate.getText().toString()));
                expiryDatePicker.dismissOnPause(true);
                expiryDatePicker.initialize(onExpiryDateSet, date);
            } catch (ParseException e) {
                analyticsController.logException(e);
                expiryDatePicker.setOnDateSetListener(onExpiryDateSet);
            }
        } else {
            expiryDatePicker.setOnDateSetListener(onExpiryDateSet);
        }

        //set the theme colours for the dialog
        expiryDatePicker.setThemeDark(darkmode);
        expiryDatePicker.setAccentColor(color);

        //show the dialog if we dont currently have one visible
        if (!expiryDatePicker.isVisible() && !expiryDatePicker.isAdded())
            expiryDatePicker.show(requireActivity().getSupportFragmentManager(), DatePickerDialog.class.getName());
    }

    /**
     * Sets only year, month and day, leaving the time chosen separately. month goes straight into
     * Calendar.MONTH and is therefore taken as zero-based.
     */
    private final DatePickerDialog.OnDateSetListener onExpiryDateSet = (datePickerDialog, year, month, day) -> {
        //get the pending expiry calendar and set the date from the picker
        pendingExpiryCalendar.set(Calendar.YEAR, year);
        pendingExpiryCalendar.set(Calendar.MONTH, month);
        pendingExpiryCalendar.set(Calendar.DAY_OF_MONTH, day);

        DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
        expiryDate.setText(dateFormat.format(pendingExpiryCalendar.getTime()));

        String updatedField = String.format("%sExpiryDate", licence.getPropertyName());
        String value = UtilMethods.formatDate(pendingExpiryCalendar);
        // The full expiry is re-formatted and compared. Picking back the original or pending date
        // removes the change.
        processChange(updatedField, value, origExpiryDate, pendingExpiryDate);
        datePickerDialog.dismissAllowingStateLoss();
    };
    // endregion Controls Events

    // region Image Handling
    private Bitmap compressImage(boolean attemptTwo, Bitmap image) {
        long maxImageSize = attemptTwo ? 1000000 : 3000000;
        return this.scaleBitmap(image, maxImageSize);
    }

    /**
     * Expects the ImageView to hold a BitmapDrawable, which setSubmitState requires before submit
     * is enabled for attachment licences. The image is downscaled and JPEG-encoded at quality 90,
     * then uploaded through MainActivity under documentFilename.
     */
    private void sendImage(boolean tryAgain) {
        Bitmap image = ((BitmapDrawable) document.getDrawable()).getBitmap();//Get the image from the imageview

        image = compressImage(tryAgain, image);

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, 90, stream);

        mainActivity.UploadAttachmentImage(stream.toByteArray(), 0, "", documentFilename);
    }

    /**
     * Records or removes a pending change for the field and refreshes the submit state
     */
    private void processChange(String updatedField, String currentValue, String origValue, String pendingValue) {
        if (currentValue != null) {
            if (!currentValue.equals(origValue) && !currentValue.equals(pendingValue)) {
                boolean found = false;
                for (PendingDetailUpdate item : changes) {
                    if (item.getUpdatedField().equals(updatedField)) {
                        found = true;
                        item.setNewValue(currentValue);
                        break;
                    }
                }

                if (!found) {
                    PendingDetailUpdate item = new PendingDetailUpdate();
                    item.setUpdatedField(updatedField);
                    item.setNewValue(currentValue);
                    changes.add(item);
                }
            } else {
                for (PendingDetailUpdate item : changes) {
                    if (item.getUpdatedField().equals(updatedField)) {
                        // Removing inside the for-each is followed immediately by break, so
                        // iteration does not continue over the modified list.
                        changes.remove(item);
                        break;
                    }
                }
            }

            updateSummitStatus();
        }
    }

    /**
     * updates the ability to submit if any of the fields are present
     **/
    private void updateSummitStatus() {
        int requiredFields = (licence.getNeedExpiryDate() ? 1 : 0);//Handles if we have an expiry date field
        if (licence.getNeedsNumber()) requiredFields++;//Handles if we have a number field
        boolean origFilled = (origLicenceNumber != null && !origLicenceNumber.isEmpty() && origExpiryDate != null && !origExpiryDate.isEmpty());
        boolean oneFilled = ((pendingLicenceNumber != null && !pendingLicenceNumber.isEmpty()) || (pendingExpiryDate != null && !pendingExpiryDate.isEmpty()));
        boolean hasNumber = (pendingLicenceNumber != null && !pendingLicenceNumber.isEmpty()) && (origExpiryDate != null && !origExpiryDate.isEmpty());
        boolean hasPendingDate = (origLicenceNumber != null && !origLicenceNumber.isEmpty()) && (pendingExpiryDate != null && !pendingExpiryDate.isEmpty());
        boolean hasDocument = ((origExpiryDate != null && !origExpiryDate.isEmpty())||(pendingExpiryDate != null && !pendingExpiryDate.isEmpty()))&& document.getDrawable() != null;
        boolean hasChanges = false;

        for (PendingDetailUpdate item : changes) {
            // Matching uses substring checks on the field name, so any property name containing
            // "Number" or "ExpiryDate" counts. A change counts only when the other field already
            // has a value.
            if (item.getUpdatedField().contains("Number") && ((origExpiryDate != null && !origExpiryDate.isEmpty())||(pendingExpiryDate != null && !pendingExpiryDate.isEmpty())))
                hasChanges = true;
            if (item.getUpdatedField().contains("ExpiryDate") && ((origLicenceNumber != null && !origLicenceNumber.isEmpty())||(pendingLicenceNumber != null && !pendingLicenceNumber.isEmpty()))) {
                hasChanges = true;
            }
        }

        //some field is required and some value is already present or changed
        if (requiredFields >= 1 && (origFilled || oneFilled || hasChanges || hasNumber || hasPendingDate)) {
            oneFilled = true;
        }

        setSubmitState(changes.size() >= requiredFields || oneFilled || hasDocument);
    }

    /**
     * Called with the picked image. It is scaled with the first-attempt limit before display, and
     * the submit state is re-evaluated because a document may now make the form valid.
     */
    public void onImageReceived(Bitmap image) {
        selectDocument.setText(R.string.document_change_underlined);
        document.setImageBitmap(compressImage(false, image));

        updateSummitStatus();
    }

    /**
     * Attachment licences additionally need a BitmapDrawable in the ImageView. Without one, the
     * button stays disabled and dimmed even when valid is true.
     */
    private void setSubmitState(boolean valid) {
        //if the form validates, then we enable the button as its valid to complete
        if ((licence.isAttachmentRequired() && !(document.getDrawable() instanceof BitmapDrawable)) || !valid) {
            submit.setEnabled(false);
            submit.setAlpha(0.6F);
        } else {
            submit.setEnabled(true);
            submit.setAlpha(1F);
        }
    }

    /**
     * Sends a copy of the change list. When there are no edits but a document exists with an
     * expiry, one update re-sends the current value, preferring pending over original and expiry
     * over number, so the attachment still has a field to travel with. attachmentId may be null,
     * as it is for licences without attachments.
     */
    public void sendUpdatedDetails(Integer attachmentId) {
        boolean hasPendingValue = (origExpiryDate != null && !origExpiryDate.isEmpty()) || (pendingExpiryDate != null && !pendingExpiryDate.isEmpty());
        boolean hasDocument = hasPendingValue && document.getDrawable() != null;

        ArrayList<PendingDetailUpdate> updates = new ArrayList<>(changes);
        if (changes.isEmpty() && hasDocument) {
            PendingDetailUpdate replace = new PendingDetailUpdate();

            if (pendingExpiryDate != null) {
                replace.setUpdatedField(String.format("%sExpiryDate", licence.getPropertyName()));
                replace.setNewValue(pendingExpiryDate);
            } else if (origExpiryDate != null) {
                replace.setUpdatedField(String.format("%sExpiryDate", licence.getPropertyName()));
                replace.setNewValue(origExpiryDate);
            } else if (pendingLicenceNumber != null) {
                replace.setUpdatedField(String.format("%sNumber", licence.getPropertyName()));
                replace.setNewValue(pendingLicenceNumber);
            } else if (origLicenceNumber != null) {
                replace.setUpdatedField(String.format("%sNumber", licence.getPropertyName()));
                replace.setNewValue(origLicenceNumber);
            }

            replace.setDocumentTypeId(licence.getDocTypeId());
            updates.add(replace);
        }

        // Every update carries the attachment id and document type when an attachment is required,
        // including edits made before the image was chosen.
        if (licence.isAttachmentRequired()) {
            for (PendingDetailUpdate upd : updates) {
                upd.setAttachmentId(attachmentId);
                upd.setDocumentTypeId(licence.getDocTypeId());
            }
        }

        PendingDetailUpdate[] updates_array = updates.toArray(new PendingDetailUpdate[0]);
        // Any spinner tied to an earlier request id is stopped before the id is replaced by the
        // new request's.
        if (!isVehicleLicence) {
            getBaseActivity().stopLoading(uuidSendDriverDetails);
            uuidSendDriverDetails = WebAPIConnection.sendDriverLicenceUpdateRequest(updates_array);
            getBaseActivity().startLoading(uuidSendDriverDetails);
        } else {
            getBaseActivity().stopLoading(uuidSendVehicleDetails);
            uuidSendVehicleDetails = WebAPIConnection.sendVehicleLicenceUpdateRequest(updates_array, vehicleNumber);
            getBaseActivity().startLoading(uuidSendVehicleDetails);
        }
    }

    /**
     * The success and failure panes are mutually exclusive, and each hides the other.
     */
    private void showSuccessfulUpload() {
        //Show the success pane as updating has completed successfully
        uploadSuccess.setVisibility(View.VISIBLE);
        uploadFailure.setVisibility(View.GONE);
    }

    private void showFailedUpload(String error) {
        //Show the failure pane as updating has failed
        uploadFailure.setVisibility(View.VISIBLE);
        uploadSuccess.setVisibility(View.GONE);

        // An empty or null message falls back to the generic failure text, as happens when a
        // response has no errors.
        if (error == null || error.isEmpty()) {
            error = getString(R.string.licence_failed_upload);
        }
        uploadFailureReason.setText(error);
    }
    // endregion Image Handling

    // region Server Callbacks
    private UUID uuidSendDriverDetails;
    private UUID uuidDriverDetailsUpdate;
    private UUID uuidDriverDetailsLookup;

    private UUID uuidSendVehicleDetails;
    private UUID uuidVehicleDetailsLookup;
    private UUID uuidVehicleDetailsUpdate;

    /**
     * Chains three stages for driver or vehicle: update request, then details reload, then a
     * licence-list lookup whose result arrives through the LicencesController observers. Ids are
     * cleared only on success, so a failed response still matches in the second block. That block
     * shows the failure pane and returns true. Every other case returns false.
     */
    @Override
    public boolean doAfter(WebAPIConnection.ResponseObject response) {
        if (UtilMethods.isMessage(uuidSendDriverDetails, response)) {
            getBaseActivity().stopLoading(uuidSendDriverDetails);

            if (response.isSuccess()) {
                //get the updated configuration
                uuidSendDriverDetails = null;
                uuidDriverDetailsUpdate = WebAPIConnection.getDriverDetails(null);
                getBaseActivity().startLoading(uuidDriverDetailsUpdate);
            }
        } else if (UtilMethods.isMessage(uuidSendVehicleDetails, response)) {
            getBaseActivity().stopLoading(uuidSendVehicleDetails);

            if (response.isSuccess()) {
                //Get the updated configuration
                uuidSendVehicleDetails = null;
                uuidVehicleDetailsUpdate = WebAPIConnection.getVehicleDetails(true, vehicleNumber,null);
                getBaseActivity().startLoading(uuidVehicleDetailsUpdate);
            }
        } else if (UtilMethods.isMessage(uuidDriverDetailsUpdate, response)) {
            getBaseActivity().stopLoading(uuidDriverDetailsUpdate);

            if (response.isSuccess()) {
                uuidDriverDetailsUpdate = null;
                uuidDriverDetailsLookup = LicencesController.INSTANCE.getDriverLicencesList();
                getBaseActivity().startLoading(uuidDriverDetailsLookup);
            }
        } else if (UtilMethods.isMessage(uuidVehicleDetailsUpdate, response)) {
            getBaseActivity().stopLoading(uuidVehicleDetailsUpdate);

            if (response.isSuccess()) {
                uuidVehicleDetailsUpdate = null;
                uuidVehicleDetailsLookup = LicencesController.INSTANCE.getVehicleLicencesList();
                getBaseActivity().startLoading(uuidVehicleDetailsLookup);
            }
        }

        if (UtilMethods.isMessage(uuidSendDriverDetails, response)
                || UtilMethods.isMessage(uuidSendVehicleDetails, response)
                || UtilMethods.isMessage(uuidDriverDetailsUpdate, response)
                || UtilMethods.isMessage(uuidVehicleDetailsUpdate, response)
                || UtilMethods.isMessage(uuidDriverDetailsLookup, response)
                || UtilMethods.isMessage(uuidVehicleDetailsLookup, response)) {
            if (!response.isSuccess()) {
                ArrayList<Exception> errors = response.getErrors();

                // Several errors are joined as "message, " each, leaving a trailing separator. One
                // error gives its message alone, and none gives an empty string.
                StringBuilder sb = new StringBuilder();
                if (errors != null) {
                    if (errors.size() > 1) {
                        for (Exception error : errors) {
                            sb.append(error.getMessage()).append(", ");
                        }
                    } else if (errors.size() == 1) {
                        sb.append(errors.get(0).getMessage());
                    }
                }

                // A failure re-enables submit and retry by clearing isSubmitting.
                isSubmitting = false;
                showFailedUpload(sb.toString());
                return true;
            }
        }

        return false;
    }
    //endregion Server Calls


    /**
     * Scales down the bitmap size if it is larger than the max allowed
     */
    private Bitmap scaleBitmap(Bitmap image, long size) {
        int inWidth = image.getWidth();
        int inHeight = image.getHeight();
        int currentSize = inWidth * inHeight;

        int maxsize = (int) (size / 4L);
        double ratio = Math.sqrt(maxsize / (double) currentSize);

        //already within the allowed size
        if (currentSize <= maxsize) {
            return image;
        }

        // Flooring both sides keeps the result at or just under the pixel budget.
        int outWidth = (int) Math.floor(inWidth * ratio);
        int outHeight = (int) Math.floor(inHeight * ratio);

        return Bitmap.createScaledBitmap(image, outWidth, outHeight, true);
    }
}

/*
 * Checks a driver's licences and documents for expiry, an approaching deadline, or rejected
 * pending changes. Every licence check goes through checkLicencesList, which takes each licence's
 * expiry date, swaps in the new value of a matching pending update when it parses as a date, and
 * compares the result with the current time (expired) or with the start of today plus the
 * licence's warning days (warning). Document checks parse ISO action-by and warning dates with
 * Joda-Time and count the unaccepted documents past them. The single-item methods wrap their
 * argument in a one-element array or list, and the class keeps no state.
 */
package com.ralvirex.driverapp.util;

import androidx.core.util.Pair;

import com.ralvirex.driverapp.data.DriverDocument;
import com.ralvirex.driverapp.data.Licence;
import com.ralvirex.driverapp.data.PendingDetailUpdate;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

public class DateExpiryHelper {
    public static boolean hasWarningLicences(PendingDetailUpdate[] pendingDetailUpdates, Licence[] licences) {
        return checkLicences(pendingDetailUpdates, licences, false);
    }

    public static boolean hasExpiredLicences(PendingDetailUpdate[] pendingDetailUpdates, Licence[] licences) {
        return checkLicences(pendingDetailUpdates, licences, true);
    }

    /**
     * A null update becomes a null array element, which checkLicencesList skips, so the licence's
     * own expiry date is used.
     */
    public static boolean hasExpiredLicence(PendingDetailUpdate pendingDetailUpdate, Licence licence) {
        return checkLicences(new PendingDetailUpdate[] { pendingDetailUpdate }, new Licence[] {licence}, true);
    }

    public static boolean hasWarningLicence(PendingDetailUpdate pendingDetailUpdate, Licence licence) {
        return checkLicences(new PendingDetailUpdate[] { pendingDetailUpdate }, new Licence[] {licence}, false);
    }

    /**
     * Returns false when either array is null. Otherwise returns true as soon as any update to a
     * field outside the listed personal and vehicle fields is rejected.
     */
    public static boolean hasRejectedLicences(PendingDetailUpdate[] pendingDetailUpdates, Licence[] licences) {
        if (pendingDetailUpdates == null || licences == null)
            return false;

        List<PendingDetailUpdate> updates = new ArrayList<>();

        for (PendingDetailUpdate update : pendingDetailUpdates)
        {
            // Listed personal and vehicle fields are dropped here, so only other fields, such as
            // licence expiry dates, reach the rejection check below.
            switch (update.getUpdatedField())
            {
                case "Forename":
                case "Surname":
                case "DateOfBirth":
                case "Mobile":
                case "PostalAddress.AddressLine1":
                case "PostalAddress.AddressLine2":
                case "PostalAddress.Town":
                case "PostalAddress.Region":
                case "PostalAddress.Postcode":
                case "Registration":
                case "Make":
                case "Model":
                case "Colour":
                case "Size":
                case "YearOfManufacture":
                    break;
                default:
                    updates.add(update);
            }
        }

        for (PendingDetailUpdate update : updates)
        {
            if (update.isRejected())
                return true;
        }

        return false;
    }

    public static Boolean isDriverDocumentPastActionDate(DriverDocument driverDocument) {
        ArrayList<DriverDocument> driverDocuments = new ArrayList<>();
        driverDocuments.add(driverDocument);
        // Autoboxing goes through Boolean.valueOf, which returns the cached Boolean.TRUE, so the
        // identity comparison matches a true result.
        return isDriverDocumentsPastActionDate(driverDocuments).first == Boolean.TRUE;
    }

    /**
     * Returns whether any document is overdue, plus how many. For example, three documents where
     * two have an action-by time already passed and are not accepted give (true, 2). A null or
     * empty list gives (false, 0).
     */
    public static Pair<Boolean, Integer> isDriverDocumentsPastActionDate(ArrayList<DriverDocument> driverDocuments) {
        DateTimeFormatter parser = ISODateTimeFormat.dateTimeParser();

        if (driverDocuments == null || driverDocuments.isEmpty())
            return new Pair<>(false, 0);

        boolean isPastActionDate = false;
        int cnt = 0;

        for (DriverDocument driverDocument : driverDocuments) {
            boolean isPast;

            if (driverDocument.actionBy != null) {
                // Joda's parser throws IllegalArgumentException on text it cannot read, so a
                // malformed date stops the whole check rather than skipping that document.
                DateTime expDateTime = parser.parseDateTime(driverDocument.actionBy);
                isPast = expDateTime.isBeforeNow();
            } else {
                isPast = false;
            }
            // A missing acceptance flag counts the same as not accepted.
            boolean unAccepted = (driverDocument.accepted == null || !driverDocument.accepted);

            if (isPast && unAccepted)
            {
                cnt++;
                isPastActionDate = true;
            }
        }

        return new Pair<>(isPastActionDate, cnt);
    }

    public static Boolean isDriverDocumentInWarningTime(DriverDocument driverDocument) {
        ArrayList<DriverDocument> driverDocuments = new ArrayList<>();
        driverDocuments.add(driverDocument);
        return isDriverDocumentsInWarningTime(driverDocuments).first == Boolean.TRUE;
    }

    /**
     * A document counts when its warning date has passed but its action-by date has not, and it is
     * not accepted. A missing date counts as not yet passed, so a document with no warning date is
     * never counted.
     */
    public static Pair<Boolean, Integer> isDriverDocumentsInWarningTime(ArrayList<DriverDocument> driverDocuments) {
        DateTimeFormatter parser = ISODateTimeFormat.dateTimeParser();

        if (driverDocuments == null || driverDocuments.isEmpty())
            return new Pair<>(false, 0);

        boolean isInWarningTime = false;
        int cnt = 0;

        for (DriverDocument driverDocument : driverDocuments) {
            boolean isPastActionDate;
            boolean isPastWarningDate;

            if (driverDocument.actionBy != null) {
                DateTime actionDateTime = parser.parseDateTime(driverDocument.actionBy);
                isPastActionDate = actionDateTime.isBeforeNow();
            } else
            {
                isPastActionDate = false;
            }
            if (driverDocument.warningDate != null) {
                DateTime warningDateTime = parser.parseDateTime(driverDocument.warningDate);
                isPastWarningDate = warningDateTime.isBeforeNow();
            } else {
                isPastWarningDate = false;
            }
            boolean unAccepted = (driverDocument.accepted == null || !driverDocument.accepted);

            if (!isPastActionDate && isPastWarningDate && unAccepted)
            {
                cnt++;
                isInWarningTime = true;
            }
        }

        return new Pair<>(isInWarningTime, cnt);
    }
    /**
     * Unlike hasRejectedLicences, this looks only at the listed personal and vehicle fields. It
     * returns the rejected flag of the first such update and ignores any later ones.
     */
    public static boolean hasRejectedDetailUpdate(PendingDetailUpdate[] pendingDetailUpdates)
    {
        for (PendingDetailUpdate update : pendingDetailUpdates)
        {
            switch (update.getUpdatedField())
            {
                case "Forename":
                case "Surname":
                case "DateOfBirth":
                case "Mobile":
                case "PostalAddress.AddressLine1":
                case "PostalAddress.AddressLine2":
                case "PostalAddress.Town":
                case "PostalAddress.Region":
                case "PostalAddress.Postcode":
                case "Registration":
                case "Make":
                case "Model":
                case "Colour":
                case "Size":
                case "YearOfManufacture":
                    return update.isRejected();
            }
        }

        return false;
    }

    /**
     * Returns the licences that have expired when withCheckedData is true, or that fall within
     * their warning window when it is false. A null licence array gives an empty list.
     */
    public static List<Licence> checkLicencesList(PendingDetailUpdate[] pendingDetailUpdates, Licence[] licences, boolean withCheckedData)
    {
        List<Licence> checkedLicences = new ArrayList<>();

        if (licences == null)
            return checkedLicences;

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat dateFormatFull = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        // Truncated to midnight so the warning window is measured from the start of today, not
        // from the current time.
        Calendar currentDate = Calendar.getInstance();
        currentDate.set(Calendar.HOUR_OF_DAY, 0);
        currentDate.set(Calendar.MINUTE, 0);
        currentDate.set(Calendar.SECOND, 0);
        currentDate.set(Calendar.MILLISECOND, 0);

        for (Licence licence : licences)
        {
            Calendar licenceExpiryDate = licence.getExpiryDate();
            int licenceWarningDays = licence.getLicenceWarningDays();

            if (pendingDetailUpdates != null)
            {
                for (PendingDetailUpdate detailUpdate : pendingDetailUpdates)
                {
                    if (detailUpdate == null)
                        continue;

                    String strDate = detailUpdate.getNewValue();

                    // An update applies to a licence when its field name is the licence's property
                    // name followed by "ExpiryDate", for example "X" gives "XExpiryDate".
                    if (detailUpdate.getUpdatedField().equals(String.format("%sExpiryDate", licence.getPropertyName())))
                    {
                        // Null or unparseable values are passed over, keeping the licence's stored
                        // date and continuing the search.
                        if (strDate == null || !isValidDate(strDate))
                            continue;

                        try {
                            licenceExpiryDate = Calendar.getInstance();
                            licenceExpiryDate.clear();
                            // The date-and-time pattern is tried first. A date-only value throws
                            // and falls through to the date-only pattern, and if both fail the
                            // licence's stored date is restored.
                            Date expiryDate = dateFormatFull.parse(strDate);
                            licenceExpiryDate.setTime(expiryDate);
                        } catch (ParseException ex) {
                            try {
                                licenceExpiryDate = Calendar.getInstance();
                                licenceExpiryDate.clear();
                                Date expiryDate = dateFormat.parse(strDate);
                                licenceExpiryDate.setTime(expiryDate);
                            } catch (ParseException ex2) {
                                licenceExpiryDate = licence.getExpiryDate();
                            }
                        }
                        // Only the first matching update with a valid value is used for each
                        // licence.
                        break;
                    }
                }
            }

            // A licence with no stored expiry date and no usable update is never returned.
            if (licenceExpiryDate != null)
            {
                if (withCheckedData)
                {
                    // Expired: the exact expiry date/time has already passed.
                    if (licenceExpiryDate.before(Calendar.getInstance()))
                        checkedLicences.add(licence);
                }
                else
                {
                    // Warning: expiry falls within the licence's warning days from the start of today.
                    long days = licenceExpiryDate.getTimeInMillis() - currentDate.getTimeInMillis();

                    // The difference is in milliseconds, and the +1 makes an expiry exactly at the
                    // window's end count. For example, with 30 warning days an expiry at midnight
                    // 30 days ahead differs by 30 × 86,400,000 ms, which is below the limit, so
                    // the licence is included. An expiry already in the past gives a negative
                    // difference and is also included.
                    if (days < licenceWarningDays * 24L * 60 * 60 * 1000 + 1)
                        checkedLicences.add(licence);
                }
            }
        }
        return checkedLicences;
    }

    private static boolean checkLicences(PendingDetailUpdate[] pendingDetailUpdates, Licence[] licences, boolean withCheckedData)
    {
        // True when at least one licence matched the chosen check.
        return (!checkLicencesList(pendingDetailUpdates, licences, withCheckedData).isEmpty());
    }

    /**
     * The date-only pattern is strict and is tried first. DateFormat.parse(String) need not
     * consume the whole text, so a value with a trailing time also passes this first step. The
     * input is trimmed here but not by the caller's own parsing.
     */
    private static boolean isValidDate(String inDate) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat dateFormatFull = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        dateFormat.setLenient(false);

        try {
            dateFormat.parse(inDate.trim());
        } catch (ParseException ex) {
            try {
                dateFormatFull.parse(inDate.trim());
            } catch (ParseException ex2) {
                return false;
            }
        }
        return true;
    }
}

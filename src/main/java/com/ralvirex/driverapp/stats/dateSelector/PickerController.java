package com.ralvirex.driverapp.stats.dateSelector;

import com.ralvirex.driverapp.data.Period;
import com.ralvirex.driverapp.services.WebAPIConnection;
import com.ralvirex.driverapp.stats.dateSelector.rangeselector.DateRangeSelector;
import com.ralvirex.driverapp.util.RalvirexMessenger;

import java.util.Calendar;
import java.util.UUID;

//
// Summary:
//     The <see cref="PickerController"/> provides the bridge between the calendar
//     and the display of the selected dates.
public interface PickerController
{
    //
    // Summary:
    //     Stops the loading indication for a server request.
    //
    // Parameters:
    //   uuid:
    //     The UUID Identifier associated with a server request.
    void stopLoading(UUID uuid);

    //
    // Summary:
    //     Starts the loading indication for a server request.
    //
    // Parameters:
    //   uuid:
    //     The UUID Identifier associated with a server request.
    void startLoading(UUID uuid);

    //
    // Summary:
    //     Asks the user whether to retry a failed server call.
    //
    // Parameters:
    //   r:
    //     The response object containing information about the cause of the retry.
    UUID retryDialog(WebAPIConnection.ResponseObject r);
    /**
     * Same as the overload above, but for a response from RalvirexMessenger rather than
     * WebAPIConnection.
     */
    UUID retryDialog(RalvirexMessenger.ResponseObject r);

    //
    // Summary:
    //     Show or hide the date layout.
    void showDateLayout();

    void hideDateLayout();

    /**
     * Earliest and latest dates the picker offers.
     */
    Calendar getMinDate();

    Calendar getMaxDate();

    void onDateRangeSelected(int selector, Period period);

    void onDateRangeSelected(DateRangeSelector selector);

    boolean hasFromTime();

    boolean hasToTime();

    Calendar getFromCalendar();

    Calendar getToCalendar();

    /**
     * Converts a list position to the days it covers for the given period. dateToPosition goes the
     * other way.
     */
    SelectedDays<CalendarDay> positionToSelectedDays(int position, Period period);

    int dateToPosition(Calendar selected, Period periodType);

    SelectedDays<CalendarDay> getSelectedDays(Period period);
}

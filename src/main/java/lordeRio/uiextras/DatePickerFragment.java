/*
 * Shows a DatePickerDialog whose starting date and upper limit are set through setters before it
 * is shown. Pressing DONE reads the picker and writes the date as dd-MM-yyyy into the destination
 * TextView, or else the EditText. It then passes year, 1-based month and day to an optional
 * OnClickListener. m_datePicker is captured in onCreateDialog and read later by the done handler.
 */
package lordeRio.uiextras;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;

public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener
{
    TextView     m_destView;
    EditText     m_edtDestView;
    OnClickListener m_customDoneClick;
    /**
     * A year or day of 0 means unset. Month uses -1 as its unset value because 0 is January in the
     * picker's 0-based months.
     */
    int          m_year, m_month = -1, m_day;
    DatePicker   m_datePicker;
    Date         m_maxDate;

    private DialogInterface.OnClickListener m_cancelClick = new DialogInterface.OnClickListener()
    {
        @Override
        public void onClick( DialogInterface dialogInterface, int i )
        {

        }
    };

    private DialogInterface.OnClickListener m_doneClick = new DialogInterface.OnClickListener()
    {
        @Override
        public void onClick( DialogInterface dialogInterface, int i )
        {
            int day = m_datePicker.getDayOfMonth();
            // DatePicker months are 0-based, so March arrives as 2 and becomes 3 here.
            int month = m_datePicker.getMonth() + 1;
            int year = m_datePicker.getYear();
            String sDay, sMonth, sYear;
            // Values under 10 get a leading zero, e.g. day 5 becomes "05". The year is padded the
            // same way, but only below 10.
            if ( day > 9 )
                sDay = Integer.toString( day );
            else
                sDay = "0" + day;
            if ( month > 9 )
                sMonth = Integer.toString( month );
            else
                sMonth = "0" + month;
            if ( year > 9 )
                sYear = Integer.toString( year );
            else
                sYear = "0" + year;
            // A dialog rebuilt after rotation has neither view set, so neither is written.
            if ( m_destView != null )
                m_destView.setText( sDay + "-" + sMonth + "-" + sYear );
            else if ( m_edtDestView != null )
                m_edtDestView.setText( sDay + "-" + sMonth + "-" + sYear );

            // The listener receives ints parsed back from the padded strings, so month is 1-based
            // here, unlike the value setMonth takes.
            if ( m_customDoneClick != null )
                m_customDoneClick.onClick( dialogInterface, i, Integer.parseInt( sYear ),
                                           Integer.parseInt( sMonth ), Integer.parseInt( sDay ) );
        }
    };

    public void setCustomDone( OnClickListener clicker )
    {
        m_customDoneClick = clicker;
    }

    public void setMaxDate( Date maxDate )
    {
        m_maxDate = maxDate;
    }

    /**
     * Set default year of the date picker
     */
    public void setYear( int year )
    {
        this.m_year = year;
    }

    /**
     * Set default month of the date picker
     */
    public void setMonth( int month )
    {
        // Passed unchanged to DatePickerDialog, so it must be 0-based; -1 keeps the current month.
        this.m_month = month;
    }

    /**
     * Set default day of the date picker
     */
    public void setDay( int day )
    {
        this.m_day = day;
    }

    public void setDest( TextView textView )
    {
        m_destView = textView;
    }

    public void setDest( EditText editText )
    {
        m_edtDestView = editText;
    }

    @Override
    public Dialog onCreateDialog( Bundle savedInstanceState )
    {
        // Use the current date as the default date in the picker
        final Calendar c = Calendar.getInstance();

        int year = c.get( Calendar.YEAR );
        int month = c.get( Calendar.MONTH );
        int day = c.get( Calendar.DAY_OF_MONTH );

        // Each stored value replaces today's value only when set, so a year or day of 0 falls back
        // to today.
        if ( m_year > 0 )
        {
            year = m_year;
        }

        if ( m_month > -1 )
        {
            month = m_month;
        }

        if ( m_day > 0 )
        {
            day = m_day;
        }

        DatePickerDialog datePickerDialog = new DatePickerDialog( getActivity(), this, year, month, day );

        // Replacing the positive button's listener makes m_doneClick handle confirmation;
        // onDateSet below does nothing.
        datePickerDialog.setButton( DialogInterface.BUTTON_POSITIVE, "DONE", m_doneClick );
        datePickerDialog.setButton( DialogInterface.BUTTON_NEGATIVE, "Cancel", m_cancelClick );

        if ( m_maxDate != null )
        {
            // The limit is given in epoch milliseconds, and the picker offers no dates after it.
            datePickerDialog.getDatePicker().setMaxDate( m_maxDate.getTime() );
        }

        // Kept for m_doneClick, which reads the picker's current values when DONE is pressed.
        m_datePicker = datePickerDialog.getDatePicker();

        return datePickerDialog;
    }

    @Override
    public void onDateSet( DatePicker view, int year, int month, int day )
    {
    }


    /**
     * Done callback that receives the chosen date with a 1-based month, as built by the DONE
     * handler.
     */
    public interface OnClickListener
    {
        void onClick( DialogInterface dialogInterface, int i, int year, int month, int day );
    }

}

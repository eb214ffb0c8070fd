/*
 * List preference that edits a set of weekdays in a multi-choice dialog instead of a single value.
 * Two RepeatDays objects are kept: repeatDays is the committed state and pendingDays collects
 * checkbox toggles while the dialog is open. Closing with a positive result copies pending into
 * committed, updates the summary and notifies the change listener. Cancelling copies committed
 * back over pending, so the next dialog starts from the saved days.
 */
package com.android.deskclock;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.util.AttributeSet;

import com.android.deskclock.provider.RepeatDays;

import java.text.DateFormatSymbols;
import java.util.Calendar;

public class RepeatPreference extends ListPreference {
    private RepeatDays repeatDays = new RepeatDays(0);
    private RepeatDays pendingDays = new RepeatDays(0);

    public RepeatPreference(Context context, AttributeSet attrs){
        super(context,attrs);

        String[] days = new DateFormatSymbols().getWeekdays();
        // Entries run Monday to Sunday, so the dialog index given to setDay follows this order
        // with Monday first.
        String[] entries = {days[Calendar.MONDAY], days[Calendar.TUESDAY], days[Calendar.WEDNESDAY], days[Calendar.THURSDAY], days[Calendar.FRIDAY], days[Calendar.SATURDAY], days[Calendar.SUNDAY]};
        setEntries(entries);
        setEntryValues(entries);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if (positiveResult){
            repeatDays.set(pendingDays);
            setSummary(repeatDays.toString(getContext(),true));
            // The committed RepeatDays object itself is passed as the new value, and the
            // listener's return value is ignored, so the change stands whatever it answers.
            callChangeListener(repeatDays);
        } else {
            pendingDays.set(repeatDays);
        }
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder){
        CharSequence[] entries = getEntries();
        getEntryValues();

        // Checkboxes are seeded from the committed days; pendingDays matches them because every
        // close and every setRepeatDays syncs the two.
        builder.setMultiChoiceItems(entries, this.repeatDays.getBooleanArray(), new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                pendingDays.setDay(which, isChecked);
            }
        });
    }

    public void setRepeatDays(RepeatDays days){
        repeatDays.set(days);
        pendingDays.set(days);
        setSummary(days.toString(getContext(), true));
    }

    public RepeatDays getRepeatDays(){
        // Returns the live committed object, so a caller that edits it changes this preference's
        // state.
        return repeatDays;
    }

}

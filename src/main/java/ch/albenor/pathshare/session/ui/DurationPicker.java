package ch.albenor.pathshare.session.ui;

import android.content.Context;
import android.widget.NumberPicker;
import android.widget.TextView;

import ch.albenor.pathshare.R;

import java.util.Locale;

/**
 * This class manages the duration picker logic.
 */
public class DurationPicker {

    private final String hoursPluralText;
    private final String hourSingularText;
    private final String minutesText;

    private NumberPicker hoursPicker;
    private NumberPicker minutesPicker;
    private TextView durationLabel;

    /**
     * Initialize a new duration picker
     *
     * @param hoursPicker    The NumberPicker for the hours value
     * @param minutesPicker  The NumberPicker for the minutes value
     * @param durationLabel  The TextView to show the cumulated label to
     * @param context        The context used to load the label texts
     */
    public DurationPicker(NumberPicker hoursPicker,      NumberPicker minutesPicker,
                          TextView durationLabel,
                          Context context) {

        // The label words are read once here, so later resource changes do not reach the label.
        hoursPluralText    = context.getResources().getString(R.string.time_hours_long);
        hourSingularText   = context.getResources().getString(R.string.time_hour_long);
        minutesText        = context.getResources().getString(R.string.time_minutes_long);

        this.hoursPicker    = hoursPicker;
        this.minutesPicker  = minutesPicker;
        this.durationLabel  = durationLabel;

        setupPickers();
    }

    /**
     * onValueChanged listener for the hours picker.
     * Provides logic to handle internal data inconsistencies
     *
     * @param picker   The hours picker
     * @param oldValue The previous hours value
     * @param newValue The new hours value
     */
    private void onHourChanged(NumberPicker picker, int oldValue, int newValue) {
        // If the new value is the maximum, set minutes to minimum
        if(newValue == picker.getMaxValue()) {
            // Any minutes at the maximum hour would go past the range, so minute index 0 caps the
            // duration at exactly 24 hours (1440 minutes).
            minutesPicker.setValue(minutesPicker.getMinValue());
        }

        // If the new value is the minimum and the minute value is zero, bump it up to 5 minutes
        if(newValue == picker.getMinValue() && minutesPicker.getValue() == minutesPicker.getMinValue()) {
            // Index 1 means 5 minutes, so 0 hours can never give a zero duration.
            minutesPicker.setValue(minutesPicker.getMinValue() + 1);
        }
        updateLabel(getTotalMinutes());
    }

    /**
     * onValueChanged listener for the minute picker.
     * Provides logic to handle internal data inconsistencies
     *
     * @param picker   The minute picker
     * @param oldValue The previous minute index
     * @param newValue The new minute index
     */
    private void onMinuteChanged(NumberPicker picker, int oldValue, int newValue) {
        // If the maximum minute is reached, bump the hour value by one
        if(oldValue == picker.getMaxValue() && newValue == picker.getMinValue() && hoursPicker.getValue() <= hoursPicker.getMaxValue()) {
            // Wrapping from the last step (55) to the first (00) carries into the hours, e.g. 1:55
            // becomes 2:00. Calling setValue from code does not fire the hours listener, so the
            // checks below enforce the range.
            hoursPicker.setValue(hoursPicker.getValue() + 1);
        }

        // If the minimum minute value is reached, decrement the hour value by one
        if(oldValue == picker.getMinValue() && newValue == picker.getMaxValue() && hoursPicker.getValue() >= hoursPicker.getMinValue()) {
            // Wrapping backwards from 00 to 55 borrows an hour, e.g. 2:00 becomes 1:55. The checks
            // below run after this and see the updated hour.
            hoursPicker.setValue(hoursPicker.getValue() - 1);
        }

        // If minutes are above the minimum value and the hour is max, reset hours to the minimum
        if(newValue > picker.getMinValue() && hoursPicker.getValue() == hoursPicker.getMaxValue()) {
            // Going past 24:00 wraps to 0 hours, e.g. from 24:00 one minute step up gives 0:05.
            hoursPicker.setValue(hoursPicker.getMinValue());
        }

        // If minutes are at min and hour at min, set hours to max
        if(newValue == picker.getMinValue() && hoursPicker.getValue() == hoursPicker.getMinValue()) {
            // 0:00 is not allowed and becomes 24:00, e.g. when 0:05 is stepped down.
            hoursPicker.setValue(hoursPicker.getMaxValue());
        }
        updateLabel(getTotalMinutes());
    }

    /**
     * Update the text label showing the selected time
     *
     * @param totalMinutes The selected total amount in minutes
     */
    private void updateLabel(final int totalMinutes) {
        // This splits the total with integer division, e.g. 135 gives 2 hours and 15 minutes. A
        // part that is zero is left out of the label.
        long minutes = totalMinutes % 60;
        long hours   = Math.round(Math.floor(totalMinutes / 60));
        StringBuilder builder = new StringBuilder();
        if(hours != 0) {
            // The singular word is used only for exactly one hour.
            builder.append(String.valueOf(hours)).append(" ").append(hours == 1?hourSingularText:hoursPluralText).append(" ");
        }
        if(minutes != 0) {
            builder.append(String.valueOf(minutes)).append(" ").append(minutesText);
        }
        durationLabel.setText(builder.toString());
    }

    /**
     * Get the selected number of minutes
     * @return The number of selected minutes
     */
    public int getTotalMinutes() {
        // The minute picker holds a 5-minute step index, not minutes: hours 2 and index 3 give
        // 2*60 + 3*5 = 135.
        return hoursPicker.getValue() * 60 + minutesPicker.getValue() * 5;
    }

    /**
     * Set the duration picker values according to the given amount of minutes
     *
     * @param totalMinutes The amount of minutes to show
     */
    public void setTotalMinutes(Integer totalMinutes) {
        hoursPicker.setValue((int)Math.floor(totalMinutes / 60));
        // The index is rounded down to a 5-minute step, e.g. 137 gives hours 2 and index 3, and
        // the label shows the 135 that the pickers hold.
        minutesPicker.setValue((totalMinutes % 60) / 5);
        updateLabel(getTotalMinutes());
    }

    /**
     * En-/Disable the pickers
     * @param enabled An Enabled state
     */
    public void setPickersEnabled(Boolean enabled) {
        hoursPicker.setEnabled(enabled);
        minutesPicker.setEnabled(enabled);
    }

    /**
     * Initialize the NumberPickers, provide boundaries, set the item labels
     * and add the value change listeners
     */
    public void setupPickers() {
        // Blocking descendant focus keeps the embedded text field from taking focus, so values
        // change only by scrolling.
        hoursPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        minutesPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        // Set the minimum values
        hoursPicker.setMinValue(0);
        minutesPicker.setMinValue(0);

        // Set the maximum values
        hoursPicker.setMaxValue(24);
        // There are 12 steps (0-11) of 5 minutes each. The range must match the length of the
        // displayed values array.
        minutesPicker.setMaxValue(11);

        // Configure the display values for the minute picker
        String[] minuteValues = new String[12];
        for(int index = 0; index < minuteValues.length; index++) {
            // The labels are 00, 05, ... 55 for indices 0-11.
            minuteValues[index] = String.format(Locale.getDefault(), "%02d", index * 5);
        }
        minutesPicker.setDisplayedValues(minuteValues);

        hoursPicker.setOnValueChangedListener((picker, oldVal, newVal) -> onHourChanged(picker, oldVal, newVal));
        minutesPicker.setOnValueChangedListener((picker, oldVal, newVal) -> onMinuteChanged(picker, oldVal, newVal));
    }
}

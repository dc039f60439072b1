/*
 * Turns times into short display text using string resources fetched through the Application
 * instance. formatTimeUntil clamps the remaining time to zero or more and passes it to
 * formatDuration, which splits whole minutes into hours and minutes. formatTimeAgo picks a
 * seconds, minutes or clock-time form based on age. TimeFormat pairs a minutes resource with an
 * hours resource for the long and short wording.
 */
package ch.albenor.pathshare.helpers;

import android.text.TextUtils;
import android.text.format.DateFormat;

import ch.albenor.pathshare.Application;
import ch.albenor.pathshare.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class TimeFormatter {

    public enum TimeFormat {
        TIME_FORMAT_LONG(R.string.time_minutes_long, R.string.time_hour_long),
        TIME_FORMAT_SHORT(R.string.time_minutes_short, R.string.time_hour_short);

        private int hoursResId;
        private int minutesResId;

        /**
         * The minutes resource comes first and the hours resource second, matching the order of
         * the constant arguments above.
         */
        TimeFormat(int minutesResId, int hoursResId) {
            this.minutesResId = minutesResId;
            this.hoursResId = hoursResId;
        }

        public int getHoursResId() {
            return hoursResId;
        }

        public int getMinutesResId() {
            return minutesResId;
        }
    }

    private static String formatDuration(long duration, TimeFormat format) {
        List<String> strings = new ArrayList<>();
        // Milliseconds are truncated to whole minutes, so 59,999 ms gives 0.
        long minutes = TimeUnit.MILLISECONDS.toMinutes(duration);
        String minutesText = Application.getInstance().getString(format.getMinutesResId());
        String hourText = Application.getInstance().getString(format.getHoursResId());

        if (minutes < 60) {
            strings.addAll(Arrays.asList(String.valueOf(minutes), minutesText));

        } else {
            // Example: 135 minutes gives modMinutes 15 and modHours 2, producing "2 <hours> 15
            // <minutes>". Exactly 120 minutes gives just "2 <hours>" because a zero remainder is
            // dropped.
            long modMinutes = minutes % 60;
            long modHours = (minutes - modMinutes) / 60;
            strings.addAll(Arrays.asList(String.valueOf(modHours), hourText));

            if (modMinutes > 0) {
                strings.addAll(Arrays.asList(String.valueOf(modMinutes), minutesText));
            }
        }

        return TextUtils.join(" ", strings);
    }

    public static String formatTimeAgo(Date pastDate) {
        Calendar c = Calendar.getInstance();
        // Age in whole seconds, truncated toward zero.
        Long timeDiff = (c.getTime().getTime() - pastDate.getTime()) / 1000;

        // Ages up to 60 s show seconds, and up to 3600 s show whole minutes (150 s gives 2).
        // Anything older shows pastDate's clock time in the device's 12/24-hour setting.
        if (timeDiff <= 60) {
            return String.format(
                Application.getInstance().getString(R.string.time_ago_seconds_android), String.valueOf(timeDiff)
            );
        } else if (timeDiff <= 3600) {
            int minutes = (int) (timeDiff / 60);
            return String.format(
                Application.getInstance().getString(R.string.time_ago_minutes_android), String.valueOf(minutes)
            );
        } else {
            return DateFormat.getTimeFormat(Application.getInstance()).format(pastDate);
        }
    }

    public static String formatTimeUntil(Date future) {
        Long diff = future.getTime() - new Date().getTime();
        // A date already in the past gives 0, shown as "0" followed by the short minutes word.
        return formatDuration(diff < 0 ? 0 : diff, TimeFormat.TIME_FORMAT_SHORT);
    }
}

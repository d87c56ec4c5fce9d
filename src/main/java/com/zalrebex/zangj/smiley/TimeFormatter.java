package com.zalrebex.zangj.smiley;

import android.content.Context;
import android.text.format.DateFormat;

import com.zalrebex.zangj.R;
import com.zalrebex.zangj.ZangiApplication;

import java.util.Calendar;
import java.util.Locale;

/**
 * Times as the screens show them: a played or recorded length, a message's time in the chat list
 * and a contact's last visit.
 */
public final class TimeFormatter {

    /** How long after sending a message can still be deleted for everyone. */
    private static final long DELETE_FOR_EVERYONE_PERIOD = 60 * 60 * 1000L;

    private static final int[] WEEKDAYS = {R.string.day_sunday, R.string.day_monday, R.string.day_tuesday,
            R.string.day_wednesday, R.string.day_thursday, R.string.day_friday, R.string.day_saturday};

    private TimeFormatter() {
    }

    /** A length in milliseconds as minutes and seconds: 65000 gives "1:05". */
    public static String formatDuration(int ms) {
        int seconds = ms / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    /** A message's time: the time of day today, else the day's name within a week, else the date. */
    public static String formatTime(long time, Context context) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        int daysAgo = daysAgo(calendar);
        if (daysAgo == 0) {
            return DateFormat.getTimeFormat(context).format(calendar.getTime());
        }
        return dayName(context, calendar, daysAgo);
    }

    /**
     * A last visit: the day's name (or the date) and the time of day; a visit today gives the time
     * alone unless withDay is set.
     */
    public static String format(Calendar calendar, boolean withDay) {
        Context context = ZangiApplication.getContext();
        String time = DateFormat.getTimeFormat(context).format(calendar.getTime());
        int daysAgo = daysAgo(calendar);
        if (daysAgo == 0 && !withDay) {
            return time;
        }
        return dayName(context, calendar, daysAgo) + " " + time;
    }

    /** Whether a message sent at the given time can still be deleted for everyone. */
    public static boolean canDeleteForEveryone(long time) {
        return System.currentTimeMillis() - time < DELETE_FOR_EVERYONE_PERIOD;
    }

    private static String dayName(Context context, Calendar calendar, int daysAgo) {
        if (daysAgo == 0) {
            return context.getString(R.string.day_today);
        } else if (daysAgo == 1) {
            return context.getString(R.string.day_yesterday);
        } else if (daysAgo > 1 && daysAgo < 7) {
            return context.getString(WEEKDAYS[calendar.get(Calendar.DAY_OF_WEEK) - 1]);
        }
        return DateFormat.getDateFormat(context).format(calendar.getTime());
    }

    private static int daysAgo(Calendar calendar) {
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        long before = today.getTimeInMillis() - calendar.getTimeInMillis();
        return before <= 0 ? 0 : (int) ((before - 1) / (24 * 60 * 60 * 1000L)) + 1;
    }
}

package com.CloudGarden.CloudGardenPlus.community.util;

import com.CloudGarden.CloudGardenPlus.domain.Aes;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Dates and times of the plant plans. Dates are "MM/dd/yyyy" (the plans' day counts start at
 * 01/01/2000), times of day and spans are "HH:mm", and a span may end at "24:00".
 */
public class DateTimeUtils {
    private static final String DATE = "MM/dd/yyyy";
    private static final String BASE_DATE = "01/01/2000";
    private static final int DAY_MINUTES = 24 * 60;

    public static String getToday() {
        return getDateAfterDays(0);
    }

    public static String getDateAfterDays(int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return new SimpleDateFormat(DATE, Locale.US).format(calendar.getTime());
    }

    /** "yyyy-MM-dd" as "MM/dd/yyyy"; any other text is returned as it is. */
    public static String formatDate(String date) {
        try {
            return new SimpleDateFormat(DATE, Locale.US).format(new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(date));
        } catch (Exception e) {
            return date;
        }
    }

    /** An "MM/dd/yyyy" date as the plans' 2-byte little-endian day count since 01/01/2000. */
    public static String encodeDate(String date) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat(DATE, Locale.US);
        Date day = format.parse(date);
        return Aes.tz16(Aes.zhto16(Aes.getGapCount(format.parse(BASE_DATE), day), 2));
    }

    public static String decodeDate(String code) {
        return Aes.getDateStr(BASE_DATE, Integer.parseInt(Aes.tz16(code), 16));
    }

    /**
     * 1 when the on time comes before the off time, 0 when the off time comes first (the span
     * runs over midnight), 2 when they are equal or not "HH:mm".
     */
    public static int compareTimes(String onTime, String offTime) {
        int on = minutes(onTime);
        int off = minutes(offTime);
        if (on < 0 || off < 0 || on == off) {
            return 2;
        }
        return off < on ? 0 : 1;
    }

    /** The span from one time to the next, over midnight when the second is earlier. */
    public static String timeDifference(String from, String to) {
        int span = minutes(to) - minutes(from);
        return format(span < 0 ? span + DAY_MINUTES : span);
    }

    /** A 2-byte little-endian count of minutes (a time of day or a span) as "HH:mm". */
    public static String hexToTime(String hex) {
        return format(Integer.parseInt(Aes.tz16(hex), 16));
    }

    /** A time of day moved on by a span, as a time of day. */
    public static String addTime(String time, String span) {
        return format((minutes(time) + minutes(span)) % DAY_MINUTES);
    }

    private static int minutes(String time) {
        try {
            String[] parts = time.split(":");
            return Integer.parseInt(parts[0].trim()) * 60 + Integer.parseInt(parts[1].trim());
        } catch (RuntimeException e) {
            return -1;
        }
    }

    private static String format(int minutes) {
        return String.format(Locale.US, "%02d:%02d", minutes / 60, minutes % 60);
    }
}

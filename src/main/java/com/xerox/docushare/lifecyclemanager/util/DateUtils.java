package com.xerox.docushare.lifecyclemanager.util;

import java.util.Calendar;
import java.util.Date;

/**
 * Dates from which the lifecycle manager's next run dates are set; the time of day of each is
 * replaced by the cron job's time afterwards.
 */
public class DateUtils {

    public static Date getCurrentDate() {
        return new Date();
    }

    public static Date getTomorrowsDate(Date date) {
        return add(date, Calendar.DAY_OF_MONTH, 1);
    }

    public static Date getDateAfterAWeek(Date date) {
        return add(date, Calendar.DAY_OF_MONTH, 7);
    }

    /** One calendar month on; a day past the next month's end becomes that month's last day. */
    public static Date getDateAfterAMonth(Date date) {
        return add(date, Calendar.MONTH, 1);
    }

    private static Date add(Date date, int field, int amount) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(field, amount);
        return calendar.getTime();
    }
}

/*
 * Checks that a month after 31 January falls on the last day of February: the 28th in 2027, and
 * the 29th in the leap year 2028.
 */
package com.xerox.docushare.lifecyclemanager.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.text.SimpleDateFormat;

import org.junit.jupiter.api.Test;

class DateUtilsTest {

    @Test
    void aMonthAfterTheLastDayOfAMonthIsTheNextMonthsLastDay() throws Exception {
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        assertEquals("2027-02-28", day.format(DateUtils.getDateAfterAMonth(day.parse("2027-01-31"))));
        assertEquals("2028-02-29", day.format(DateUtils.getDateAfterAMonth(day.parse("2028-01-31"))));
    }
}

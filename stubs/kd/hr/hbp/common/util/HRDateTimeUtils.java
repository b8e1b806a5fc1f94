// Stand-in for the host platform: HR date helpers.
package kd.hr.hbp.common.util;

import java.util.Calendar;
import java.util.Date;

public class HRDateTimeUtils {
    public static Date addDay(Date date, long days) {
        if (date == null) {
            return null;
        }
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(Calendar.DATE, (int) days);
        return c.getTime();
    }
}

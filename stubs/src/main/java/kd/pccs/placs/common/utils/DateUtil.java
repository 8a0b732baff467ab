// Stand-in for the planning module's date helper.
package kd.pccs.placs.common.utils;

import java.time.ZoneId;
import java.util.Date;

public class DateUtil {

    /** Negative, 0 or positive as a's calendar day is before, on or after b's. */
    public static int compareByDay(Date a, Date b) {
        ZoneId zone = ZoneId.systemDefault();
        return a.toInstant().atZone(zone).toLocalDate().compareTo(b.toInstant().atZone(zone).toLocalDate());
    }
}

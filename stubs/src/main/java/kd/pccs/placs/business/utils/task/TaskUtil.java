// Stand-in for the planning module's task helper. It has no project or org calendars: the
// working days are Monday to Friday.
package kd.pccs.placs.business.utils.task;

import java.math.BigDecimal;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

public class TaskUtil {

    /** Working days from start's day to end's day, both counted; 0 when end is before start. */
    public static BigDecimal getDaysBetweenTwoDate(Object projectId, Object orgId, Date start, Date end, String appId) {
        ZoneId zone = ZoneId.systemDefault();
        LocalDate last = end.toInstant().atZone(zone).toLocalDate();
        long days = 0;
        for (LocalDate day = start.toInstant().atZone(zone).toLocalDate(); !day.isAfter(last); day = day.plusDays(1)) {
            if (day.getDayOfWeek() != DayOfWeek.SATURDAY && day.getDayOfWeek() != DayOfWeek.SUNDAY) {
                days++;
            }
        }
        return BigDecimal.valueOf(days);
    }
}

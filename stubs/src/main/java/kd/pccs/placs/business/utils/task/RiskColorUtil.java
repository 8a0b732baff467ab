// Stand-in for the planning module's risk colours: red once a task's plan end day has passed,
// else green.
package kd.pccs.placs.business.utils.task;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.pccs.placs.common.utils.DateUtil;

public class RiskColorUtil {

    public static void setColor(String appId, DynamicObject[] tasks, boolean flag) {
        Date today = new Date();
        for (DynamicObject task : tasks) {
            task.set("riskcolor", DateUtil.compareByDay(task.getDate("planendtime"), today) < 0 ? "red" : "green");
        }
    }
}

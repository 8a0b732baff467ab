// Stand-in for the host platform's early-warning string helper.
package kd.bos.entity.earlywarn.kit;

import kd.bos.dataentity.utils.StringUtils;

public class StringUtil {

    public static boolean isEmpty(String text) {
        return StringUtils.isEmpty(text);
    }
}

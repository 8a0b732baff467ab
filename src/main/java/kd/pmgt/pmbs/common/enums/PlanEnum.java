/*
 * Plan statuses mapped to the text stored in planstatus; CREATEING stores "creating".
 */
package kd.pmgt.pmbs.common.enums;

public enum PlanEnum {
    CREATEING("creating"),
    CHECKING("checking"),
    PUBLISHED("published"),
    HISTORY("history");

    private final String value;

    PlanEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

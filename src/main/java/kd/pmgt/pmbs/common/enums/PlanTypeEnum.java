/*
 * Holds the single code "mainplan" that a main plan's type carries in plantype.
 */
package kd.pmgt.pmbs.common.enums;

public enum PlanTypeEnum {
    MAINPLAN("mainplan");

    private final String value;

    PlanTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

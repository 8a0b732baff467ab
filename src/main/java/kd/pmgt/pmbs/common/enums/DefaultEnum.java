/*
 * Yes and no flags stored as the text "1" and "0", as in islatest.
 */
package kd.pmgt.pmbs.common.enums;

public enum DefaultEnum {
    YES("1"),
    NO("0");

    private final String value;

    DefaultEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

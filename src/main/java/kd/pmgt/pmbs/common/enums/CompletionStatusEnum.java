/*
 * Maps the four completion states to the text codes stored in a row's completionstatus field, such
 * as "overdue".
 */
package kd.pmgt.pmbs.common.enums;

public enum CompletionStatusEnum {
    UNSTART("unstart"),
    PROGRESSING("progressing"),
    OVERDUE("overdue"),
    ESTIMATEDELAY("estimatedelay");

    private final String value;

    CompletionStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

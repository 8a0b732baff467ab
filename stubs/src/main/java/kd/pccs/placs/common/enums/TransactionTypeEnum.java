// Stand-in for the planning module's transaction type numbers.
package kd.pccs.placs.common.enums;

public enum TransactionTypeEnum {
    RESULT("result");

    private final String value;

    TransactionTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

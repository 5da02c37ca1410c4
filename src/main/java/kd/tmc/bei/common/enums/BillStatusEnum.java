package kd.tmc.bei.common.enums;

/** Bill status: saved, submitted, audited. */
public enum BillStatusEnum {
    SAVE("A"), SUBMIT("B"), AUDIT("C");

    private final String value;

    BillStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

/*
 * Pairs each bill status with the code getValue returns: SAVE gives "A", AUDIT gives "C".
 */
package kd.tmc.bei.common.enums;

/** Bill status: saved, audited. */
public enum BillStatusEnum {
    SAVE("A"), AUDIT("C");

    private final String value;

    BillStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

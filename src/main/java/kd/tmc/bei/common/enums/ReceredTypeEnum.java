package kd.tmc.bei.common.enums;

/** Posting state of a transaction detail: pending ("0") or posted ("3"); the lock SQL uses '1' for locked. */
public enum ReceredTypeEnum {
    /**
     * The history upgrade only fills details in the RECERED state.
     */
    UNRECERED("0"), RECERED("3");

    private final String value;

    ReceredTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

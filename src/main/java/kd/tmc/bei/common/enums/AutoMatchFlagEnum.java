package kd.tmc.bei.common.enums;

/** Match flag of a bill, entry row or exchange side: none, all or part of the amount matched. */
public enum AutoMatchFlagEnum {
    /**
     * The stored values are these strings, so compare them with getValue(), not with name().
     */
    NONE("0"), ALL("1"), PART("2");

    private final String value;

    AutoMatchFlagEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

// Stand-in for the suite's base library: posting state of a transaction detail ('0' free, '3' posted).
package kd.tmc.fbp.common.enums;

public enum ReceredtypeEnum {
    Pending("0"), ACCOUNTED("3");

    private final String value;

    ReceredtypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

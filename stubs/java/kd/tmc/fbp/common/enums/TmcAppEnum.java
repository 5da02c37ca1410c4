// Stand-in for the suite's base library: apps of the treasury suite (id used as parameter-cache key).
package kd.tmc.fbp.common.enums;

public enum TmcAppEnum {
    TMC("tmc", "tmc"), BEI("bei", "bei");

    private final String id;
    private final String value;

    TmcAppEnum(String id, String value) {
        this.id = id;
        this.value = value;
    }

    public String getId() {
        return id;
    }

    public String getValue() {
        return value;
    }
}

// Stand-in for the suite's base library: apps of the treasury suite (id used as parameter-cache key).
package kd.tmc.fbp.common.enums;

public enum TmcAppEnum {
    TMC("tmc"), BEI("bei");

    private final String id;

    TmcAppEnum(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}

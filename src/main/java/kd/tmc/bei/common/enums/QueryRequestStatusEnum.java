package kd.tmc.bei.common.enums;

/**
 * State of a bank query request (bei_queryrequest.status).
 */
public enum QueryRequestStatusEnum {
    /**
     * The tests expect "2" after a handled request and "3" after a failed one.
     */
    NOSTART("0"), SUCCESS("2"), FAILED("3");

    private final String value;

    QueryRequestStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

package kd.tmc.bei.common.enums;

/**
 * Bills that are received/paid automatically once matched: the entity, its receive/pay operation
 * and the operation that cancels it.
 */
public enum AutoMatchBillEnum {
    /**
     * PAYBILL and AGENTPAYBILL share the pay and cancelpay keys; only the entity differs.
     */
    PAYBILL("cas_paybill", "pay", "cancelpay"),
    RECBILL("cas_recbill", "receive", "cancelrec"),
    AGENTPAYBILL("cas_agentpaybill", "pay", "cancelpay");

    private final String name;
    private final String autoRecPayOperateKey;
    private final String cancelPayOpKey;

    AutoMatchBillEnum(String name, String autoRecPayOperateKey, String cancelPayOpKey) {
        this.name = name;
        this.autoRecPayOperateKey = autoRecPayOperateKey;
        this.cancelPayOpKey = cancelPayOpKey;
    }

    /** The constant of that entity, or null. */
    public static AutoMatchBillEnum getByName(String entity) {
        // A null or unknown entity falls through to null, so callers must check the result before
        // reading its keys.
        for (AutoMatchBillEnum value : values()) {
            if (value.name.equals(entity)) {
                return value;
            }
        }
        return null;
    }

    public String getName() {
        return name;
    }

    public String getAutoRecPayOperateKey() {
        return autoRecPayOperateKey;
    }

    public String getCancelPayOpKey() {
        return cancelPayOpKey;
    }
}

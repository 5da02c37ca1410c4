package kd.tmc.bei.common.enums;

/** Business bill types a detail is matched to; the values are entity names. */
public enum SourceBillTypeEnum {
    /**
     * The first three values are the same entity names as in AutoMatchBillEnum; keep the two enums
     * in step.
     */
    PAYBILL("cas_paybill"),
    RECBILL("cas_recbill"),
    AGENTPAYBILL("cas_agentpaybill"),
    TRANSUPBILL("fca_transupbill"),
    TRANSDOWNBILL("fca_transdownbill"),
    TRANSHANDLEBILL("ifm_transhandlebill");

    private final String value;

    SourceBillTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

/*
 * A serializable bean carrying one match line between the matching steps. Every field has a plain
 * getter and setter without checks, and toString prints all thirteen fields for logging.
 */
package kd.tmc.bei.common.param;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

/**
 * One match line: a transaction detail matched to a business bill (or one of its entry rows).
 * The ids default to 0 ("none"), as the callers compare them with 0.
 */
public class AutoMatchInfoParam implements Serializable {

    /**
     * Fixed so that Java serialization uses this id instead of deriving one from the class shape.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The setters accept null, which replaces this 0 default, so a caller that sets null loses the
     * "none" meaning.
     */
    private Long transDetailId = 0L;
    private Long recedBillId = 0L;
    private Long recedBillEntryId = 0L;
    /**
     * The string fields start as null and stay null until set; toString then prints the word null.
     */
    private String recedBillType;
    private String recedBillNumber;
    private String bankCheckFlag;
    private String traceType;
    private String sourceEntity;
    private String differMatchSourceEntity;
    private String thisOpnumber;
    private String direction;
    /**
     * The getter and setter hand over the same Date object, so changing it outside also changes
     * this line.
     */
    private Date bizDate;
    /**
     * Null until set; nothing here checks its sign or scale.
     */
    private BigDecimal amount;

    public Long getTransDetailId() {
        return transDetailId;
    }

    public void setTransDetailId(Long transDetailId) {
        this.transDetailId = transDetailId;
    }

    public Long getRecedBillId() {
        return recedBillId;
    }

    public void setRecedBillId(Long recedBillId) {
        this.recedBillId = recedBillId;
    }

    public Long getRecedBillEntryId() {
        return recedBillEntryId;
    }

    public void setRecedBillEntryId(Long recedBillEntryId) {
        this.recedBillEntryId = recedBillEntryId;
    }

    public String getRecedBillType() {
        return recedBillType;
    }

    public void setRecedBillType(String recedBillType) {
        this.recedBillType = recedBillType;
    }

    public String getRecedBillNumber() {
        return recedBillNumber;
    }

    public void setRecedBillNumber(String recedBillNumber) {
        this.recedBillNumber = recedBillNumber;
    }

    public String getBankCheckFlag() {
        return bankCheckFlag;
    }

    public void setBankCheckFlag(String bankCheckFlag) {
        this.bankCheckFlag = bankCheckFlag;
    }

    public String getTraceType() {
        return traceType;
    }

    public void setTraceType(String traceType) {
        this.traceType = traceType;
    }

    public String getSourceEntity() {
        return sourceEntity;
    }

    public void setSourceEntity(String sourceEntity) {
        this.sourceEntity = sourceEntity;
    }

    public String getDifferMatchSourceEntity() {
        return differMatchSourceEntity;
    }

    public void setDifferMatchSourceEntity(String differMatchSourceEntity) {
        this.differMatchSourceEntity = differMatchSourceEntity;
    }

    public String getThisOpnumber() {
        return thisOpnumber;
    }

    public void setThisOpnumber(String thisOpnumber) {
        this.thisOpnumber = thisOpnumber;
    }

    public String getDirection() {
        return direction;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }

    public Date getBizDate() {
        return bizDate;
    }

    public void setBizDate(Date bizDate) {
        this.bizDate = bizDate;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    @Override
    public String toString() {
        // Uses plain concatenation, so null fields print as "null" and bizDate uses Date.toString.
        return "AutoMatchInfoParam{transDetailId=" + transDetailId + ", recedBillId=" + recedBillId
                + ", recedBillEntryId=" + recedBillEntryId + ", recedBillType=" + recedBillType
                + ", recedBillNumber=" + recedBillNumber + ", bankCheckFlag=" + bankCheckFlag
                + ", traceType=" + traceType + ", sourceEntity=" + sourceEntity
                + ", differMatchSourceEntity=" + differMatchSourceEntity + ", thisOpnumber=" + thisOpnumber
                + ", direction=" + direction + ", bizDate=" + bizDate + ", amount=" + amount + "}";
    }
}

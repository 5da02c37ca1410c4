// Stand-in for the suite's base library: one transaction detail as the bank reports it.
package kd.tmc.fbp.webapi.ebentity.biz.detail;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

public class Detail implements Serializable {
    private static final long serialVersionUID = 1L;

    private String detailId;
    private String uniqueSeq;
    private Date bizDate;
    private BigDecimal debitAmount = BigDecimal.ZERO;
    private BigDecimal creditAmount = BigDecimal.ZERO;
    private String oppUnit;
    private String description;

    public String getDetailId() {
        return detailId;
    }

    public void setDetailId(String detailId) {
        this.detailId = detailId;
    }

    public String getUniqueSeq() {
        return uniqueSeq;
    }

    public void setUniqueSeq(String uniqueSeq) {
        this.uniqueSeq = uniqueSeq;
    }

    public Date getBizDate() {
        return bizDate;
    }

    public void setBizDate(Date bizDate) {
        this.bizDate = bizDate;
    }

    public BigDecimal getDebitAmount() {
        return debitAmount;
    }

    public void setDebitAmount(BigDecimal debitAmount) {
        this.debitAmount = debitAmount;
    }

    public BigDecimal getCreditAmount() {
        return creditAmount;
    }

    public void setCreditAmount(BigDecimal creditAmount) {
        this.creditAmount = creditAmount;
    }

    public String getOppUnit() {
        return oppUnit;
    }

    public void setOppUnit(String oppUnit) {
        this.oppUnit = oppUnit;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}

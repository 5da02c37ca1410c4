package kd.tmc.bei.business.ebservice;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.tmc.bei.business.opservice.param.DetailQueryParam;
import kd.tmc.fbp.common.enums.ReceredtypeEnum;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * Keeps the stored transaction details of a query's date range in line with what the bank reported.
 */
public class EBDetailQueryService {
    private static final Log logger = LogFactory.getLog(EBDetailQueryService.class);

    private final DetailQueryParam param;

    public EBDetailQueryService(DetailQueryParam param) {
        this.param = param;
    }

    /**
     * Deletes the account's stored, still unposted details of the currency dated within the range
     * whose detail id is not among detailIds and whose unique seq (if any) is not among uniqueSeqIds.
     */
    public void deleteNoExistDetail(DynamicObject acct, DynamicObject curr, List<String> detailIds, List<String> uniqueSeqIds) {
        List<String> ids = notEmpty(detailIds);
        // With no reported detail id nothing is deleted, so an empty bank answer leaves the stored
        // range untouched.
        if (ids.isEmpty()) {
            return;
        }
        QFilter filter = rangeFilter(acct.getLong("id"), curr.getLong("id"), param.getBeginDate(), param.getEndDate());
        // Only unposted details can be deleted. Posted ones stay even when the bank no longer
        // reports them.
        filter.and("receredtype", "=", ReceredtypeEnum.Pending.getValue());
        filter.and("detailid", "not in", ids);
        List<String> seqs = notEmpty(uniqueSeqIds);
        // Without reported unique seqs, the detail id alone decides.
        if (!seqs.isEmpty()) {
            filter.and("uniqueseq", "not in", seqs);
        }
        int deleted = DeleteServiceHelper.delete("bei_transdetail", filter.toArray());
        logger.info("deleteNoExistDetail: account {} currency {}: {} stored details no longer reported by the bank deleted",
                acct.getLong("id"), curr.getLong("id"), deleted);
    }

    private static List<String> notEmpty(List<String> values) {
        List<String> kept = new ArrayList<>();
        for (String v : values) {
            if (EmptyUtil.isNoEmpty(v)) {
                kept.add(v);
            }
        }
        return kept;
    }

    /** bei_transdetail rows of the account and currency dated from begin's day to end's day (inclusive). */
    public static QFilter rangeFilter(long acctId, long currencyId, Date begin, Date end) {
        QFilter filter = new QFilter("accountbank", "=", acctId);
        filter.and("currency", "=", currencyId);
        // Example: begin on the 3rd at 10:15 and end on the 5th at 18:00 select bizdate from the
        // 3rd 00:00 up to, not including, the 6th 00:00.
        filter.and("bizdate", ">=", DateUtils.getDataFormat(begin, true));
        // one day after end's day: getLastDay with -1 days
        filter.and("bizdate", "<", DateUtils.getLastDay(DateUtils.getDataFormat(end, true), -1));
        return filter;
    }
}

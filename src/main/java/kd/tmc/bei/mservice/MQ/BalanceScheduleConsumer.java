/*
 * Consumes a queued balance-query message. It loads the matching bei_queryrequest record and drops
 * the message when that record is no longer not-started or was created on a different day.
 * Otherwise it calls the bank service's queryBatchBalance with the message payload. Error text,
 * whether from the result or from a thrown exception, marks the record failed, and no error text
 * marks it successful. The record is saved in the finally block before the message is
 * acknowledged.
 */
package kd.tmc.bei.mservice.MQ;

import java.util.Date;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.tmc.bei.business.ebservice.api.EBServiceFacadeFactory;
import kd.tmc.bei.business.opservice.queryinfo.BalanceQueryInfo;
import kd.tmc.bei.business.opservice.result.BalanceResult;
import kd.tmc.bei.common.enums.QueryRequestStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description 定时发起queryBatchBalance查询请求
 */
public class BalanceScheduleConsumer implements MessageConsumer {
    private static final Log logger = LogFactory.getLog(BalanceScheduleConsumer.class);

    @Override
    public void onMessage(Object message, String messageId, boolean resend, MessageAcker acker) {
        //查询余额请求参数对象
        BalanceQueryInfo balanceQueryInfo = (BalanceQueryInfo) message;
        //查询余额请求单id
        long requestId = balanceQueryInfo.getRequestId();
        logger.info("当前MQ查询请求id:" + requestId);
        DynamicObject queryRequest = TmcDataServiceHelper.loadSingle(requestId, "bei_queryrequest",
                "id,status,exception,exception_tag,createtime,publishtime,task");
        // Only a not-started request is queried, so a repeated or redelivered message for the same
        // request is discarded instead of reaching the bank again.
        if (!QueryRequestStatusEnum.NOSTART.getValue().equals(queryRequest.getString("status"))) {
            logger.info("当前请求已查询过，不再重复查询");
            acker.discard(messageId);
            return;
        }
        // The current time and createtime both pass through the same getDataFormat call, and any
        // difference between the two results discards the message as expired.
        Date curDate = DateUtils.getDataFormat(new Date(), true);
        Date date = DateUtils.getDataFormat(queryRequest.getDate("createtime"), true);
        if (date.compareTo(curDate) != 0) {
            logger.info("当前请求已过期，不再查询");
            acker.discard(messageId);
            return;
        }
        String errorMsg = "";
        try {
            BalanceResult balanceResult = EBServiceFacadeFactory.getBankService().queryBatchBalance(balanceQueryInfo, new DynamicObject[]{queryRequest});
            errorMsg = balanceResult.getErrMsg();
        } catch (Exception e) {
            logger.error("queryBatchBalance Exception:", e);
            // An exception without a message still yields non-empty text through toString, so the
            // request is always marked failed when the call throws.
            errorMsg = EmptyUtil.isEmpty(e.getMessage()) ? e.toString() : e.getMessage();
        } finally {
            if (EmptyUtil.isNoEmpty(errorMsg)) {
                queryRequest.set("status", QueryRequestStatusEnum.FAILED.getValue());
                // Texts over 255 chars are cut to 250 plus "..." (253 in all); exception_tag keeps
                // the full message.
                queryRequest.set("exception", errorMsg.length() > 255 ? errorMsg.substring(0, 250) + "...": errorMsg);
                queryRequest.set("exception_tag", errorMsg);
            } else {
                queryRequest.set("status", QueryRequestStatusEnum.SUCCESS.getValue());
            }
            // The save sits in finally, so the new status is written whether queryBatchBalance
            // returned or threw, and the ack below comes only after it.
            TmcOperateServiceHelper.execOperate("save", "bei_queryrequest", new DynamicObject[]{queryRequest}, OperateOption.create());
        }
        acker.ack(messageId);
    }

}

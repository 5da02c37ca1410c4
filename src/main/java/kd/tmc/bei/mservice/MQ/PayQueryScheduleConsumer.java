/*
 * Forwards a payment status sync to the cash module. The payload's syncInfo is serialized to JSON
 * and passed to the cas service's syncBankBillStatus, where bei_bankpaybill maps to cas_paybill
 * and bei_bankagentpay maps to cas_agentpaybill.
 */
package kd.tmc.bei.mservice.MQ;

import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.tmc.fbp.service.ebservice.bean.SyncStatusInfo;

public class PayQueryScheduleConsumer implements MessageConsumer {

    private static final Log logger = LogFactory.getLog(PayQueryScheduleConsumer.class);

    @Override
    public void onMessage(Object message, String messageId, boolean resend, MessageAcker acker) {
        logger.info("PayQueryScheduleConsumer start");
        try {
            Map<String, Object> msgParam = (Map<String, Object>) message;
            String entityName = (String) msgParam.get("entityName");
            SyncStatusInfo syncInfo = (SyncStatusInfo) msgParam.get("syncInfo");
            String syncInfoStr = SerializationUtils.toJsonString(syncInfo);
            // An entity name matching neither case dispatches nothing, yet the message is still
            // acknowledged. A null entityName makes the switch throw, so that message is not
            // acknowledged.
            switch (entityName) {
                case "bei_bankpaybill":
                    DispatchServiceHelper.invokeBizService("fi", "cas", "casEbService", "syncBankBillStatus", new Object[]{"cas_paybill",
                            syncInfoStr});
                    break;
                case "bei_bankagentpay":
                    DispatchServiceHelper.invokeBizService("fi", "cas", "casEbService", "syncBankBillStatus", new Object[]{"cas_agentpaybill",
                            syncInfoStr});
                    break;
                default:
                    break;
            }
            acker.ack(messageId);
        } catch (Exception e) {
            logger.error("PayQueryScheduleConsumer error：{}", e.getMessage());
        }
        logger.info("PayQueryScheduleConsumer end");
    }
}

/*
 * Consumes a queued transaction-detail query message whose map payload carries the request id,
 * date range, bank account, currency and a download-from-bank flag. After the same not-started and
 * same-day checks, it builds a synchronous scheduled DetailQueryInfo. It then pages through
 * downTransDetails, collecting detail ids and unique sequence numbers. When ids were collected and
 * their distinct count matches the reported total, deleteNoExistDetail runs for the date range.
 * The request record is then marked failed or successful and saved before the ack.
 */
package kd.tmc.bei.mservice.MQ;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.orm.util.CollectionUtils;
import kd.tmc.bei.business.ebservice.EBDetailQueryService;
import kd.tmc.bei.business.ebservice.api.EBServiceFacadeFactory;
import kd.tmc.bei.business.opservice.param.DetailQueryParam;
import kd.tmc.bei.business.opservice.result.TransDetailResult;
import kd.tmc.bei.common.enums.QueryRequestStatusEnum;
import kd.tmc.fbp.common.helper.TmcAccountHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.service.ebservice.bean.DetailQueryInfo;
import kd.tmc.fbp.webapi.ebentity.biz.detail.Detail;

/**
 * @Description 定时发起queryTransDetail查询请求
 */
public class DetailScheduleConsumer implements MessageConsumer {
    private static final Log logger = LogFactory.getLog(DetailScheduleConsumer.class);

    @Override
    public void onMessage(Object message, String messageId, boolean resend, MessageAcker acker) {
        //查询流水请求参数
        Map<String, Object> param = (Map<String, Object>) message;
        //查询流水请求单id
        long requestId = (Long) param.get("requestid");
        logger.info("当前MQ查询请求id:" + requestId);
        DynamicObject queryRequest = TmcDataServiceHelper.loadSingle(requestId, "bei_queryrequest",
                "id,status,exception,exception_tag,publishtime,createtime,task");
        if (!QueryRequestStatusEnum.NOSTART.getValue().equals(queryRequest.getString("status"))) {
            //若当前查询请求已查询过则不再重复查询
            logger.info("当前请求已查询过，不再重复查询");
            acker.discard(messageId);
            return;
        }
        Date curDate = DateUtils.getDataFormat(new Date(), true);
        Date date = DateUtils.getDataFormat(queryRequest.getDate("createtime"), true);
        if (date.compareTo(curDate) != 0) {
            //若当前查询请求已过期则不再重复查询
            logger.info("当前请求已过期，不再查询");
            acker.discard(messageId);
            return;
        }
        Date beginDate = (Date) param.get("begindate");
        Date endDate = (Date) param.get("enddate");
        String downloadFromBankStr = (String) param.get("downloadFromBank");
        // parseBoolean returns false for null or for any text other than "true" in any case, so a
        // missing flag means no download from the bank.
        boolean downloadFromBank = Boolean.parseBoolean(downloadFromBankStr);

        DetailQueryInfo detailQueryInfo = new DetailQueryInfo();
        DynamicObject accountBank = (DynamicObject) param.get("accountbank");
        detailQueryInfo.setBankAcct(accountBank);
        detailQueryInfo.setBeginDate(beginDate);
        detailQueryInfo.setEndDate(endDate);
        detailQueryInfo.setCurr((DynamicObject) param.get("currency"));
        detailQueryInfo.setAsyncTask(false);
        detailQueryInfo.setDownloadFromBank(downloadFromBank);
        detailQueryInfo.setSchedule(true);
        detailQueryInfo.setRequestId(requestId);
        // The organisation comes from the bank account, so the account in the payload decides
        // which org the query runs under.
        detailQueryInfo.setOrgId(TmcAccountHelper.getCreateOrgByBankAcct(accountBank));
        String errorMsg = "";
        try {
            // 明细返回数据的流水号列表
            List<String> detailIds = new ArrayList<>(10);
            // 明细返回数据的唯一号列表
            List<String> uniqueSeqIds = new ArrayList<>(10);

            // 明细返回总数
            int totalCount = 0;

            // 结果返回进度
            int progress = 0;

            // Nothing in this loop moves to the next page except the timeout step back below.
            // Ending the loop therefore rests on the success, last-page and page state that
            // downTransDetails leaves in detailQueryInfo, or on the two breaks.
            while (detailQueryInfo.isSuccess() && !detailQueryInfo.isLastPage()) {
                TransDetailResult transDetailResult = EBServiceFacadeFactory.getBankService().downTransDetails(detailQueryInfo, new DynamicObject[]{queryRequest});
                // On a bank-download timeout, the same request is repeated against stored data
                // with downloading switched off. The flag is restored after the retry so that
                // later pages still try the bank first.
                if (detailQueryInfo.isDownloadFromBank() && transDetailResult != null && transDetailResult.isTimeOut()) {
                    //若下载超时则从库中查询
                    detailQueryInfo.setDownloadFromBank(false);
                    // 当前查询的页码自减一
                    detailQueryInfo.setPageNum(detailQueryInfo.getPageNum() - 1);
                    transDetailResult = EBServiceFacadeFactory.getBankService().downTransDetails(detailQueryInfo, new DynamicObject[]{queryRequest});
                    detailQueryInfo.setDownloadFromBank(true);
                }
                // A null result keeps errorMsg, totalCount and progress from the previous page. If
                // the very first call returns null, progress is still 0 and the loop ends at once.
                if (transDetailResult != null) {
                    errorMsg = transDetailResult.getErrMsg();
                    totalCount = transDetailResult.getTotalCount();
                    progress = transDetailResult.getProgress();
                }
                // 结果进度为0时，直接跳出循环
                if (progress == 0) {
                    logger.info("当前币种未在下载，直接跳出。");
                    break;
                }

                // 返回结果为空，直接结束循环
                if (transDetailResult == null || CollectionUtils.isEmpty(transDetailResult.getDetailIds())) {
                    // A page with no detail ids ends collection even when the last page has not
                    // been reached.
                    break;
                }

                // Ids from every page accumulate in one list. Unique sequence numbers are kept
                // only for details that have one, so the two lists can differ in length.
                detailIds.addAll(transDetailResult.getDetailIds());
                uniqueSeqIds.addAll(
                        transDetailResult.getDetails().stream()
                                .filter(detail -> EmptyUtil.isNoEmpty(detail.getUniqueSeq()))
                                .map(Detail::getUniqueSeq)
                                .collect(Collectors.toList()));
            }

            logger.info("循环结束：detailQueryInfo.isSuccess() = {}, detailQueryInfo.isLastPage() = {}",
                    detailQueryInfo.isSuccess(), detailQueryInfo.isLastPage());

            // When no ids were collected, deletion is skipped entirely, and the final status
            // depends on errorMsg alone.
            if (!CollectionUtils.isEmpty(detailIds)) {
                Set<String> checkRepeat = new HashSet<>(detailIds.size());
                checkRepeat.addAll(detailIds);
                // Duplicates show up as a mismatch between the distinct id count and the total
                // from the last result. For example, ten ids with one repeated give nine distinct
                // against a total of ten, which throws. Fewer ids than the total throw the same
                // way.
                if (totalCount != checkRepeat.size()) {
                    logger.info(" transDetail[detailIds] from ebg is repeated ");
                    throw new KDBizException("transDetail[detailIds] from ebg is repeated");
                }

                DetailQueryParam detailQueryParam = new DetailQueryParam();
                detailQueryParam.setBeginDate(beginDate);
                detailQueryParam.setEndDate(endDate);
                // The service gets a new parameter holding only the date range, plus the account,
                // currency and both collected lists.
                new EBDetailQueryService(detailQueryParam).deleteNoExistDetail(detailQueryInfo.getBankAcct(), detailQueryInfo.getCurr(), detailIds, uniqueSeqIds);
            } else {
                logger.info("detailIds is empty");
            }
        } catch (Exception e) {
            logger.error("queryTransDetail Exception:", e);
            errorMsg = EmptyUtil.isEmpty(e.getMessage()) ? e.toString() : e.getMessage();
            // A KDBizException, including the duplicate check above, is rethrown after errorMsg is
            // set. The finally block still saves the failed status, but the ack below is skipped.
            // Other exceptions are absorbed and the message is acknowledged.
            if (e instanceof KDBizException) {
                throw e;
            }
        } finally {
            if (EmptyUtil.isNoEmpty(errorMsg)) {
                queryRequest.set("status", QueryRequestStatusEnum.FAILED.getValue());
                // Error text over 255 characters is stored as its first 250 characters plus "...",
                // while exception_tag keeps the whole text.
                queryRequest.set("exception", errorMsg.length() > 255 ? errorMsg.substring(0, 250) + "...": errorMsg);
                queryRequest.set("exception_tag", errorMsg);
            } else {
                queryRequest.set("status", QueryRequestStatusEnum.SUCCESS.getValue());
            }
            TmcOperateServiceHelper.execOperate("save", "bei_queryrequest", new DynamicObject[]{queryRequest}, OperateOption.create());
        }
        acker.ack(messageId);
    }

}

/*
 * Data-check task that scans recently modified transaction details and checks that their posting
 * status, posting method and received-document entries agree. execute() first honors the framework
 * stop flag, then runs check(). A non-empty message is saved as a failed result under
 * bei_transdetail_check, and the task reports false. Each violation adds one localized line, so
 * one detail can produce several lines.
 */
package kd.tmc.bei.service.check;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.fi.ai.FIDataCheckTask;
import kd.bos.ext.fi.util.FIDataCheckUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.bei.common.enums.ReceredTypeEnum;
import kd.tmc.bei.common.enums.ReceredWayEnum;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 
 * 交易明细入账信息检查
 *
 */
public class TransDetailCheckTask implements FIDataCheckTask {

    @Override
    public boolean execute() {
        // When the check framework signals stop, the task returns false without saving any result.
        if (FIDataCheckUtil.isStop()) {
            return false;
        }
        String checkMsg = check();
        if (EmptyUtil.isNoEmpty(checkMsg)) {
            FIDataCheckUtil.saveResult("bei_transdetail_check", "bei", false,
                String.format(ResManager.loadKDString("交易明细信息异常，请检查：%1$s", "TransDetailCheckTask_0", "tmc-bei-mservice"), checkMsg),
                "kd.tmc.bei.service.check.TransDetailCheckTask");
            return false;
        }
        return true;
    }

    private String check() {
        // 涉及日期范围：昨天至今天
        Date nowDate = new Date();
        StringBuilder errMsg = new StringBuilder();
        // Loads at most 20000 details, with no ordering given, whose lastmodifytime lies
        // inclusively between DateUtils.getLastDay(nowDate, 1) and now. Details beyond that limit
        // are not examined in this run.
        DynamicObject[] details = BusinessDataServiceHelper.load("bei_transdetail_cas", "billno,receredtype,receredway,recedbillentry.id",
            new QFilter[] {new QFilter("lastmodifytime", ">=", DateUtils.getLastDay(nowDate, 1)), new QFilter("lastmodifytime", "<=", nowDate)},
            null, 20000);
        for (DynamicObject info : details) {
            String billNo = info.getString("billno");
            // 1.入账类型为已入账的交易明细：【入账方式】不能为空
            if (ReceredTypeEnum.RECERED.getValue().equals(info.get("receredtype"))) {
                String receredway = info.getString("receredway");
                DynamicObjectCollection entry = info.getDynamicObjectCollection("recedbillentry");
                if (EmptyUtil.isEmpty(receredway)) {
                    errMsg.append(String.format(ResManager.loadKDString("交易明细【%1$s】已入账，入账方式为空;","TransDetailCheckTask_1", "tmc-bei-mservice"), billNo)).append("\n");
                }
                //  2.入账方式为非”确认已入账“时，【接收单据信息】分录不能为空
                if (!ReceredWayEnum.CONFIRM.getValue().equals(receredway) && entry.isEmpty()) {
                    errMsg.append(String.format(ResManager.loadKDString("交易明细【%1$s】已入账，入账方式非确认已入账，接收单据信息分录为空;","TransDetailCheckTask_2", "tmc-bei-mservice"), billNo)).append("\n");
                }
            }
            // 3.待入账的交易明细：① 【入账方式】为空；② 【接收单据信息】分录为空；
            if (ReceredTypeEnum.UNRECERED.getValue().equals(info.get("receredtype"))) {
                String receredway = info.getString("receredway");
                DynamicObjectCollection entry = info.getDynamicObjectCollection("recedbillentry");
                //  入账方式不为空
                if (EmptyUtil.isNoEmpty(receredway)) {
                    errMsg.append(String.format(ResManager.loadKDString("交易明细【%1$s】待入账，入账方式不为空;","TransDetailCheckTask_3", "tmc-bei-mservice"), billNo)).append("\n");
                }
                //  接收单据信息分录不为空
                if (!entry.isEmpty()) {
                    errMsg.append(String.format(ResManager.loadKDString("交易明细【%1$s】待入账，接收单据信息分录不为空;","TransDetailCheckTask_4", "tmc-bei-mservice"), billNo)).append("\n");
                }
            }
        }
        // An empty string means every loaded detail passed.
        return errMsg.toString();
    }

}

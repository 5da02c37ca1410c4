/*
 * TCC handler for agent pay bills. lockOrRelease pre-locks claim candidates, or releases them,
 * using conditional SQL keyed by a version token. It works at entry level when entry ids are given
 * and at bill level otherwise. update applies one match to the loaded bill: it merges bank check
 * flags and transaction detail fields, runs the amount match on the bill or on one entry, and sets
 * payment times, the actual trade date and match results. cancel does nothing.
 */
package kd.tmc.bei.service.tcc.impl;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.bei.business.helper.AutoMatchServiceHelper;
import kd.tmc.bei.business.helper.MatchAmountDealHelper;
import kd.tmc.bei.common.enums.AutoMatchFlagEnum;
import kd.tmc.bei.common.enums.ReceredWayEnum;
import kd.tmc.bei.common.helper.DetailInfoExtFieldsHelper;
import kd.tmc.bei.common.param.AutoMatchInfoParam;
import kd.tmc.bei.service.tcc.IAutoMatchTccService;
import kd.tmc.bei.service.tcc.TccLockEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.graalvm.collections.Pair;

/**
 * Tcc的代发认领业务处理
 */
public class AgentTccServiceImpl implements IAutoMatchTccService {

	private static final Log LOGGER = LogFactory.getLog(AgentTccServiceImpl.class);

	@Override
	public boolean lockOrRelease(TccLockEnum lock, List<AutoMatchInfoParam> tAutoMatchInfoParamList, String version) {
		LOGGER.info("AgentTccServiceImpl,isLock:{},tAutoMatchInfoParamList:{},version:{}", lock, tAutoMatchInfoParamList, version);
		// 1.更新表体
		List<AutoMatchInfoParam> collectInEntry = tAutoMatchInfoParamList.stream().filter(o -> EmptyUtil.isNoEmpty(o.getRecedBillEntryId())).collect(Collectors.toList());
		if (!collectInEntry.isEmpty()) {
			// The SQL shape comes from the first param, and the whole batch shares it. Ids are
			// de-duplicated, so each row gets one (version, id) pair that fills the two
			// placeholders in order.
			String tUpdateSql = getUpdateSql(collectInEntry.get(0), lock);
			Set<Long> billIdSet = collectInEntry.stream().map(AutoMatchInfoParam::getRecedBillEntryId).collect(Collectors.toSet());
			List<Object[]> paramList = billIdSet.stream().map(id -> new Object[]{version, id}).collect(Collectors.toList());
			return AutoMatchServiceHelper.executeBatchSql("cas_agentpaybill", tUpdateSql, paramList);
		}

		// 2.更新表头
		List<AutoMatchInfoParam> collectInHead = tAutoMatchInfoParamList.stream().filter(o -> EmptyUtil.isEmpty(o.getRecedBillEntryId())).collect(Collectors.toList());
		if (!collectInHead.isEmpty()) {
			// 默认更新SQL
			String tUpdateSql = getUpdateSql(collectInHead.get(0), lock);
			Set<Long> billIdSet = collectInHead.stream().map(AutoMatchInfoParam::getRecedBillId).collect(Collectors.toSet());
			List<Object[]> paramList = billIdSet.stream().map(id -> new Object[]{version, id}).collect(Collectors.toList());
			return AutoMatchServiceHelper.executeBatchSql("cas_agentpaybill", tUpdateSql, paramList);
		}
		// Reached only for an empty list, since every param passes one of the two filters. Nothing
		// is changed and the result is true.
		return true;
	}

	@Override
	public void update(DynamicObject tRecedBill, AutoMatchInfoParam tAutoMatchInfoParam, String receredway, CommonParam tComParam) {
		String matchBankCheckFlag = tAutoMatchInfoParam.getBankCheckFlag();
		DynamicObjectCollection bankCheckEntity = tRecedBill.getDynamicObjectCollection("bankcheckentity");
		// Flag merging runs only when the match carries a flag, for bill and entry claims alike.
		// It happens before the entry lookup below, so it remains even when that entry is missing.
		if (!EmptyUtil.isEmpty(matchBankCheckFlag)) {
			String bankCheckFlagTag = tRecedBill.getString("bankcheckflag_tag");
			tRecedBill.set("bankcheckflag",
					AutoMatchServiceHelper.getbankcheckBill(bankCheckFlagTag, tAutoMatchInfoParam.getBankCheckFlag(), 255));
			tRecedBill.set("bankcheckflag_tag",
					AutoMatchServiceHelper.getbankcheckBill(bankCheckFlagTag, tAutoMatchInfoParam.getBankCheckFlag(), 0));

			// The flag is a comma-separated list. Each distinct part gets at most one new
			// bankcheckentity row.
			String[] split = matchBankCheckFlag.split(",");
			// 查询交易明细，装载到银行核对标识扩展字段中
			Map<String, Pair<String, DataType>> detailInfoFieldsMap = DetailInfoExtFieldsHelper
					.getDetailInfoFields(tAutoMatchInfoParam.getRecedBillType());
			// When no extension fields are configured for the bill type, only id, billno and
			// bizdate are read from the detail.
			DynamicObject detail = QueryServiceHelper.queryOne("bei_transdetail",
					detailInfoFieldsMap.isEmpty() ? "id,billno,bizdate" : String.join(",", detailInfoFieldsMap.keySet()),
					new QFilter[] {new QFilter("id", "=", tAutoMatchInfoParam.getTransDetailId())});

			for (String strFlag : split) {
				// A new flag gets a row filled from the detail. A flag already present has every
				// matching row refreshed from the same detail.
				if (bankCheckEntity.stream().noneMatch(o -> Objects.equals(o.getString("ebankcheckflag"), strFlag))) {
					DynamicObject dynamicObject = bankCheckEntity.addNew();
					dynamicObject.set("ebankcheckflag", strFlag);
					DetailInfoExtFieldsHelper.setDetailInfoEntry(detail, dynamicObject, detailInfoFieldsMap);
				} else if (bankCheckEntity.stream().anyMatch(o -> Objects.equals(o.getString("ebankcheckflag"), strFlag))) {
					List<DynamicObject> eBankCheckEntity = bankCheckEntity.stream().filter(o -> strFlag.equals(o.getString("ebankcheckflag"))).collect(Collectors.toList());
					if (!eBankCheckEntity.isEmpty()) {
						for (DynamicObject dynamicObject : eBankCheckEntity) {
							DetailInfoExtFieldsHelper.setDetailInfoEntry(detail, dynamicObject, detailInfoFieldsMap);
						}
					}
				}
			}
		}
		// No entry id means a bill-level claim. Amounts are matched with entry id 0, payment times
		// go to the claimed entries, and matchresult is set only for automatic matching.
		if (EmptyUtil.isEmpty(tAutoMatchInfoParam.getRecedBillEntryId())) {
			//单据认领
			MatchAmountDealHelper.matchManyToOne(tRecedBill, tAutoMatchInfoParam.getRecedBillType(), tAutoMatchInfoParam.getAmount(), 0, receredway);
			updateAgentPayBill(tRecedBill, null, tAutoMatchInfoParam.getBizDate());

			if (ReceredWayEnum.AUTOMATCH.getValue().equals(receredway))
				tRecedBill.set("matchresult", "1");
			return;
		}
		DynamicObject tRecedBillEntry = tRecedBill.getDynamicObjectCollection("entry").stream()
				.filter(item -> item.getLong("id") == tAutoMatchInfoParam.getRecedBillEntryId()).findFirst().orElse(null);
		// A missing entry is logged and skipped without throwing. Amounts and match results stay
		// untouched.
		if (tRecedBillEntry == null) {
			LOGGER.error(
					"单据编号：" + tRecedBill.getString("billno") + "，不存在ID为“" + tAutoMatchInfoParam.getRecedBillEntryId()
							+ "”的分录，该数据将会被舍弃！");
			return;
		}

		// 入账分录认领匹配
		MatchAmountDealHelper.matchManyToOne(tRecedBill, tAutoMatchInfoParam.getRecedBillType(), tAutoMatchInfoParam.getAmount(),
				tAutoMatchInfoParam.getRecedBillEntryId(), receredway);
		String bankcheckflag = "e_bankcheckflag";
		// The entry flag is merged from the entry's own stored value, separately from the
		// bill-level merge above.
		tRecedBillEntry.set(bankcheckflag, AutoMatchServiceHelper.getbankcheckBill(tRecedBillEntry.getString(bankcheckflag),
				tAutoMatchInfoParam.getBankCheckFlag(), 50));
		updateAgentPayBill(tRecedBill, tRecedBillEntry, tAutoMatchInfoParam.getBizDate());
		// Entry-level claims always set both match results, whatever the receive method.
		tRecedBill.set("matchresult", "1");
		tRecedBillEntry.set("e_matchresult", "1");
	}

	@Override
	public void cancel(List<AutoMatchInfoParam> bookAutoMatchInfoParam) {

	}

	/**
	 * 获取更新sql
	 * @param autoMatchInfoParam 自动认领参数
	 * @param lock 锁类型
	 * @return 更新SQL
	 */
	private String getUpdateSql(AutoMatchInfoParam autoMatchInfoParam, TccLockEnum lock) {
		String updateSql;
		// TRY takes a row only when its version is blank, its match flag is 0 or 2 and it is not
		// pre-locked. A row already holding another version is left unchanged. Every other lock
		// value, including CONFIRM and the reverse ones, releases rows: it blanks the version and
		// clears the pre-lock flag only where the version still matches.
		if (TccLockEnum.TRY == lock) {
			if (EmptyUtil.isNoEmpty(autoMatchInfoParam.getRecedBillEntryId())) {
				updateSql = "UPDATE t_cas_agentpaybillentry_e set fversion=?,fentryispreflag='1' " +
						"where fversion=' ' and fentrymatchflag in ('0','2') and fentryispreflag='0' and fentryid=?";
			} else {
				updateSql = "UPDATE t_cas_agentpaybill_e set fversion=?,fispreflag='1' " +
						"where fversion=' ' and fmatchflag in ('0','2') and fispreflag='0' and fid=?";
			}
		} else {
			if (EmptyUtil.isNoEmpty(autoMatchInfoParam.getRecedBillEntryId())) {
				updateSql = "UPDATE t_cas_agentpaybillentry_e set fversion=' ',fentryispreflag='0' " +
						"where fversion=? and fentryispreflag='1' and fentryid=?";
			} else {
				updateSql = "UPDATE t_cas_agentpaybill_e set fversion=' ',fispreflag='0' " +
						"where fversion=? and fispreflag='1' and fid=?";
			}
		}
		return updateSql;
	}

	/**
	 * @Description 更新代发代付单
	 */
	private static void updateAgentPayBill(DynamicObject tRecedBill, DynamicObject tRecedBillEntry, Date tBizDate) {
		// The actual trade date ends up as the later of its stored value and tBizDate. For
		// example, a null stored date, or one before tBizDate, is replaced by tBizDate, while a
		// later stored date is kept.
		Date traceDate = tRecedBill.getDate("acttradedate");

		// For personal agency payments, entry payment times are left untouched.
		if (tRecedBill.getBoolean("isagencypersonpay")) {
			Date storedDate = tRecedBill.getDate("acttradedate");
			if (storedDate != null && storedDate.compareTo(traceDate) > 0) {
				traceDate = storedDate;
			}
		} else {
			DynamicObjectCollection entry = tRecedBill.getDynamicObjectCollection("entry");
			// 更新代发代付实际支付时间
			if (tRecedBillEntry != null) { // 当前匹配的分录匹配上
				tRecedBillEntry.set("e_paytime", tBizDate);
			} else {
				for (DynamicObject bill : entry) {
					// 认领的分录
					if (!AutoMatchFlagEnum.NONE.getValue().equals(bill.getString("entrymatchflag"))) {
						bill.set("e_paytime", tBizDate);
					}
				}
			}
		}
		if (traceDate == null || (tBizDate != null && traceDate.compareTo(tBizDate) < 0))
			traceDate = tBizDate;

		tRecedBill.set("acttradedate", traceDate);
	}
}

/*
 * Maps a claimed document's entity name to the TCC handler that locks and updates it. The map and
 * the default handler are built once during static initialization, so all callers share each
 * handler instance. Both fund transfer entities use one implementation class, each configured with
 * its own entity name. Any unregistered name, including null, falls back to the default handler.
 */
package kd.tmc.bei.service.tcc;

import java.util.HashMap;
import java.util.Map;

import kd.tmc.bei.service.tcc.impl.AgentTccServiceImpl;
import kd.tmc.bei.service.tcc.impl.DefaultTccServiceImpl;
import kd.tmc.bei.service.tcc.impl.ExchangeTccServiceImpl;
import kd.tmc.bei.service.tcc.impl.PayTccServiceImpl;
import kd.tmc.bei.service.tcc.impl.RecTccServiceImpl;
import kd.tmc.bei.service.tcc.impl.TransDetailTccServiceImpl;
import kd.tmc.bei.service.tcc.impl.TransHandleTccServiceImpl;
import kd.tmc.bei.service.tcc.impl.TransUpDownTccServiceImpl;

/**
 * tcc认领服务工厂
 */
public class TccServiceFactory {

	static Map<String, IAutoMatchTccService> matchHashMap = new HashMap<>(11);

	/**
	 * Returned for every bizType that has no entry in the map, so getMatchAutoBiz never returns
	 * null.
	 */
	static IAutoMatchTccService defaultTccService = new DefaultTccServiceImpl();

	static {
		matchHashMap.put("cas_paybill", new PayTccServiceImpl());
		matchHashMap.put("cas_recbill", new RecTccServiceImpl());
		matchHashMap.put("cas_agentpaybill", new AgentTccServiceImpl());
		matchHashMap.put("fca_transupbill", new TransUpDownTccServiceImpl("fca_transupbill"));
		matchHashMap.put("fca_transdownbill", new TransUpDownTccServiceImpl("fca_transdownbill"));
		matchHashMap.put("ifm_transhandlebill", new TransHandleTccServiceImpl());
		matchHashMap.put("cas_exchangebill", new ExchangeTccServiceImpl());
		matchHashMap.put("bei_transdetail_cas", new TransDetailTccServiceImpl());
	}

	/**
	 * 根据业务类型获取tcc的处理类
	 * @param bizType 业务类型
	 * @return tcc的处理业务
	 */
	public static IAutoMatchTccService getMatchAutoBiz(String bizType) {
		IAutoMatchTccService autoMatch = matchHashMap.get(bizType);
		if (autoMatch == null) {
			autoMatch = defaultTccService;
		}
		return autoMatch;
	}
}

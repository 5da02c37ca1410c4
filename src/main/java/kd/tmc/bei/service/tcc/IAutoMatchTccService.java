package kd.tmc.bei.service.tcc;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.kdtx.common.CommonParam;
import kd.tmc.bei.common.param.AutoMatchInfoParam;

/**
 * 自动认领的TCC接口
 */
public interface IAutoMatchTccService {

	/**
	 * 锁定和释放
	 * @param lockEnum 锁状态
	 * @param tAutoMatchInfoParamList 锁定实体集合
	 * @param version 锁唯一标记
	 * @return 是否成功
	 */
	boolean lockOrRelease(TccLockEnum lockEnum, List<AutoMatchInfoParam> tAutoMatchInfoParamList, String version);

	/**
	 * 更新
	 * @param tRecedBill 待认领单据
	 * @param tAutoMatchInfoParam 锁定实体集合
	 * @param receredway 入账方式
	 * @param tComParam tcc公共参数
	 */
	void update(DynamicObject tRecedBill, AutoMatchInfoParam tAutoMatchInfoParam, String receredway, CommonParam tComParam);

	/**
	 * 取消
	 * @param tAutoMatchInfoParamList 待取消的对象集合
	 */
	void cancel(List<AutoMatchInfoParam> tAutoMatchInfoParamList);
}

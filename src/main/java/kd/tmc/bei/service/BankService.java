package kd.tmc.bei.service;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.tmc.bei.business.service.factory.BankServiceFacadeFactory;

/**
 * Facade that forwards every call to the bank service from BankServiceFacadeFactory.
 */
public class BankService {

    public BigDecimal getCurBalance(Long bankAcctId, Long currencyId){
        return BankServiceFacadeFactory.getBankService().getCurBalance(bankAcctId, currencyId);
    }

    /**
     * 批量获取余额（日结日期）
     *
     * @param orgIdList    财务组织集合
     * @param bankAcctId   银行账号集合
     * @param currencyId   银行币种集合
     * @param queryDate    查询日期
     * @return             余额
     */
    public Map<String , BigDecimal> getBalanceBatch(List<Long> orgIdList, List<Long> bankAcctId, List<Long> currencyId, Date queryDate){
        // currencyId is accepted but not forwarded, so balances are not narrowed by currency here.
        return BankServiceFacadeFactory.getBankService().getBalanceBatch(orgIdList, bankAcctId, queryDate);
    }

    /**
     * 批量获取余额
     *
     * @param bankAcctId    银行账号集合
     * @param queryDate     查询日期
     * @return              余额
     */
    public Map<String , BigDecimal> queryBalanceBatch(List<Long> bankAcctId, Date queryDate){
        // Same delegate method name as above, but the overload without an org list.
        return  BankServiceFacadeFactory.getBankService().getBalanceBatch(bankAcctId, queryDate);

    }

    /**
     * 获取最新的可用余额
     *
     * @param bankAcctId 银行账号
     * @param currencyId 币种
     * @return           可用余额
     */
    public BigDecimal getValidBalance(Long bankAcctId, Long currencyId){
        // Reads the latest available balance from the bank service, unlike getCurBalance.
        return BankServiceFacadeFactory.getBankService().getValidBalance(bankAcctId, currencyId);
    }

    /**
     * 测试接口链接
     * @return 测试结果
     */
    public Map<String, Object> testConnect() {
        return BankServiceFacadeFactory.getBankService().testConnect();
    }

}

package kd.tmc.bei.business.service.factory.impl;

/** Agent pay bills (cas_agentpaybill): was the bank check flag set by the bank interface. */
public class AgentBankCheckFlagImpl extends AbstractBankCheckFlagFromBei {

    private static final AgentBankCheckFlagImpl INSTANCE = new AgentBankCheckFlagImpl();

    /**
     * Private: use getInstance(). The object holds only its fixed type list, so one instance
     * serves every caller.
     */
    private AgentBankCheckFlagImpl() {
        super("cas_agentpaybill");
    }

    public static AgentBankCheckFlagImpl getInstance() {
        return INSTANCE;
    }
}

package kd.sdk.tmc.bei.util;

import java.io.Serializable;

/** The receive/pay rule a transaction detail meets: the detail id and the rule's name. */
public class MatchResultBean implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Holds the detail id as match() passes it, a Long read from the detail row.
     */
    private final Object id;
    private final String newRuleName;

    public MatchResultBean(Object id, String newRuleName) {
        this.id = id;
        this.newRuleName = newRuleName;
    }

    public Object getId() {
        return id;
    }

    public String getNewRuleName() {
        return newRuleName;
    }
}

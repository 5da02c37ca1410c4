package kd.tmc.bei.common.constants;

import kd.bos.db.DBRoute;

/** Database routes of the app: the treasury (tmc) and cashier (cas) databases. */
public class DBRouteConst {

    /**
     * The init upgrades use the fbp DBRouteConst.TMC, not this class.
     */
    public static final DBRoute TMC = DBRoute.of("tmc");

    public static final DBRoute cas = DBRoute.of("cas");
}

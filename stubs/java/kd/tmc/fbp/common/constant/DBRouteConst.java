// Stand-in for the suite's base library: database routes.
package kd.tmc.fbp.common.constant;

import kd.bos.db.DBRoute;

public final class DBRouteConst {

    public static final DBRoute TMC = DBRoute.of("tmc");
}

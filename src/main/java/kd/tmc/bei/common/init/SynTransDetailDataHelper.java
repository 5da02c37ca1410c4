package kd.tmc.bei.common.init;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.bei.common.enums.ReceredTypeEnum;
import kd.tmc.fbp.common.constant.DBRouteConst;

/**
 * Transaction detail history upgrade: a posted detail (receredtype RECERED) that has recedbillentry rows but a
 * blank header recedbillnumber or recedbilltype gets it from those rows: the distinct entry bill numbers
 * comma-joined in entry order, and the first entry row's bill type. Non-blank header values are kept.
 */
public class SynTransDetailDataHelper {

    private static final Log logger = LogFactory.getLog(SynTransDetailDataHelper.class);

    /**
     * The inner join drops details with no entry rows. Ordering by fid, then fseq, makes the first
     * row of each fid its first entry.
     */
    private static final String QUERY_SQL = "select t.fid, t.frecedbillnumber, t.frecedbilltype, e.ferecedbillnumber, e.ferecedbilltype"
            + " from t_bei_transdetail t inner join t_bei_recedbillentry e on e.fid = t.fid"
            + " where t.freceredtype = ? order by t.fid, e.fseq, e.fentryid";

    private static final String UPDATE_SQL = "update t_bei_transdetail set frecedbillnumber = ?, frecedbilltype = ? where fid = ?";

    /** Header column limit of a text field. */
    private static final int MAX_LEN = 2000;

    /**
     * @return the number of details updated
     */
    public static int synBillnoData() {
        // fid -> {header number, header type}; fid -> entry numbers / first entry type
        Map<Long, String[]> headers = new LinkedHashMap<>();
        Map<Long, Set<String>> numbers = new LinkedHashMap<>();
        Map<Long, String> firstTypes = new LinkedHashMap<>();
        DataSet ds = DB.queryDataSet("SynTransDetailDataHelper.synBillnoData", DBRouteConst.TMC, QUERY_SQL,
                new Object[]{ReceredTypeEnum.RECERED.getValue()});
        try {
            while (ds.hasNext()) {
                Row row = ds.next();
                Long id = row.getLong("fid");
                // The header values and the first entry type are read from the first row of each
                // detail only.
                if (!headers.containsKey(id)) {
                    headers.put(id, new String[]{row.getString("frecedbillnumber").trim(), row.getString("frecedbilltype").trim()});
                    numbers.put(id, new LinkedHashSet<String>());
                    firstTypes.put(id, row.getString("ferecedbilltype").trim());
                }
                String number = row.getString("ferecedbillnumber").trim();
                // Blank entry numbers are skipped. The set drops repeats but keeps first-seen
                // order: A, B, A gives "A,B".
                if (!number.isEmpty()) {
                    numbers.get(id).add(number);
                }
            }
        } finally {
            ds.close();
        }
        List<Object[]> params = new ArrayList<>();
        for (Map.Entry<Long, String[]> header : headers.entrySet()) {
            Long id = header.getKey();
            String number = header.getValue()[0];
            String type = header.getValue()[1];
            // Both header values are already set, so the entries are not used.
            if (!number.isEmpty() && !type.isEmpty()) {
                continue;
            }
            String newNumber = number.isEmpty() ? String.join(",", numbers.get(id)) : number;
            String newType = type.isEmpty() ? firstTypes.get(id) : type;
            // Cut to the column limit. For example, 2,100 joined characters keep only the first
            // 2,000.
            if (newNumber.length() > MAX_LEN) {
                newNumber = newNumber.substring(0, MAX_LEN);
            }
            if (newNumber.equals(number) && newType.equals(type)) {
                continue; // the entries have nothing to give either
            }
            // An empty result is written as one space, which still reads as blank after trim().
            params.add(new Object[]{newNumber.isEmpty() ? " " : newNumber, newType.isEmpty() ? " " : newType, id});
        }
        int count = InitSql.update(UPDATE_SQL, params);
        logger.info("SynTransDetailDataHelper.synBillnoData updated {} details", count);
        return count;
    }
}

package kd.tmc.bei;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Job J16: the transaction detail data check run by the example host ("check"). */
class CheckTaskTest {

    /**
     * A time two hours back, so these rows fall inside the span the check looks at; row 8, three
     * days back, falls outside it and does not fail the run.
     */
    private static final String RECENT = "DATEADD('HOUR', -2, CURRENT_TIMESTAMP)";

    @BeforeEach
    void clean() {
        TestSupport.reset();
        // in order: posted and confirmed without entries, posted with way and entry, pending without either;
        // bad (posted, no way, no entry) but changed three days ago, so not looked at
        TestSupport.sql("insert into t_bei_transdetail (fid, fbillno, freceredtype, freceredway, flastmodifytime) values"
                + " (5, 'D5', '3', '9', " + RECENT + "), (6, 'D6', '3', '1', " + RECENT + "), (7, 'D7', '0', ' ', " + RECENT + "),"
                + " (8, 'D8', '3', ' ', DATEADD('DAY', -3, CURRENT_TIMESTAMP))",
                "insert into t_bei_recedbillentry (fentryid, fid) values (61, 6)");
    }

    @Test
    void detailsInOrderPassAndNothingIsSaved() {
        String out = TestSupport.host("check");
        // With every detail in order, the printout opens with "result: true" and the host ends
        // with return code 0.
        assertTrue(out.startsWith("result: true\n") && out.endsWith("rc=0"), out);
        // A passing check saves no result, so no checkItem line is printed.
        assertFalse(out.contains("checkItem="), out);
    }

    @Test
    void eachBadStateIsNamedInOneSavedResult() {
        // 1 posted without way (has an entry), 2 posted by hand without entry, 3 pending with way, 4 pending with entry
        TestSupport.sql("insert into t_bei_transdetail (fid, fbillno, freceredtype, freceredway, flastmodifytime) values"
                + " (1, 'D1', '3', ' ', " + RECENT + "), (2, 'D2', '3', '1', " + RECENT + "),"
                + " (3, 'D3', '0', '1', " + RECENT + "), (4, 'D4', '0', ' ', " + RECENT + ")",
                "insert into t_bei_recedbillentry (fentryid, fid) values (11, 1), (41, 4)");
        String out = TestSupport.host("check");
        assertTrue(out.startsWith("result: false\n"), out);
        // Splitting with limit -1 keeps a trailing empty piece, so pieces minus one is exactly the
        // number of occurrences: all four bad details share one saved result.
        assertEquals(1, out.split("checkItem=bei_transdetail_check app=bei pass=false", -1).length - 1, out);
        // The + 4 skips the four-character marker, and the cut before "\nrc=" drops the return
        // code line; messages come one per detail, in fid order.
        assertEquals("交易明细【D1】已入账，入账方式为空;\n"
                + "交易明细【D2】已入账，入账方式非确认已入账，接收单据信息分录为空;\n"
                + "交易明细【D3】待入账，入账方式不为空;\n"
                + "交易明细【D4】待入账，接收单据信息分录不为空;\n",
                out.substring(out.indexOf("请检查：") + 4, out.lastIndexOf("\nrc=")));
    }
}

/*
 * Runs the example host's "upgrade <class>" command for one upgrade class per test on rows
 * inserted just before, then checks the log lines and the rewritten columns. The success and error
 * lines come from the host's printout through TestSupport.host, and each table is read back as
 * "id=value" pairs by pairs(). Every test starts from empty tables, so only the rows it inserts
 * are upgraded.
 */
package kd.tmc.bei;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Jobs J8-J15: each upgrade class run by the example host ("upgrade <class>") on its own rows. */
class UpgradeJobsTest {

    /**
     * All tables are emptied before each test; each test inserts only the columns its upgrade
     * reads.
     */
    @BeforeEach
    void clean() {
        TestSupport.reset();
    }

    /** "id=value, ..." of a two-column query. */
    private static String pairs(String query) {
        List<String> out = new ArrayList<>();
        for (Map<String, Object> row : TestSupport.rows(query)) {
            // The first two columns in query order, as TestSupport.rows keeps them in a
            // LinkedHashMap.
            Object[] v = row.values().toArray();
            // A null value prints as "null" and other values are trimmed, so a blank ' ' prints as
            // empty, e.g. "7=null" against "31=".
            out.add(v[0] + "=" + (v[1] == null ? null : String.valueOf(v[1]).trim()));
        }
        return String.join(", ", out);
    }

    private static String upgrade(String className) {
        return TestSupport.host("upgrade", className);
    }

    /**
     * Each expected log line must appear ending a line of the output, and the run must report
     * success with exit code 0.
     */
    private static void assertSuccess(String out, String... logLines) {
        assertTrue(out.startsWith("success: true") && out.endsWith("rc=0"), out);
        for (String line : logLines) {
            assertTrue(out.contains(line + "\n"), out);
        }
    }

    @Test
    void paramUpgradeTurnsBei006IntoBei014() {
        TestSupport.sql("insert into t_bas_sysparameter (fid, fparamid, fdata) values"
                + " (1, 'a', '{\"formid\":\"bei_parameter\",\"bei006\":true}'),"
                + " (2, 'b', '{\"formid\":\"bei_parameter\",\"bei014\":\",TF,\",\"bei006\":false}'),"
                + " (3, 'c', '{\"formid\":\"bei_parameter\",\"bei001\":true}'),"
                + " (4, 'd', '{\"formid\":\"cas_parameter\",\"bei006\":true}')");
        // Three of the four rows have formid bei_parameter, and the log reports the count 3.
        assertSuccess(upgrade("UpdateParamUpService"), "system param data number is3");
        // Row 1 (bei006 true, no bei014) gains bei014 ",TF," ahead of bei006; row 2 (bei006 false)
        // gets bei014 null in place of ",TF,"; rows 3 and 4 are unchanged, one having no bei006
        // and the other another formid.
        assertEquals("1={\"formid\":\"bei_parameter\",\"bei014\":\",TF,\",\"bei006\":true}, "
                + "2={\"formid\":\"bei_parameter\",\"bei014\":null,\"bei006\":false}, "
                + "3={\"formid\":\"bei_parameter\",\"bei001\":true}, "
                + "4={\"formid\":\"cas_parameter\",\"bei006\":true}",
                pairs("select fid, fdata from t_bas_sysparameter order by fid"));
    }

    @Test
    void paramRowThatIsNotJsonFailsTheUpgradeAfterTheRowsBeforeIt() {
        TestSupport.sql("insert into t_bas_sysparameter (fid, fparamid, fdata) values"
                + " (1, 'a', '{\"formid\":\"bei_parameter\",\"bei006\":true}'),"
                + " (2, 'b', 'bei_parameter: not JSON'),"
                + " (3, 'c', '{\"formid\":\"bei_parameter\",\"bei006\":true}')");
        String out = upgrade("UpdateParamUpService");
        // A row that is not JSON makes the run report failure with a syntax error and exit code 1.
        assertTrue(out.startsWith("success: false") && out.contains("\nerror: syntax error") && out.endsWith("rc=1"), out);
        // Row 1 was already rewritten when row 2 stopped the run, so row 3 keeps its old data even
        // though it is valid.
        assertEquals("1={\"formid\":\"bei_parameter\",\"bei014\":\",TF,\",\"bei006\":true}, "
                + "2=bei_parameter: not JSON, 3={\"formid\":\"bei_parameter\",\"bei006\":true}",
                pairs("select fid, fdata from t_bas_sysparameter order by fid"));
    }

    @Test
    void balanceEndDateIsTheNextBalanceDateOfTheSameAccountAndCurrency() {
        // Rows are grouped by account and currency, with dates inserted out of order; row 7 has no
        // business date.
        TestSupport.sql("insert into t_bei_bankbalance (fid, faccountbank, fcurrency, fbizdate, famount) values"
                + " (1, 101, 11, '2024-03-01', 10), (2, 101, 11, '2024-03-09', 30), (3, 101, 11, '2024-03-05', 20),"
                + " (4, 101, 12, '2024-03-02', 40), (5, 101, 12, '2024-03-06', 50),"
                + " (6, 102, 11, '2024-03-04', 60), (7, 102, 11, null, 70)");
        assertSuccess(upgrade("UpdateBalanceEndDateService"), "结束执行余额结束日期历史数据升级");
        // Worked for account 101, currency 11: sorted by date the rows run 1, 3, 2, so row 1 ends
        // on row 3's date, row 3 on row 2's, and the latest, row 2, gets the far-future end. Row
        // 6, alone in its group, gets it too, and row 7 keeps null.
        assertEquals("1=2024-03-05, 2=9999-12-31, 3=2024-03-09, 4=2024-03-06, 5=9999-12-31, 6=9999-12-31, 7=null",
                pairs("select fid, cast(fenddate as date) from t_bei_bankbalance order by fid"));
        // Amounts are left as they were.
        assertEquals("1=10, 2=30, 7=70", pairs("select fid, cast(famount as int) from t_bei_bankbalance where fid in (1, 2, 7) order by fid"));
    }

    @Test
    void blankEntryDirectionsOfPostedDetailsArePayForDebitsAndByBillTypeForCredits() {
        // Details 1 and 2 are posted, one debit and one credit; detail 3 is pending; entry 41
        // already has a direction.
        TestSupport.sql("insert into t_bei_transdetail (fid, freceredtype, fdebitamount, fcreditamount) values"
                + " (1, '3', 100, 0), (2, '3', 0, 200), (3, '0', 0, 300), (4, '3', 0, 400)",
                "insert into t_bei_recedbillentry (fentryid, fid, ferecedbilltype, fdirection) values"
                + " (11, 1, 'cas_recbill', ' '), (21, 2, 'cas_paybill', ' '), (22, 2, 'cas_paybill_cash', ' '),"
                + " (23, 2, 'cas_recbill', ' '), (31, 3, 'cas_recbill', ' '), (41, 4, 'cas_paybill', 'rec')");
        assertSuccess(upgrade("TransdetailRecedbillEntryUpService"), "TransdetailRecedbillEntryUpService - start");
        // The debit detail's entry becomes pay even for a receive bill; the credit detail's pay
        // and cash-pay entries become pay and its receive entry rec; the pending detail's entry
        // stays blank and 41 keeps rec.
        assertEquals("11=pay, 21=pay, 22=pay, 23=rec, 31=, 41=rec",
                pairs("select fentryid, fdirection from t_bei_recedbillentry order by fentryid"));

        // more rows than one page of 50000: every page reaches its rows
        TestSupport.sql("insert into t_bei_transdetail (fid, freceredtype, fdebitamount, fcreditamount)"
                + " select x, '3', 0, 10 from system_range(100, 50100)",
                "insert into t_bei_recedbillentry (fentryid, fid, ferecedbilltype, fdirection)"
                + " select x, x, 'cas_recbill', ' ' from system_range(100, 50100)");
        assertSuccess(upgrade("TransdetailRecedbillEntryUpService"));
        // Ids 100 to 50100 inclusive are 50001 rows, more than one page, and all of them must turn
        // to rec.
        assertEquals(50001L, TestSupport.value("select count(*) from t_bei_recedbillentry where fdirection = 'rec' and fid >= 100"));
    }

    @Test
    void initServiceGivesPostedDetailsTheirEntriesBillNumbersAndType() {
        // Detail 1 has three entries, two with the same bill number PB-1A; detail 2 already has
        // its number and type; detail 3 is pending.
        TestSupport.sql("insert into t_bei_transdetail (fid, freceredtype, frecedbilltype, frecedbillnumber) values"
                + " (1, '3', ' ', ' '), (2, '3', 'cas_recbill', 'RB-2'), (3, '0', ' ', ' ')",
                "insert into t_bei_recedbillentry (fentryid, fid, fseq, ferecedbilltype, ferecedbillnumber) values"
                + " (11, 1, 1, 'cas_paybill', 'PB-1A'), (12, 1, 2, 'cas_paybill', 'PB-1B'), (13, 1, 3, 'cas_paybill', 'PB-1A'),"
                + " (21, 2, 1, 'cas_paybill', 'PB-2'), (31, 3, 1, 'cas_paybill', 'PB-3')");
        // the job runs on its own thread: the host waits for it, so its closing log line is there
        assertSuccess(upgrade("InitService"), "开始执行交易明细历史数据升级", "交易明细历史数据升级完毕");
        // Detail 1 gets its distinct entry numbers in sequence order, PB-1A listed once, plus the
        // entries' bill type; detail 2 keeps RB-2 rather than its entry's PB-2; the pending detail
        // stays blank.
        assertEquals("1=PB-1A,PB-1B/cas_paybill, 2=RB-2/cas_recbill, 3=/",
                pairs("select fid, trim(frecedbillnumber) || '/' || trim(frecedbilltype) from t_bei_transdetail order by fid"));
    }

    @Test
    void historyUpgradeFlagsReceiptsAndFillsBlankBillNumbers() {
        // Row 1 has no bill number but a detail id and a receipt number; row 3 has no receipt; row
        // 4 has nothing.
        TestSupport.sql("insert into t_bei_transdetail (fid, fbillno, fdetailid, freceiptno, fismatchereceipt) values"
                + " (1, ' ', 'D-1', 'R-1', '0'), (2, 'TD-2', 'D-2', 'R-2', '1'), (3, 'TD-3', 'D-3', ' ', '0'), (4, ' ', ' ', ' ', '0')");
        assertSuccess(upgrade("UpdateHistoryService"), "kd.tmc.bei.service.UpdateHistoryService", "交易明细历史数据升级完毕");
        // Row 1 takes its detail id D-1 as bill number and the receipt flag 1; row 2 keeps its
        // number and flag; row 3, with no receipt, stays 0; row 4 stays blank.
        assertEquals("1=D-1/1, 2=TD-2/1, 3=TD-3/0, 4=/0",
                pairs("select fid, trim(fbillno) || '/' || fismatchereceipt from t_bei_transdetail order by fid"));
    }

    @Test
    void statusUpgradeMakesBillStatusFollowAFinalBankStatus() {
        TestSupport.sql("insert into t_bei_bankpaybill (fid, fbankstatus, fbillstatus) values"
                + " (1, 'success', 'sending'), (2, 'fail', 'sending'), (3, 'processing', 'sending'), (4, 'success', 'paid')");
        assertSuccess(upgrade("UpdateStatusUpService"), "银行单据变更数据升级完毕");
        // Bank status success gives paid and fail gives failed; processing leaves sending, and a
        // bill already paid stays paid.
        assertEquals("1=paid, 2=failed, 3=sending, 4=paid", pairs("select fid, fbillstatus from t_bei_bankpaybill order by fid"));
    }

    @Test
    void hufuUpgradeGivesConnectorsWithoutCodeTheirBankType() {
        TestSupport.sql("insert into t_bei_hufuconfig (fid, fbanktype, fconnectorcode) values"
                + " (1, ' icbc ', ' '), (2, 'boc', 'BOC-SH'), (3, ' ', ' ')");
        assertSuccess(upgrade("HufuService"), "kd.tmc.bei.service.HufuService", "虎符数据升级完毕");
        // A blank code takes the bank type, trimmed and upper-cased (" icbc " gives ICBC); an
        // existing code is kept, and a row with both blank stays blank.
        assertEquals("1=ICBC, 2=BOC-SH, 3=", pairs("select fid, fconnectorcode from t_bei_hufuconfig order by fid"));
    }

    @Test
    void serviceConfigUpgradeNamesConfigsWithoutName() {
        TestSupport.sql("insert into t_bei_serviceconfig (fid, fnumber, fname) values (1, 'SC-1', ' '), (2, 'SC-2', 'Balance query')");
        assertSuccess(upgrade("ServiceConfigService"), "kd.tmc.bei.service.ServiceConfigService-- end");
        // A blank name takes the config's number; a config that has a name keeps it.
        assertEquals("1=SC-1, 2=Balance query", pairs("select fid, fname from t_bei_serviceconfig order by fid"));
    }
}

/*
 * Runs the example host's match and cancel commands end to end on the in-memory database, loaded
 * with example/base.sql and example/match.sql, then reads rows back as compact strings and
 * compares them with expected values. Each test gives the batch as a params file or as JSON built
 * by line() and batch(), runs it through match(), which captures both the printout and the stderr
 * log, and checks details, link rows, bills, bank journals and BOTP relations with q(). Most tests
 * end by asserting that the LOCKS sum is zero, so no version stamp or pre-flag outlives a run.
 */
package kd.tmc.bei;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Jobs J4 (match) and J5 (cancel a match) through AutoMatchService as the example host calls it, on
 * example/base.sql + example/match.sql, then the rules they rest on.
 */
class MatchJobsTest {

    /**
     * Match-way codes passed as the second host argument; the tests expect the code to land in the
     * detail's freceredway (3 and 5 for details 504 and 506 below).
     */
    private static final String HAND = "1";
    private static final String DIFFER = "3";
    private static final String SINGLE = "5";

    /** Locks still held: details being matched, bill / entry / exchange side versions and pre-flags. */
    private static final String LOCKS = "select (select count(*) from t_bei_transdetail where fversion <> ' ' or freceredtype = '1')"
            + " + (select count(*) from t_cas_paymentbill_e where fversion <> ' ' or fispreflag <> '0')"
            + " + (select count(*) from t_cas_receivingbill_e where fversion <> ' ' or fispreflag <> '0')"
            + " + (select count(*) from t_cas_agentpaybill_e where fversion <> ' ' or fispreflag <> '0')"
            + " + (select count(*) from t_cas_agentpaybillentry_e where fversion <> ' ' or fentryispreflag <> '0')"
            + " + (select count(*) from t_fca_transupbill where fversion <> ' ' or fispreflag <> '0')"
            + " + (select count(*) from t_fca_transupbill_entry where fversion <> ' ' or fentryispreflag <> '0')"
            + " + (select count(*) from t_ifm_transhandle_e where fversion <> ' ' or fispreflag <> '0')"
            + " + (select count(*) from t_cas_exchangebill where fversion <> ' ' or fbuyispreflag <> '0'"
            + " or fsellispreflag <> '0' or ffeeispreflag <> '0')";

    /**
     * Every table is emptied and reloaded before each test, so each test sees the same data and
     * none depends on another's matches.
     */
    @BeforeEach
    void setUp() {
        TestSupport.reset();
        TestSupport.host("sql", "example/base.sql", "example/match.sql");
    }

    @Test
    void matchJobPostsDetailsAndMarksBillsJournalsAndLinks() {
        // Arguments after the way: the batch file, a JSON map of rule names by detail id, and a
        // comma list of bill ids.
        String out = match("true", HAND, "example/match-params.json", "{\"501\":\"Rent income\"}", "201,211");

        assertTrue(out.contains("done"), out);
        // Detail 501 is confirmed in full and takes the rule name from the map; 502 is posted
        // without a rule name and with fautorecorpay 1.
        assertEquals("3|1|Rent income|1000|0|0;3|1||800|0|1", q("select freceredtype, freceredway, frulename, fconfirmamount,"
                + " funconfirmamount, fautorecorpay from t_bei_transdetail where fid in (501, 502) order by fid"));
        // Detail 502 gets one link row per bill (500 + 300 = 800), and 503 one row for agent-pay
        // entry 2211.
        assertEquals("cas_paybill|201|0|500|pay;cas_paybill_cash|202|0|300|pay;cas_agentpaybill|221|2211|600|pay", q("select"
                + " ferecedbilltype, ferecedbillid, ferecedbillentryid, feamount, fdirection from t_bei_recedbillentry"
                + " where fid in (502, 503) order by fid, fseq"));
        // The new flag is appended to the bill's earlier flag OLD1, comma-joined, while bill 202
        // only gets its own.
        assertEquals("500|1|OLD1,BK0502|OLD1,BK0502;300|1|BK0502|BK0502", q("select fmatchamount, fmatchflag, fbankcheckflag,"
                + " fbankcheckflag_tag from t_cas_paymentbill_e where fid in (201, 202) order by fid"));
        // The check table holds one row per flag in order; only the new row carries the detail's
        // bill number.
        assertEquals("OLD1|;BK0502|D0502", q("select febankcheckflag, fedetailbillno from t_cas_paybill_check where fid = 201 order by fseq"));
        assertEquals("1000|1|BK0501", q("select fmatchamount, fmatchflag, fbankcheckflag from t_cas_receivingbill_e"));
        // Only the first agent-pay entry is matched (600); the header takes flag 2 and the second
        // entry stays unmatched.
        assertEquals("600|2;600|1|BK0503;0|0|", q("select fmatchamount, fmatchflag from t_cas_agentpaybill_e")
                + ";" + q("select fe_matchamount, fentrymatchflag, fe_bankcheckflag from t_cas_agentpaybillentry_e order by fseq"));
        assertEquals("2000|1|BK0504", q("select fmatchamount, fmatchflag, fbankcheckflag from t_fca_transupbill"));
        assertEquals("700|1|BK0505", q("select fmatchamount, fmatchflag, fbeibankcheckflag from t_ifm_transhandle_e"));
        assertEquals("1000|1|BK0506|0|0||0|0|", q("select fbuymatchamount, fbuymatchflag, fbuybankcheckflag,"
                + " fsellmatchamount, fsellmatchflag, fsellingbankcheckflag, ffeematchamount, ffeematchflag, ffeebankcheckflag"
                + " from t_cas_exchangebill"));
        // Journals take the same flags as their bills, with 601 merged after OLD1; journals of
        // this set with no match stay blank.
        assertEquals("601|OLD1,BK0502;603|BK0501;607|BK0506;608|;609|;610|BK0501;611|", q("select fid, fbankcheckflag"
                + " from t_cas_bankjournal where fid in (601, 603, 607, 608, 609, 610, 611) order by fid"));
        // Seven BOTP relations are written, and no lock is left behind.
        assertEquals("7|0", q("select count(*) from t_botp_relation") + "|" + q(LOCKS));
        assertTrue(out.contains("operation pay on cas_paybill [201]"), out);
        assertFalse(out.contains("on cas_recbill"), out);
    }

    @Test
    void cancelJobUndoesTheMatch() {
        // "-" gives no rule-name map.
        assertTrue(match("true", HAND, "example/match-params.json", "-", "201").contains("done"));

        // The cancel call omits the rule-name map and bill list; it reuses the same params file so
        // it undoes exactly that batch.
        String out = match("false", HAND, "example/match-params.json");

        assertTrue(out.contains("done"), out);
        // All eight details 501 to 508 are back to pending: no way, nothing confirmed, the whole
        // debit plus credit unconfirmed, and no link, auto flag or bill number.
        assertEquals("8", q("select count(*) from t_bei_transdetail where fid between 501 and 508 and freceredtype = '0'"
                + " and freceredway = ' ' and fconfirmamount = 0 and funconfirmamount = fdebitamount + fcreditamount"
                + " and fishandlink = '0' and fautorecorpay = '0' and frecedbillnumber = ' '"));
        // The cancel leaves frulename as stored: "Rent income" on 501, blank on 502.
        assertEquals("Rent income;", q("select frulename from t_bei_transdetail where fid in (501, 502) order by fid"));
        assertEquals("0|0", q("select count(*) from t_bei_recedbillentry") + "|" + q("select count(*) from t_botp_relation"));
        // Bill 201 keeps only its earlier flag OLD1 and bill 202 loses all flags; match amounts
        // and flags return to 0.
        assertEquals("0|0|OLD1|OLD1;0|0||", q("select fmatchamount, fmatchflag, fbankcheckflag, fbankcheckflag_tag"
                + " from t_cas_paymentbill_e where fid in (201, 202) order by fid"));
        assertEquals("OLD1", q("select febankcheckflag from t_cas_paybill_check"));
        assertEquals("0|0;0|0|;0|0|", q("select fmatchamount, fmatchflag from t_cas_agentpaybill_e")
                + ";" + q("select fe_matchamount, fentrymatchflag, fe_bankcheckflag from t_cas_agentpaybillentry_e order by fseq"));
        assertEquals("0|0||0|0||0|0|", q("select fbuymatchamount, fbuymatchflag, fbuybankcheckflag, fsellmatchamount,"
                + " fsellmatchflag, fsellingbankcheckflag, ffeematchamount, ffeematchflag, ffeebankcheckflag from t_cas_exchangebill"));
        assertEquals("0|0|;0|0|", q("select fmatchamount, fmatchflag, fbankcheckflag from t_fca_transupbill")
                + ";" + q("select fmatchamount, fmatchflag, fbeibankcheckflag from t_ifm_transhandle_e"));
        // Journals likewise keep only OLD1, and the check table keeps just that one row.
        assertEquals("601|OLD1|OLD1;603||;608||;610||", q("select fid, fbankcheckflag, fbankcheckflag_tag from t_cas_bankjournal"
                + " where fid in (601, 603, 608, 610) order by fid"));
        assertEquals("601|OLD1", q("select fid, febankcheckflag from t_cas_bankjournal_check"));
        assertEquals("0", q(LOCKS));
        assertTrue(out.contains("operation cancelpay on cas_paybill [201]"), out);
    }

    @Test
    void aLockConflictFailsTheTryChangesNothingAndReleasesItsLocks() {
        // Taken once before any failing run and compared after each, so a failed Try must leave
        // every snapshotted table as it was.
        String before = snapshot();

        // detail 509 is already posted: the detail side's Try fails after the bill 203 and detail 510 were locked
        String out = match("true", HAND, "example/match-conflict.json");
        // The run must end with exit code 1, which is why match() keeps "rc=N" as the last text.
        assertTrue(out.contains("error: 该批次交易明细已经在匹配业务单据中，请稍后重试。") && out.endsWith("rc=1"), out);
        assertEquals("0", q(LOCKS));
        assertEquals(before, snapshot());

        // cancelling a detail that is not posted fails the same way
        out = match("false", HAND, batch(line(510, 203, "cas_paybill", 0, null, "40", "BK0510", "pay")));
        assertTrue(out.contains("error: 该批次交易明细已经在取消匹配业务单据中，请稍后重试。"), out);
        assertEquals(before, snapshot());

        // a bill held by another match: the bill side's Try fails and that other lock stays
        TestSupport.sql("update t_cas_paymentbill_e set fversion = 'other', fispreflag = '1' where fid = 203");
        // One pay-bill line on bill 203, which now carries another run's version and pre-flag.
        out = match("true", HAND, batch(line(510, 203, "cas_paybill", 0, null, "40", "BK0510", "pay")));
        assertTrue(out.contains("error: 该批次匹配的业务单据已经在匹配中，请稍后重试。"), out);
        // Bill 203 keeps the other run's version and pre-flag, and detail 510 stays pending with a
        // blank version.
        assertEquals("other|1;0|", q("select fversion, fispreflag from t_cas_paymentbill_e where fid = 203")
                + ";" + q("select freceredtype, fversion from t_bei_transdetail where fid = 510"));

        // every bill type of the batch is locked: a receive bill held by another match fails it beside a free pay bill
        TestSupport.sql("update t_cas_paymentbill_e set fversion = ' ', fispreflag = '0' where fid = 203",
                "update t_cas_receivingbill_e set fversion = 'other', fispreflag = '1' where fid = 211");
        out = match("true", HAND, batch(line(510, 203, "cas_paybill", 0, null, "40", "BK0510", "pay"),
                line(501, 211, "cas_recbill", 0, null, "1000", "BK0501", "rec")));
        assertTrue(out.contains("error: 该批次匹配的业务单据已经在匹配中，请稍后重试。"), out);
        // The free pay bill 203 is released again with no amount, while the receive bill keeps the
        // other run's lock and its match fields stay 0.
        assertEquals("0|;other|1;0|0", q("select fmatchamount, fversion from t_cas_paymentbill_e where fid = 203")
                + ";" + q("select fversion, fispreflag from t_cas_receivingbill_e")
                + ";" + q("select fmatchamount, fmatchflag from t_cas_receivingbill_e"));
    }

    @Test
    void aMatchWithoutBusinessDateKeepsTheStoredTraceAndTradeDates() {
        TestSupport.sql("update t_cas_bankjournal set ftracedate = '2024-03-01' where fid = 601",
                "update t_cas_paymentbill_e set facttradedate = '2024-03-02' where fid = 201",
                "update t_fca_transupbill set facttradedate = '2024-03-03' where fid = 231",
                "update t_ifm_transhandle_e set facttradedate = '2024-03-04' where fid = 241");
        // Removes the fixed bizDate text from every line, so the batch carries no business date at
        // all.
        String lines = batch(line(502, 201, "cas_paybill", 0, null, "500", "ND2", "pay"),
                line(504, 231, "fca_transupbill", 0, null, "2000", "ND4", "pay"),
                line(505, 241, "ifm_transhandlebill", 0, null, "700", "ND5", "rec")).replace(",\"bizDate\":\"2024-03-10\"", "");

        assertTrue(match("true", HAND, lines).contains("done"));
        // The stored journal and bill dates are unchanged, yet the flags are still written, with
        // journal 601 merging ND2 after OLD1.
        assertEquals("2024-03-01|OLD1,ND2;2024-03-02;2024-03-03|ND4;2024-03-04|ND5", q("select cast(ftracedate as date), fbankcheckflag"
                + " from t_cas_bankjournal where fid = 601") + ";" + q("select cast(facttradedate as date) from t_cas_paymentbill_e where fid = 201")
                + ";" + q("select cast(facttradedate as date), fbankcheckflag from t_fca_transupbill")
                + ";" + q("select cast(facttradedate as date), fbeibankcheckflag from t_ifm_transhandle_e"));
        assertEquals("0", q(LOCKS));
    }

    @Test
    void confirmedAmountFollowsDirectionsAndDifferenceOrSingleMatchConfirmsTheWholeDetail() {
        // Lines for one detail may mix bills and directions; the amounts below show how each
        // combination counts.
        String hand = batch(
                line(501, 211, "cas_recbill", 0, null, "1000", "F1", "rec"),          // credit: rec adds, pay subtracts
                line(501, 203, "cas_paybill", 0, null, "90", "F1", "pay"),
                line(502, 201, "cas_paybill", 0, null, "500", "F2", "pay"),           // debit: pay adds, rec subtracts
                line(502, 241, "ifm_transhandlebill", 0, null, "100", "F2", "rec"),
                line(503, 221, "cas_agentpaybill", 2211, null, "600", "F3", null),    // no directions: all amounts add
                line(505, 231, "fca_transupbill", 0, null, "300", "F5", null));
        assertTrue(match("true", HAND, hand).contains("done"));
        // Worked: 501 confirms 1000 - 90 = 910 of 1000, leaving 90; 502 confirms 500 - 100 = 400
        // of 800; 503 adds 600 and 505 adds 300 of 700. Each detail is posted (3) even when partly
        // confirmed.
        assertEquals("501|3|910|90;502|3|400|400;503|3|600|0;505|3|300|400", q("select fid, freceredtype, fconfirmamount,"
                + " funconfirmamount from t_bei_transdetail where fid in (501, 502, 503, 505) order by fid"));

        // A difference match of 290 on cash pay bill 202 for detail 504.
        String differ = batch(line(504, 202, "cas_paybill_cash", 0, null, "290", "F4", "pay"));
        assertTrue(match("true", DIFFER, differ).contains("done"));
        assertTrue(match("true", SINGLE, batch(line(506, 251, "cas_exchangebill", 0, "buy", "990", "F6", "rec"))).contains("done"));
        // Despite 290 and 990 asked, both details are confirmed in full (2000 and 1000) with
        // nothing left unconfirmed, and each keeps the way it was matched with.
        assertEquals("504|3|3|2000|0;506|3|5|1000|0", q("select fid, freceredtype, freceredway, fconfirmamount, funconfirmamount"
                + " from t_bei_transdetail where fid in (504, 506) order by fid"));
        // the bills are fully matched, the link rows carry 0; only the difference match leaves a BOTP link
        assertEquals("300|1;1000|1", q("select fmatchamount, fmatchflag from t_cas_paymentbill_e where fid = 202")
                + ";" + q("select fbuymatchamount, fbuymatchflag from t_cas_exchangebill"));
        // The link rows carry amount 0 in both cases.
        assertEquals("504|0;506|0", q("select fid, feamount from t_bei_recedbillentry where fid in (504, 506) order by fid"));
        assertEquals("1|0", q("select count(*) from t_botp_relation where fsourceid = 504")
                + "|" + q("select count(*) from t_botp_relation where fsourceid = 506"));
        // Both the difference and the single match release every lock.
        assertEquals("0", q(LOCKS));

        // cancelling the difference match takes the whole bill back, not just the 290 asked
        assertTrue(match("false", DIFFER, differ).contains("done"));
        // The bill returns to 0 and detail 504 is pending with its whole 2000 unconfirmed.
        assertEquals("0|0;0|0|2000", q("select fmatchamount, fmatchflag from t_cas_paymentbill_e where fid = 202")
                + ";" + q("select freceredtype, fconfirmamount, funconfirmamount from t_bei_transdetail where fid = 504"));
    }

    @Test
    void aWholeBillMatchFillsEntriesInOrderAnEntryMatchOnlyItsRow() {
        // Entry id 0 asks for the whole agent-pay bill 221; entry id 2312 asks for one
        // transfer-bill entry only.
        String lines = batch(
                line(504, 221, "cas_agentpaybill", 0, null, "1000", "W4", "pay"),
                line(502, 231, "fca_transupbill", 2312, null, "800", "E2", "pay"));
        assertTrue(match("true", HAND, lines).contains("done"));

        // The 1000 fills the entries in sequence: the first gets 600 and flag 1, the second the
        // remaining 400 and flag 2, and both get a pay time; the flag stays on the header.
        assertEquals("1000|2|W4;600|1||1;400|2||1", q("select fmatchamount, fmatchflag, fbankcheckflag from t_cas_agentpaybill_e")
                + ";" + q("select fe_matchamount, fentrymatchflag, fe_bankcheckflag, case when fe_paytime is null then 0 else 1 end"
                + " from t_cas_agentpaybillentry_e order by fseq"));
        // The entry match puts 800 on the header with flag 2 but no header flag; only entry 2312
        // gets the amount, flag E2 and match result 1.
        assertEquals("800|2|;0|0||0;800|1|E2|1", q("select fmatchamount, fmatchflag, fbankcheckflag from t_fca_transupbill")
                + ";" + q("select fe_matchamount, fentrymatchflag, fbankcheckflag, fmatchresult from t_fca_transupbill_entry order by fseq"));
        assertEquals("0", q(LOCKS));

        // Cancelling the same lines clears headers and entries, including the entry's match
        // result.
        assertTrue(match("false", HAND, lines).contains("done"));
        assertEquals("0|0|;0|0;0|0", q("select fmatchamount, fmatchflag, fbankcheckflag from t_cas_agentpaybill_e")
                + ";" + q("select fe_matchamount, fentrymatchflag from t_cas_agentpaybillentry_e order by fseq"));
        assertEquals("0|0;0|0||0;0|0||0", q("select fmatchamount, fmatchflag from t_fca_transupbill")
                + ";" + q("select fe_matchamount, fentrymatchflag, fbankcheckflag, fmatchresult from t_fca_transupbill_entry order by fseq"));
    }

    @Test
    void exchangeSidesAreMatchedAndCancelledOneByOneWithTheirJournals() {
        // The traceType picks the exchange side: buy for detail 506 here, sell for 507 next.
        assertTrue(match("true", HAND, batch(line(506, 251, "cas_exchangebill", 0, "buy", "1000", "XB", "rec"))).contains("done"));
        String sell = batch(line(507, 251, "cas_exchangebill", 0, "sell", "7000", "XS", "pay"));
        assertTrue(match("true", HAND, sell).contains("done"));

        String sides = "select fbuymatchamount, fbuymatchflag, fbuybankcheckflag, fsellmatchamount, fsellmatchflag,"
                + " fsellingbankcheckflag, ffeematchamount, ffeematchflag, ffeebankcheckflag from t_cas_exchangebill";
        // journals are found by account, currency and amount of the side: buy 607, sell 608, fee 609
        String journals = "select fid, fbankcheckflag, (select count(*) from t_cas_bankjournal_check c where c.fid = j.fid)"
                + " from t_cas_bankjournal j where fid in (607, 608, 609) order by fid";
        // Buy is fully matched (flag 1), sell gets 7000 with flag 2, and the fee side is
        // untouched.
        assertEquals("1000|1|XB|7000|2|XS|0|0|", q(sides));
        // Each matched side's journal gets the flag and one check row; the fee journal 609 gets
        // none.
        assertEquals("607|XB|1;608|XS|1;609||0", q(journals));

        assertTrue(match("false", HAND, sell).contains("done"));
        // Only the sell side is cleared; the buy side and its journal keep their match.
        assertEquals("1000|1|XB|0|0||0|0|", q(sides));
        // Journal 608 loses its flag and its check row, while 607 keeps both.
        assertEquals("607|XB|1;608||0;609||0", q(journals));
        assertEquals("0", q(LOCKS));
    }

    @Test
    void bankCheckFlagsMergeIntoBillsAndJournalsAndCancelRemovesOnlyTheirOwn() {
        // Two details in one batch: 300 of detail 502 on pay bill 201, and detail 501 on receive
        // bill 211.
        String first = batch(
                line(502, 201, "cas_paybill", 0, null, "300", "BKA", "pay"),
                line(501, 211, "cas_recbill", 0, null, "1000", "BKR", "rec"));
        assertTrue(match("true", HAND, first).contains("done"));
        // A second batch puts another 200 on the same bill 201, from detail 503.
        assertTrue(match("true", HAND, batch(line(503, 201, "cas_paybill", 0, null, "200", "BKB", "pay"))).contains("done"));

        // Worked: 300 + 200 = 500 fully matches bill 201 (flag 1); the flags merge in arrival
        // order after OLD1, and the check table gets one row per flag.
        assertEquals("500|1|OLD1,BKA,BKB|OLD1,BKA,BKB;OLD1;BKA;BKB", q("select fmatchamount, fmatchflag, fbankcheckflag,"
                + " fbankcheckflag_tag from t_cas_paymentbill_e where fid = 201") + ";" + checkRows("t_cas_paybill_check", 201));
        // Journal 601 merges the same flags in the same order.
        assertEquals("OLD1,BKA,BKB|OLD1,BKA,BKB;OLD1;BKA;BKB", q("select fbankcheckflag, fbankcheckflag_tag from t_cas_bankjournal"
                + " where fid = 601") + ";" + checkRows("t_cas_bankjournal_check", 601));
        assertEquals("BKR;BKR", q("select fbankcheckflag from t_cas_bankjournal where fid = 610") + ";"
                + checkRows("t_cas_bankjournal_check", 610));

        // Cancelling the first batch must remove only BKA and BKR and keep BKB from the second
        // batch.
        assertTrue(match("false", HAND, first).contains("done"));
        // the partly confirmed detail (300 of 800) is wholly unconfirmed again
        assertEquals("0|800", q("select fconfirmamount, funconfirmamount from t_bei_transdetail where fid = 502"));
        // the bill keeps the other detail's match (200 of 500) and flag, and its earlier flag OLD1
        assertEquals("200|2|OLD1,BKB|OLD1,BKB;OLD1;BKB", q("select fmatchamount, fmatchflag, fbankcheckflag, fbankcheckflag_tag"
                + " from t_cas_paymentbill_e where fid = 201") + ";" + checkRows("t_cas_paybill_check", 201));
        // Journal 601 loses BKA but keeps OLD1 and BKB with their check rows.
        assertEquals("OLD1,BKB|OLD1,BKB;OLD1;BKB", q("select fbankcheckflag, fbankcheckflag_tag from t_cas_bankjournal where fid = 601")
                + ";" + checkRows("t_cas_bankjournal_check", 601));
        // Journal 610 is cleared completely: flag, tag and batch number blank and no check row
        // left.
        assertEquals("||;", q("select fbankcheckflag, fbankcheckflag_tag, fbatchno from t_cas_bankjournal where fid = 610") + ";"
                + checkRows("t_cas_bankjournal_check", 610));
        // The receive bill, matched only by the first batch, is back to no match and no flag.
        assertEquals("0|0||", q("select fmatchamount, fmatchflag, fbankcheckflag, fbankcheckflag_tag from t_cas_receivingbill_e"));
    }

    // ---------------------------------------------------------------- plumbing

    /** Runs "match ..." on the example host; returns its printout, then the log lines (stderr), then "rc=N". */
    private static String match(String... args) {
        // Prefixes "match" to the caller's arguments to form the host command.
        String[] command = new String[args.length + 1];
        command[0] = "match";
        System.arraycopy(args, 0, command, 1, args.length);
        // System.err is swapped for a UTF-8 buffer only for this run and restored in finally, so
        // later tests and the console get the real stream back even on failure.
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        String printed;
        try {
            System.setErr(new PrintStream(log, true, "UTF-8"));
            printed = TestSupport.host(command);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        } finally {
            System.setErr(err);
        }
        // Takes the last "rc=", the one TestSupport.host appends, since the printout itself may
        // contain that text.
        int rc = printed.lastIndexOf("rc=");
        // Inserts the captured log before "rc=N", so callers can still test the exit code with
        // endsWith while contains sees the log lines too.
        return printed.substring(0, rc) + new String(log.toByteArray(), StandardCharsets.UTF_8) + printed.substring(rc);
    }

    /** One AutoMatchInfoParam as JSON (entry 0: the whole bill; direction null: none). */
    private static String line(long detail, long bill, String type, long entry, String trace, String amount, String flag,
                               String direction) {
        // Values are concatenated without escaping, so they must hold no quotes; recedBillNumber
        // is derived as "B" plus the bill id and amount is an unquoted JSON number.
        return "{\"transDetailId\":" + detail + ",\"recedBillId\":" + bill + ",\"recedBillEntryId\":" + entry
                + ",\"recedBillType\":\"" + type + "\",\"recedBillNumber\":\"B" + bill + "\",\"bankCheckFlag\":\"" + flag + "\""
                + (trace == null ? "" : ",\"traceType\":\"" + trace + "\"") + ",\"sourceEntity\":\"bei_intelpay\""
                + ",\"differMatchSourceEntity\":\"bei_intelpay\"" + (direction == null ? "" : ",\"direction\":\"" + direction + "\"")
                + ",\"bizDate\":\"2024-03-10\",\"amount\":" + amount + "}";
    }

    private static String batch(String... lines) {
        // Joins the lines into a JSON array, e.g. two lines give "[{...},{...}]".
        return "[" + String.join(",", lines) + "]";
    }

    private static String checkRows(String table, long id) {
        // The check-table flags of one row id, in sequence order and joined by ';'.
        return q("select febankcheckflag from " + table + " where fid = " + id + " order by fseq");
    }

    /** Everything a failed batch could have changed. */
    private static String snapshot() {
        // Full detail, pay-bill and journal rows plus the link and relation counts, concatenated;
        // equal snapshots mean a failed batch wrote none of them.
        return q("select * from t_bei_transdetail order by fid") + q("select * from t_cas_paymentbill_e order by fid")
                + q("select count(*) from t_bei_recedbillentry") + q("select count(*) from t_botp_relation")
                + q("select * from t_cas_bankjournal order by fid");
    }

    /** Rows of a query: cells joined by '|' (blank text as empty, amounts without trailing zeros), rows by ';'. */
    private static String q(String query) {
        List<String> rows = new ArrayList<>();
        for (Map<String, Object> row : TestSupport.rows(query)) {
            List<String> cells = new ArrayList<>();
            // Cells come in column order, because TestSupport.rows fills a LinkedHashMap.
            for (Object v : row.values()) {
                if (v instanceof BigDecimal) {
                    // stripTrailingZeros can give a negative scale, e.g. 1000.00 becomes 1E+3;
                    // setScale(0) turns it back so toPlainString prints "1000", while 500.50
                    // prints "500.5".
                    BigDecimal d = ((BigDecimal) v).stripTrailingZeros();
                    cells.add((d.scale() < 0 ? d.setScale(0) : d).toPlainString());
                } else {
                    // Null and blank text both print as empty, so a blank ' ' default reads as ""
                    // in the expected strings.
                    cells.add(v == null ? "" : String.valueOf(v).trim());
                }
            }
            rows.add(String.join("|", cells));
        }
        return String.join(";", rows);
    }
}

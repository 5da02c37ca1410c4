/*
 * Drives the balance, detail, pay-query and balance-lookup jobs end to end through
 * TestSupport.host, with a BankGatewayStub HTTP server answering from bank.json, which bank()
 * rewrites. The server starts once on a free port with page size 2. Before each test, setUp points
 * ebg.url at it, resets the database, seeds two orgs, CNY (11), USD (12) and accounts 101–103, and
 * writes the default books. Tests insert request rows, send mq or bank commands, then check the
 * ack or discard text, the request status and the stored rows.
 */
package kd.tmc.bei;

import static kd.tmc.bei.TestSupport.host;
import static kd.tmc.bei.TestSupport.rows;
import static kd.tmc.bei.TestSupport.sql;
import static kd.tmc.bei.TestSupport.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import ebg.BankGatewayStub;
import kd.fi.cas.service.CasEbService;

/** Jobs J1, J2, J3, J6, J7 through the example host, against the bank gateway stand-in (page size 2). */
class BankJobsTest {

    /** Six details of account 6222001: five CNY in 2024-06-01..03 (three pages at size 2), one USD. */
    private static final String DETAILS = d("D1", "2024-06-01 09:00:00", "CNY") + "," + d("D2", "2024-06-01", "CNY") + ","
            + d("D3", "2024-06-02", "CNY") + "," + d("D4", "2024-06-02", "USD") + "," + d("D5", "2024-06-03", "CNY") + ","
            + d("D6", "2024-06-03", "CNY");
    /**
     * Left open after E1 so that bank() can append either "]" to close the list or another detail
     * first.
     */
    private static final String ACCT2 = "'6222002':{'balances':{'CNY':[{'date':'2024-06-02','balance':5000}]},'details':["
            + d("E1", "2024-06-02", "CNY");

    /**
     * Static and shared by every test; each setUp rewrites the same bank.json.
     */
    @TempDir
    static Path dir;
    private static File file;
    private static HttpServer gateway;
    private static String url;

    @BeforeAll
    static void startGateway() throws Exception {
        file = dir.resolve("bank.json").toFile();
        // Port 0 lets the system choose a free port; the url is then built from the port actually
        // bound.
        gateway = BankGatewayStub.start(0, file);
        url = "http://127.0.0.1:" + gateway.getAddress().getPort();
        // Page size 2 splits account 6222001's five CNY details into three pages, so a job must
        // follow paging to see the last one.
        System.setProperty("ebg.pagesize", "2");
    }

    @AfterAll
    static void stopGateway() {
        gateway.stop(0);
        // Cleared so that later test classes do not inherit these gateway settings.
        System.clearProperty("ebg.url");
        System.clearProperty("ebg.pagesize");
    }

    @BeforeEach
    void setUp() throws Exception {
        // Set again before every test because stoppedGateway points ebg.url at a dead port.
        System.setProperty("ebg.url", url);
        TestSupport.reset();
        sql("insert into t_org_org (fid, fnumber) values (1, 'ORG1'), (2, 'ORG2')",
                "insert into t_bd_currency (fid, fnumber) values (11, 'CNY'), (12, 'USD')",
                "insert into t_bd_accountbanks (fid, fnumber, fcompany, fcreateorg) values (101, '6222001', 1, 1),"
                        + " (102, '6222002', 2, 2), (103, '6222003', 1, 1)");
        bank(1500, "", DETAILS, "]");
    }

    @Test
    void balanceQueryStoresOneRowPerAccountCurrencyAndDay() throws Exception {
        // Fresh rows with status "0" make messages 1 and 2 count as pending, not discarded.
        request(1, "0", 0);
        request(2, "0", 0);
        // Row 9 is an open 101/CNY balance; the later check expects its end date to be closed at
        // today once a new row is stored.
        sql("insert into t_bei_bankbalance (fid, faccountbank, fcurrency, fbizdate, fenddate, famount)"
                + " values (9, 101, 11, '2024-06-03', '9999-12-31', 1500)");
        assertTrue(host("mq", "balance", "1", "101,102").contains("ack msg-1"));
        // Each entry reads account/currency=balance/valid balance. USD has no validBalance in the
        // books, so its valid balance equals its balance (200/200).
        assertEquals(Arrays.asList("101/11=1500/1400", "101/12=200/200", "102/11=5000/5000"), todaysBalances());
        assertEquals("2", status(1));
        assertEquals(1L, value("select count(*) from t_bei_bankbalance where fid = 9 and fenddate = CURRENT_DATE"));

        bank(1700, "", DETAILS, "]");
        assertTrue(host("mq", "balance", "2", "101,102").contains("ack msg-2"));
        // The second query replaces today's 101/CNY amount (1500 to 1700) rather than adding a
        // row, and the valid balance stays 1400.
        assertEquals(Arrays.asList("101/11=1700/1400", "101/12=200/200", "102/11=5000/5000"), todaysBalances());
    }

    @Test
    void detailDownloadReadsEveryPageStoresOnceAndDeletesWhatTheBankDropped() {
        request(1, "0", 0);
        request(2, "0", 0);
        // D0 is pending ('0') and P0 posted ('3'), both on 101/CNY inside the queried range.
        sql("insert into t_bei_transdetail (fid, faccountbank, fcurrency, fbizdate, fdetailid, freceredtype) values"
                + " (7, 101, 11, '2024-06-02', 'D0', '0'), (8, 101, 11, '2024-06-02', 'P0', '3')");
        assertTrue(host("mq", "detail", "1", "101", "11", "2024-06-01", "2024-06-03", "true").contains("ack msg-1"));
        // D4 is USD and so not stored, D0 is gone because the bank no longer lists it, P0 stays
        // because it is posted, and D6 proves the third page was read.
        assertEquals(Arrays.asList("D1", "D2", "D3", "D5", "D6", "P0"), detailIds());
        assertEquals("2", status(1));

        assertTrue(host("mq", "detail", "2", "101", "11", "2024-06-01", "2024-06-03", "true").contains("ack msg-2"));
        // Rerunning the same download leaves the same ids, so nothing is stored twice.
        assertEquals(Arrays.asList("D1", "D2", "D3", "D5", "D6", "P0"), detailIds());
    }

    @Test
    void payQueryHandsBankBillsToTheCashier() {
        // SYNCED is static and accumulates, so it is emptied first.
        CasEbService.SYNCED.clear();
        String info = "{\"billIds\":[501],\"statuses\":{\"501\":\"paid\"}}";
        assertTrue(host("mq", "payquery", "bei_bankpaybill", info).contains("ack msg-bei_bankpaybill"));
        assertTrue(host("mq", "payquery", "bei_bankagentpay", info).contains("ack msg-bei_bankagentpay"));
        assertTrue(host("mq", "payquery", "bei_other", info).contains("ack msg-bei_other"));
        assertFalse(host("mq", "payquery").contains("ack"));
        // Only the pay bill and agent pay entities are passed on, as their cas counterparts;
        // bei_other is acked but not synced, and a command without arguments gets no ack.
        assertEquals(Arrays.asList("cas_paybill " + info, "cas_agentpaybill " + info), CasEbService.SYNCED);
    }

    @Test
    void balanceLookUpsTakeTheLatestOnOrBeforeTheDayPerAccountAndCurrency() {
        sql("insert into t_bei_bankbalance (fid, faccountbank, fcurrency, fcompany, fbizdate, famount, fvalidbalance) values"
                + " (1, 101, 11, 1, '2024-06-01', 1000, 900), (2, 101, 11, 1, '2024-06-03', 1500, 1400),"
                + " (3, 101, 12, 1, '2024-06-02', 200, 180), (4, 102, 11, 2, '2024-06-02', 5000, 4800)");
        assertTrue(host("bank", "curbalance", "101", "11").startsWith("1500\n"));
        assertTrue(host("bank", "validbalance", "101", "11").startsWith("1400\n"));
        // For the second day, 101/CNY falls back to its first-day 1000 row, and 103, which has no
        // rows, is left out.
        assertTrue(host("bank", "querybalancebatch", "101,102,103", "2024-06-02")
                .startsWith("101_11\t1000\n101_12\t200\n102_11\t5000\nrc=0"));
        // Only account 101 is listed, as 102 belongs to company 2 and 103 has no rows.
        assertTrue(host("bank", "balancebatch", "1", "101,102,103", "11", "2024-06-03")
                .startsWith("101_11\t1500\n101_12\t200\nrc=0"));
    }

    @Test
    void testConnectReportsWhetherTheGatewayAnswers() throws Exception {
        assertTrue(host("bank", "testconnect").contains("success\ttrue"));
        stoppedGateway();
        String down = host("bank", "testconnect");
        // Once the gateway is down, the command reports failure with the reason "unreachable".
        assertTrue(down.contains("success\tfalse") && down.contains("unreachable"), down);
    }

    @Test
    void storedPagesAreReadWhenNotDownloadingAndAnEmptyCurrencyEndsAtOnce() throws Exception {
        request(1, "0", 0);
        request(2, "0", 0);
        sql("insert into t_bei_transdetail (fid, faccountbank, fcurrency, fbizdate, fdetailid, freceredtype) values"
                + " (1, 101, 11, '2024-06-01', 'D1', '0'), (2, 101, 11, '2024-06-02', 'D2', '0'),"
                + " (3, 101, 11, '2024-06-03', 'D3', '0'), (4, 102, 12, '2024-06-02', 'X1', '0')");
        // The bank now lists only D1, yet D2 and D3 survive, because a "false" download flag reads
        // stored details instead of the bank.
        bank(1500, "", d("D1", "2024-06-01", "CNY"), "]");
        assertTrue(host("mq", "detail", "1", "101", "11", "2024-06-01", "2024-06-03", "false").contains("ack msg-1"));
        // Account 6222002 has no USD details, so this request ends at once; X1 is kept and both
        // requests still reach "2".
        assertTrue(host("mq", "detail", "2", "102", "12", "2024-06-01", "2024-06-03", "true").contains("ack msg-2"));
        assertEquals(Arrays.asList("D1", "D2", "D3", "X1"), detailIds());
        assertEquals("2", status(1));
        assertEquals("2", status(2));
    }

    @Test
    void aTimedOutPageIsReadAgainFromStoredDetails() throws Exception {
        request(1, "0", 0);
        sql("insert into t_bei_transdetail (fid, faccountbank, fcurrency, fbizdate, fdetailid, freceredtype) values"
                + " (1, 101, 11, '2024-06-01', 'D1', '0'), (2, 101, 11, '2024-06-02', 'D2', '0'), (3, 101, 11, '2024-06-03', 'D3', '0')");
        // A 1000 ms delay against a 250 ms timeout makes each page time out, so the job falls back
        // to the stored D1–D3 and neither adds nor deletes details.
        bank(1500, "'delayMs':1000,", DETAILS, "]");
        System.setProperty("ebg.timeout", "250");
        try {
            assertTrue(host("mq", "detail", "1", "101", "11", "2024-06-01", "2024-06-03", "true").contains("ack msg-1"));
        } finally {
            // Cleared in finally so that a failed assertion cannot leak the short timeout into
            // later tests.
            System.clearProperty("ebg.timeout");
        }
        assertEquals("2", status(1));
        assertEquals(Arrays.asList("D1", "D2", "D3"), detailIds());
    }

    @Test
    void handledAndExpiredRequestsAreDiscardedWithoutQuerying() {
        request(1, "2", 0);
        // A creation time one day back makes requests 2 and 4 expired; 1 and 3 are already
        // finished ("2", "3").
        request(2, "0", -1);
        request(3, "3", 0);
        request(4, "0", -1);
        assertTrue(host("mq", "balance", "1", "101").contains("discard msg-1"));
        assertTrue(host("mq", "balance", "2", "101").contains("discard msg-2"));
        assertTrue(host("mq", "detail", "3", "101", "11", "2024-06-01", "2024-06-03", "true").contains("discard msg-3"));
        assertTrue(host("mq", "detail", "4", "101", "11", "2024-06-01", "2024-06-03", "true").contains("discard msg-4"));
        assertEquals(0L, value("select count(*) from t_bei_bankbalance"));
        assertEquals(0L, value("select count(*) from t_bei_transdetail"));
        assertEquals("0", status(2));
        // The expired requests keep status "0"; discarding them does not mark them as failed.
        assertEquals("0", status(4));
    }

    @Test
    void failedBalanceQueriesAreAckedWithTheMessageCutTo250Plus3Dots() throws Exception {
        request(1, "0", 0);
        request(2, "0", 0);
        // Account 103 is unknown to the bank, so the request ends "3" with that message, while
        // 101's balances are still stored.
        assertTrue(host("mq", "balance", "1", "101,103").contains("ack msg-1"));
        assertEquals("3", status(1));
        assertEquals("unknown account 6222003", value("select fexception from t_bei_queryrequest where fid = 1"));
        assertEquals(Arrays.asList("101/11=1500/1400", "101/12=200/200"), todaysBalances());

        stoppedGateway();
        // Five accounts against a dead gateway build a message longer than 255 characters:
        // fexception_tag keeps all of it, and fexception keeps the first 250 plus "...", 253 in
        // all.
        assertTrue(host("mq", "balance", "2", "101,102,101,102,101").contains("ack msg-2"));
        Map<String, Object> row = rows("select fstatus, fexception, fexception_tag from t_bei_queryrequest where fid = 2").get(0);
        String whole = (String) row.get("fexception_tag");
        assertEquals("3", row.get("fstatus"));
        assertTrue(whole.length() > 255 && whole.contains("unreachable"), whole);
        assertEquals(whole.substring(0, 250) + "...", row.get("fexception"));
    }

    @Test
    void repeatedDetailIdsFailTheRequestWithoutAck() throws Exception {
        request(1, "0", 0);
        // Appending a second E1 to account 6222002 repeats a detail id, so the request fails with
        // status "3" and gets no ack.
        bank(1500, "", DETAILS, "," + d("E1", "2024-06-03", "CNY") + "]");
        String out = host("mq", "detail", "1", "102", "11", "2024-06-01", "2024-06-03", "true");
        assertTrue(out.contains("error: transDetail[detailIds] from ebg is repeated") && !out.contains("ack"), out);
        assertEquals("3", status(1));
    }

    /** Writes the bank's books: 6222001 (CNY balance on 2024-06-03 as given, USD) and 6222002 (details end with acct2End). */
    private static void bank(int cny, String acct1Extra, String details1, String acct2End) throws Exception {
        // Written with single quotes for readability; they are swapped for double quotes before
        // writing. Only the latest CNY day carries validBalance 1400.
        String json = "{'accounts':{'6222001':{" + acct1Extra + "'balances':{'CNY':[{'date':'2024-06-01','balance':1000},"
                + "{'date':'2024-06-03','balance':" + cny + ",'validBalance':1400}],'USD':[{'date':'2024-06-02','balance':200}]},"
                + "'details':[" + details1 + "]}," + ACCT2 + acct2End + "}}}";
        Files.write(file.toPath(), json.replace('\'', '"').getBytes(StandardCharsets.UTF_8));
    }

    private static String d(String id, String date, String currency) {
        // Each detail gets uniqueSeq "S" plus its id and a credit of 10.
        return "{'detailId':'" + id + "','uniqueSeq':'S" + id + "','date':'" + date + "','currency':'" + currency + "','credit':10}";
    }

    /** Points ebg.url at a gateway that has been stopped. */
    private static void stoppedGateway() throws Exception {
        // Starts and at once stops a server to obtain a port on which nothing listens.
        HttpServer other = BankGatewayStub.start(0, file);
        int port = other.getAddress().getPort();
        other.stop(0);
        System.setProperty("ebg.url", "http://127.0.0.1:" + port);
    }

    private static void request(long id, String status, int days) {
        // days shifts fcreatetime from now; -1 makes a request a day old.
        sql("insert into t_bei_queryrequest (fid, fstatus, fcreatetime) values (" + id + ", '" + status
                + "', DATEADD('DAY', " + days + ", CURRENT_TIMESTAMP))");
    }

    private static String status(long id) {
        return (String) value("select fstatus from t_bei_queryrequest where fid = ?", id);
    }

    private static List<String> detailIds() {
        return column("select fdetailid from t_bei_transdetail order by fdetailid");
    }

    private static List<String> todaysBalances() {
        // Only rows dated today, with amounts cast to int, so 1500.00 prints as 1500.
        return column("select faccountbank || '/' || fcurrency || '=' || cast(famount as int) || '/' || cast(fvalidbalance as int)"
                + " from t_bei_bankbalance where fbizdate = CURRENT_DATE order by faccountbank, fcurrency");
    }

    private static List<String> column(String query) {
        List<String> out = new ArrayList<>();
        for (Map<String, Object> row : rows(query)) {
            // Takes the single column of each row, in query order.
            out.add(String.valueOf(row.values().iterator().next()));
        }
        return out;
    }
}

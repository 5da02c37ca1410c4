// Stands in for the host platform (example host): runs the module's jobs from the command line, as the platform would.
package kd.bos.example;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.UndeclaredThrowableException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;

import com.alibaba.fastjson.JSON;
import com.sun.net.httpserver.HttpServer;

import kd.bos.db.DB;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.ext.fi.util.FIDataCheckUtil;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.tmc.bei.business.opservice.queryinfo.BalanceQueryInfo;
import kd.tmc.bei.common.param.AutoMatchInfoParam;
import kd.tmc.bei.mservice.MQ.BalanceScheduleConsumer;
import kd.tmc.bei.mservice.MQ.DetailScheduleConsumer;
import kd.tmc.bei.mservice.MQ.PayQueryScheduleConsumer;
import kd.tmc.bei.service.check.TransDetailCheckTask;
import kd.tmc.fbp.service.ebservice.bean.SyncStatusInfo;

/**
 * Example host. {@link #run(String...)} returns the exit code (0 ok, 1 job error or unsuccessful upgrade, 2 usage),
 * so tests can call it in-process; {@link #main(String[])} exits with it.
 */
public class HostExample {

    private static final String USAGE = String.join("\n",
            "usage: java [-Ddb.url=<jdbc url>] [-Debg.url=<gateway url>] kd.bos.example.HostExample <command>",
            "  sql <statement or .sql file>...",
            "  ebg <port> <bank.json>",
            "  mq balance <requestId> <accountId>[,<accountId>...]",
            "  mq detail <requestId> <accountId> <currencyId> <yyyy-MM-dd> <yyyy-MM-dd> <downloadFromBank>",
            "  mq payquery [<entityName> [<syncInfo.json>]]",
            "  bank curbalance <acct> <cur> | bank validbalance <acct> <cur> | bank testconnect",
            "  bank balancebatch <orgs> <accts> <curs> <yyyy-MM-dd> | bank querybalancebatch <accts> <yyyy-MM-dd>",
            "  match <true|false> <receredway> <params.json> [<ruleNames.json>|-] [<autoRecPayIds>]",
            "  upgrade <class name>",
            "  check",
            "(lists are comma-separated ids; a .json argument is a file or the JSON text itself)");

    public static void main(String[] args) {
        int rc = run(args);
        if (rc != 0) {
            System.exit(rc);
        }
    }

    public static int run(String... a) {
        try {
            switch (a.length == 0 ? "" : a[0]) {
                case "sql":
                    need(a, 2, Integer.MAX_VALUE);
                    return sql(Arrays.copyOfRange(a, 1, a.length));
                case "ebg":
                    need(a, 3, 3);
                    HttpServer server = ebg.BankGatewayStub.start(id(a[1]).intValue(), new File(a[2]));
                    Runtime.getRuntime().addShutdownHook(new Thread(() -> server.stop(0)));
                    System.out.println("ebg listening on port " + server.getAddress().getPort());
                    new CountDownLatch(1).await();
                    return 0;
                case "mq":
                    return mq(a);
                case "bank":
                    return bank(a);
                case "match": {
                    need(a, 4, 6);
                    boolean doExecute = bool(a[1]);
                    List<AutoMatchInfoParam> params = SerializationUtils.fromJsonStringToList(text(a[3]), AutoMatchInfoParam.class);
                    Map<Object, String> ruleNames = new HashMap<>();
                    if (a.length > 4 && !"-".equals(a[4])) {
                        for (Map.Entry<String, Object> e : JSON.parseObject(text(a[4])).entrySet()) {
                            ruleNames.put(id(e.getKey()), e.getValue() == null ? null : String.valueOf(e.getValue()));
                        }
                    }
                    Set<Object> autoRecPayIds = new LinkedHashSet<Object>(a.length > 5 ? ids(a[5]) : new ArrayList<Long>());
                    try {
                        DispatchServiceHelper.invokeBizService("tmc", "bei", "autoMatchService", "excute",
                                params, a[2], ruleNames, doExecute, autoRecPayIds);
                    } catch (Throwable t) {
                        System.out.println("error: " + message(t));
                        return 1;
                    }
                    System.out.println("done");
                    return 0;
                }
                case "upgrade":
                    need(a, 2, 2);
                    return upgrade(a[1]);
                case "check": {
                    need(a, 1, 1);
                    // only the results this run saves (the stand-in keeps them for the JVM's life)
                    int before = FIDataCheckUtil.getSavedResults().size();
                    boolean pass = new TransDetailCheckTask().execute();
                    System.out.println("result: " + pass);
                    List<String> saved = FIDataCheckUtil.getSavedResults();
                    for (String line : saved.subList(before, saved.size())) {
                        System.out.println(line);
                    }
                    return 0;
                }
                default:
                    throw new Usage("unknown command");
            }
        } catch (Usage e) {
            System.err.println("bad arguments: " + e.getMessage());
            System.err.println(USAGE);
            return 2;
        } catch (Throwable t) {
            System.out.println("error: " + message(t));
            return 1;
        }
    }

    /** Runs each statement (an argument or a .sql file, split at ';') and prints query rows tab-separated. */
    private static int sql(String[] args) throws Exception {
        // the stand-in's connection (its first one creates the schema's tables), auto-commit per statement
        try (Connection con = DB.openConnection(); Statement st = con.createStatement()) {
            for (String arg : args) {
                for (String stmt : split(text(arg))) {
                    if (!st.execute(stmt)) {
                        System.out.println("updated " + st.getUpdateCount());
                        continue;
                    }
                    try (ResultSet rs = st.getResultSet()) {
                        ResultSetMetaData md = rs.getMetaData();
                        List<String> cells = new ArrayList<>();
                        for (int i = 1; i <= md.getColumnCount(); i++) {
                            cells.add(md.getColumnLabel(i).toLowerCase());
                        }
                        System.out.println(String.join("\t", cells));
                        while (rs.next()) {
                            cells.clear();
                            for (int i = 1; i <= md.getColumnCount(); i++) {
                                cells.add(format(rs.getObject(i)));
                            }
                            System.out.println(String.join("\t", cells));
                        }
                    }
                }
            }
        }
        return 0;
    }

    private static int mq(String[] a) throws Exception {
        need(a, 2, 8);
        MessageConsumer consumer;
        Object message;
        String messageId;
        switch (a[1]) {
            case "balance": {
                need(a, 4, 4);
                BalanceQueryInfo info = new BalanceQueryInfo();
                info.setRequestId(id(a[2]));
                info.setAccountIds(ids(a[3]));
                consumer = new BalanceScheduleConsumer();
                message = info;
                messageId = "msg-" + a[2];
                break;
            }
            case "detail": {
                need(a, 8, 8);
                Map<String, Object> map = new HashMap<>();
                map.put("requestid", id(a[2]));
                map.put("accountbank", BusinessDataServiceHelper.loadSingle(id(a[3]), "bd_accountbanks"));
                map.put("currency", BusinessDataServiceHelper.loadSingle(id(a[4]), "bd_currency"));
                map.put("begindate", date(a[5]));
                map.put("enddate", date(a[6]));
                map.put("downloadFromBank", a[7]);
                consumer = new DetailScheduleConsumer();
                message = map;
                messageId = "msg-" + a[2];
                break;
            }
            case "payquery": {
                need(a, 2, 4);
                Map<String, Object> map = new HashMap<>();
                if (a.length > 2) {
                    map.put("entityName", a[2]); // without it: a message with no entity name
                }
                map.put("syncInfo", a.length > 3 ? SerializationUtils.fromJsonString(text(a[3]), SyncStatusInfo.class) : new SyncStatusInfo());
                consumer = new PayQueryScheduleConsumer();
                message = map;
                messageId = "msg-" + (a.length > 2 ? a[2] : "payquery");
                break;
            }
            default:
                throw new Usage("unknown mq message " + a[1]);
        }
        consumer.onMessage(message, messageId, false, new MessageAcker() {
            @Override
            public void ack(String id) {
                System.out.println("ack " + id);
            }

            @Override
            public void discard(String id) {
                System.out.println("discard " + id);
            }
        });
        return 0;
    }

    private static int bank(String[] a) throws Exception {
        need(a, 2, 6);
        Object[] args;
        String method;
        switch (a[1]) {
            case "curbalance":
            case "validbalance":
                need(a, 4, 4);
                method = "curbalance".equals(a[1]) ? "getCurBalance" : "getValidBalance";
                args = new Object[]{id(a[2]), id(a[3])};
                break;
            case "balancebatch":
                need(a, 6, 6);
                method = "getBalanceBatch";
                args = new Object[]{ids(a[2]), ids(a[3]), ids(a[4]), date(a[5])};
                break;
            case "querybalancebatch":
                need(a, 4, 4);
                method = "queryBalanceBatch";
                args = new Object[]{ids(a[2]), date(a[3])};
                break;
            case "testconnect":
                need(a, 2, 2);
                method = "testConnect";
                args = new Object[0];
                break;
            default:
                throw new Usage("unknown bank call " + a[1]);
        }
        Object result = DispatchServiceHelper.invokeBizService("tmc", "bei", "bankService", method, args);
        if (result instanceof Map) {
            Map<String, Object> map = new TreeMap<>((Map<String, Object>) result);
            if (map.isEmpty()) {
                System.out.println("(no entries)");
            }
            for (Map.Entry<String, Object> e : map.entrySet()) {
                System.out.println(e.getKey() + "\t" + format(e.getValue()));
            }
        } else {
            System.out.println(format(result));
        }
        return 0;
    }

    /** Calls the hook(s) the upgrade class declares, waits for the threads it started, prints the results. */
    private static int upgrade(String className) throws Exception {
        String name = className.contains(".") ? className : "kd.tmc.bei.service." + className;
        Class<?> cls;
        try {
            cls = Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new Usage("no class " + name);
        }
        IUpgradeService service = (IUpgradeService) cls.getDeclaredConstructor().newInstance();
        List<UpgradeResult> results = new ArrayList<>();
        for (String hook : new String[]{"beforeExecuteSqlWithResult", "afterExecuteSqlWithResult"}) {
            Method m;
            try {
                m = cls.getDeclaredMethod(hook, String.class, String.class, String.class, String.class);
            } catch (NoSuchMethodException e) {
                continue;
            }
            results.add((UpgradeResult) m.invoke(service, "1.0", "1", "tmc", "upgrade.sql"));
        }
        if (results.isEmpty()) {
            throw new Usage(cls.getName() + " overrides no upgrade hook");
        }
        ThreadPools.awaitAll();
        boolean success = true;
        StringBuilder logs = new StringBuilder();
        StringBuilder errors = new StringBuilder();
        for (UpgradeResult r : results) {
            success &= r.isSuccess();
            append(logs, r.getLog());
            append(errors, r.getErrorInfo());
        }
        System.out.println("success: " + success);
        if (logs.length() > 0) {
            System.out.println(logs);
        }
        if (errors.length() > 0) {
            System.out.println("error: " + errors);
        }
        return success ? 0 : 1;
    }

    private static void append(StringBuilder sb, Object text) {
        if (text != null && !String.valueOf(text).trim().isEmpty()) {
            sb.append(sb.length() > 0 ? "\n" : "").append(String.valueOf(text).trim());
        }
    }

    private static void need(String[] a, int min, int max) {
        if (a.length < min || a.length > max) {
            throw new Usage(a.length < min ? "missing arguments" : "too many arguments");
        }
    }

    private static boolean bool(String s) {
        if (!"true".equals(s) && !"false".equals(s)) {
            throw new Usage("expected true or false: " + s);
        }
        return Boolean.parseBoolean(s);
    }

    private static List<Long> ids(String list) {
        List<Long> ids = new ArrayList<>();
        for (String s : list.split(",")) {
            if (!s.trim().isEmpty()) {
                ids.add(id(s.trim()));
            }
        }
        return ids;
    }

    private static Long id(String s) {
        try {
            return Long.valueOf(s);
        } catch (NumberFormatException e) {
            throw new Usage("not a number: " + s);
        }
    }

    private static Date date(String s) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
        f.setLenient(false);
        try {
            return f.parse(s);
        } catch (java.text.ParseException e) {
            throw new Usage("not a yyyy-MM-dd date: " + s);
        }
    }

    /** Bad command-line arguments: usage text, exit code 2. */
    private static class Usage extends RuntimeException {
        Usage(String message) {
            super(message);
        }
    }

    /** The file's content when the argument names an existing file, otherwise the argument itself. */
    private static String text(String arg) throws Exception {
        File f = new File(arg);
        return f.isFile() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : arg;
    }

    /** Splits SQL text at ';' outside quotes, dropping "--" comments and empty statements. */
    private static List<String> split(String text) {
        List<String> out = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (!quoted && c == '-' && i + 1 < text.length() && text.charAt(i + 1) == '-') {
                while (i < text.length() && text.charAt(i) != '\n') {
                    i++;
                }
                cur.append('\n');
                continue;
            }
            if (c == '\'') {
                quoted = !quoted;
            }
            if (c == ';' && !quoted) {
                addStatement(out, cur);
            } else {
                cur.append(c);
            }
        }
        addStatement(out, cur);
        return out;
    }

    private static void addStatement(List<String> out, StringBuilder cur) {
        if (!cur.toString().trim().isEmpty()) {
            out.add(cur.toString().trim());
        }
        cur.setLength(0);
    }

    private static String format(Object v) {
        if (v instanceof BigDecimal) {
            BigDecimal d = ((BigDecimal) v).stripTrailingZeros();
            return (d.scale() < 0 ? d.setScale(0) : d).toPlainString();
        }
        return String.valueOf(v);
    }

    /** The message of the exception that really happened, past reflection and dispatch wrappers. */
    private static String message(Throwable t) {
        while (t.getCause() != null && (t instanceof InvocationTargetException || t instanceof UndeclaredThrowableException
                || t.getMessage() == null || t.getMessage().equals(t.getCause().toString()))) {
            t = t.getCause();
        }
        return t.getMessage() != null ? t.getMessage() : t.toString();
    }
}

/*
 * Stand-in for the remote invoice cloud and the tax bureau's services behind it, for both tax
 * channels: the e-tax platform (request_path requests and message types posted by AwsFpyService)
 * and the second channel (api_type requests posted by LqConvertUtil.invokeService). It is an HTTP
 * server on 127.0.0.1 (the JDK's com.sun.net.httpserver) that answers from its own small state:
 * the invoices of each buyer tax number (from a JSON data file, or posted to /invoices), each tax
 * number's period and the statistics status of each period (0 none, 1 applied, 2 confirmed, and a
 * confirmed or applied period refuses selection), selection marks, statistics summed from the
 * selected invoices, apply/query pairs (a task id, then its result), and invoice files under /files/.
 *
 * Start: java standin.InvoiceCloudServer <data.json> [port]   (port 0 or none: a free port)
 * Data:  {"periods": {"<taxNo>": "yyyyMM"}, "blacklist": ["<seller taxNo>"], "invoices": [invoice JSON as the project saves it, with
 *        buyerTaxNo; optional "files": {"pdf": "<path>", "ofd": "<path>", "xml": "<zip path>"}]}
 */
package standin;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.Supplier;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import kd.imc.rim.common.constant.InputInvoiceTypeEnum;

/**
 * All state lives in this object's maps, filled from the data file or from posts to /invoices and
 * lost when the server stops, whereas the remote service keeps taxpayers' invoices and periods in
 * its own lasting store; exchange is synchronized, so requests are handled one at a time under one
 * lock and two calls never overlap as they can against the remote service.
 */
public class InvoiceCloudServer {

    private static final String SUCCESS = "0000";
    private static final String FAIL = "9999";
    private static final String NO_DATA = "6904";
    private static final int PAGE_SIZE = 100;

    /** A refusal: a four-digit code is the reply's errcode, a shorter one a result code inside data. */
    static class Refusal extends RuntimeException {
        final String code;

        Refusal(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** A whole reply (errcode, description, data), as stored for a task. */
    static class Reply extends JSONObject {
        Reply(String errcode, String description, Object data) {
            put("errcode", errcode);
            put("description", description);
            put("data", data);
        }
    }

    static class Taxpayer {
        /**
         * A taxpayer's period starts as the current month by this machine's clock unless the data
         * file sets it, whereas the real period is the one the tax bureau holds for that taxpayer.
         */
        String period = new SimpleDateFormat("yyyyMM").format(new Date());
        final Map<String, String> status = new HashMap<>();
        final Set<String> drawbackConfirmed = new HashSet<>();
        final List<JSONObject> invoices = new ArrayList<>();

        String status() {
            return status.getOrDefault(period, "0");
        }
    }

    record Req(String path, String key, Taxpayer tp, JSONObject body, JSONObject reply) {
    }

    interface Handler {
        Object handle(Req r);
    }

    private final HttpServer server;
    private final Map<String, Taxpayer> taxpayers = new HashMap<>();
    private final Map<String, Reply> tasks = new HashMap<>();
    private final Map<String, Path> files = new HashMap<>();
    private final Map<String, Handler> handlers = new HashMap<>();
    private final Set<String> blacklist = new HashSet<>();
    private long seq;

    public static void main(String[] args) throws IOException {
        InvoiceCloudServer server = start(args.length > 0 ? Paths.get(args[0]) : null,
                args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("invoice cloud stand-in at " + server.getUrl());
    }

    public static InvoiceCloudServer start(Path dataFile, int port) throws IOException {
        InvoiceCloudServer cloud = new InvoiceCloudServer(port);
        if (dataFile != null) {
            cloud.load(JSON.parse(Files.readString(dataFile, StandardCharsets.UTF_8)),
                    dataFile.toAbsolutePath().getParent());
        }
        cloud.server.start();
        return cloud;
    }

    private InvoiceCloudServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::exchange);
        registerEtax();
        registerLq();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Adds invoices (a data file's content, or an array of invoices); a known invoice is updated. */
    public synchronized int load(Object data, Path baseDir) {
        JSONObject json = data instanceof JSONObject ? (JSONObject) data : new JSONObject();
        JSONArray invoices = data instanceof JSONArray ? (JSONArray) data : json.getJSONArray("invoices");
        JSONObject periods = json.getJSONObject("periods");
        if (periods != null) {
            periods.forEach((taxNo, period) -> taxpayer(taxNo).period = String.valueOf(period));
        }
        if (json.getJSONArray("blacklist") != null) {
            json.getJSONArray("blacklist").forEach(taxNo -> blacklist.add(String.valueOf(taxNo)));
        }
        for (int i = 0; invoices != null && i < invoices.size(); i++) {
            JSONObject invoice = invoices.getJSONObject(i);
            Taxpayer tp = taxpayer(invoice.getString("buyerTaxNo"));
            JSONObject known = find(tp, code(invoice), number(invoice));
            if (known != null) {
                known.putAll(invoice);
            } else {
                invoice.putIfAbsent("allowDeduction", "1");
                invoice.putIfAbsent("authenticateFlag", "0");
                invoice.putIfAbsent("invoiceStatus", "0");
                invoice.putIfAbsent("effectiveTaxAmount", invoice.get("totalTaxAmount"));
                tp.invoices.add(invoice);
            }
            JSONObject paths = invoice.getJSONObject("files");
            if (paths != null) {
                paths.forEach((kind, path) -> files.put(fileName(invoice, kind, String.valueOf(path)),
                        baseDir == null ? Paths.get(String.valueOf(path)) : baseDir.resolve(String.valueOf(path))));
            }
        }
        return invoices == null ? 0 : invoices.size();
    }

    private static String fileName(JSONObject invoice, String kind, String path) {
        int dot = path.lastIndexOf('.');
        return invoice.getString("buyerTaxNo") + '_' + number(invoice) + '_' + kind
                + (dot > path.lastIndexOf('/') ? path.substring(dot) : "");
    }

    private Taxpayer taxpayer(String taxNo) {
        return taxpayers.computeIfAbsent(taxNo, t -> new Taxpayer());
    }

    // ---------------------------------------------------------------- dispatch

    private synchronized void exchange(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (path.startsWith("/files/")) {
            Path file = files.get(path.substring("/files/".length()));
            byte[] bytes = file != null && Files.isRegularFile(file) ? Files.readAllBytes(file) : new byte[0];
            ex.sendResponseHeaders(bytes.length > 0 ? 200 : 404, bytes.length > 0 ? bytes.length : -1);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
            return;
        }
        String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Reply reply;
        if ("/invoices".equals(path)) {
            reply = new Reply(SUCCESS, "成功", load(JSON.parse(text), null));
        } else {
            Map<String, String> query = new HashMap<>();
            String raw = ex.getRequestURI().getRawQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
            JSONObject body = text.isBlank() ? new JSONObject() : JSON.parseObject(text);
            reply = answer(path, query, body);
        }
        byte[] bytes = JSON.toJSONString(reply).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * No request carries or needs credentials here: the tax number from nsrsbh, taxNo or the query
     * string alone picks the taxpayer, while the real services authenticate each caller before
     * answering.
     */
    private Reply answer(String path, Map<String, String> query, JSONObject body) {
        // /msg/<type> and /msg/new/<type> carry a message type; the second channel's service names its api_type
        String key = path.startsWith("/msg/") ? path.substring(path.lastIndexOf('/') + 1) : path;
        if ("DeductApiService".equals(key)) {
            key = body.getString("api_type");
        }
        String taxNo = first(body, "nsrsbh", "taxNo");
        taxNo = taxNo != null ? taxNo : query.get("taxNo");
        Handler handler = handlers.get(key);
        Taxpayer tp = taxpayers.get(taxNo);
        if (handler == null || tp == null) {
            return new Reply(FAIL, handler == null ? "不支持的请求:" + key : "税号不存在:" + taxNo, null);
        }
        Reply reply = new Reply(SUCCESS, "成功", null);
        if (body.get("account") != null) {
            reply.put("account", body.get("account"));
        }
        Req req = new Req(path, key, tp, body, reply);
        Reply result = run(() -> handler.handle(req));
        if (result.get("data") instanceof Reply) {
            return (Reply) result.get("data");
        }
        reply.putAll(result);
        return reply;
    }

    private static Reply run(Supplier<Object> op) {
        try {
            return new Reply(SUCCESS, "成功", op.get());
        } catch (Refusal e) {
            return new Reply(e.code.length() == 4 ? e.code : FAIL, e.getMessage(), null);
        } catch (RuntimeException e) {
            return new Reply(FAIL, "请求无法处理:" + e, null);
        }
    }

    /** Runs an applied operation now and keeps its reply under a new task id. */
    private String task(Supplier<Object> op) {
        String batchNo = "T" + System.currentTimeMillis() + '_' + (++seq);
        tasks.put(batchNo, run(op));
        return batchNo;
    }

    private Reply result(String batchNo) {
        Reply reply = tasks.get(batchNo);
        if (reply == null) {
            throw new Refusal(FAIL, "批次号不存在:" + batchNo);
        }
        return reply;
    }

    private static JSONObject batch(String batchNo) {
        JSONObject data = new JSONObject();
        data.put("batchNo", batchNo);
        return data;
    }

    // ---------------------------------------------------------------- the e-tax platform

    private void registerEtax() {
        handlers.put("/fpdk/getSkssq", r -> period(r.tp));
        handlers.put("/fpdk/taxPeriod", r -> {
            changePeriod(r.tp, r.body.getString("Bghskssq"));
            return period(r.tp);
        });
        handlers.put("/fpdk/queryInvoice", r -> list(r, i -> !customs(i)));
        handlers.put("/fpdk/queryFullInvoices", r -> list(r, i -> !customs(i)));
        handlers.put("/fpdk/customBill/query", r -> list(r, InvoiceCloudServer::customs));
        handlers.put("/fpdk/customBill/queryFull", r -> list(r, InvoiceCloudServer::customs));
        handlers.put("/fpdk/query/ygxInvoices", r -> list(r, i -> !customs(i) && selected(i) && !"3".equals(purpose(i))));
        handlers.put("/fpdk/query/ygxCustomBill", r -> list(r, i -> customs(i) && selected(i)));
        handlers.put("/fpdk/tsgx/queryInvoices", r -> list(r, i -> !customs(i) && !selected(i)));
        handlers.put("/fpdk/tsyt/ygxInvoices", r -> list(r, i -> selected(i) && "3".equals(purpose(i))));
        handlers.put("/fpdk/dkgx/dqtjcx", r -> statisticsData(r.tp, r.tp.period));
        handlers.put("/fpdk/dkgx/wqtjcx", r -> statisticsData(r.tp, r.body.getString("taxPeriod")));
        handlers.put("/fpdk/dkgx/scdktjbb", r -> statisticsOperation(r.tp, "create"));
        handlers.put("/fpdk/dkgx/qxdktjbb", r -> statisticsOperation(r.tp, "cancel"));
        handlers.put("/fpdk/dkgx/gxConfirm", r -> statisticsOperation(r.tp, "confirm"));
        handlers.put("/fpdk/tsgx/querytsytb", r -> drawbackStatistics(r.tp, r.body.getString("taxPeriod")));
        handlers.put("/fpdk/tsgx/tsytComfirm", r -> {
            String period = first(r.body, "taxPeriod");
            period = period == null ? r.tp.period : period;
            if (!r.tp.drawbackConfirmed.add(period)) {
                throw new Refusal(FAIL, "退税统计表已确认");
            }
            return drawbackStatistics(r.tp, period);
        });
        for (String path : new String[] {"/fpdk/dkgx/gxInvoices", "/fpdk/bdkgx/gxInvoices", "/fpdk/tsgx/gxInvoices",
            "/fpdk/customBill/dkgx", "/fpdk/customBill/bdkgx"}) {
            String purpose = path.contains("/bdkgx") ? "2" : path.contains("/tsgx") ? "3" : "1";
            handlers.put(path, r -> selectAll(r.tp, r.body.getJSONArray("invoices"),
                    !"0".equals(r.body.getString("authenticateFlag")), purpose));
        }
        for (String prefix : new String[] {"msg_etax_duduct", "msg_etax_customs_duduct", "msg_etax_withholding_duduct"}) {
            handlers.put(prefix + "_apply", r -> batch(task(() -> selectAll(r.tp, r.body.getJSONArray("invoices"),
                    !"0".equals(r.body.getString("authenticateFlag")), r.body.getString("deductionPurpose")))));
        }
        handlers.put("msg_etax_create_statistics_apply", r -> batch(task(() -> statisticsOperation(r.tp,
                "2".equals(r.body.getString("operationType")) ? "cancel" : "create"))));
        handlers.put("msg_etax_confirm_statistics_apply", r -> batch(task(() -> statisticsOperation(r.tp,
                "2".equals(r.body.getString("operationType")) ? "unconfirm" : "confirm"))));
        handlers.put("msg_new_fprz_recorded_commit", r -> batch(task(() -> recordAll(r))));
        handlers.put("msg_new_fprz_recorded_update", r -> batch(task(() -> recordAll(r))));
        handlers.put("msg_new_agric_invoice_handle_apply", r -> batch(task(() -> {
            JSONObject data = lists();
            for (Object o : r.body.getJSONArray("invoices")) {
                JSONObject entry = copy((JSONObject) o);
                try {
                    // processType 3 with farmProductType 1 is the partly favoured handling, which needs an amount
                    agricHandle(r.tp, find(r.tp, code(entry), number(entry)), entry.getBigDecimal("farmProductAmount"),
                            "3".equals(entry.getString("processType")) && !"2".equals(r.body.getString("farmProductType")));
                    entry.put("selectResult", "1");
                    data.getJSONArray("success").add(entry);
                } catch (Refusal e) {
                    entry.put("description", e.getMessage());
                    data.getJSONArray("fail").add(entry);
                }
            }
            return data;
        })));
        handlers.put("msg_new_agric_invoice_down_apply", r -> batch(task(() -> query(r, i -> agric(i) && !selected(i)))));
        handlers.put("new_etax_invoice_full_apply", r -> batch(task(() -> query(r, i -> !customs(i)))));
        handlers.put("new_etax_customs_full_apply", r -> batch(task(() -> query(r, InvoiceCloudServer::customs))));
        handlers.put("new_etax_ele_filedown_apply", r -> {
            // the ordinary channel fetches the files through the taxpayer's e-tax account
            if (!r.path.startsWith("/msg/new/") && r.body.get("account") == null) {
                throw new Refusal(FAIL, "数电账号不能为空");
            }
            return batch(task(() -> {
                JSONArray data = new JSONArray();
                for (Object o : r.body.getJSONArray("invoices")) {
                    JSONObject entry = copy((JSONObject) o);
                    JSONObject invoice = find(r.tp, code(entry), number(entry));
                    JSONObject paths = invoice == null ? null : invoice.getJSONObject("files");
                    if (paths == null) {
                        entry.put("description", "查无此票的文件");
                    } else {
                        paths.forEach((kind, path) -> entry.put(kind + "File",
                                getUrl() + "/files/" + fileName(invoice, kind, String.valueOf(path))));
                    }
                    data.add(entry);
                }
                return data;
            }));
        });
        // an invoice check: the checker's invoice of that code and number, whose amount (or, for
        // electronic invoices, total) is the one given
        handlers.put("msg_invoice_check", r -> {
            JSONObject invoice = find(r.tp, r.body.getString("invoiceCode"), r.body.getString("invoiceNo"));
            BigDecimal given = r.body.getBigDecimal("invoiceAmount");
            if (invoice == null || given == null || given.compareTo(amount(invoice)) != 0
                    && (invoice.getBigDecimal("totalAmount") == null || given.compareTo(invoice.getBigDecimal("totalAmount")) != 0)) {
                throw new Refusal(FAIL, "查无此票");
            }
            JSONObject data = copy(invoice);
            data.remove("files");
            return data;
        });
        // the seller blacklist: whether the data lists each seller tax number asked for
        handlers.put("msg_aisino_blacklist_query", r -> {
            JSONArray data = new JSONArray();
            for (Object taxNo : r.body.getJSONArray("salerTaxNos")) {
                JSONObject entry = new JSONObject();
                entry.put("taxNo", taxNo);
                entry.put("blackFlag", blacklist.contains(String.valueOf(taxNo)) ? "1" : "0");
                data.add(entry);
            }
            return data;
        });
        for (String kind : new String[] {"header", "customs_header", "withholding_header"}) {
            String suffix = kind.equals("withholding_header") ? "" : "_down";
            Predicate<JSONObject> type = kind.equals("header") ? i -> !customs(i) && !withholding(i)
                    : kind.equals("customs_header") ? InvoiceCloudServer::customs : InvoiceCloudServer::withholding;
            handlers.put("msg_new_" + kind + suffix + "_unconfirmed", r -> batch(task(() -> header(r, type, false))));
            handlers.put("msg_new_" + kind + suffix + "_confirmed", r -> batch(task(() -> header(r, type, true))));
            handlers.put("msg_new_" + kind + suffix + "_unconfirmed_query", this::page);
            handlers.put("msg_new_" + kind + suffix + "_confirmed_query", this::page);
        }
        for (String query : new String[] {"msg_etax_duduct_query", "msg_etax_customs_duduct_query",
            "msg_etax_withholding_duduct_query", "msg_etax_create_statistics_query", "msg_etax_confirm_statistics_query",
            "msg_new_fprz_recorded_commit_query", "msg_new_fprz_recorded_update_query", "msg_new_agric_invoice_handle_query",
            "msg_new_agric_invoice_down_query", "new_etax_invoice_full_query", "new_etax_customs_full_query",
            "new_etax_ele_filedown_query"}) {
            handlers.put(query, r -> result(r.body.getString("batchNo")));
        }
        handlers.put("new_etax_discard_tasks", r -> {
            JSONObject data = lists();
            for (Object batchNo : r.body.getJSONArray("batchNos")) {
                data.getJSONArray(tasks.remove(String.valueOf(batchNo)) != null ? "success" : "fail").add(batchNo);
            }
            return data;
        });
        handlers.put("batch_query_input_async_task", r -> {
            JSONArray data = new JSONArray();
            for (Object batchNo : r.body.getJSONArray("batchNos")) {
                Reply reply = tasks.get(String.valueOf(batchNo));
                JSONObject state = batch(String.valueOf(batchNo));
                state.put("errcode", reply == null ? FAIL : reply.get("errcode"));
                state.put("description", reply == null ? "批次号不存在" : reply.get("description"));
                data.add(state);
            }
            return data;
        });
    }

    private Object page(Req r) {
        Reply reply = result(r.body.getString("batchNo"));
        Integer size = r.body.getInteger("pageSize");
        if (size == null || size <= 0 || !(reply.get("data") instanceof List)) {
            return reply;
        }
        List<?> all = (List<?>) reply.get("data");
        int from = Math.min(Math.max(r.body.getIntValue("currentPage") - 1, 0) * size, all.size());
        Reply page = new Reply(SUCCESS, "成功", new JSONArray(new ArrayList<Object>(all.subList(from, Math.min(from + size, all.size())))));
        page.put("total", all.size());
        return page;
    }

    private JSONArray header(Req r, Predicate<JSONObject> type, boolean confirmed) {
        JSONObject b = r.body;
        String checkStatus = b.getString("checkStatus");
        JSONArray types = b.getJSONArray("invoiceTypes");
        JSONArray purposes = b.getJSONArray("deductionPurpose");
        String status = b.getString("invoiceStatus");
        return query(r, i -> type.test(i)
                && (types == null || types.contains(-1) || types.contains(i.getInteger("invoiceType")))
                && (purposes == null || purposes.contains("-1") || purposes.contains(purpose(i)))
                && (confirmed ? selected(i) && Objects.equals(b.getString("taxPeriod"), i.getString("taxPeriod"))
                        && "2".equals(r.tp.status.get(b.getString("taxPeriod")))
                        : "0".equals(checkStatus) ? !selected(i) && (status == null || "-1".equals(status)
                                || status.equals(i.getString("invoiceStatus")))
                                : selected(i) && !"2".equals(r.tp.status.get(i.getString("taxPeriod")))));
    }

    private JSONObject recordAll(Req r) {
        JSONObject data = lists();
        for (Object o : r.body.getJSONArray("invoices")) {
            JSONObject entry = copy((JSONObject) o);
            try {
                record(r.tp, find(r.tp, code(entry), number(entry)), r.body.getString("nextEntryMarkStatus"),
                        entry.getString("entryMarkDate"));
                entry.put("entryResult", "1");
                data.getJSONArray("success").add(entry);
            } catch (Refusal e) {
                entry.put("entryResult", e.code);
                entry.put("description", e.getMessage());
                data.getJSONArray(e.code.equals("4") ? "success" : "fail").add(entry);
            }
        }
        return data;
    }

    // ---------------------------------------------------------------- the second channel

    private void registerLq() {
        handlers.put("HQDQSKSSQYDQSKSSQTJZT", r -> period(r.tp));
        handlers.put("SQSKSSQBG", r -> {
            JSONObject data = new JSONObject();
            data.put("bgsq", r.body.getString("bgsq"));
            try {
                changePeriod(r.tp, r.body.getString("bgsq"));
                data.put("sfbgcg", "01");
            } catch (Refusal e) {
                data.put("sfbgcg", "02");
                data.put("errormsg", e.getMessage());
            }
            return data;
        });
        handlers.put("SQCXDKTJ", r -> lqTask(() -> {
            JSONObject data = new JSONObject();
            data.put("code", code(() -> statisticsOperation(r.tp, "2".equals(r.body.getString("sqbz")) ? "cancel" : "create")));
            data.put("skssq", r.tp.period);
            data.put("tjsj", now());
            data.put("tjjg", lqStatistics(r.tp));
            JSONArray abnormal = new JSONArray();
            JSONArray abnormalCustoms = new JSONArray();
            for (Object i : query(r, i -> selected(i) && r.tp.period.equals(i.getString("taxPeriod"))
                    && !"0".equals(i.getString("invoiceStatus")) && !"7".equals(i.getString("invoiceStatus")))) {
                (customs((JSONObject) i) ? abnormalCustoms : abnormal).add(lqRow((JSONObject) i));
            }
            data.put("fpycxx", abnormal);
            data.put("hgjksycxx", abnormalCustoms);
            return data;
        }));
        handlers.put("SQQRDKTJ", r -> lqTask(() -> {
            JSONObject data = new JSONObject();
            data.put("jgzt", code(() -> statisticsOperation(r.tp, "2".equals(r.body.getString("sqbz")) ? "unconfirm" : "confirm")));
            data.put("skssq", r.tp.period);
            return data;
        }));
        String[][] selections = {{"PLFPDKGX", "fpmx"}, {"PLFPTSGXQR", "fpmx"}, {"PLHGJKSDKGX", "hgjksmx"},
            {"PLHGJKSTSGXQR", "jksmx"}, {"PLSCZZSDKDJWSPZDKGX", "dkdjmx"}, {"PLSCDCLNCPFPQRQD", "fpmx"}, {"PLSCRZFP", "fpmx"}};
        for (String[] selection : selections) {
            handlers.put(selection[0], r -> lqUpload(r, selection[1]));
        }
        for (String query : new String[] {"CXTJCLJG", "CXQRTJCLJG", "CXFPDKGXCLJG", "CXFPTSGXQRCLJG", "CXHGJKSDKGXCLJG",
            "CXHGJKSTSGXQRCLJG", "CXZZSDKDJWSPZDKGXCLJG", "CXPLSCDCLNCPFPQRQDCLJG", "CXFPRZCLJG"}) {
            handlers.put(query, r -> result(r.body.getString("pclsh")));
        }
        handlers.put("HQDQSKSSQFPDKGXCLJG", r -> lqPage(r, "fpmx", i -> !customs(i) && !withholding(i)));
        handlers.put("HQDQSKSSQHGJKSDKGXCLJG", r -> lqPage(r, "hgjksmx", InvoiceCloudServer::customs));
        handlers.put("HQDQSKSSQDKDJWSPZDKGXCLJG", r -> lqPage(r, "dkdjmx", InvoiceCloudServer::withholding));
    }

    private JSONObject lqTask(Supplier<Object> op) {
        JSONObject data = new JSONObject();
        data.put("pclsh", task(op));
        return data;
    }

    /** The result code of an operation: 01 when done, else the refusal's code. */
    private static String code(Runnable op) {
        try {
            op.run();
            return "01";
        } catch (Refusal e) {
            return e.code;
        }
    }

    /** Uploaded rows are checked at once (sczt 00 found, 01 not); found rows are then handled as one task. */
    private JSONObject lqUpload(Req r, String listKey) {
        String api = r.key;
        String gxlxDm = r.body.getString("gxlxDm");
        boolean on = !"02".equals(gxlxDm) && !"04".equals(gxlxDm);
        String purpose = api.contains("TSGXQR") ? "3" : "03".equals(gxlxDm) || "04".equals(gxlxDm) ? "2" : "1";
        JSONArray rows = r.body.getJSONArray(listKey);
        JSONArray upload = new JSONArray();
        JSONArray handled = new JSONArray();
        for (int k = 0; rows != null && k < rows.size(); k++) {
            JSONObject row = copy(rows.getJSONObject(k));
            JSONObject invoice = find(r.tp, first(row, "fpdm", "bkjnsrsbh"), first(row, "fphm", "jkshm", "dkdjwspzh"));
            JSONObject up = copy(row);
            up.put("sczt", invoice == null ? "01" : "00");
            if (invoice == null) {
                up.put("errormsg", "查无此票");
            } else {
                String cljg;
                if ("PLSCDCLNCPFPQRQD".equals(api)) {
                    cljg = code(() -> agricHandle(r.tp, invoice, row.getBigDecimal("ncpbfje"), "15".equals(gxlxDm)));
                    cljg = "01".equals(cljg) ? "20" : cljg;
                    row.put("yxdkse", tax(invoice));
                    row.put("qrsj", now());
                } else if ("PLSCRZFP".equals(api)) {
                    cljg = code(() -> record(r.tp, invoice, row.getString("sqgxlx"), row.getString("skssq")));
                    cljg = "01".equals(cljg) ? "1" : cljg;
                    row.put("rzsj", now());
                    row.put("yrzskssq", invoice.getString("taxRecordedPeriod"));
                } else {
                    cljg = code(() -> select(r.tp, invoice, on, purpose));
                    row.put("skssq", r.tp.period);
                    row.put("gxsj", now());
                }
                JSONObject current = lqRow(invoice);
                row.put("fpzt", current.get("fpzt"));
                row.put("sdzt", current.get("sdzt"));
                row.put("cljg", cljg);
                handled.add(row);
            }
            upload.add(up);
        }
        JSONObject result = new JSONObject();
        result.put(listKey, handled);
        JSONObject data = lqTask(() -> result);
        data.put(listKey, upload);
        return data;
    }

    private JSONObject lqPage(Req r, String listKey, Predicate<JSONObject> type) {
        List<Object> rows = query(r, i -> type.test(i) && selected(i) && !"3".equals(purpose(i))
                && r.tp.period.equals(i.getString("taxPeriod"))).stream().map(i -> (Object) lqRow((JSONObject) i)).toList();
        if (rows.isEmpty()) {
            throw new Refusal(NO_DATA, "查无数据");
        }
        int pages = (rows.size() + PAGE_SIZE - 1) / PAGE_SIZE;
        int page = Math.min(Math.max(r.body.getIntValue("cxym"), 1), pages);
        JSONObject data = new JSONObject();
        data.put("zys", pages);
        data.put("cxym", page);
        data.put(listKey, new JSONArray(new ArrayList<Object>(rows.subList((page - 1) * PAGE_SIZE, Math.min(page * PAGE_SIZE, rows.size())))));
        return data;
    }

    /** An invoice as the second channel writes it. */
    private static JSONObject lqRow(JSONObject i) {
        JSONObject row = new JSONObject();
        String date = i.getString("invoiceDate") == null ? "" : i.getString("invoiceDate").replace("-", "");
        date = date.length() > 8 ? date.substring(0, 8) : date;
        if (customs(i)) {
            row.put("jkshm", number(i));
            row.put("tfrq", date);
        } else if (withholding(i)) {
            row.put("dkdjwspzh", number(i));
            row.put("bkjnsrsbh", code(i));
            row.put("tfrq", date);
        } else {
            row.put("fpdm", i.getString("invoiceCode"));
            row.put("fphm", number(i));
            row.put("fplx", InputInvoiceTypeEnum.getLqInvoiceType(i.getString("invoiceType")));
            row.put("kprq", date);
            row.put("je", i.get("invoiceAmount"));
            row.put("xfsbh", i.getString("salerTaxNo"));
            row.put("xfmc", i.getString("salerName"));
            String status = i.getString("invoiceStatus");
            row.put("fpzt", Map.of("2", "02", "3", "03", "7", "04", "8", "05").getOrDefault(status, "01"));
            row.put("sdzt", "4".equals(status) ? "01" : "00");
            row.put("sfycpz", "异常凭证".equals(i.getString("invoiceRiskLevel")) ? "Y" : "N");
        }
        row.put("se", i.get("totalTaxAmount"));
        row.put("yxdkse", i.get("effectiveTaxAmount"));
        row.put("skssq", i.getString("taxPeriod"));
        row.put("gxsj", i.getString("selectTime"));
        row.put("yt", purpose(i));
        return row;
    }

    /** Statistics rows of the period's selected invoices (purpose 1) by the second channel's kinds, 8 the total. */
    private static JSONArray lqStatistics(Taxpayer tp) {
        Map<String, JSONObject> rows = new LinkedHashMap<>();
        for (JSONObject i : tp.invoices) {
            if (selected(i) && "1".equals(purpose(i)) && tp.period.equals(i.getString("taxPeriod"))) {
                for (String kind : new String[] {statisticsType(i)[1], "8"}) {
                    JSONObject row = rows.computeIfAbsent(kind, k -> {
                        JSONObject r = new JSONObject();
                        r.put("fplx", k);
                        return r;
                    });
                    add(row, "hjfs", BigDecimal.ONE);
                    add(row, "hjje", amount(i));
                    add(row, "hjse", i.getBigDecimal("totalTaxAmount"));
                    add(row, "hjyxdkse", tax(i));
                }
            }
        }
        return new JSONArray(new ArrayList<Object>(rows.values()));
    }

    // ---------------------------------------------------------------- state rules shared by both channels

    private static JSONObject period(Taxpayer tp) {
        JSONObject data = new JSONObject();
        data.put("skssq", tp.period);
        data.put("taxPeriod", tp.period);
        data.put("zt", tp.status());
        return data;
    }

    private static void changePeriod(Taxpayer tp, String period) {
        if (period == null || !period.matches("\\d{6}")) {
            throw new Refusal("02", "所属期格式错误");
        }
        if ("1".equals(tp.status())) {
            throw new Refusal("02", "当期已申请统计，请撤销统计后再变更所属期");
        }
        tp.period = period;
    }

    private static JSONObject statisticsOperation(Taxpayer tp, String operation) {
        String status = tp.status();
        switch (operation) {
            case "create":
                refuseIf("1".equals(status), "02", "重复申请统计");
                refuseIf("2".equals(status), "03", "当期已确认,不可统计");
                tp.status.put(tp.period, "1");
                break;
            case "cancel":
                refuseIf("0".equals(status), "05", "未申请统计,不能撤销");
                refuseIf("2".equals(status), "10", "已确认统计,不能撤销");
                tp.status.put(tp.period, "0");
                break;
            case "confirm":
                refuseIf("0".equals(status), "07", "未申请统计,不能确认");
                refuseIf("2".equals(status), "08", "不能重复确认");
                // The current month comes from this machine's clock, not from the tax bureau's
                // calendar, so moving the clock changes which periods may be confirmed.
                refuseIf(tp.period.compareTo(new SimpleDateFormat("yyyyMM").format(new Date())) >= 0, "09",
                        "当前月与属期相等,属期不能确认");
                tp.status.put(tp.period, "2");
                break;
            default:
                refuseIf(!"2".equals(status), "99", "未确认统计,不能撤销确认");
                tp.status.put(tp.period, "1");
        }
        return statisticsData(tp, tp.period);
    }

    private static void refuseIf(boolean refused, String code, String message) {
        if (refused) {
            throw new Refusal(code, message);
        }
    }

    private static JSONObject statisticsData(Taxpayer tp, String period) {
        JSONObject data = new JSONObject();
        data.put("taxPeriod", period);
        data.put("skssq", period);
        data.put("zt", tp.status.getOrDefault(period, "0"));
        data.put("tjInfoArr", statistics(tp, period, false));
        return data;
    }

    private static JSONObject drawbackStatistics(Taxpayer tp, String period) {
        period = period == null ? tp.period : period;
        JSONObject data = new JSONObject();
        data.put("taxPeriod", period);
        data.put("isComfirm", tp.drawbackConfirmed.contains(period) ? "1" : "2");
        data.put("tjInfoArr", statistics(tp, period, true));
        return data;
    }

    /** Statistics rows of the selected invoices of a period: purpose 1 deductible, 2 not deductible (3 drawback). */
    private static JSONArray statistics(Taxpayer tp, String period, boolean drawback) {
        Map<String, JSONObject> rows = new LinkedHashMap<>();
        for (JSONObject i : tp.invoices) {
            String purpose = purpose(i);
            if (!selected(i) || !String.valueOf(period).equals(i.getString("taxPeriod")) || drawback != "3".equals(purpose)) {
                continue;
            }
            JSONObject row = rows.computeIfAbsent(statisticsType(i)[0], type -> {
                JSONObject r = new JSONObject();
                r.put("invoiceType", type);
                for (String field : new String[] {"deductibleNum", "deductibleAmount", "deductibleTax", "unDeductibleNum",
                    "unDeductibleAmount", "unDeductibleTax"}) {
                    r.put(field, BigDecimal.ZERO);
                }
                return r;
            });
            String prefix = "2".equals(purpose) ? "unDeductible" : "deductible";
            add(row, prefix + "Num", BigDecimal.ONE);
            add(row, prefix + "Amount", amount(i));
            add(row, prefix + "Tax", tax(i));
        }
        return new JSONArray(new ArrayList<Object>(rows.values()));
    }

    /** The statistics kind of an invoice: {the e-tax platform's code, the second channel's code}. */
    private static String[] statisticsType(JSONObject i) {
        String type = i.getString("invoiceType");
        if (is(type, InputInvoiceTypeEnum.SPECIAL_PAPER, InputInvoiceTypeEnum.SPECIAL_ELECTRON,
                InputInvoiceTypeEnum.ELECTRIC_SPECIAL)) {
            return new String[] {"4", "0"};
        } else if (is(type, InputInvoiceTypeEnum.MOTOR_INVOICE, InputInvoiceTypeEnum.MOTOR_ELE_INVOICE)) {
            return new String[] {"12", "5"};
        } else if (is(type, InputInvoiceTypeEnum.TOLL_ELECTRON, InputInvoiceTypeEnum.TOLL_ELE_INVOICE)) {
            return new String[] {"15", "3"};
        } else if (customs(i)) {
            return new String[] {"21", "6"};
        } else if (is(type, InputInvoiceTypeEnum.AIR_ELE_INVOICE)) {
            return new String[] {"28", "21"};
        } else if (is(type, InputInvoiceTypeEnum.TRAIN_ELE_INVOICE)) {
            return new String[] {"29", "22"};
        } else if (withholding(i)) {
            return new String[] {"47", "7"};
        }
        return new String[] {"44", "4"};
    }

    private static void select(Taxpayer tp, JSONObject invoice, boolean on, String purpose) {
        refuseIf(invoice == null, "02", "查无此票");
        refuseIf(!"3".equals(purpose) && !"0".equals(tp.status()), "02", "当期已锁定勾选，请撤销统计表之后再操作");
        if (on) {
            refuseIf(selected(invoice), "06", "该发票已勾选");
            String status = invoice.getString("invoiceStatus");
            refuseIf(!"0".equals(status) && !"7".equals(status), "03", "发票状态异常，不能勾选");
            invoice.put("authenticateFlag", "1");
            invoice.put("deductionPurpose", purpose);
            invoice.put("taxPeriod", tp.period);
            invoice.put("selectTime", now());
        } else {
            refuseIf(!selected(invoice) || !String.valueOf(purpose).equals(purpose(invoice)), "02", "发票未勾选");
            refuseIf(!tp.period.equals(invoice.getString("taxPeriod")), "02", "非当期勾选的发票不能撤销");
            invoice.put("authenticateFlag", "0");
            invoice.remove("deductionPurpose");
            invoice.remove("taxPeriod");
            invoice.remove("selectTime");
        }
    }

    private static JSONObject selectAll(Taxpayer tp, JSONArray invoices, boolean on, String purpose) {
        JSONObject data = lists();
        data.put("taxPeriod", tp.period);
        for (int k = 0; invoices != null && k < invoices.size(); k++) {
            JSONObject entry = copy(invoices.getJSONObject(k));
            try {
                select(tp, find(tp, code(entry), number(entry)), on, purpose);
                entry.put("selectResult", "1");
                entry.put("taxPeriod", tp.period);
                entry.put("selectDate", now());
                data.getJSONArray("success").add(entry);
            } catch (Refusal e) {
                entry.put("selectResult", "2");
                entry.put("description", e.getMessage());
                data.getJSONArray("fail").add(entry);
            }
        }
        return data;
    }

    /** Records an invoice's entry status (the code 4 refusal: already recorded so). */
    private static void record(Taxpayer tp, JSONObject invoice, String entryStatus, String when) {
        refuseIf(invoice == null, "2", "查无此票");
        String status = invoice.getString("invoiceStatus");
        refuseIf(!"0".equals(status) && !"7".equals(status), "3", "该票异常无法入账");
        refuseIf(entryStatus != null && entryStatus.equals(invoice.getString("entryMarkStatus")), "4", "已入账");
        invoice.put("entryMarkStatus", entryStatus);
        invoice.put("taxRecordedPeriod", when);
    }

    private static void agricHandle(Taxpayer tp, JSONObject invoice, BigDecimal partialAmount, boolean partial) {
        refuseIf(invoice == null || !agric(invoice), "21", "非待处理农产品发票");
        refuseIf(selected(invoice), "22", "已勾选无法进行待处理农产品确认");
        refuseIf(partial && partialAmount == null, "23", "未录入农产品部分金额");
        invoice.put("agricHandleStatus", "1");
        invoice.put("agricPartialAmount", partialAmount);
    }

    // ---------------------------------------------------------------- invoices

    /** Copies of the tax number's invoices that pass the test and the request's search options. */
    private static JSONArray query(Req r, Predicate<JSONObject> test) {
        JSONObject opt = r.body.getJSONObject("searchOpt") != null ? r.body.getJSONObject("searchOpt") : r.body;
        String type = opt.getString("invoiceType");
        String start = day(opt.get(opt.get("startTime") != null ? "startTime" : "startDate"));
        String end = day(opt.get(opt.get("endTime") != null ? "endTime" : "endDate"));
        String flags = opt.getString("authenticateFlags");
        String period = opt.getString("taxPeriod");
        JSONArray result = new JSONArray();
        for (JSONObject i : r.tp.invoices) {
            String date = day(i.get("invoiceDate"));
            if (test.test(i) && (type == null || type.isEmpty() || "-1".equals(type) || type.equals(i.getString("invoiceType")))
                    && (start.isEmpty() || date.compareTo(start) >= 0) && (end.isEmpty() || date.compareTo(end) <= 0)
                    && (flags == null || flags.isEmpty() || flags.contains(i.getString("authenticateFlag")))
                    && (period == null || period.isEmpty() || period.equals(i.getString("taxPeriod")))) {
                JSONObject copy = copy(i);
                copy.remove("files");
                result.add(copy);
            }
        }
        return result;
    }

    /** An invoice query of the e-tax platform: all pages in one reply. */
    private static JSONArray list(Req r, Predicate<JSONObject> test) {
        r.reply.put("endFlag", "true");
        return query(r, test);
    }

    private static JSONObject find(Taxpayer tp, String code, String number) {
        for (JSONObject i : tp.invoices) {
            if (number != null && number.equals(number(i)) || number != null && number.equals(i.getString("etaxInvoiceNo"))) {
                if (code == null || code.isEmpty() || code.equals(code(i)) || code.equals(i.getString("salerTaxNo"))) {
                    return i;
                }
            }
        }
        return null;
    }

    private static String code(JSONObject i) {
        return first(i, "invoiceCode", "withholdingAgentIDNum");
    }

    private static String number(JSONObject i) {
        return first(i, "invoiceNo", "customDeclarationNo", "voucherNo", "etaxInvoiceNo");
    }

    private static boolean customs(JSONObject i) {
        return is(i.getString("invoiceType"), InputInvoiceTypeEnum.HGJKS);
    }

    private static boolean withholding(JSONObject i) {
        return is(i.getString("invoiceType"), InputInvoiceTypeEnum.WITHHOLDING);
    }

    private static boolean agric(JSONObject i) {
        return i.containsKey("agricHandleStatus");
    }

    private static boolean selected(JSONObject i) {
        return !"0".equals(i.getString("authenticateFlag"));
    }

    private static String purpose(JSONObject i) {
        return i.getString("deductionPurpose");
    }

    private static boolean is(String type, InputInvoiceTypeEnum... kinds) {
        for (InputInvoiceTypeEnum kind : kinds) {
            if (String.valueOf(kind.getAwsType()).equals(type)) {
                return true;
            }
        }
        return false;
    }

    private static BigDecimal amount(JSONObject i) {
        return i.getBigDecimal("invoiceAmount") == null ? BigDecimal.ZERO : i.getBigDecimal("invoiceAmount");
    }

    private static BigDecimal tax(JSONObject i) {
        BigDecimal tax = i.getBigDecimal("effectiveTaxAmount");
        tax = tax == null ? i.getBigDecimal("totalTaxAmount") : tax;
        return tax == null ? BigDecimal.ZERO : tax;
    }

    private static void add(JSONObject row, String field, BigDecimal value) {
        BigDecimal sum = row.getBigDecimal(field) == null ? BigDecimal.ZERO : row.getBigDecimal(field);
        row.put(field, sum.add(value == null ? BigDecimal.ZERO : value));
    }

    private static String first(JSONObject json, String... keys) {
        for (String key : keys) {
            String value = json.getString(key);
            if (value != null && !value.isEmpty()) {
                return value;
            }
        }
        return null;
    }

    private static JSONObject copy(JSONObject json) {
        return new JSONObject(new LinkedHashMap<>(json));
    }

    private static JSONObject lists() {
        JSONObject data = new JSONObject();
        data.put("success", new JSONArray());
        data.put("fail", new JSONArray());
        return data;
    }

    /** yyyy-MM-dd of a date given as text or as milliseconds. */
    private static String day(Object date) {
        String text = date instanceof Number ? new SimpleDateFormat("yyyy-MM-dd").format(new Date(((Number) date).longValue()))
                : date == null ? "" : String.valueOf(date);
        return text.length() > 10 ? text.substring(0, 10) : text;
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }
}

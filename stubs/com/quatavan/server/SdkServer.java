// Stand-in for the game's sign-in and order server that the QuataVan SDK talks to (init, login,
// registration, real name, phone binding, sub-accounts, role upload, orders, relay and the web
// pages). A plain in-memory HTTP server on 127.0.0.1 (free port), JDK only; an order stays unpaid
// unless a test calls markPaid. On its own: java com.quatavan.server.SdkServer (prints the base URL).
package com.quatavan.server;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public class SdkServer {
    /** payModel of new orders: "1" pay page, "2" the channel pays. */
    public volatile String payModel = "1";
    /** Login asks for real name (until given) / phone binding (until bound); sub-account picker shown. */
    public volatile boolean identifyRequired, phoneBindRequired, trumpetEnabled;
    /** /init flags an update (upGame.isUp "1"). */
    public volatile boolean updateAvailable;
    /** Number of notices sent with a login (0: no bulletin). */
    public volatile int notices;

    private static final Pattern PART_NAME = Pattern.compile(";\\s*name=\"([^\"]*)\"");
    private static final Pattern JSON_PAIR = Pattern.compile("\"([^\"]+)\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|([-0-9.eE+]+|true|false))");
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, String> smsCodes = new HashMap<>();
    private final Map<String, Order> orders = new LinkedHashMap<>();
    private final List<Map<String, String>> roles = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private HttpServer server;
    private ExecutorService pool;
    private Account current;
    private String lastOrderNum;
    private int seq = 10000;

    private static class Account {
        String userId, userName, password, phone, idNumber, token, gameToken;
        final List<Trumpet> trumpets = new ArrayList<>();
        Trumpet active;
    }

    private static class Trumpet { String openId, token, trumpetToken, remark; }

    private static class Order { String orderNum, userId, money, product; boolean paid; }

    /** A JSON text put into a reply as it is. */
    private static class Raw { final String text; Raw(String text) { this.text = text; } }

    public static void main(String[] args) throws Exception {
        SdkServer server = new SdkServer().start();
        System.out.println(server.baseUrl());
        Thread.currentThread().join();
    }

    /** Binds 127.0.0.1 on a free port. */
    public synchronized SdkServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        pool = Executors.newFixedThreadPool(4, r -> { Thread t = new Thread(r, "sdk-server"); t.setDaemon(true); return t; });
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public synchronized void stop() {
        if (server != null) server.stop(0);
        if (pool != null) pool.shutdownNow();
    }

    public String baseUrl() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    /** The last SMS code sent to the phone, or null. */
    public synchronized String smsCode(String phone) { return smsCodes.get(phone); }

    /** The fields of the last role upload, or null. */
    public synchronized Map<String, String> lastRole() { return roles.isEmpty() ? null : new HashMap<>(roles.get(roles.size() - 1)); }

    public synchronized String lastOrderNum() { return lastOrderNum; }

    /** The ID number given for the account's real name (user id or name), or null. */
    public synchronized String idNumber(String key) { Account u = find(key); return u == null ? null : u.idNumber; }

    /** Marks an order paid; false when there is no such order. */
    public synchronized boolean markPaid(String orderNum) {
        Order o = orders.get(orderNum);
        return o != null && (o.paid = true);
    }

    /** Registers an account as /reg/user_name does; false when the name is taken. */
    public synchronized boolean addAccount(String userName, String password) {
        return !accounts.containsKey(userName) && newAccount(userName, password) != null;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            Map<String, String> p = params(ex);
            String path = ex.getRequestURI().getPath(), base = baseUrl();
            if (path.startsWith("/icon/")) {
                send(ex, 200, "image/png", png(path.contains("b") ? 0xF5A623 : 0x2D8CF0));
            } else if (path.matches("/|/(pay|contract|fcm|getpwd|download|notice|float/.*)")) {
                String page;
                synchronized (this) { page = page(path, p); }
                send(ex, page == null ? 404 : 200, "text/html; charset=utf-8", (page == null ? page("未找到", "<p>页面不存在</p>") : page).getBytes(StandardCharsets.UTF_8));
            } else {
                String reply;
                synchronized (this) { reply = api(path, p, ex.getRequestHeaders(), base); }
                send(ex, 200, "application/json; charset=utf-8", reply.getBytes(StandardCharsets.UTF_8));
            }
        } catch (Throwable t) {
            send(ex, 500, "application/json; charset=utf-8", fail("服务器错误: " + t).getBytes(StandardCharsets.UTF_8));
        }
    }

    private String api(String path, Map<String, String> p, Headers h, String base) {
        Account a = user(p, h);
        switch (path) {
            case "/init":
                String appId = h.getFirst("appId");
                return ok("初始化成功", map("gameId", appId == null || appId.isEmpty() ? "1001" : appId, "channelId", "1", "loginMode", "1",
                        "sdkTitle", "QuataVan", "fcmUrl", base + "/fcm", "ysUrl", base + "/contract?type=2", "xyUrl", base + "/contract?type=1",
                        "getPwdUrl", base + "/getpwd", "authBox", "0", "packageName", "", "channelInvalid", "0",
                        "upGame", map("isUp", updateAvailable ? "1" : "0", "dUrl", updateAvailable ? base + "/download" : "")));
            case "/login/user": {
                Account u = accounts.get(p.getOrDefault("userName", ""));
                if (u == null) return fail("账号不存在");
                if (!u.password.equals(p.get("userTemp"))) return fail("密码错误");
                return ok("登录成功", loginData(u, base));
            }
            case "/login/platform": {
                String openId = p.getOrDefault("openId", "");
                if (openId.isEmpty()) return fail("openId不能为空");
                Account u = accounts.get(openId);
                if (u == null) u = newAccount(openId, token().substring(0, 10));
                return ok("登录成功", loginData(u, base));
            }
            case "/reg/user_name": {
                String name = p.getOrDefault("userName", ""), pwd = p.getOrDefault("userTemp", "");
                if (name.isEmpty() || pwd.isEmpty()) return fail("账号和密码不能为空");
                if (accounts.containsKey(name)) return fail("账号已存在");
                return ok("注册成功", loginData(newAccount(name, pwd), base));
            }
            case "/reg/get_phone":
            case "/info/phone_bind/get_code": {
                String phone = p.getOrDefault("phone", "");
                if (!phone.matches("1\\d{10}")) return fail("手机号格式错误");
                if (path.startsWith("/reg") ? accounts.containsKey(phone) : a == null) return fail(path.startsWith("/reg") ? "手机号已注册" : "请先登录");
                smsCodes.put(phone, String.format("%06d", random.nextInt(1000000)));
                return ok("验证码已发送", map("phone", phone));
            }
            case "/reg/auth_phone": {
                String phone = p.getOrDefault("phone", ""), pwd = p.getOrDefault("userTemp", "");
                if (!codeMatches(phone, p.get("phoneCode"))) return fail("验证码错误");
                if (pwd.isEmpty()) return fail("密码不能为空");
                if (accounts.containsKey(phone)) return fail("手机号已注册");
                smsCodes.remove(phone);
                Account u = newAccount(phone, pwd);
                u.phone = phone;
                return ok("注册成功", loginData(u, base));
            }
            case "/info/phone_bind/auth_code": {
                String phone = p.getOrDefault("phone", "");
                if (a == null) return fail("请先登录");
                if (!codeMatches(phone, p.get("phoneCode"))) return fail("验证码错误");
                smsCodes.remove(phone);
                a.phone = phone;
                return ok("绑定成功", map("phone", phone));
            }
            case "/info/identify_set":
            case "/game/sdk/identify": {
                String id = p.getOrDefault("identify", ""), name = p.getOrDefault("realName", "");
                Boolean adult = adult(id);
                if (name.isEmpty() || adult == null) return fail(name.isEmpty() ? "姓名不能为空" : "身份证号错误");
                Account u = path.startsWith("/info") ? a : find(p.get("platformOpenId"));
                if (u == null && path.startsWith("/info")) return fail("请先登录");
                if (u != null) u.idNumber = id;
                return ok("实名认证成功", map("isAdult", adult ? "1" : "0"));
            }
            case "/trumpet/list": {
                if (a == null) return fail("请先登录");
                List<Object> list = new ArrayList<>();
                for (Trumpet t : a.trumpets) list.add(trumpet(t));
                return ok("获取成功", map("trumpetList", list));
            }
            case "/trumpet/add": {
                String remark = p.getOrDefault("remark", "");
                if (a == null) return fail("请先登录");
                if (remark.isEmpty()) return fail("小号名称不能为空");
                return ok("添加成功", trumpet(addTrumpet(a, remark)));
            }
            case "/trumpet/set_remark":
            case "/trumpet/check": {
                Trumpet t = findTrumpet(a, p.get("mTrumpetToken"));
                if (t == null) return fail("小号不存在");
                if (path.endsWith("check")) {
                    a.active = t;
                    return ok("验证成功", trumpet(t));
                }
                if (p.getOrDefault("remark", "").isEmpty()) return fail("小号名称不能为空");
                t.remark = p.get("remark");
                return ok("修改成功", trumpet(t));
            }
            case "/game_role": {
                if (a == null) return fail("请先登录");
                if (p.getOrDefault("roleId", "").isEmpty() || p.getOrDefault("serverId", "").isEmpty()) return fail("角色信息不完整");
                p.put("userId", a.userId);
                roles.add(p);
                return ok("角色上报成功", map("roleId", p.get("roleId")));
            }
            case "/game/init": {
                String money = p.getOrDefault("orderMoneyFen", "");
                if (a == null) return fail("请先登录");
                if (!money.matches("0*[1-9]\\d*")) return fail("订单金额错误");
                Order o = new Order();
                o.orderNum = "QV" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + (++seq);
                o.userId = a.userId;
                o.money = money;
                o.product = p.getOrDefault("product", "");
                orders.put(lastOrderNum = o.orderNum, o);
                return ok("下单成功", map("payModel", payModel, "orderNum", o.orderNum, "orderMoneyFen", money,
                        "mainPayData", map("payUrl", base + "/pay?orderNum=" + o.orderNum),
                        "appstorePayData", map("appstoreId", p.getOrDefault("productId", ""), "productName", o.product)));
            }
            case "/game/order_info": {
                Order o = orders.get(p.getOrDefault("orderNum", ""));
                if (o == null) return fail("订单不存在");
                return ok(o.paid ? "已支付" : "未支付", o.paid ? "1" : "0");
            }
            case "/handle_request": {
                try {
                    String url = unbase64(p.get("url")), headers = unbase64(p.get("headers")), data = unbase64(p.get("data"));
                    String echo = json(map("url", url, "type", p.getOrDefault("type", ""), "headers", rawOrText(headers), "data", rawOrText(data)));
                    return ok("请求成功", map("urlResData", Base64.getEncoder().encodeToString(echo.getBytes(StandardCharsets.UTF_8))));
                } catch (IllegalArgumentException e) {
                    return fail("请求参数错误");
                }
            }
            default:
                return fail("接口不存在: " + path);
        }
    }

    private String page(String path, Map<String, String> p) {
        String back = "<button onclick=\"window.appAndroidJS.exitWebViewJS()\">关闭</button>";
        switch (path) {
            case "/pay": {
                Order o = orders.get(p.getOrDefault("orderNum", ""));
                if (o == null) return null;
                String call = "window.appAndroidJS.gamePayFinishJS('" + o.orderNum + "',";
                return page("支付", "<p>订单号: " + html(o.orderNum) + "</p><p>商品: " + html(o.product) + "</p><p>金额: " + html(o.money) + " 分</p>"
                        + "<button id=\"finish\" onclick=\"" + call + "1)\">我已完成支付</button> <button id=\"cancel\" onclick=\"" + call + "2)\">取消</button>");
            }
            case "/contract":
                return page("2".equals(p.get("type")) ? "隐私政策" : "用户协议", "<p>应用 " + html(p.getOrDefault("appId", "")) + " 的条款。</p>" + back);
            case "/fcm":
                return page("防沉迷说明", "<p>未成年人每日游戏时间受限。</p>" + back);
            case "/getpwd":
                return page("找回密码", "<p>请联系客服找回密码。</p>" + back);
            case "/download":
                return page("更新", "<p>请下载新版本。</p>");
            case "/notice":
                return page("公告 " + html(p.getOrDefault("id", "")), "<p>公告内容 " + html(p.getOrDefault("id", "")) + "</p>");
            case "/float/account": {
                Account u = find(p.get("userId"));
                return page("账号", "<p>账号: " + html(u == null ? "" : u.userName) + "</p><p>区服: " + html(p.getOrDefault("cpServerId", ""))
                        + " 角色: " + html(p.getOrDefault("cpRoleId", "")) + "</p><button onclick=\"window.appAndroidJS.bindIdentifyJS()\">实名认证</button> "
                        + "<button onclick=\"window.appAndroidJS.changeAccountJS()\">切换账号</button> " + back);
            }
            case "/float/service":
                return page("客服", "<p>客服QQ: 10001</p><button onclick=\"window.appAndroidJS.copyTextJS('10001')\">复制</button> " + back);
            default:
                return path.equals("/") ? page("QuataVan", "<p>server stand-in</p>") : null;
        }
    }

    private Map<String, Object> loginData(Account u, String base) {
        u.token = token();
        u.gameToken = token();
        current = u;
        if (u.trumpets.isEmpty()) addTrumpet(u, u.userName);
        Map<String, Object> user = map("userId", u.userId, "account", u.userName, "userToken", u.token, "gameToken", u.gameToken,
                "userTemp", Base64.getEncoder().encodeToString(u.password.getBytes(StandardCharsets.UTF_8)),
                "isShowIdentify", identifyRequired && u.idNumber == null ? "1" : "0",
                "isShowPhone", phoneBindRequired && u.phone == null ? "1" : "0",
                "closeTrumpet", trumpetEnabled ? "0" : "1",
                "trumpetData", trumpet(u.active != null ? u.active : u.trumpets.get(u.trumpets.size() - 1)));
        List<Object> noticeData = new ArrayList<>();
        for (int i = 1; i <= notices; i++) noticeData.add(map("id", String.valueOf(i), "title", "公告" + i, "url", base + "/notice?id=" + i));
        List<Object> floatItems = new ArrayList<>();
        floatItems.add(map("name", "账号", "iconA", base + "/icon/a1.png", "iconB", base + "/icon/b1.png", "url", base + "/float/account?userId=" + u.userId));
        floatItems.add(map("name", "客服", "iconA", base + "/icon/a2.png", "iconB", base + "/icon/b2.png", "url", base + "/float/service?userId=" + u.userId));
        return map("userData", user, "gameData", map("gameName", "QuataVan Demo"), "noticeData", noticeData, "floatItemData", floatItems);
    }

    private Account newAccount(String userName, String password) {
        Account u = new Account();
        u.userId = String.valueOf(++seq);
        u.userName = userName;
        u.password = password;
        accounts.put(userName, u);
        return u;
    }

    private Trumpet addTrumpet(Account u, String remark) {
        Trumpet t = new Trumpet();
        t.openId = u.userId + "_" + (u.trumpets.size() + 1);
        t.token = token();
        t.trumpetToken = token();
        t.remark = remark;
        u.trumpets.add(0, t);
        return t;
    }

    private static Map<String, Object> trumpet(Trumpet t) {
        return map("openId", t.openId, "token", t.token, "trumpetToken", t.trumpetToken, "remark", t.remark);
    }

    /** The account whose token the request carries (the SDK's "token" header, or a field), else the last one logged in. */
    private Account user(Map<String, String> p, Headers h) {
        for (Account u : accounts.values()) {
            if (u.token == null) continue;
            if (p.containsValue(u.token)) return u;
            for (List<String> values : h.values()) for (String v : values) if (v.contains(u.token)) return u;
        }
        return current;
    }

    /** The account with this user id or name (a platform account is named by its open id). */
    private Account find(String key) {
        for (Account u : accounts.values()) if (u.userId.equals(key) || u.userName.equals(key)) return u;
        return null;
    }

    private static Trumpet findTrumpet(Account u, String trumpetToken) {
        if (u != null) for (Trumpet t : u.trumpets) if (t.trumpetToken.equals(trumpetToken)) return t;
        return null;
    }

    private boolean codeMatches(String phone, String code) { return code != null && code.equals(smsCodes.get(phone)); }

    /** Adulthood from an 18-digit ID number's birth date (index 6..14); null when the number is not valid. */
    static Boolean adult(String id) {
        if (id == null || !id.matches("\\d{17}[\\dXx]")) return null;
        try {
            LocalDate birth = LocalDate.parse(id.substring(6, 14), DateTimeFormatter.BASIC_ISO_DATE), today = LocalDate.now();
            return birth.isAfter(today) ? null : !birth.plusYears(18).isAfter(today);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private String token() { return new java.math.BigInteger(128, random).toString(16); }

    private static String unbase64(String s) {
        return s == null ? "" : new String(Base64.getMimeDecoder().decode(s), StandardCharsets.UTF_8);
    }

    private static Object rawOrText(String s) {
        String t = s.trim();
        return t.isEmpty() ? new Raw("{}") : t.startsWith("{") || t.startsWith("[") ? new Raw(t) : s;
    }

    // ---- requests: query string plus a multipart, form-urlencoded or flat JSON body ----

    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<>();
        parseQuery(ex.getRequestURI().getRawQuery(), p);
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        Matcher boundary = Pattern.compile("(?i)boundary=\"?([^\";]+)").matcher(type);
        if (type.toLowerCase().startsWith("multipart/") && boundary.find()) {
            for (String part : body.split(Pattern.quote("--" + boundary.group(1)))) {
                int split = part.indexOf("\r\n\r\n");
                Matcher name = PART_NAME.matcher(split < 0 ? "" : part.substring(0, split));
                if (!name.find() || name.group(1).isEmpty()) continue;
                String value = part.substring(split + 4);
                p.put(name.group(1), value.endsWith("\r\n") ? value.substring(0, value.length() - 2) : value);
            }
        } else if (type.toLowerCase().contains("json")) {
            Matcher m = JSON_PAIR.matcher(body);
            while (m.find()) p.put(m.group(1), m.group(2) != null ? m.group(2).replaceAll("\\\\(.)", "$1") : m.group(3));
        } else {
            parseQuery(body, p);
        }
        return p;
    }

    private static void parseQuery(String query, Map<String, String> p) {
        if (query == null || query.isEmpty()) return;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) p.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
        }
    }

    private static String decode(String s) {
        try { return URLDecoder.decode(s, "UTF-8"); } catch (Exception e) { return s; }
    }

    // ---- replies ----

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }

    private static String ok(String msg, Object data) { return json(map("code", 1, "msg", msg, "data", data)); }

    private static String fail(String msg) { return json(map("code", 0, "msg", msg)); }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i + 1 < kv.length; i += 2) m.put(String.valueOf(kv[i]), kv[i + 1]);
        return m;
    }

    static String json(Object v) {
        StringBuilder sb = new StringBuilder();
        if (v == null) return "null";
        if (v instanceof Raw) return ((Raw) v).text;
        if (v instanceof Number || v instanceof Boolean) return String.valueOf(v);
        if (v instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) sb.append(sb.length() == 0 ? "" : ",").append(json(String.valueOf(e.getKey()))).append(':').append(json(e.getValue()));
            return "{" + sb + "}";
        }
        if (v instanceof Collection) {
            for (Object o : (Collection<?>) v) sb.append(sb.length() == 0 ? "" : ",").append(json(o));
            return "[" + sb + "]";
        }
        for (char c : String.valueOf(v).toCharArray()) {
            if (c == '"' || c == '\\') sb.append('\\').append(c);
            else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
            else sb.append(c);
        }
        return "\"" + sb + "\"";
    }

    private static String html(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }

    private static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\"><title>"
                + title + "</title></head><body><h3>" + title + "</h3>" + body + "</body></html>";
    }

    /** A 16x16 PNG of one colour (float menu icons). */
    private static byte[] png(int rgb) throws IOException {
        ByteArrayOutputStream pixels = new ByteArrayOutputStream(), out = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(pixels)) {
            for (int y = 0; y < 16; y++) {
                z.write(0);
                for (int x = 0; x < 16; x++) z.write(new byte[]{(byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb});
            }
        }
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(16).putInt(16).put((byte) 8).put((byte) 2).array());
        chunk(out, "IDAT", pixels.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        CRC32 crc = new CRC32();
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        crc.update(name);
        crc.update(data);
        out.write(ByteBuffer.allocate(8).putInt(data.length).put(name).array());
        out.write(data);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
}

/*
 * Stand-in for the SDK's web services, which cannot be reached here: sdk.json, the account API,
 * BI, the Google charge check, the game's pay-data URL and the FAQ pages. State lives in memory.
 * Account requests may come Base64-encoded (the M2Native stand-in); such answers go back encoded.
 */
package com.m2.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

public class StandInServer {
    private static final String ACC = "[A-Za-z0-9_]{6,20}";
    private static final String PWD = "\\S{6,20}";

    private static class Account {
        String id, token, acc = "", pwd = "", phone = "", countrycode = "", email = "", third = "";
        String name = "", cardid = "";
        boolean guest, deleted;
    }

    private final int port;
    private HttpServer http;
    private String gameConfig;
    private int nextId = 100001;
    private final Map<String, Account> byId = new HashMap<>();
    // "acc:", "phone:", "email:" or "<accounttype>:" + value
    private final Map<String, Account> byKey = new HashMap<>();
    private final Map<String, String> codes = new HashMap<>(); // pending code per phone/email
    private final Map<String, String> sent = new HashMap<>();  // last code sent per phone/email
    private final Map<String, String> requests = new HashMap<>(); // last body per account path, as sent
    private final List<String> bi = new ArrayList<>();
    private final Set<String> paid = new HashSet<>();
    private final Random random = new Random();

    public StandInServer(int port) {
        this.port = port;
    }

    public void start() throws Exception {
        // Binds to the loopback address only, so the SDK reaches it only from this machine and
        // only through the URLs sdkJson hands out.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    public synchronized String lastCode(String phoneOrEmail) {
        return sent.get(phoneOrEmail);
    }

    /** The body of the last request to /account/<name>, as the SDK sent it (encoded or plain). */
    public synchronized String lastRequest(String name) {
        return requests.get(name);
    }

    public synchronized List<String> biRecords() {
        return new ArrayList<>(bi);
    }

    public synchronized void setPaid(String orderId) {
        paid.add(orderId);
    }

    public synchronized void setGameConfig(String json) {
        gameConfig = json;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        new StandInServer(port).start();
        log("listening on http://127.0.0.1:" + port);
    }

    private static void log(String line) {
        System.out.println("[stand-in] " + line);
    }

    private String base() {
        return "http://127.0.0.1:" + port;
    }

    private synchronized void handle(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath();
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
            String type = "application/json; charset=utf-8";
            String out;
            int status = 200;
            try {
                if (path.equals("/sdk.json")) {
                    out = sdkJson();
                } else if (path.startsWith("/account/")) {
                    out = account(path.substring("/account/".length()), body);
                } else if (path.equals("/bi/event")) {
                    out = biEvent(body);
                } else if (path.equals("/charge/google/pay")) {
                    String orderId = new JSONObject(body).optString("orderid");
                    // Answers paid only when a test has called setPaid with this order id; nothing
                    // from the purchase itself is checked.
                    out = paid.contains(orderId) ? "{\"code\":0}" : "{\"code\":1,\"msg\":\"unpaid\"}";
                } else if (path.equals("/paydata")) {
                    out = payData(body);
                } else if (path.startsWith("/faq/")) {
                    out = faq(path.substring("/faq/".length()));
                    type = "text/html; charset=utf-8";
                } else {
                    out = null;
                }
                if (out == null) {
                    status = 404;
                    out = "not found";
                }
            } catch (Exception e) {
                status = 400;
                out = String.valueOf(e);
            }
            byte[] bytes = out.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(status, bytes.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(bytes);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            ex.close();
        }
    }

    private String sdkJson() throws Exception {
        JSONObject o = new JSONObject();
        // Every service URL points back at this server, so whatever the SDK configures from
        // sdk.json is answered here; /wxticket has no handler and gets 404.
        o.put("m2_url", base() + "/account");
        o.put("charge_url", base() + "/charge");
        o.put("bi_url", base() + "/bi");
        o.put("faq_url", base() + "/faq/");
        o.put("faq_http", base() + "/faq/");
        o.put("wxticket_url", base() + "/wxticket");
        return o.toString();
    }

    private String biEvent(String body) throws Exception {
        if (!new JSONObject(body).has("event")) {
            return "{\"code\":-1010}";
        }
        bi.add(body);
        log("bi " + body);
        return "{\"code\":0}";
    }

    // GlobalFuntion's form post: the order id is a field, or inside "data" (JSON with \" quotes)
    private String payData(String body) throws Exception {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) {
                form.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
            }
        }
        String orderId = form.containsKey("data")
                ? new JSONObject(form.get("data").replace("\\\"", "\"")).optString("orderid")
                : form.getOrDefault("orderid", "");
        JSONObject result = new JSONObject();
        result.put("orderid", orderId);
        // Reads the same paid set as /charge/google/pay, so one setPaid call marks an order paid
        // on both paths.
        result.put("status", paid.contains(orderId) ? "paid" : "unpaid");
        JSONObject o = new JSONObject();
        o.put("ret", 0);
        o.put("reslut", result.toString());
        return o.toString();
    }

    private String faq(String rest) {
        String page = rest.split("/")[0];
        String tail = rest.substring(page.length()); // "/<lang>/<companyId>"
        String title, text;
        switch (page) {
            case "gameprompt":
                title = "Game prompt";
                text = "<p>Please read the <a href=\"" + base() + "/faq/agreement" + tail + "\">user agreement</a> and the <a href=\""
                        + base() + "/faq/privacy" + tail + "\">privacy policy</a>.</p>";
                break;
            case "agreement":
                title = "User agreement";
                text = "<p>The terms of use of this game.</p>";
                break;
            case "privacy":
                title = "Privacy policy";
                text = "<p>How this game handles your data.</p>";
                break;
            // both deletion pages report their checkbox: the screen enables "next" only on m2://event=check
            case "DELTerms":
                title = "Account deletion terms";
                text = "<p>A deleted account can be restored within 15 days; after that its data is gone.</p>"
                        + checkbox("I have read these terms.");
                break;
            case "DELAcc":
                title = "Delete account";
                text = checkbox("I understand and want to delete my account.");
                break;
            case "feedback":
                title = "Feedback";
                text = "<p>Write to us about any problem.</p>";
                break;
            default:
                return null;
        }
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h3>" + title
                + "</h3>" + text + "</body></html>";
    }

    private static String checkbox(String label) {
        return "<label><input type=\"checkbox\" onchange=\"location.href = this.checked ? 'm2://event=check' : 'm2://event=uncheck'\"> "
                + label + "</label>";
    }

    private String account(String name, String body) throws Exception {
        requests.put(name, body);
        boolean encoded = !body.startsWith("{");
        if (encoded) {
            body = new String(Base64.getDecoder().decode(URLDecoder.decode(body, "UTF-8")), StandardCharsets.UTF_8);
        }
        JSONObject res = new JSONObject();
        int code = accountCall(name, new JSONObject(body), res);
        if (code == Integer.MIN_VALUE) {
            return null;
        }
        res.put("code", code);
        String json = res.toString();
        return encoded ? Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8)) : json;
    }

    // Fills r and answers the code; Integer.MIN_VALUE for an unknown path.
    private int accountCall(String name, JSONObject q, JSONObject r) throws Exception {
        String acc = q.optString("acc");
        String pwd = q.optString("pwd");
        Account a;
        switch (name) {
            case "getgameconfig":
                String config = gameConfig != null ? gameConfig : new String(Files.readAllBytes(
                        Paths.get(System.getProperty("standin.gameconfig", "stubs/server/gameconfig.json"))), StandardCharsets.UTF_8);
                r.put("gameconfig", config.trim());
                // The country is always US and the time is this machine's clock in seconds,
                // whoever asks.
                r.put("countrycode", "US");
                r.put("servertime", System.currentTimeMillis() / 1000);
                return 0;
            case "register":
                if (!acc.matches(ACC) || !pwd.matches(PWD)) return -1010;
                if (byKey.containsKey("acc:" + acc)) return -1001;
                a = create();
                a.acc = acc;
                a.pwd = pwd;
                byKey.put("acc:" + acc, a);
                r.put("accid", a.id);
                return 0;
            case "newlogin":
                return login(q, r);
            case "getcode":
                return sendCode(q);
            case "checkbind":
                a = byKey.get("acc:" + acc);
                if (a == null) return -1002;
                if (a.deleted) return -1008;
                if (a.phone.isEmpty() && a.email.isEmpty()) return -1013;
                r.put("phone", a.phone);
                r.put("email", a.email);
                r.put("countrycode", a.countrycode);
                return 0;
            case "changepwd": {
                a = byKey.get("acc:" + acc);
                if (a == null) return -1002;
                if (a.deleted) return -1008;
                if (!pwd.matches(PWD)) return -1010;
                String target = q.optString("phone");
                if (!target.isEmpty()) {
                    if (!target.equals(a.phone)) return -1010;
                } else {
                    target = q.optString("email");
                    if (!target.equals(a.email)) return -1009;
                }
                int c = checkCode(target, q.optString("code"), -1004);
                if (c != 0) return c;
                codes.remove(target);
                a.pwd = pwd;
                a.token = newToken();
                r.put("accid", a.id);
                r.put("token", a.token);
                return 0;
            }
            case "bindemail": {
                a = byKey.get("acc:" + acc);
                if (a == null) return -1002;
                if (a.deleted) return -1008;
                if (!a.pwd.equals(pwd)) return -1003;
                String email = q.optString("email");
                if (!email.matches("[^@\\s]+@[^@\\s]+")) return -1010;
                if (!a.email.isEmpty() || byKey.containsKey("email:" + email)) return -1006;
                int c = checkCode(email, q.optString("code"), -1004);
                if (c != 0) return c;
                codes.remove(email);
                a.email = email;
                byKey.put("email:" + email, a);
                return 0;
            }
            case "modifypwd":
                a = byKey.get("acc:" + acc);
                if (a == null) return -1002;
                if (a.deleted) return -1008;
                if (!a.pwd.equals(pwd)) return -1003;
                if (!q.optString("newpwd").matches(PWD)) return -1010;
                a.pwd = q.optString("newpwd");
                a.token = newToken();
                r.put("accid", a.id);
                r.put("token", a.token);
                return 0;
            case "checkrealname":
                a = byId.get(acc);
                if (a == null) return -1002;
                r.put("cardid", a.cardid);
                return 0;
            case "addrealname": {
                a = byId.get(acc);
                if (a == null) return -1002;
                String card = q.optString("cardid");
                String holder = q.optString("name").trim();
                // Only the card's format and its embedded birth date are checked; the last
                // character is not verified as a check digit.
                if (holder.isEmpty() || !card.matches("\\d{17}[\\dX]")) return -1011;
                LocalDate birth;
                try {
                    birth = LocalDate.parse(card.substring(6, 14), DateTimeFormatter.BASIC_ISO_DATE);
                } catch (Exception e) {
                    return -1011;
                }
                if (birth.plusYears(18).isAfter(LocalDate.now())) return 17;
                a.name = holder;
                a.cardid = card;
                return 0;
            }
            case "logout":
                a = byId.get(q.optString("accid"));
                if (a == null) return -1002;
                if (!a.token.equals(q.optString("token"))) return -1005;
                if (!a.name.isEmpty() && (!a.name.equals(q.optString("name").trim()) || !a.cardid.equals(q.optString("cardid")))) {
                    return -1012;
                }
                a.deleted = true;
                return 0;
            case "unlogout":
                a = byId.get(q.optString("accid"));
                if (a == null) return -1002;
                a.deleted = false;
                return 0;
            case "newbind":
                return bind(q, r);
            case "getbindinfo":
                a = byId.get(q.optString("accid"));
                if (a == null) return -1002;
                r.put("acc", a.acc);
                r.put("phone", a.phone);
                r.put("realname", !a.name.isEmpty());
                r.put("thirdtype", a.third);
                r.put("email", a.email);
                r.put("countrycode", a.countrycode);
                return 0;
            default:
                return Integer.MIN_VALUE;
        }
    }

    // way 1 account+password, 2 phone+code, 3 guest, 4 third party (accounttype 12 or 5)
    private int login(JSONObject q, JSONObject r) throws Exception {
        String acc = q.optString("acc");
        String pwd = q.optString("pwd");
        int way = q.optInt("way");
        int type = q.optInt("accounttype");
        Account a;
        switch (way) {
            case 1:
                if (!acc.matches(ACC) || !pwd.matches(PWD)) return -1010;
                a = byKey.get("acc:" + acc);
                if (a == null) return -1002;
                if (!a.pwd.equals(pwd)) return -1003;
                break;
            case 2:
                int c = checkCode(acc, pwd, -1002);
                if (c != 0) return c;
                a = byKey.get("phone:" + acc);
                if (a == null) {
                    a = create();
                    a.phone = acc;
                    a.countrycode = q.optString("extparam");
                    byKey.put("phone:" + acc, a);
                }
                break;
            case 3:
                if (acc.isEmpty()) {
                    a = create();
                    a.guest = true;
                } else {
                    a = byId.get(acc);
                    if (a == null || !a.guest) return -1002;
                }
                break;
            case 4:
                if ((type != 12 && type != 5) || acc.isEmpty()) return -1010;
                a = byKey.get(type + ":" + acc);
                if (a == null) {
                    a = create();
                    a.third = String.valueOf(type);
                    byKey.put(type + ":" + acc, a);
                }
                break;
            default:
                return -1010;
        }
        if (a.deleted) return -1008;
        if (way == 2) codes.remove(acc);
        a.token = newToken();
        r.put("accid", a.id);
        r.put("token", a.token);
        return 0;
    }

    // type 5 / 8: forgotten password, so the phone / email must belong to an account
    private int sendCode(JSONObject q) {
        String phone = q.optString("phone");
        String email = q.optString("email");
        int type = q.optInt("type");
        String target;
        if (!phone.isEmpty()) {
            if (!phone.matches("\\d{5,20}")) return -1010;
            if (type == 5 && !byKey.containsKey("phone:" + phone)) return -1002;
            target = phone;
        } else if (!email.isEmpty()) {
            if (!email.matches("[^@\\s]+@[^@\\s]+")) return -1010;
            if (type == 8 && !byKey.containsKey("email:" + email)) return -1009;
            target = email;
        } else {
            return -1010;
        }
        // The code is only kept and logged, never delivered to the phone or email; a test reads it
        // through lastCode.
        String code = String.format("%06d", random.nextInt(1000000));
        codes.put(target, code);
        sent.put(target, code);
        log("code " + code + " sent to " + target + " (type " + type + ")");
        return 0;
    }

    // way 1 account+password, 2 phone+code; credentials of another account answer its accid
    private int bind(JSONObject q, JSONObject r) throws Exception {
        String acc = q.optString("acc");
        String pwd = q.optString("pwd");
        int way = q.optInt("way");
        Account a = byId.get(q.optString("accid"));
        if (a == null) return -1002;
        if (a.deleted) return -1008;
        if (!a.token.equals(q.optString("token"))) return -1005;
        if (way == 1) {
            if (!acc.matches(ACC) || !pwd.matches(PWD)) return -1010;
        } else if (way == 2) {
            int c = checkCode(acc, pwd, -1004);
            if (c != 0) return c;
        } else {
            return -1010;
        }
        String key = (way == 1 ? "acc:" : "phone:") + acc;
        Account other = byKey.get(key);
        if (other != null && other != a) {
            if (way == 1 && !other.pwd.equals(pwd)) return -1003;
            r.put("bindaccid", other.id);
            return 0;
        }
        if (!(way == 1 ? a.acc : a.phone).isEmpty()) return -1006;
        if (way == 1) {
            a.acc = acc;
            a.pwd = pwd;
        } else {
            a.phone = acc;
            a.countrycode = q.optString("extparam");
            codes.remove(acc);
        }
        byKey.put(key, a);
        r.put("accid", a.id);
        r.put("token", a.token);
        return 0;
    }

    private int checkCode(String target, String code, int noneSent) {
        String pending = codes.get(target);
        if (pending == null) return noneSent;
        return pending.equals(code) ? 0 : -1004;
    }

    private Account create() {
        Account a = new Account();
        a.id = String.valueOf(nextId++);
        a.token = newToken();
        byId.put(a.id, a);
        return a;
    }

    private static String newToken() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}

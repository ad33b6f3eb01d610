/*
 * Stand-in for the app's web server, written from the app's calls: every URL the code calls, under
 * every host name it uses, plus the Vhall user register, WeChat's sign-in API (access_token, userinfo:
 * a new WeChat user per sign-in code) and the billing endpoints (WeChat's unified order, AlipayOrder),
 * which answer unpaid orders. Nothing is sent, nothing is ever paid.
 *
 * It is an HTTP proxy target on loopback: the JVM's http(s).proxyHost settings (useAsProxy) send the
 * app's requests here as absolute-URI requests, and https arrives as CONNECT, answered with TLS under
 * a certificate generated once with keytool into target/stub-server/ and trusted by useAsProxy.
 * State lives in memory, seeded from stubs/server/data.json. The log (stdout) shows each request and
 * the SMS codes.
 */
package com.zenraro.zishi.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import javax.imageio.ImageIO;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppServer {

    private static final String PASS = "changeit";
    private static final File DIR = new File("target/stub-server");
    private static final String[] HOSTS = {"www.studio.example", "api.mch.weixin.qq.com", "api.weixin.qq.com", "www.app-server.example",
            "www.app-host.example", "www.fitness-app.example", "www.sample-host.example", "www.training-app.example",
            "www.courses.example", "e.vhall.com", "localhost"};
    /** days of live courses answered by getLiveCourseList, today first */
    private static final int LIVE_DAYS = 7;

    private final ServerSocket serverSocket;
    private final Thread acceptor;
    private final ExecutorService workers = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "AppServer-worker");
        t.setDaemon(true);
        return t;
    });
    private final SecureRandom random = new SecureRandom();
    private final KeyManager[] keyManagers;
    private final KeyStore trustStore;
    private final PrivateKey signKey;
    private final byte[] png;

    // state, seeded from data.json
    private final JSONObject appVersion;
    private final JSONObject billing;
    private final JSONObject userDefaults;
    private final Map<String, JSONObject> users = new LinkedHashMap<>();
    private final Map<String, Set<Integer>> subscriptions = new HashMap<>();
    private final JSONArray carousel;
    private final JSONArray courseTypes;
    private final List<JSONObject> courses = new ArrayList<>();
    private final Map<String, String> smsCodes = new HashMap<>();
    private final Map<String, byte[]> uploads = new HashMap<>();
    private final Map<String, Map<String, String>> orders = new LinkedHashMap<>();
    private final Map<String, JSONObject> weChatUsers = new HashMap<>();
    private final Map<String, JSONObject> weChatTokens = new HashMap<>();
    private final Map<String, String> lastUrls = new HashMap<>();
    private Reply nextUpload;

    private AppServer(int port) throws Exception {
        JSONObject data = loadData();
        appVersion = data.getJSONObject("appVersion");
        billing = data.getJSONObject("billing");
        userDefaults = data.getJSONObject("userDefaults");
        for (Object o : data.getJSONArray("users")) {
            JSONObject seed = (JSONObject) o;
            JSONObject user = newUser(seed.getString("phoneNumber"));
            user.putAll(seed);
            users.put(user.getString("phoneNumber"), user);
        }
        JSONObject subs = data.getJSONObject("subscriptions");
        for (String phone : subs.keySet()) {
            subscriptions.put(phone, new LinkedHashSet<>(subs.getJSONArray(phone).toJavaList(Integer.class)));
        }
        carousel = data.getJSONArray("carousel");
        courseTypes = data.getJSONArray("courseTypes");
        for (Object o : data.getJSONArray("courses")) courses.add((JSONObject) o);

        KeyStore keys = keyStore();
        signKey = (PrivateKey) keys.getKey("server", PASS.toCharArray());
        trustStore = KeyStore.getInstance("PKCS12");
        trustStore.load(null, null);
        trustStore.setCertificateEntry("appserver", keys.getCertificate("server"));
        // written aside and moved in, so that another JVM reading it never sees half a file
        File trustTmp = File.createTempFile("trust", ".p12", DIR);
        try (OutputStream out = new FileOutputStream(trustTmp)) {
            trustStore.store(out, PASS.toCharArray());
        }
        Files.move(trustTmp.toPath(), new File(DIR, "trust.p12").toPath(), StandardCopyOption.ATOMIC_MOVE);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(keys, PASS.toCharArray());
        keyManagers = kmf.getKeyManagers();

        BufferedImage img = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0x57E79F));
        g.fillRect(0, 0, 16, 16);
        g.dispose();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(img, "png", bytes);
        png = bytes.toByteArray();

        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        acceptor = new Thread(() -> {
            while (!serverSocket.isClosed()) {
                try {
                    Socket s = serverSocket.accept();
                    workers.execute(() -> connection(s));
                } catch (IOException e) {
                    // the socket closed
                }
            }
        }, "AppServer-acceptor");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** Starts the server on 127.0.0.1:port (0 = any free port). */
    public static AppServer start(int port) throws Exception {
        AppServer server = new AppServer(port);
        log("listening on 127.0.0.1:" + server.getPort());
        return server;
    }

    public static void main(String[] args) throws Exception {
        AppServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("AppServer port " + server.getPort());
        server.acceptor.join();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /**
     * Points this JVM at the server: http.proxyHost/https.proxyHost (and ports) = this server, and
     * trusts its certificate: javax.net.ssl.trustStore for okhttp's platform trust manager, and
     * HttpsURLConnection's default factory for HttpURLConnection.
     */
    public void useAsProxy() {
        String port = String.valueOf(getPort());
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", port);
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", port);
        System.setProperty("javax.net.ssl.trustStore", new File(DIR, "trust.p12").getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", PASS);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        HttpsURLConnection.setDefaultSSLSocketFactory(new ClientFactory());
    }

    /**
     * An SSLContext that trusts this server's certificate. It comes from the JVM's first TLS provider
     * at call time: Robolectric puts Conscrypt first for each test, and the JDK's own TLS cannot start
     * a handshake once Conscrypt is first, so contexts are made when they are needed, not ahead.
     */
    public SSLContext clientSslContext() throws GeneralSecurityException {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trustStore);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(null, tmf.getTrustManagers(), null);
        return ctx;
    }

    /** HttpsURLConnection's socket factory: a fresh clientSslContext() for each socket. */
    private class ClientFactory extends SSLSocketFactory {
        private SSLSocketFactory now() throws IOException {
            try {
                return clientSslContext().getSocketFactory();
            } catch (GeneralSecurityException e) {
                throw new IOException(e);
            }
        }

        @Override
        public String[] getDefaultCipherSuites() {
            try {
                return now().getDefaultCipherSuites();
            } catch (IOException e) {
                return new String[0];
            }
        }

        @Override
        public String[] getSupportedCipherSuites() {
            return getDefaultCipherSuites();
        }

        @Override
        public Socket createSocket() throws IOException {
            return now().createSocket();
        }

        @Override
        public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
            return now().createSocket(s, host, port, autoClose);
        }

        @Override
        public Socket createSocket(String host, int port) throws IOException {
            return now().createSocket(host, port);
        }

        @Override
        public Socket createSocket(String host, int port, InetAddress local, int localPort) throws IOException {
            return now().createSocket(host, port, local, localPort);
        }

        @Override
        public Socket createSocket(InetAddress host, int port) throws IOException {
            return now().createSocket(host, port);
        }

        @Override
        public Socket createSocket(InetAddress host, int port, InetAddress local, int localPort) throws IOException {
            return now().createSocket(host, port, local, localPort);
        }
    }

    /** The last SMS code sent to that number (null if none is pending). */
    public synchronized String lastSmsCode(String phoneNumber) {
        return smsCodes.get(phoneNumber);
    }

    /** A copy of that user's fields as getUserByPhoneNumber answers them (null if unknown). */
    public synchronized Map<String, Object> user(String phoneNumber) {
        JSONObject user = users.get(phoneNumber);
        return user == null ? null : new LinkedHashMap<>(user);
    }

    public synchronized void setAppToken(String phoneNumber, String appToken) {
        users.get(phoneNumber).put("appToken", appToken);
    }

    /** Sets one field of that user's record; null drops the field, as a record without it. */
    public synchronized void setUserField(String phoneNumber, String key, Object value) {
        if (value == null) users.get(phoneNumber).remove(key);
        else users.get(phoneNumber).put(key, value);
    }

    public synchronized void setAppVersion(String version) {
        appVersion.put("version", version);
    }

    /** Moves a course to begin that many minutes before now, listed today; null puts it back on its seeded day and time. */
    public synchronized void setCourseStart(int courseId, Integer minutesAgo) {
        if (minutesAgo == null) findCourse(courseId).remove("start");
        else findCourse(courseId).put("start", System.currentTimeMillis() - minutesAgo * 60000L);
    }

    /** A copy of the order with that serial number (WeChat out_trade_no / Alipay orderSerialNumber), with its state; null if none. */
    public synchronized Map<String, String> order(String serialNumber) {
        Map<String, String> order = orders.get(serialNumber);
        return order == null ? null : new LinkedHashMap<>(order);
    }

    /** A copy of the WeChat profile that sign-in code stands for (null if the code was never traded). */
    public synchronized Map<String, Object> weChatUser(String code) {
        JSONObject profile = weChatUsers.get(code);
        return profile == null ? null : new LinkedHashMap<>(profile);
    }

    /** The whole URL (scheme and query as sent) of the last request to that path; null if none came. */
    public synchronized String lastUrl(String path) {
        return lastUrls.get(path);
    }

    /** The next upload is answered with that status and body instead, as by a server failing it. */
    public synchronized void answerNextUpload(int status, String body) {
        nextUpload = new Reply(status, "text/html; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    public synchronized boolean uploadAnswerPending() {
        return nextUpload != null;
    }

    // ------------------------------------------------------------------ HTTP

    private static class Request {
        String method;
        String url;
        String host;
        String path;
        Map<String, String> query = new HashMap<>();
        Map<String, String> headers = new HashMap<>();
        byte[] body = new byte[0];

        String param(String name) {
            String v = query.get(name);
            return v == null ? "" : v;
        }
    }

    private static class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    private void connection(Socket socket) {
        try (Socket s = socket) {
            s.setSoTimeout(30000);
            serve(s, new BufferedInputStream(s.getInputStream()), s.getOutputStream(), null);
        } catch (IOException e) {
            // client went away or idled out
        }
    }

    /** Serves the requests of one connection; tunnelHost is set inside a CONNECT tunnel. */
    private void serve(Socket s, InputStream in, OutputStream out, String tunnelHost) throws IOException {
        String line;
        while ((line = readLine(in)) != null) {
            if (line.isEmpty()) continue;
            // METHOD target HTTP/1.1; the target may hold raw spaces (query values the app does not encode)
            int first = line.indexOf(' ');
            int last = line.lastIndexOf(' ');
            Request req = new Request();
            req.method = first < 0 ? line : line.substring(0, first);
            String target = first < 0 ? "/" : last > first ? line.substring(first + 1, last) : line.substring(first + 1);
            String h;
            while ((h = readLine(in)) != null && !h.isEmpty()) {
                int c = h.indexOf(':');
                if (c > 0) req.headers.put(h.substring(0, c).trim().toLowerCase(Locale.ROOT), h.substring(c + 1).trim());
            }
            if (req.method.equals("CONNECT")) {
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
                SSLSocket ssl = (SSLSocket) serverTls().createSocket(s, stripPort(target), s.getPort(), true);
                ssl.setUseClientMode(false);
                serve(ssl, new BufferedInputStream(ssl.getInputStream()), ssl.getOutputStream(), stripPort(target));
                return;
            }
            if ("100-continue".equalsIgnoreCase(req.headers.get("expect"))) {
                out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
            }
            req.body = readBody(in, req.headers);
            parseTarget(req, target, tunnelHost);

            Reply reply;
            try {
                reply = handle(req);
            } catch (RuntimeException e) {
                e.printStackTrace();
                reply = json(500, result("FAIL"));
            }
            log(req.method + " " + req.url + " -> " + reply.status);
            boolean close = "close".equalsIgnoreCase(req.headers.get("connection"));
            String head = "HTTP/1.1 " + reply.status + (reply.status < 400 ? " OK" : " Error") + "\r\n"
                    + "Content-Type: " + reply.type + "\r\n"
                    + "Content-Length: " + reply.body.length + "\r\n"
                    + (close ? "Connection: close\r\n" : "") + "\r\n";
            out.write(head.getBytes(StandardCharsets.ISO_8859_1));
            out.write(reply.body);
            out.flush();
            if (close) return;
        }
    }

    /** the server side of a tunnel, from the JVM's first TLS provider at that time (see clientSslContext) */
    private SSLSocketFactory serverTls() throws IOException {
        try {
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(keyManagers, null, null);
            return ctx.getSocketFactory();
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1 && b != '\n') {
            if (b != '\r') line.write(b);
        }
        if (b == -1 && line.size() == 0) return null;
        return new String(line.toByteArray(), StandardCharsets.UTF_8);
    }

    private static byte[] readBody(InputStream in, Map<String, String> headers) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if ("chunked".equalsIgnoreCase(headers.get("transfer-encoding"))) {
            int size;
            while ((size = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) > 0) {
                body.write(readN(in, size));
                readLine(in);
            }
            String trailer;
            while ((trailer = readLine(in)) != null && !trailer.isEmpty()) {
                // trailers are not used
            }
        } else if (headers.containsKey("content-length")) {
            body.write(readN(in, Integer.parseInt(headers.get("content-length"))));
        }
        return body.toByteArray();
    }

    private static byte[] readN(InputStream in, int n) throws IOException {
        byte[] buf = new byte[n];
        int off = 0;
        while (off < n) {
            int r = in.read(buf, off, n - off);
            if (r < 0) throw new IOException("body cut short");
            off += r;
        }
        return buf;
    }

    private static String stripPort(String hostPort) {
        int c = hostPort.lastIndexOf(':');
        return c > 0 ? hostPort.substring(0, c) : hostPort;
    }

    /** Absolute-URI targets (proxy requests) or origin-form inside a tunnel, with the Host header. */
    private static void parseTarget(Request req, String target, String tunnelHost) {
        String rest;
        if (target.startsWith("http://") || target.startsWith("https://")) {
            req.url = target;
            rest = target.substring(target.indexOf("//") + 2);
            int slash = rest.indexOf('/');
            req.host = stripPort(slash < 0 ? rest : rest.substring(0, slash));
            rest = slash < 0 ? "/" : rest.substring(slash);
        } else {
            String host = req.headers.containsKey("host") ? req.headers.get("host") : tunnelHost;
            req.host = stripPort(host == null ? "localhost" : host);
            req.url = (tunnelHost != null ? "https://" : "http://") + req.host + target;
            rest = target;
        }
        int q = rest.indexOf('?');
        req.path = q < 0 ? rest : rest.substring(0, q);
        if (q >= 0) {
            for (String pair : rest.substring(q + 1).split("&")) {
                int e = pair.indexOf('=');
                String k = e < 0 ? pair : pair.substring(0, e);
                String v = e < 0 ? "" : pair.substring(e + 1);
                req.query.put(decode(k), decode(v));
            }
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ------------------------------------------------------------------ routes

    private synchronized Reply handle(Request req) {
        lastUrls.put(req.path, req.url);
        switch (req.path) {
            case "/sendSms": return sendSms(req);
            case "/usersLogin": return usersLogin(req);
            case "/getUserByPhoneNumber": return getUserByPhoneNumber(req);
            case "/saveUserInfo": return saveUserInfo(req);
            case "/upLoadFileByApp": return upLoadFileByApp(req);
            case "/userRankingHome": return userRankingHome(req);
            case "/getHomeCarousel": return json(200, result("SUCCESS", carousel));
            case "/getAppLastVersion": return getAppLastVersion(req);
            case "/getLiveCourseList": return getLiveCourseList(req);
            case "/usersSubscripCourse": return usersSubscripCourse(req);
            case "/getCourseTypeList": return json(200, result("SUCCESS", courseTypes));
            case "/getCourseListByCondition": return getCourseListByCondition(req);
            case "/getCourseBaseInfoByCourseId": return getCourseBaseInfoByCourseId(req);
            case "/AlipayOrder": return alipayOrder(req);
            case "/pay/unifiedorder": return unifiedOrder(req);
            case "/api/vhallapi/v2/user/register": return vhallRegister(req);
            case "/sns/oauth2/access_token": return wxAccessToken(req);
            case "/sns/userinfo": return wxUserInfo(req);
            default: return staticFile(req);
        }
    }

    private Reply sendSms(Request req) {
        String phone = req.param("phoneNumber");
        if (!phone.matches("\\d{11}")) return json(200, result("FAIL"));
        String code = String.format("%04d", random.nextInt(10000));
        smsCodes.put(phone, code);
        log("SMS code for " + phone + ": " + code);
        return json(200, result("SUCCESS"));
    }

    private Reply usersLogin(Request req) {
        String phone = req.param("phoneNumber");
        String code = smsCodes.get(phone);
        if (code == null || !code.equals(req.param("smsCode"))) return json(200, result("FAIL"));
        smsCodes.remove(phone);
        JSONObject user = users.get(phone);
        boolean isNew = user == null;
        if (isNew) {
            user = newUser(phone);
            user.put("inviteCode", "ZS" + Integer.toString(100000 + random.nextInt(900000), 36).toUpperCase(Locale.ROOT));
            for (String key : new String[]{"weixinOpenId", "userHeadPic", "nickName", "sex"}) {
                if (!req.param(key).isEmpty()) user.put(key, req.param(key));
            }
            users.put(phone, user);
        }
        user.put("appToken", Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong()));
        JSONObject datalist = new JSONObject(true);
        datalist.put("status", isNew ? "newUser" : "oldUser");
        datalist.put("userInfo", user);
        return json(200, result(isNew ? "SUCCESS" : "UserExist", datalist));
    }

    private Reply getUserByPhoneNumber(Request req) {
        JSONObject user = users.get(req.param("phoneNumber"));
        return json(200, user == null ? result("UserNotExist") : result("SUCCESS", user));
    }

    /** data = key@value, one field of that user; birthDate comes as yyyy-MM-dd. */
    private Reply saveUserInfo(Request req) {
        JSONObject user = users.get(req.param("phoneNumber"));
        String data = req.param("data");
        int at = data.indexOf('@');
        if (user == null || at <= 0) return json(200, result("FAIL"));
        String key = data.substring(0, at);
        String value = data.substring(at + 1);
        if (key.equals("phoneNumber") || key.equals("appToken") || key.equals("inviteCode")) return json(200, result("FAIL"));
        Object old = user.get(key);
        try {
            if (old instanceof Integer) user.put(key, Integer.parseInt(value));
            else if (old instanceof Number) user.put(key, new BigDecimal(value));
            else if (key.equals("birthDate") && value.matches("\\d{4}-\\d{2}-\\d{2}")) user.put(key, value + " 00:00:00");
            else user.put(key, value);
        } catch (NumberFormatException e) {
            return json(200, result("FAIL"));
        }
        return json(200, result("SUCCESS"));
    }

    /** multipart with the file in part "upload"; answers where it is served. */
    private Reply upLoadFileByApp(Request req) {
        Reply failing = nextUpload;
        nextUpload = null;
        if (failing != null) return failing;
        String type = req.headers.getOrDefault("content-type", "");
        int b = type.indexOf("boundary=");
        if (b < 0) return json(200, result("FAIL"));
        String boundary = "--" + type.substring(b + 9).replace("\"", "");
        String body = new String(req.body, StandardCharsets.ISO_8859_1);
        for (String part : body.split(Pattern.quote(boundary))) {
            int headEnd = part.indexOf("\r\n\r\n");
            if (headEnd < 0) continue;
            String head = new String(part.substring(0, headEnd).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
            Matcher name = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
            if (!head.contains("name=\"upload\"") || !name.find()) continue;
            String content = part.substring(headEnd + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
            String stored = System.currentTimeMillis() + "_" + name.group(1).replaceAll("[^A-Za-z0-9._-]", "_");
            uploads.put(stored, content.getBytes(StandardCharsets.ISO_8859_1));
            JSONObject answer = result("SUCCESS");
            answer.put("ossKey", "upload/" + stored);
            answer.put("filepath", "http://" + req.host + "/upload/" + stored);
            return json(200, answer);
        }
        return json(200, result("FAIL"));
    }

    private Reply userRankingHome(Request req) {
        String phone = req.param("phoneNumber");
        if (!users.containsKey(phone)) return json(200, result("UserNotExist"));
        JSONObject datalist = new JSONObject(true);
        for (String[] rank : new String[][]{{"week", "weekWatchMinutes"}, {"total", "totalWatchMinutes"}}) {
            List<JSONObject> ranked = new ArrayList<>(users.values());
            ranked.sort(Comparator.comparingInt((JSONObject u) -> u.getIntValue(rank[1])).reversed());
            JSONArray top3 = new JSONArray();
            for (int i = 0; i < ranked.size(); i++) {
                JSONObject u = ranked.get(i);
                if (i < 3) {
                    JSONObject t = new JSONObject(true);
                    t.put("rownum", i + 1);
                    t.put("nickName", u.getString("nickName"));
                    t.put("userHeadPic", u.getString("userHeadPic"));
                    t.put(rank[1], u.getIntValue(rank[1]));
                    top3.add(t);
                }
                if (u.getString("phoneNumber").equals(phone)) {
                    JSONObject mine = new JSONObject(true);
                    mine.put("rownum", i + 1);
                    mine.put("allnum", ranked.size());
                    mine.put(rank[1], u.getIntValue(rank[1]));
                    datalist.put(rank[0].equals("week") ? "userWeekRank" : "userTotalRank", mine);
                }
            }
            datalist.put(rank[0] + "RankTop3", top3);
        }
        return json(200, result("SUCCESS", datalist));
    }

    private Reply getAppLastVersion(Request req) {
        if (!appVersion.getString("system").equals(req.param("system"))) return json(200, result("FAIL"));
        JSONObject datalist = new JSONObject(true);
        datalist.put("version", appVersion.getString("version"));
        datalist.put("downloadURL", appVersion.getString("downloadURL"));
        return json(200, result("SUCCESS", datalist));
    }

    /** courses of today and the coming days, keyed by yyyy-MM-dd, with the user's subscriptions */
    private Reply getLiveCourseList(Request req) {
        String phone = req.param("phoneNumber");
        JSONObject datalist = new JSONObject(true);
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        for (int d = 0; d < LIVE_DAYS; d++) {
            JSONArray list = new JSONArray();
            for (JSONObject c : courses) {
                if ((c.containsKey("start") ? 0 : c.getIntValue("day")) == d) list.add(course(c, phone));
            }
            list.sort(Comparator.comparing(o -> ((JSONObject) o).getString("courseBeginTime")));
            datalist.put(day.format(dayStart(d).getTime()), list);
        }
        return json(200, result("SUCCESS", datalist));
    }

    /** isSubscription is the row's current state: true cancels, false subscribes (absent: toggle). */
    private Reply usersSubscripCourse(Request req) {
        String phone = req.param("phoneNumber");
        int courseId;
        try {
            courseId = Integer.parseInt(req.param("courseId"));
        } catch (NumberFormatException e) {
            return json(200, result("FAIL"));
        }
        if (!users.containsKey(phone) || findCourse(courseId) == null) return json(200, result("FAIL"));
        Set<Integer> subs = subscriptions.computeIfAbsent(phone, k -> new LinkedHashSet<>());
        boolean subscribed = req.query.containsKey("isSubscription")
                ? Boolean.parseBoolean(req.param("isSubscription")) : subs.contains(courseId);
        if (subscribed) subs.remove(courseId);
        else subs.add(courseId);
        return json(200, result("SUCCESS"));
    }

    /** finished courses (playback), courseTypeId 0 = all, condition default/hot/difficulty, pages from 1 */
    private Reply getCourseListByCondition(Request req) {
        long typeId;
        int pageIndex;
        int pageSize;
        try {
            typeId = req.param("courseTypeId").isEmpty() ? 0 : Long.parseLong(req.param("courseTypeId"));
            pageIndex = Math.max(1, Integer.parseInt(req.param("pageIndex")));
            pageSize = Math.max(1, Integer.parseInt(req.param("pageSize")));
        } catch (NumberFormatException e) {
            return json(200, result("FAIL"));
        }
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject c : courses) {
            JSONObject course = course(c, null);
            if (course.getIntValue("courseState") == 3 && (typeId == 0 || c.getLongValue("courseTypeId") == typeId)) {
                list.add(course);
            }
        }
        Comparator<JSONObject> order = Comparator.comparing((JSONObject o) -> o.getString("courseBeginTime")).reversed();
        if (req.param("condition").equals("hot")) {
            order = Comparator.comparingInt((JSONObject o) -> o.getIntValue("courseViewCount")).reversed().thenComparing(order);
        } else if (req.param("condition").equals("difficulty")) {
            order = Comparator.comparingInt((JSONObject o) -> o.getIntValue("courseDifficult")).reversed().thenComparing(order);
        }
        list.sort(order);
        int from = Math.min(list.size(), (pageIndex - 1) * pageSize);
        JSONArray page = new JSONArray(new ArrayList<Object>(list.subList(from, Math.min(list.size(), from + pageSize))));
        return json(200, result("SUCCESS", page));
    }

    private Reply getCourseBaseInfoByCourseId(Request req) {
        JSONObject c = null;
        try {
            c = findCourse(Integer.parseInt(req.param("courseId")));
        } catch (NumberFormatException e) {
            // unknown id
        }
        return json(200, c == null ? result("FAIL") : result("SUCCESS", course(c, null)));
    }

    /** answers an Alipay app-pay order string (signed with the server's key); the order stays unpaid */
    private Reply alipayOrder(Request req) {
        String serial = req.param("orderSerialNumber");
        BigDecimal amount;
        try {
            amount = new BigDecimal(req.param("totalAmount")).setScale(2, RoundingMode.HALF_UP);
        } catch (NumberFormatException e) {
            return json(200, result("FAIL"));
        }
        if (serial.isEmpty() || amount.signum() <= 0) return json(200, result("FAIL"));
        JSONObject biz = new JSONObject(true);
        biz.put("out_trade_no", serial);
        biz.put("total_amount", amount.toPlainString());
        biz.put("subject", "订单" + req.param("orderNumber"));
        biz.put("product_code", "QUICK_MSECURITY_PAY");
        Map<String, String> p = new TreeMap<>();
        p.put("app_id", billing.getString("alipayAppId"));
        p.put("biz_content", biz.toJSONString());
        p.put("charset", "utf-8");
        p.put("method", "alipay.trade.app.pay");
        p.put("notify_url", "http://" + req.host + "/alipayNotifyUrl");
        p.put("sign_type", "RSA2");
        p.put("timestamp", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        p.put("version", "1.0");
        StringBuilder plain = new StringBuilder();
        StringBuilder orderString = new StringBuilder();
        for (Map.Entry<String, String> e : p.entrySet()) {
            plain.append(plain.length() > 0 ? "&" : "").append(e.getKey()).append('=').append(e.getValue());
            orderString.append(e.getKey()).append('=').append(encode(e.getValue())).append('&');
        }
        try {
            Signature rsa = Signature.getInstance("SHA256withRSA");
            rsa.initSign(signKey);
            rsa.update(plain.toString().getBytes(StandardCharsets.UTF_8));
            orderString.append("sign=").append(encode(Base64.getEncoder().encodeToString(rsa.sign())));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        Map<String, String> order = new LinkedHashMap<>();
        order.put("channel", "alipay");
        order.put("orderNumber", req.param("orderNumber"));
        order.put("orderSerialNumber", serial);
        order.put("totalAmount", amount.toPlainString());
        order.put("state", "WAIT_BUYER_PAY");
        orders.put(serial, order);
        log("Alipay order " + serial + " " + amount + " (unpaid)");
        return json(200, result("SUCCESS", orderString.toString()));
    }

    /** WeChat unified order: XML in, XML out; checks the MD5 sign with the merchant key; order stays NOTPAY */
    private Reply unifiedOrder(Request req) {
        Map<String, String> in = new TreeMap<>();
        Matcher m = Pattern.compile("<(\\w+)>(?:<!\\[CDATA\\[(.*?)]]>|([^<]*))</\\1>", Pattern.DOTALL)
                .matcher(new String(req.body, StandardCharsets.UTF_8));
        while (m.find()) {
            in.put(m.group(1), m.group(2) != null ? m.group(2) : m.group(3).replace("&lt;", "<").replace("&gt;", ">")
                    .replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&"));
        }
        Map<String, String> out = new LinkedHashMap<>();
        String error = null;
        if (!billing.getString("wxAppId").equals(in.get("appid")) || !billing.getString("wxMchId").equals(in.get("mch_id"))) {
            error = "appid和mch_id不匹配";
        } else if (in.get("sign") == null || !in.get("sign").equals(wxSign(in))) {
            // Only the MD5 form of the sign is ever computed, and the sign_type field is read
            // nowhere. WeChat's unified order also accepts HMAC-SHA256 signs, but a request signed
            // that way is refused here as a sign error.
            error = "签名错误";
        } else if (in.get("out_trade_no") == null || in.get("body") == null || in.get("nonce_str") == null
                || in.get("notify_url") == null || in.get("trade_type") == null || in.get("spbill_create_ip") == null
                || in.get("total_fee") == null || !in.get("total_fee").matches("[1-9]\\d*")) {
            error = "参数错误";
        }
        if (error != null) {
            out.put("return_code", "FAIL");
            out.put("return_msg", error);
            log("WeChat unified order refused: " + error);
        } else {
            String prepayId = "wx" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date())
                    + Long.toHexString(random.nextLong() & Long.MAX_VALUE);
            // Every request that passes the three checks gets result_code SUCCESS and a prepay_id.
            // WeChat can also answer result_code FAIL with an err_code for business failures, and
            // it adds a code_url for trade_type NATIVE. This stub does neither.
            out.put("return_code", "SUCCESS");
            out.put("return_msg", "OK");
            out.put("appid", in.get("appid"));
            out.put("mch_id", in.get("mch_id"));
            out.put("nonce_str", Long.toHexString(random.nextLong() & Long.MAX_VALUE));
            out.put("result_code", "SUCCESS");
            out.put("prepay_id", prepayId);
            out.put("trade_type", in.get("trade_type"));
            out.put("sign", wxSign(new TreeMap<>(out)));
            Map<String, String> order = new LinkedHashMap<>(in);
            order.put("channel", "wxpay");
            order.put("prepay_id", prepayId);
            order.put("state", "NOTPAY");
            orders.put(in.get("out_trade_no"), order);
            log("WeChat order " + in.get("out_trade_no") + " total_fee " + in.get("total_fee") + " prepay_id " + prepayId + " (unpaid)");
        }
        StringBuilder xml = new StringBuilder("<xml>");
        for (Map.Entry<String, String> e : out.entrySet()) {
            xml.append('<').append(e.getKey()).append("><![CDATA[").append(e.getValue()).append("]]></").append(e.getKey()).append('>');
        }
        xml.append("</xml>");
        return new Reply(200, "text/xml; charset=utf-8", xml.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** MD5 of the non-empty fields but sign, sorted, as k=v&...&key=merchant key, upper case */
    private String wxSign(Map<String, String> sorted) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : sorted.entrySet()) {
            if (!e.getKey().equals("sign") && e.getValue() != null && !e.getValue().isEmpty()) {
                sb.append(e.getKey()).append('=').append(e.getValue()).append('&');
            }
        }
        sb.append("key=").append(billing.getString("wxApiKey"));
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(sb.toString().getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02X", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** WeChat sign-in, step 1: the app's id and secret and an unused code give a token for that code's new WeChat user */
    private Reply wxAccessToken(Request req) {
        String code = req.param("code");
        if (!billing.getString("wxAppId").equals(req.param("appid")) || !billing.getString("wxAppSecret").equals(req.param("secret"))
                || !req.param("grant_type").equals("authorization_code") || code.isEmpty() || weChatUsers.containsKey(code)) {
            // Every failure here answers errcode 40029, whatever its cause: a wrong appid, a wrong
            // secret, a wrong grant_type or a code already traded. WeChat answers a wrong appid or
            // secret with other codes. Codes here also never lapse, while WeChat's sign-in codes
            // expire after a few minutes.
            return json(200, wxError(40029, "invalid code"));
        }
        String openId = "o" + Long.toHexString(random.nextLong() & Long.MAX_VALUE);
        JSONObject profile = new JSONObject(true);
        // These profiles hold only openid, nickname, sex (always 2) and headimgurl. The headimgurl
        // points at the host the request came to, whose staticFile answers image paths with the
        // green square. WeChat's userinfo also carries fields such as province, city, country and
        // privilege, and its head images are served from WeChat's own image hosts.
        profile.put("openid", openId);
        profile.put("nickname", "WeChat User " + (weChatUsers.size() + 1));
        profile.put("sex", 2);
        profile.put("headimgurl", "http://" + req.host + "/headimg/" + openId + ".png");
        weChatUsers.put(code, profile);
        String token = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
        weChatTokens.put(token, profile);
        JSONObject answer = new JSONObject(true);
        // The answer carries no refresh_token, which WeChat's access_token answer includes. The
        // token also stays valid in weChatTokens for as long as the server runs, even though
        // expires_in says 7200 seconds.
        answer.put("access_token", token);
        answer.put("expires_in", 7200);
        answer.put("openid", openId);
        answer.put("scope", "snsapi_userinfo");
        return json(200, answer);
    }

    /** WeChat sign-in, step 2: a token and its open id give that user's profile */
    private Reply wxUserInfo(Request req) {
        JSONObject profile = weChatTokens.get(req.param("access_token"));
        if (profile == null || !profile.getString("openid").equals(req.param("openid"))) {
            return json(200, wxError(40001, "invalid credential"));
        }
        return json(200, profile);
    }

    private static JSONObject wxError(int code, String message) {
        JSONObject error = new JSONObject(true);
        error.put("errcode", code);
        error.put("errmsg", message);
        return error;
    }

    private Reply vhallRegister(Request req) {
        String id = req.param("third_user_id");
        JSONObject answer = new JSONObject(true);
        if (id.isEmpty() || id.equals("null")) {
            answer.put("code", 10030);
            answer.put("msg", "third_user_id is required");
        } else {
            answer.put("code", 200);
            answer.put("msg", "success");
            JSONObject data = new JSONObject(true);
            data.put("third_user_id", id);
            answer.put("data", data);
        }
        return json(200, answer);
    }

    /** uploaded files, then placeholders: .html pages, images, the app download */
    private Reply staticFile(Request req) {
        String path = req.path.toLowerCase(Locale.ROOT);
        if (req.path.startsWith("/upload/") && uploads.containsKey(req.path.substring(8))) {
            return new Reply(200, "application/octet-stream", uploads.get(req.path.substring(8)));
        }
        if (path.endsWith(".html") || path.endsWith(".htm")) {
            String name = req.path.substring(req.path.lastIndexOf('/') + 1);
            String url = req.url.replace("&", "&amp;").replace("<", "&lt;");
            String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + name + "</title></head>"
                    + "<body><h3>" + name + "</h3><p>" + url + "</p></body></html>";
            return new Reply(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
        }
        if (path.matches(".*\\.(png|jpe?g|gif|webp)$")) return new Reply(200, "image/png", png);
        if (path.endsWith(".apk")) {
            return new Reply(200, "application/vnd.android.package-archive", "stand-in download".getBytes(StandardCharsets.UTF_8));
        }
        return json(404, result("FAIL"));
    }

    // ------------------------------------------------------------------ model

    private JSONObject newUser(String phone) {
        JSONObject user = new JSONObject(true);
        user.put("userName", phone);
        user.put("phoneNumber", phone);
        user.putAll(userDefaults);
        return user;
    }

    private JSONObject findCourse(int courseId) {
        for (JSONObject c : courses) {
            if (c.getIntValue("courseId") == courseId) return c;
        }
        return null;
    }

    private static Calendar dayStart(int day) {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        cal.add(Calendar.DAY_OF_MONTH, day);
        return cal;
    }

    /** a course row as the lists answer it, dated from its day offset; phone may be null */
    private JSONObject course(JSONObject seed, String phone) {
        JSONObject c = new JSONObject(true);
        c.putAll(seed);
        c.remove("day");
        c.remove("time");
        c.remove("start");
        Calendar begin = dayStart(seed.getIntValue("day"));
        String[] hm = seed.getString("time").split(":");
        begin.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hm[0]));
        begin.set(Calendar.MINUTE, Integer.parseInt(hm[1]));
        if (seed.containsKey("start")) begin.setTimeInMillis(seed.getLongValue("start"));
        long start = begin.getTimeInMillis();
        long end = start + seed.getIntValue("courseTime") * 60000L;
        long now = System.currentTimeMillis();
        c.put("courseBeginTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(begin.getTime()));
        c.put("courseState", now < start ? 0 : now < end ? 1 : 3);
        for (Object o : courseTypes) {
            JSONObject type = (JSONObject) o;
            if (type.getIntValue("courseTypeId") == seed.getIntValue("courseTypeId")) {
                c.put("courseTypeName", type.getString("courseTypeName"));
                c.put("courseTypeIcon", type.getString("courseTypeIcon"));
            }
        }
        String pic = "http://www.courses.example/upload/course" + seed.getIntValue("courseId");
        c.put("onePic", pic + "_1.jpg");
        c.put("secondPic", pic + "_2.jpg");
        c.put("thirdPic", pic + "_3.jpg");
        c.put("defaultPic", pic + ".jpg");
        c.put("tutorHeadPic", "http://www.courses.example/upload/tutor_" + Math.abs(seed.getString("tutorName").hashCode()) + ".png");
        Set<Integer> subs = phone == null ? null : subscriptions.get(phone);
        c.put("isSubscription", subs != null && subs.contains(seed.getIntValue("courseId")));
        c.put("allowWatch", allowWatch(seed, phone == null ? null : users.get(phone)));
        return c;
    }

    private static boolean allowWatch(JSONObject course, JSONObject user) {
        String property = course.getString("courseProperty");
        if (property.equals("open")) return true;
        if (user == null) return false;
        if (property.equals("vip")) {
            String due = user.getString("vipDueTime");
            String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
            return user.getIntValue("isVip") == 1 && due != null && due.compareTo(now) > 0;
        }
        for (String group : course.getString("courseUsersGroup").split(",")) {
            if (!group.isEmpty() && user.getString("userGroupIds").contains("[" + group + "]")) return true;
        }
        return false;
    }

    // ------------------------------------------------------------------ helpers

    private static JSONObject result(String result) {
        JSONObject o = new JSONObject(true);
        o.put("result", result);
        return o;
    }

    private static JSONObject result(String result, Object datalist) {
        JSONObject o = result(result);
        o.put("datalist", datalist);
        return o;
    }

    private static Reply json(int status, Object body) {
        return new Reply(status, "application/json; charset=utf-8", JSON.toJSONString(body).getBytes(StandardCharsets.UTF_8));
    }

    private static void log(String line) {
        System.out.println("[AppServer] " + line);
    }

    private static JSONObject loadData() throws IOException {
        File file = new File("stubs/server/data.json");
        byte[] bytes;
        if (file.isFile()) {
            bytes = Files.readAllBytes(file.toPath());
        } else {
            try (InputStream in = AppServer.class.getClassLoader().getResourceAsStream("data.json")) {
                if (in == null) throw new IOException("stubs/server/data.json not found");
                bytes = in.readAllBytes();
            }
        }
        return JSON.parseObject(new String(bytes, StandardCharsets.UTF_8), Feature.OrderedField);
    }

    /** the server's key pair and certificate, made once with keytool (SANs: every host the app uses) */
    private static KeyStore keyStore() throws Exception {
        File file = new File(DIR, "server.p12");
        if (!file.isFile()) {
            DIR.mkdirs();
            File tmp = new File(DIR, "server.p12." + ProcessHandle.current().pid());
            StringBuilder san = new StringBuilder("SAN=ip:127.0.0.1");
            for (String host : HOSTS) san.append(",dns:").append(host);
            Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                    "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=www.app-server.example, O=AppServer stand-in", "-ext", san.toString(),
                    "-keystore", tmp.getPath(), "-storetype", "PKCS12", "-storepass", PASS, "-keypass", PASS)
                    .inheritIO().start();
            if (p.waitFor() != 0) throw new IOException("keytool failed");
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE);
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            keys.load(in, PASS.toCharArray());
        }
        return keys;
    }
}

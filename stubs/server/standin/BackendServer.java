// Stand-in for the app's backend (its user service and the SMS gateway behind it, its AI analysis
// service) and for WeChat's OAuth server: one HTTPS server on 127.0.0.1:443 that answers every host
// name the app calls, keeping users in memory.
// The hosts file and trust store made by the build point the app's unchanged URLs here.
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.math.BigInteger;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class BackendServer implements AutoCloseable {

    /** A user's fields, under the keys of the app's userinfo. */
    private static final String[] FIELDS = {"name", "nickName", "unionid", "phone", "mail", "openid", "QQid", "Weiboid"};

    private final HttpsServer server;
    /** Writes nulls: a field a user has not set is answered as JSON null. */
    private final Gson gson = new GsonBuilder().serializeNulls().create();
    private final SecureRandom random = new SecureRandom();
    private final List<Map<String, Object>> users = new ArrayList<>();
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, String> sms = new HashMap<>();
    private final Map<String, Integer> requests = new HashMap<>();

    private BackendServer(HttpsServer server) {
        this.server = server;
    }

    /** Listens on 127.0.0.1:443 with the build's key store (system property standin.keystore). */
    public static BackendServer start() throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Paths.get(System.getProperty("standin.keystore", "target/stub-net/server.p12")))) {
            keys.load(in, password);
        }
        // SunJSSE: Robolectric puts Conscrypt first in the same JVM.
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
        tls.init(kmf.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 64);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-stand-in");
            t.setDaemon(true);
            return t;
        }));
        BackendServer backend = new BackendServer(https);
        https.createContext("/", backend::handle);
        https.start();
        return backend;
    }

    /** The last SMS the gateway "sent" to a phone, as its owner would read it. */
    public synchronized String smsTo(String phone) {
        return sms.get(phone);
    }

    /** How many requests a path (e.g. "/SendSms") has had. */
    public synchronized int requests(String path) {
        return requests.getOrDefault(path, 0);
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            // a GET carries its fields in the query
            String body = "GET".equals(exchange.getRequestMethod()) ? String.valueOf(exchange.getRequestURI().getRawQuery())
                    : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, Object> answer;
            synchronized (this) {
                requests.merge(path, 1, Integer::sum);
                answer = answer(path, body);
            }
            // No answer is 404, a picture that can't be analysed 422, both without a body.
            int code = answer == null ? 404 : answer == UNREADABLE ? 422 : 200;
            byte[] out = code != 200 ? new byte[0] : gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(code, code != 200 ? -1 : out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> answer(String path, String body) {
        switch (path) {
            case "/SendSms":
                return sendSms(gson.fromJson(body, Map.class));
            case "/CheckSms":
                return checkSms(gson.fromJson(body, Map.class));
            case "/upuser":
                return upuser(gson.fromJson(body, Map.class));
            case "/updatenickname":
                return updatenickname(gson.fromJson(body, Map.class));
            case "/testFormUrlEncoded2":
                return hexagon(analyse(form(body).get("photo")));
            case "/delay_time_huipai":
                return score(analyse(form(body).get("photo")));
            case "/sns/oauth2/access_token":
                return accessToken(form(body));
            default:
                return null;
        }
    }

    private Map<String, Object> sendSms(Map<String, String> request) {
        String phone = request.get("phone");
        if (phone == null || !phone.matches("1[3-9]\\d{9}")) {
            return status(1);
        }
        String code = String.format("%06d", random.nextInt(1_000_000));
        codes.put(phone, code);
        sms.put(phone, "您的验证码是" + code);
        System.out.println("[backend] SMS to " + phone + ": " + code);
        return status(0);
    }

    /** Without id it logs in (finds or creates the phone's user), with id it binds the phone. */
    private Map<String, Object> checkSms(Map<String, String> request) {
        String phone = request.get("phone");
        if (phone == null || request.get("sms") == null || !request.get("sms").equals(codes.get(phone))) {
            return withUser(status(1), null);
        }
        codes.remove(phone);
        Map<String, Object> user;
        if (request.get("id") == null) {
            user = find("phone", phone);
            if (user == null) {
                user = create();
            }
        } else {
            user = byId(request.get("id"));
            if (user == null) {
                return withUser(status(1), null);
            }
        }
        user.put("phone", phone);
        return withUser(status(0), user);
    }

    /** Without id it logs in with a third-party id, with id it binds that id unless another user holds it. */
    private Map<String, Object> upuser(Map<String, String> request) {
        String key = request.containsKey("QQid") ? "QQid" : request.containsKey("Weiboid") ? "Weiboid" : "unionid";
        String value = request.get(key);
        if (value == null || value.isEmpty()) {
            return status(1);
        }
        Map<String, Object> owner = find(key, value);
        Map<String, Object> user = request.get("id") == null ? (owner != null ? owner : create()) : byId(request.get("id"));
        if (user == null || (owner != null && owner != user)) {
            return status(1);
        }
        user.put(key, value);
        if (key.equals("unionid")) {
            user.put("openid", request.getOrDefault("openid", ""));
        }
        return withUser(status(0), user);
    }

    private Map<String, Object> updatenickname(Map<String, String> request) {
        Map<String, Object> user = byId(request.get("id"));
        if (user == null || request.get("nickName") == null) {
            return status(1);
        }
        user.put("nickName", request.get("nickName"));
        return status(0);
    }

    /**
     * WeChat's OAuth server: the WeChat app's code is "account.nonce"; the openid is the account's
     * for the asking app, the unionid the account's own.
     */
    private static Map<String, Object> accessToken(Map<String, String> request) {
        String code = request.get("code");
        Map<String, Object> answer = new LinkedHashMap<>();
        if (code == null || code.indexOf('.') <= 0 || request.get("appid") == null) {
            answer.put("errcode", 40029);
            answer.put("errmsg", "invalid code");
            return answer;
        }
        String account = code.substring(0, code.indexOf('.'));
        answer.put("access_token", code.substring(code.indexOf('.') + 1));
        answer.put("expires_in", 7200);
        answer.put("openid", "o" + digest(request.get("appid") + ":" + account));
        answer.put("unionid", "u" + digest(account));
        return answer;
    }

    private static String digest(String text) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%064x", new BigInteger(1, hash)).substring(0, 24);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private Map<String, Object> create() {
        Map<String, Object> user = new LinkedHashMap<>();
        user.put("id", users.size() + 1);
        for (String field : FIELDS) {
            user.put(field, null);
        }
        user.put("name", "user" + user.get("id"));
        users.add(user);
        return user;
    }

    private Map<String, Object> find(String key, String value) {
        for (Map<String, Object> user : users) {
            if (value.equals(String.valueOf(user.get(key)))) {
                return user;
            }
        }
        return null;
    }

    private Map<String, Object> byId(String id) {
        return find("id", id);
    }

    private static Map<String, Object> status(int status) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("status", status);
        return answer;
    }

    /** The app reads userinfo before status, so a failed answer carries an empty one. */
    private static Map<String, Object> withUser(Map<String, Object> answer, Map<String, Object> user) {
        answer.put("userinfo", user == null ? new HashMap<>() : user);
        return answer;
    }

    // AI analysis of the camera's photos: everything is measured from the pixels.

    /** Answered with 422 and no body: the picture can't be decoded or shows no detail at all. */
    private static final Map<String, Object> UNREADABLE = Collections.unmodifiableMap(new HashMap<>());
    /** The hexagon's keys, and one suggestion for each when it is the weakest (then "too bright"). */
    private static final String[] HEXAGON = {"topic", "landscape", "composition", "color", "exposure"};
    private static final String[] ADVICE = {"主体不够突出，靠近一些或简化背景", "画面缺少水平线条，注意保持水平",
            "主体离三分线太远，把它移到三分线上", "色彩偏淡，找些更鲜艳的颜色", "画面偏暗，增加曝光", "画面偏亮，降低曝光"};

    /** What a picture yields: the hexagon values (0-10), the subject's third (1-3) and the mean luminance. */
    private static final class Analysis {
        final double[] values = new double[5];
        int third;
        double mean;
    }

    private static Map<String, String> form(String body) {
        Map<String, String> fields = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    /** The five values, the subject's third and a suggestion for the weakest value; the type_* flags are ignored. */
    private static Map<String, Object> hexagon(Analysis a) {
        if (a == null) {
            return UNREADABLE;
        }
        Map<String, Object> hexagon = new LinkedHashMap<>();
        int weakest = 0;
        for (int i = 0; i < HEXAGON.length; i++) {
            hexagon.put(HEXAGON[i], a.values[i]); // Double, so Gson always writes a decimal point
            weakest = a.values[i] < a.values[weakest] ? i : weakest;
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("composition", a.third);
        answer.put("hexagon", hexagon);
        answer.put("sentence", ADVICE[weakest == 4 && a.mean > 128 ? 5 : weakest]);
        return answer;
    }

    /** The mean of the five values times ten, with a comment by band. */
    private static Map<String, Object> score(Analysis a) {
        if (a == null) {
            return UNREADABLE;
        }
        double sum = 0;
        for (double v : a.values) {
            sum += v;
        }
        int score = (int) Math.round(sum * 2);
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("score", score);
        answer.put("sentence", score >= 80 ? "很棒的照片，构图、色彩和曝光都不错"
                : score >= 60 ? "还不错，再注意一下构图和光线会更好" : "还有提升空间，试试调整构图和曝光");
        return answer;
    }

    /** Measures a base64 JPEG on a grid of at most ~160 samples a side; null if unreadable or without detail. */
    private static Analysis analyse(String photo) {
        BufferedImage image;
        try {
            image = photo == null ? null : ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(photo)));
        } catch (IOException | RuntimeException e) {
            image = null;
        }
        if (image == null) {
            return null;
        }
        int step = Math.max(1, Math.max(image.getWidth(), image.getHeight()) / 160);
        int gw = (image.getWidth() + step - 1) / step, gh = (image.getHeight() + step - 1) / step, n = gw * gh;
        double[][] lum = new double[gh][gw];
        double sum = 0, sum2 = 0, sat = 0;
        for (int y = 0; y < gh; y++) {
            for (int x = 0; x < gw; x++) {
                int rgb = image.getRGB(x * step, y * step), r = rgb >> 16 & 255, g = rgb >> 8 & 255, b = rgb & 255;
                int max = Math.max(r, Math.max(g, b)), min = Math.min(r, Math.min(g, b));
                lum[y][x] = 0.299 * r + 0.587 * g + 0.114 * b;
                sum += lum[y][x];
                sum2 += lum[y][x] * lum[y][x];
                sat += max == 0 ? 0 : (max - min) / (double) max;
            }
        }
        Analysis a = new Analysis();
        a.mean = sum / n;
        double sd = Math.sqrt(Math.max(0, sum2 / n - a.mean * a.mean));
        if (sd < 2) {
            return null; // a covered lens or a uniform picture
        }
        // Gradient energy per direction, its centroid (the subject), and the centre third's luminance.
        double ex = 0, ey = 0, cx = 0, cy = 0, centre = 0;
        int nc = 0;
        for (int y = 0; y < gh; y++) {
            for (int x = 0; x < gw; x++) {
                double gx = x + 1 < gw ? Math.abs(lum[y][x + 1] - lum[y][x]) : 0;
                double gy = y + 1 < gh ? Math.abs(lum[y + 1][x] - lum[y][x]) : 0;
                ex += gx;
                ey += gy;
                cx += (gx + gy) * (x + 0.5) / gw;
                cy += (gx + gy) * (y + 0.5) / gh;
                if (3 * x >= gw && 3 * x < 2 * gw && 3 * y >= gh && 3 * y < 2 * gh) {
                    centre += lum[y][x];
                    nc++;
                }
            }
        }
        double e = ex + ey;
        cx = e == 0 ? 0.5 : cx / e;
        cy = e == 0 ? 0.5 : cy / e;
        // topic: centre third against the rest, in units of the picture's own contrast (1 sd scores 10)
        double topic = nc == 0 || nc == n ? 0 : 10 * Math.abs(centre / nc - (sum - centre) / (n - nc)) / sd;
        // landscape: share of edge energy in horizontal lines (horizon, level structure)
        double landscape = e == 0 ? 0 : 10 * ey / e;
        // composition: subject's distance to the nearest thirds line, 0 on a line, 1/3 at a corner
        double d = Math.min(Math.min(Math.abs(cx - 1 / 3.0), Math.abs(cx - 2 / 3.0)), Math.min(Math.abs(cy - 1 / 3.0), Math.abs(cy - 2 / 3.0)));
        // color: mean HSV saturation, 0.5 and above scores 10
        // exposure: mean luminance's closeness to mid-grey (128)
        double[] raw = {topic, landscape, 10 - 30 * d, 20 * sat / n, 10 - 10 * Math.abs(a.mean - 128) / 128};
        for (int i = 0; i < raw.length; i++) {
            a.values[i] = Math.round(Math.max(0, Math.min(10, raw[i])) * 10) / 10.0;
        }
        a.third = cx < 1 / 3.0 ? 1 : cx < 2 / 3.0 ? 2 : 3;
        return a;
    }
}

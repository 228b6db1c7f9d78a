// Stand-in for the app's backend (its user service and the SMS gateway behind it): one HTTPS
// server on 127.0.0.1:443 that answers every host name the app calls, keeping users in memory.
// The hosts file and trust store made by the build point the app's unchanged URLs here.
package standin;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class BackendServer implements AutoCloseable {

    /** A user's fields, under the keys of the app's userinfo. */
    private static final String[] FIELDS = {"name", "nickName", "unionid", "phone", "mail", "openid", "QQid", "Weiboid"};

    private final HttpsServer server;
    private final Gson gson = new Gson();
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
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, Object> answer;
            synchronized (this) {
                requests.merge(path, 1, Integer::sum);
                answer = answer(path, body);
            }
            byte[] out = answer == null ? new byte[0] : gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(answer == null ? 404 : 200, answer == null ? -1 : out.length);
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

    private Map<String, Object> create() {
        Map<String, Object> user = new LinkedHashMap<>();
        user.put("id", users.size() + 1);
        for (String field : FIELDS) {
            user.put(field, "");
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
}

// Stand-in for the lock server, which can't be had here: a small HTTP server on loopback that
// keeps its locks, cards, lock states and swipe records in memory. It answers POSTs of JSON to
// /intelligent-index-<name><extension>; with a DES key, requests and answers travel as
// {"data": base64 of DES-ECB}. One-time passwords are printed on its console, as an SMS brings them.
// Start: mvn -q exec:java -Dexec.classpathScope=test -Dexec.mainClass=standin.LockServer -Dexec.args="<port> [key]"
// Settings (system properties): server.users ("user:password,..."), server.ext, server.otp_second.
package standin;

import com.dorrobex.moduleSmartLock.DES;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * Each request goes through handle, which checks the path, the extension and the method, unwraps
 * the DES envelope when a key is set, and runs answer under the server's own monitor, so the
 * in-memory maps change one request at a time. Any exception, whether from parsing, decryption or
 * a missing field, becomes a 400 whose body is the exception's text. answer looks up the lock
 * first and sets status to fail for an unknown lock_id, na for a lock owned by another user_id,
 * and ok otherwise. Apart from addlock, which creates a lock when its id is unknown, each api acts
 * only on ok. requestlockinfo makes a new six-digit password only for a type 2 lock, and only when
 * none was made yet or the last one has expired.
 */
public class LockServer {
    private static final String PREFIX = "/intelligent-index-";

    public static class Lock {
        public String user;
        public int type;
        public int state;
        public String otp = "";
        public long otpUntil;
        public final Set<String> cards = new HashSet<>();
        public final List<JSONObject> history = new ArrayList<>();
    }

    public final Map<String, Lock> locks = new HashMap<>();
    private final Map<String, String> users = new HashMap<>();
    private final String key;
    private final String ext;
    private final int otpSecond;
    private final PrintStream sms;
    private final Random random = new Random();
    private HttpServer http;

    public LockServer(String key, String users, String ext, int otpSecond, PrintStream sms) {
        this.key = key;
        this.ext = ext;
        this.otpSecond = otpSecond;
        this.sms = sms;
        for (String user : users.split(",")) {
            String[] parts = user.split(":", 2);
            if (parts.length == 2) {
                this.users.put(parts[0], parts[1]);
            }
        }
    }

    public static void main(String[] args) throws Exception {
        LockServer server = new LockServer(args.length > 1 ? args[1] : "",
                System.getProperty("server.users", "u1:123456,u2:654321"), System.getProperty("server.ext", ""),
                Integer.getInteger("server.otp_second", 60), System.out);
        System.out.println("lock server on http://127.0.0.1:" + server.start(Integer.parseInt(args[0])) + "/");
        Thread.currentThread().join();
    }

    // port 0 takes a free one; returns the port
    public int start(int port) throws Exception {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange exchange) {
        int code = 200;
        byte[] body;
        try {
            String path = exchange.getRequestURI().getPath();
            if (!path.startsWith(PREFIX) || !path.endsWith(ext) || !"POST".equals(exchange.getRequestMethod())) {
                throw new IllegalArgumentException("no such api: " + path);
            }
            String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (!key.isEmpty()) {
                byte[] data = Base64.getMimeDecoder().decode(new JSONObject(text).getString("data"));
                text = new String(DES.decrypt(data, key.getBytes()), StandardCharsets.UTF_8);
            }
            String answer;
            synchronized (this) {
                answer = answer(path.substring(PREFIX.length(), path.length() - ext.length()), new JSONObject(text)).toString();
            }
            if (!key.isEmpty()) {
                answer = new JSONObject().put("data", Base64.getEncoder().encodeToString(
                        DES.encrypt(answer.getBytes(StandardCharsets.UTF_8), key.getBytes()))).toString();
            }
            body = answer.getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            code = 400;
            body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        try (OutputStream out = exchange.getResponseBody()) {
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(code, body.length);
            out.write(body);
        } catch (Exception ignored) {
        }
    }

    private JSONObject answer(String api, JSONObject request) throws Exception {
        String user = request.optString("user_id");
        String lockId = request.optString("lock_id");
        Lock lock = locks.get(lockId);
        String status = lock == null ? "fail" : lock.user.equals(user) ? "ok" : "na";
        JSONObject answer = new JSONObject();
        switch (api) {
            case "addlock":
                if (lock == null) {
                    lock = new Lock();
                    lock.user = user;
                    lock.type = request.optInt("type");
                    locks.put(lockId, lock);
                    status = "ok";
                } else if (status.equals("ok")) {
                    status = "exist";
                }
                break;
            case "dellock":
                if (status.equals("ok")) {
                    locks.remove(lockId);
                }
                break;
            case "requestlockinfo":
                if (status.equals("ok")) {
                    if (lock.type == 2 && System.currentTimeMillis() >= lock.otpUntil) {
                        lock.otp = String.format("%06d", random.nextInt(1000000));
                        lock.otpUntil = System.currentTimeMillis() + otpSecond * 1000L;
                        sms.println("SMS to " + user + ": one-time password " + lock.otp + " for lock " + lockId
                                + ", valid " + otpSecond + " s");
                    }
                    answer.put("opentype", lock.type);
                    answer.put("otp", lock.type == 2 ? lock.otp : "");
                    answer.put("otp_second", otpSecond);
                    answer.put("password", users.getOrDefault(lock.user, ""));
                    answer.put("user_password", users.getOrDefault(user, ""));
                }
                break;
            case "addcard":
                if (status.equals("ok") && !lock.cards.add(request.getString("card"))) {
                    status = "exist";
                }
                break;
            case "delcard":
                if (status.equals("ok") && !lock.cards.remove(request.getString("card"))) {
                    status = "fail";
                }
                break;
            case "lockstatus":
                if (status.equals("ok")) {
                    lock.state = request.getInt("openclose");
                }
                break;
            case "cardhistory":
                if (status.equals("ok")) {
                    lock.history.add(request);
                }
                break;
            default:
                throw new IllegalArgumentException("no such api: " + api);
        }
        return answer.put("status", status);
    }
}

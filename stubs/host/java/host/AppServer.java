/*
 * Stand-in for the server at www.app.example (the sign-in service and the call back end): one
 * HTTPS server on 127.0.0.1:443, reached through the JVM hosts file and trust store the build
 * writes. It serves exactly the calls the app makes:
 *   GET  /passkey/verify?challenge=..     the passkey page; marks its challenge verified
 *   GET  /api/auth/handoff/ready?challenge=..  {"ready":true} once that challenge is verified
 *   GET  /api/online/poll                 Bearer token: 401 unless issued here, else the next
 *                                         queued call ({"call":".."}), or 204 after 20 s
 */
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class AppServer {
  private static HttpsServer server;
  private static final Set<String> verified = ConcurrentHashMap.newKeySet();
  private static final Map<String, BlockingQueue<String>> calls = new ConcurrentHashMap<>();

  /** Starts the server once per run. */
  public static synchronized void start() throws Exception {
    if (server != null) return;
    char[] password = "changeit".toCharArray();
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (FileInputStream in = new FileInputStream(System.getProperty("ofo.server.keystore"))) {
      keys.load(in, password);
    }
    KeyManagerFactory managers = KeyManagerFactory.getInstance("SunX509");
    managers.init(keys, password);
    SSLContext ssl = SSLContext.getInstance("TLS");
    ssl.init(managers.getKeyManagers(), null, null);
    server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(ssl));
    server.setExecutor(Executors.newCachedThreadPool(task -> {
      Thread thread = new Thread(task, "app-server");
      thread.setDaemon(true);
      return thread;
    }));
    server.createContext("/", AppServer::handle);
    server.start();
  }

  /** Issues a new OFO Online token: 32 random bytes, base64url. */
  public static String issueToken() {
    byte[] bytes = new byte[32];
    new SecureRandom().nextBytes(bytes);
    String token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    calls.put(token, new LinkedBlockingQueue<>());
    return token;
  }

  /** Queues a call link for the token; false when the token was never issued. */
  public static boolean queueCall(String token, String link) {
    BlockingQueue<String> queue = calls.get(token);
    return queue != null && queue.offer(link);
  }

  private static void handle(HttpExchange exchange) throws IOException {
    Map<String, String> query = new HashMap<>();
    String raw = exchange.getRequestURI().getRawQuery();
    for (String pair : raw == null ? new String[0] : raw.split("&")) {
      int equals = pair.indexOf('=');
      if (equals > 0) {
        query.put(pair.substring(0, equals),
            URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
      }
    }
    String path = exchange.getRequestURI().getPath();
    String method = exchange.getRequestMethod();
    try {
      if ("GET".equals(method) && "/passkey/verify".equals(path) && query.containsKey("challenge")) {
        verified.add(query.get("challenge"));
        send(exchange, 200, "text/html", "<p>Passkey verified. Return to OFO.</p>");
      } else if ("GET".equals(method) && "/api/auth/handoff/ready".equals(path)) {
        send(exchange, 200, "application/json",
            "{\"ready\":" + verified.contains(query.get("challenge")) + "}");
      } else if ("GET".equals(method) && "/api/online/poll".equals(path)) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        BlockingQueue<String> queue = header == null || !header.startsWith("Bearer ")
            ? null : calls.get(header.substring(7));
        if (queue == null) {
          send(exchange, 401, null, null);
          return;
        }
        String link = queue.poll(20, TimeUnit.SECONDS);
        if (link == null) send(exchange, 204, null, null);
        else send(exchange, 200, "application/json",
            "{\"call\":\"" + link.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}");
      } else {
        send(exchange, 404, null, null);
      }
    } catch (InterruptedException e) {
      send(exchange, 503, null, null);
    }
  }

  private static void send(HttpExchange exchange, int code, String type, String body)
      throws IOException {
    byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
    if (type != null) exchange.getResponseHeaders().set("Content-Type", type);
    exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }
}

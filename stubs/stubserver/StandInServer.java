/*
 * Stand-in for the app's servers, which cannot be reached here: the licence and event server and
 * the security alerts (service.example), the intent mapping (intent-service.example), the VIN
 * lookup (vin-service.example) and the speech-model host (alphacephei.com). One HTTPS server on
 * 127.0.0.1:443 (the port may be given as the first argument) answers for all four hosts, told
 * apart by the Host header. The JVM is pointed at it by settings alone: -Djdk.net.hosts.file with
 * stubs/stubserver/hosts, and -Djavax.net.ssl.trustStore with target/stubserver/truststore.p12,
 * which the build makes with keytool together with the server's key, target/stubserver/server.p12.
 *
 * Its data (codes bound to a device, code to VIN links, alerts per code, the intent word table)
 * is read at start from stubs/stubserver/data.json; paths are relative to the project root, the
 * working directory. Licence requests are always refused; it never grants a licence. Events are
 * appended, one JSON line each, to target/stubserver/events.log, which is emptied at start.
 *
 * Start: java -cp target/classes stubserver.StandInServer [port]; stop it with Ctrl-C.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInServer {

    /** Password of both stores the build makes (pom.xml, execution stubserver-cert). */
    public static final String PASSWORD = "standin";

    private static final Pattern CODE = Pattern.compile("[A-Z0-9]{4}-[A-Z0-9]{4}-[A-Z0-9]{4}");
    private static final Pattern MODEL = Pattern.compile("/vosk/models/(vosk-model-[a-z0-9][a-z0-9.-]*)\\.zip");

    private final Map<?, ?> bound;
    private final Map<?, ?> vins;
    private final Map<?, ?> alerts;
    private final List<?> intents;
    private final Path eventLog;

    private StandInServer(Map<?, ?> data, Path eventLog) {
        bound = (Map<?, ?>) data.get("bound");
        vins = (Map<?, ?>) data.get("vins");
        alerts = (Map<?, ?>) data.get("alerts");
        intents = (List<?>) data.get("intents");
        this.eventLog = eventLog;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 443;
        Map<?, ?> data = (Map<?, ?>) Json.parse(Files.readString(Paths.get("stubs/stubserver/data.json")));
        Path log = Paths.get("target/stubserver/events.log");
        Files.createDirectories(log.getParent());
        Files.write(log, new byte[0]);

        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Paths.get("target/stubserver/server.p12"))) {
            ks.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);

        StandInServer handler = new StandInServer(data, log);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", handler::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("stand-in server listening on https://127.0.0.1:" + port);
        // Started by a test's JVM (src/test/java/stubserver/ServerProcess.java), it ends with it.
        String parent = System.getProperty("stubserver.parent");
        if (parent != null) {
            ProcessHandle.of(Long.parseLong(parent)).map(ProcessHandle::onExit)
                    .orElse(java.util.concurrent.CompletableFuture.completedFuture(null))
                    .thenRun(() -> System.exit(0));
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).toLowerCase(Locale.ROOT)
                .replaceFirst(":\\d+$", "");
        String path = ex.getRequestURI().getPath();
        int status = 200;
        byte[] reply;
        String type = "application/json";
        try {
            java.util.regex.Matcher model = MODEL.matcher(path);
            if (host.equals("alphacephei.com") && model.matches()) {
                if (!ex.getRequestMethod().equals("GET")) {
                    status = 405;
                    reply = refusal("method_not_allowed");
                } else {
                    reply = modelZip(model.group(1));
                    type = "application/zip";
                }
            } else if (!known(host, path)) {
                status = 404;
                reply = refusal("not_found");
            } else if (!ex.getRequestMethod().equals("POST")) {
                status = 405;
                reply = refusal("method_not_allowed");
            } else {
                Object body;
                try {
                    body = Json.parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                } catch (IllegalArgumentException e) {
                    body = null;
                }
                Map<?, ?> req = body instanceof Map ? (Map<?, ?>) body : null;
                Object answer = req == null ? null : answer(path.substring("/tesla/".length()), req);
                if (answer == null) {
                    status = 400;
                    reply = refusal("bad_request");
                } else {
                    reply = Json.write(answer).getBytes(StandardCharsets.UTF_8);
                }
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            status = 500;
            reply = refusal("server_error");
        }
        System.out.println(ex.getRequestMethod() + " " + host + path + " -> " + status + " "
                + (type.equals("application/zip") ? reply.length + " bytes zip" : new String(reply, StandardCharsets.UTF_8)));
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, reply.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply);
        }
    }

    private static boolean known(String host, String path) {
        switch (host) {
            case "service.example":
                return path.matches("/tesla/(activate|trial|transfer|check|event|alerts)");
            case "intent-service.example":
                return path.equals("/tesla/intent");
            case "vin-service.example":
                return path.equals("/tesla/vin");
            default:
                return false;
        }
    }

    private static byte[] refusal(String error) {
        return Json.write(reply("ok", false, "error", error)).getBytes(StandardCharsets.UTF_8);
    }

    private static Map<String, Object> reply(Object... pairs) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            m.put((String) pairs[i], pairs[i + 1]);
        }
        return m;
    }

    private static String field(Map<?, ?> req, String name) {
        Object v = req.get(name);
        return v instanceof String ? (String) v : "";
    }

    /** The reply to a POST on /tesla/<what>, or null for a request that lacks what it needs. */
    private Object answer(String what, Map<?, ?> req) throws IOException {
        String code = field(req, "code");
        String device = field(req, "device");
        Object owner = bound.get(code);
        switch (what) {
            case "activate":
                return reply("ok", false, "error", !CODE.matcher(code).matches() ? "invalid_code"
                        : owner == null ? "unknown_code" : owner.equals(device) ? "expired" : "device_mismatch");
            case "trial":
                return reply("ok", false, "error", "trial_unavailable");
            case "transfer":
                return reply("ok", false, "error", !CODE.matcher(code).matches() ? "invalid_code"
                        : owner == null ? "unknown_code" : owner.equals(device) ? "expired" : "transfer_refused");
            case "check":
                return reply("ok", false, "error", owner != null && !owner.equals(device) ? "device_mismatch" : "not_licensed");
            case "event":
                if (field(req, "event").isEmpty()) {
                    return null;
                }
                record(reply("event", req.get("event"), "detail", req.get("detail"), "code", req.get("code"),
                        "device", req.get("device")));
                return reply("ok", true);
            case "alerts":
                Object list = alerts.get(code);
                return reply("alerts", list == null ? Collections.emptyList() : list);
            case "intent":
                String cmd = intent(field(req, "text"));
                return cmd == null ? reply("ok", false) : reply("ok", true, "cmd", cmd);
            case "vin":
                Object vin = vins.get(code);
                return vin == null ? reply("ok", false, "error", "not_linked") : reply("ok", true, "vin", vin);
            default:
                return null;
        }
    }

    private synchronized void record(Map<String, Object> event) throws IOException {
        Files.writeString(eventLog, Json.write(event) + "\n", StandardOpenOption.APPEND);
    }

    /**
     * The first command key of the word table with a phrase whose words all occur in the text.
     * Words are lower-cased and lose a plural s, so "windows" matches "window".
     */
    private String intent(String text) {
        List<String> words = words(text);
        for (Object rule : intents) {
            List<?> entry = (List<?>) rule;
            for (Object phrase : entry.subList(1, entry.size())) {
                if (words.containsAll(words((String) phrase))) {
                    return (String) entry.get(0);
                }
            }
        }
        return null;
    }

    private static List<String> words(String text) {
        List<String> out = new ArrayList<>();
        for (String w : text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")) {
            if (w.length() > 3 && w.endsWith("s") && !w.endsWith("ss")) {
                w = w.substring(0, w.length() - 1);
            }
            if (!w.isEmpty()) {
                out.add(w);
            }
        }
        return out;
    }

    /** A small model archive for the asked name: <name>/conf/model.conf and <name>/README. */
    private static byte[] modelZip(String name) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(name + "/"));
            zip.putNextEntry(new ZipEntry(name + "/conf/"));
            zip.putNextEntry(new ZipEntry(name + "/conf/model.conf"));
            zip.write(("--sample-frequency=16000\n--endpoint.rule2.min-trailing-silence=0.5\n")
                    .getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry(name + "/README"));
            zip.write((name + ": stand-in speech model served by stubserver.StandInServer\n")
                    .getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }
}

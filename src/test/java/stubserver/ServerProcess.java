/*
 * Test-side helper: runs the stand-in server (stubs/stubserver/StandInServer.java) in a child JVM
 * on 127.0.0.1:443, where the app reaches it through surefire's hosts file and truststore settings
 * (inside a Robolectric test's JVM its TLS handshakes are reset). The child's pid is kept in a
 * system property, so every Robolectric sandbox of the test JVM sees the same server; the child
 * ends when the test JVM does. Its output goes to target/stubserver/server.log.
 */
package stubserver;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

public final class ServerProcess {

    private static final String PID = "stubserver.pid";
    private static final File ROOT = new File(System.getProperty("user.dir"));

    private ServerProcess() {}

    /**
     * Starts the server unless the one this JVM started is running, and returns once its port
     * answers. A port held by another process (another test run, or a server started by hand,
     * which must be stopped first) is waited for up to 120 s, then it fails.
     */
    public static synchronized void start() throws Exception {
        if (running().isPresent()) {
            return;
        }
        long until = System.currentTimeMillis() + 120_000;
        while (answers()) {
            if (System.currentTimeMillis() > until) {
                throw new IllegalStateException("127.0.0.1:443 is held by another process; stop it first");
            }
            Thread.sleep(200);
        }
        File log = new File(ROOT, "target/stubserver/server.log");
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Dstubserver.parent=" + ProcessHandle.current().pid(),
                "-cp", new File(ROOT, "target/classes").getPath(), "stubserver.StandInServer")
                .directory(ROOT).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(log))
                .start();
        System.setProperty(PID, String.valueOf(p.pid()));
        Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
        until = System.currentTimeMillis() + 20_000;
        while (!answers()) {
            if (!p.isAlive() || System.currentTimeMillis() > until) {
                stop();
                throw new IllegalStateException("the stand-in server did not start; see " + log);
            }
            Thread.sleep(100);
        }
    }

    /** Stops the server this JVM started, if any, and returns once it has exited. */
    public static synchronized void stop() throws Exception {
        Optional<ProcessHandle> p = running();
        System.clearProperty(PID);
        if (p.isPresent()) {
            p.get().destroy();
            p.get().onExit().get(10, TimeUnit.SECONDS);
        }
    }

    /** The events the server recorded since it started, one JSON object a line. */
    public static List<String> events() throws IOException {
        return Files.readAllLines(new File(ROOT, "target/stubserver/events.log").toPath());
    }

    private static Optional<ProcessHandle> running() {
        String pid = System.getProperty(PID);
        return pid == null ? Optional.empty() : ProcessHandle.of(Long.parseLong(pid)).filter(ProcessHandle::isAlive);
    }

    private static boolean answers() {
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress("127.0.0.1", 443), 500);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}

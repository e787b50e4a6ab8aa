package kr.pelvomex.k_messenger;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A second user of the app: the app runs again in another JVM (its own Robolectric, its own ChattingService),
 * logs in as another member against the stand-in servers of this JVM, and does what this JVM's test asks:
 * {@link #call} runs a public static method {@code String name(Host host, String... args)} of a test class in
 * that JVM, on that app, and returns its result.
 */
public final class Peer implements AutoCloseable {

    private final Process process;
    private final Writer commands;
    private final BlockingQueue<String> replies = new LinkedBlockingQueue<>();

    private Peer(Process process) {
        this.process = process;
        this.commands = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
        Thread reader = new Thread(() -> {
            try (BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = out.readLine()) != null; ) {
                    if (line.startsWith("PEER ")) {
                        replies.add(line.substring(5));
                    } else if (Boolean.getBoolean("peer.verbose")) {
                        System.out.println("[peer] " + line);
                    }
                }
            } catch (Exception e) {
                // the peer ended
            }
            replies.add("ERR the peer's JVM ended");
        }, "peer-output");
        reader.setDaemon(true);
        reader.start();
    }

    /** Starts the app in a second JVM and logs in there as the given member; returns once its chat session is up. */
    public static Peer logIn(String company, String user, String password) throws Exception {
        List<String> command = new ArrayList<>();
        command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        command.add("-Xmx1g");
        command.add("--add-opens");
        command.add("java.base/java.io=ALL-UNNAMED");
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        command.add("-Djdk.net.hosts.file=" + System.getProperty("jdk.net.hosts.file"));
        command.add("-Drobolectric.usePreinstrumentedJars=false");
        command.add("--add-opens");
        command.add("java.base/java.io=ALL-UNNAMED");
        command.add("-Dpeer.certificate=" + Host.standIns().web.certificate());
        command.add("-Dpeer.login=" + company + "/" + user + "/" + password);
        command.add("org.junit.runner.JUnitCore");
        command.add(PeerApp.class.getName());
        Peer peer = new Peer(new ProcessBuilder(command).redirectErrorStream(true).start());
        peer.reply(180);
        return peer;
    }

    /** Runs {@code type.name(host, args)} in the peer's app and returns what it returns. */
    public String call(Class<?> type, String name, String... args) throws Exception {
        StringBuilder line = new StringBuilder(type.getName()).append('#').append(name);
        for (String arg : args) {
            line.append('\t').append(arg.replace('\t', ' ').replace('\n', ' '));
        }
        commands.write(line.append('\n').toString());
        commands.flush();
        return reply(120);
    }

    private String reply(int seconds) throws Exception {
        String reply = replies.poll(seconds, TimeUnit.SECONDS);
        if (reply == null) {
            throw new AssertionError("the peer did not answer within " + seconds + " s");
        }
        if (!reply.startsWith("OK")) {
            throw new AssertionError("the peer failed: " + reply);
        }
        return reply.length() > 3 ? reply.substring(3) : "";
    }

    @Override
    public void close() throws Exception {
        try {
            commands.write("quit\n");
            commands.flush();
        } catch (Exception e) {
            // already gone
        }
        if (!process.waitFor(30, TimeUnit.SECONDS)) {
            process.destroyForcibly();
        }
    }
}

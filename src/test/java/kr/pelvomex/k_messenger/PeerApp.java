package kr.pelvomex.k_messenger;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import kr.pelvomex.k_messenger.service.ChattingService;

/**
 * The app of a {@link Peer}, run in the peer's JVM: it logs in as the member that {@code -Dpeer.login} names
 * (company/id/password) and then runs the calls that come in on standard input, one a line:
 * {@code class#method<TAB>arg<TAB>arg...}, answering "PEER OK result" or "PEER ERR cause".
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class PeerApp {

    @Test
    public void run() throws Exception {
        String[] login = System.getProperty("peer.login").split("/");
        try (Host host = new Host()) {
            host.launch();
            StartApp.logIn(host, login[0], login[1], login[2]);
            host.waitFor("the chat session", 20000, () -> host.service(ChattingService.class).isAuthSuccess());
            host.run(500);
            System.out.println("PEER OK");
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            for (String line; (line = in.readLine()) != null && !line.equals("quit"); ) {
                String[] parts = line.split("\t", -1);
                String[] target = parts[0].split("#");
                try {
                    Method method = Class.forName(target[0]).getMethod(target[1], Host.class, String[].class);
                    Object result = method.invoke(null, host, (Object) Arrays.copyOfRange(parts, 1, parts.length));
                    System.out.println("PEER OK " + (result == null ? "" : result.toString().replace('\n', ' ')));
                } catch (InvocationTargetException e) {
                    System.out.println("PEER ERR " + e.getCause());
                } catch (Exception | AssertionError e) {
                    System.out.println("PEER ERR " + e);
                }
            }
        }
    }
}

package stubs.http;

import stubs.Directory;

/** Stand-in for the HTTPS servers (placeholder: the stub-http issue writes it). */
public class WebServer {
    public WebServer(Directory directory) {
    }

    /** Serves HTTPS on 127.0.0.1:443; /app/server hands out the given chat and file addresses ("host:port"). */
    public void start(String chatAddress, String fileAddress) throws Exception {
    }

    public void stop() {
    }
}

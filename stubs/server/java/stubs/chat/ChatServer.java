package stubs.chat;

import stubs.Directory;

/** Stand-in for the chat server (placeholder: the stub-chat issue writes it). */
public class ChatServer {
    public ChatServer(Directory directory) {
    }

    /** Binds 127.0.0.1 on a free port and returns it. */
    public int start() throws Exception {
        return 0;
    }

    public void stop() {
    }
}

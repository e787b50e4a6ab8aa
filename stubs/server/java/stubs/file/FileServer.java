package stubs.file;

import stubs.Directory;

/** Stand-in for the file server (placeholder: the stub-file issue writes it). */
public class FileServer {
    public FileServer(Directory directory) {
    }

    /** Binds 127.0.0.1 on a free port and returns it. */
    public int start() throws Exception {
        return 0;
    }

    public void stop() {
    }
}

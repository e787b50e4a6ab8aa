package stubs;

import java.io.ByteArrayOutputStream;
import java.util.zip.Deflater;

import stubs.chat.ChatServer;
import stubs.file.FileServer;
import stubs.http.WebServer;

/**
 * Stand-in (not the product's servers): starts the app's servers on this machine, all on 127.0.0.1,
 * sharing one {@link Directory}: the chat server and the file server on free ports, and the HTTPS server
 * (gateway, group, image, sticker and web paths) on port 443, where the JVM setting
 * -Djdk.net.hosts.file=stubs/hosts sends the names that the app's code holds (gw.messenger.example,
 * sticker-cdn.example). The gateway's /app/server hands the other addresses to the app.
 */
public final class StandIns implements AutoCloseable {

    public final Directory directory;
    public final ChatServer chat;
    public final FileServer file;
    public final WebServer web;

    private StandIns(Directory directory) {
        this.directory = directory;
        this.chat = new ChatServer(directory);
        this.file = new FileServer(directory);
        this.web = new WebServer(directory);
    }

    public static StandIns start() throws Exception {
        StandIns standIns = new StandIns(Directory.load());
        int chatPort = standIns.chat.start();
        int filePort = standIns.file.start();
        standIns.web.start("127.0.0.1:" + chatPort, "127.0.0.1:" + filePort);
        return standIns;
    }

    @Override
    public void close() {
        web.stop();
        file.stop();
        chat.stop();
    }

    /** zlib, as the chat and file servers zip their bodies. */
    public static byte[] deflate(byte[] bytes) {
        Deflater deflater = new Deflater();
        deflater.setInput(bytes);
        deflater.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        while (!deflater.finished()) {
            out.write(buffer, 0, deflater.deflate(buffer));
        }
        deflater.end();
        return out.toByteArray();
    }
}

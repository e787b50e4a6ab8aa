package stubs.file;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;

import com.google.gson.JsonArray;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import stubs.Directory;

/**
 * Stand-in for the product's file server (not the product's code), written from the client's
 * socket/file handlers: one TCP connection per transfer on 127.0.0.1, frames of
 * {@code int length, int cmd, int result, int 0, int 0, body} with AES bodies after an RSA key exchange
 * (see {@link FileConnection}). It accepts the sid of a chat session opened in {@link Directory}.
 * Received files are kept in a folder under the system temp dir, named by file id, with their sizes and
 * the boundaries of encrypted chunks held in memory; the folder goes when the server stops.
 */
public class FileServer {

    /** Seconds; the client sends a 6001 every 80% of it. */
    static final int HEARTBEAT = 30;

    final Directory directory;
    final Map<Integer, Stored> files = new ConcurrentHashMap<>();
    /** Memo (message box) file sessions: session id to the {fid, fs, fn, fdn} of its files. */
    final Map<Integer, JsonArray> memoSessions = new ConcurrentHashMap<>();
    final AtomicInteger ids = new AtomicInteger();
    KeyPair rsa;
    String address;
    private Path folder;
    private EventLoopGroup group;
    private Channel channel;

    public FileServer(Directory directory) {
        this.directory = directory;
    }

    /** Binds 127.0.0.1 on a free port and returns it. */
    public int start() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        rsa = generator.generateKeyPair();
        folder = Files.createTempDirectory("file-server-stand-in");
        group = new NioEventLoopGroup(2);
        channel = new ServerBootstrap().group(group).channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        ch.pipeline().addLast(new LengthFieldBasedFrameDecoder(1 << 20, 0, 4, 0, 4),
                                new FileConnection(FileServer.this));
                    }
                })
                .bind("127.0.0.1", 0).sync().channel();
        int port = ((InetSocketAddress) channel.localAddress()).getPort();
        address = "127.0.0.1:" + port;
        return port;
    }

    public void stop() {
        if (channel != null) {
            channel.close().syncUninterruptibly();
            group.shutdownGracefully().syncUninterruptibly();
            channel = null;
        }
        if (folder != null) {
            try (Stream<Path> paths = Files.walk(folder)) {
                paths.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
            } catch (IOException ignored) {
                // a temp folder left behind
            }
        }
    }

    /** A new file entry (6003 or one file of a 7000 session); its id is also its name on disk. */
    Stored create(String name, long length) {
        int id = ids.incrementAndGet();
        Stored stored = new Stored(id, name, length, folder.resolve(String.valueOf(id)), folder.resolve(id + ".thumb"));
        files.put(id, stored);
        return stored;
    }

    static final class Stored {
        final int id;
        final String name;
        final long length;
        final Blob data;
        final Blob thumb;

        Stored(int id, String name, long length, Path data, Path thumb) {
            this.id = id;
            this.name = name;
            this.length = length;
            this.data = new Blob(data);
            this.thumb = new Blob(thumb);
        }
    }

    /**
     * Bytes as uploaded. A plain file is its bytes; an encrypted one is its chunks back to back, each an
     * AES message of its own that the client decrypts alone, so their boundaries are kept.
     */
    static final class Blob {
        final Path path;
        /** Encrypted uploads only: {encrypted length, plain length} of each chunk. */
        final List<int[]> chunks = new ArrayList<>();
        /** Plain bytes stored. */
        volatile long plain;

        Blob(Path path) {
            this.path = path;
        }

        /** Drops what lies past the offset (all of it for an encrypted blob); a resumed upload goes on from there. */
        synchronized void restart(long offset) throws IOException {
            long keep = chunks.isEmpty() ? Math.max(0, Math.min(offset, plain)) : 0;
            try (RandomAccessFile file = new RandomAccessFile(path.toFile(), "rw")) {
                file.setLength(keep);
            }
            chunks.clear();
            plain = keep;
        }

        /** Appends a chunk; plainLength < 0 for plain bytes. Returns the plain bytes stored. */
        synchronized long append(byte[] bytes, int plainLength) throws IOException {
            try (RandomAccessFile file = new RandomAccessFile(path.toFile(), "rw")) {
                file.seek(file.length());
                file.write(bytes);
            }
            if (plainLength >= 0) {
                chunks.add(new int[] {bytes.length, plainLength});
                plain += plainLength;
            } else {
                plain += bytes.length;
            }
            return plain;
        }

        /** Up to max plain bytes from the position; empty at the end. */
        synchronized byte[] read(long position, int max) throws IOException {
            int n = (int) Math.max(0, Math.min(max, plain - position));
            byte[] bytes = new byte[n];
            if (n > 0) {
                try (RandomAccessFile file = new RandomAccessFile(path.toFile(), "r")) {
                    file.seek(position);
                    file.readFully(bytes);
                }
            }
            return bytes;
        }

        /** The index of the first encrypted chunk that starts at or after the plain position. */
        synchronized int chunkAt(long position) {
            int index = 0;
            for (long start = 0; index < chunks.size() && start < position; index++) {
                start += chunks.get(index)[1];
            }
            return index;
        }

        synchronized long plainStart(int index) {
            long start = 0;
            for (int i = 0; i < index; i++) {
                start += chunks.get(i)[1];
            }
            return start;
        }

        /** The encrypted chunk as uploaded, or null past the last one. */
        synchronized byte[] chunk(int index) throws IOException {
            if (index >= chunks.size()) {
                return null;
            }
            long offset = 0;
            for (int i = 0; i < index; i++) {
                offset += chunks.get(i)[0];
            }
            byte[] bytes = new byte[chunks.get(index)[0]];
            try (RandomAccessFile file = new RandomAccessFile(path.toFile(), "r")) {
                file.seek(offset);
                file.readFully(bytes);
            }
            return bytes;
        }
    }
}

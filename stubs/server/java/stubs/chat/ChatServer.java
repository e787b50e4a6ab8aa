package stubs.chat;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.timeout.ReadTimeoutHandler;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import stubs.Directory;
import stubs.StandIns;

/**
 * Stand-in for the product's chat server (not the product's code), written from what the app's
 * ChattingService and ChatChannelHandler send and read. Frames: int32 length (of what follows),
 * int32 cmd, int32 result, two int32 zeros, then an AES-256-CBC body. Handshake: 3000 RSA public key
 * (hex of its X.509 form, under the all-zero AES key) → 3001 AES session key → 3003 prompt → 3003
 * login JSON → 3004 sid. Bodies from the app are JSON + NUL + zero padding; bodies to the app are JSON
 * + one byte, or a zlib stream + one byte for 3009, 3011, 3034 and 1001. All state is kept in memory
 * for the life of the server, so a reconnecting app finds its rooms, talks and memos again.
 * Rooms and talks live in {@link Rooms}, memos in {@link Memos}; member requests are handled here.
 */
public class ChatServer {

    static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    /** The heartbeat period handed out at login (3004); a logged-in connection silent for two periods is closed. */
    public volatile int heartbeatSeconds = 30;

    final Directory directory;
    final Rooms rooms = new Rooms(this);
    final Memos memos = new Memos(this);
    /** Connections that passed 3003, by member key. Guarded by this. */
    private final Map<Long, List<Conn>> online = new HashMap<>();
    private final Map<Long, String> pushTokens = new HashMap<>();
    private final Map<Long, int[]> alarmSettings = new HashMap<>();
    private KeyPair rsa;
    private EventLoopGroup boss, workers;
    private Channel server;

    public ChatServer(Directory directory) {
        this.directory = directory;
    }

    /** Binds 127.0.0.1 on a free port and returns it. */
    public int start() throws Exception {
        // made before the first client: the app gives the whole handshake one second
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        rsa = generator.generateKeyPair();
        Cipher warmUp = Cipher.getInstance("RSA/ECB/PKCS1Padding"); // first use of the ciphers is slow
        warmUp.init(Cipher.ENCRYPT_MODE, rsa.getPublic());
        byte[] block = warmUp.doFinal(new byte[48]);
        warmUp.init(Cipher.DECRYPT_MODE, rsa.getPrivate());
        aes(Cipher.DECRYPT_MODE, new byte[32], new byte[16], aes(Cipher.ENCRYPT_MODE, new byte[32], new byte[16], warmUp.doFinal(block)));
        json("sid", "");
        boss = new NioEventLoopGroup(1);
        workers = new NioEventLoopGroup(2);
        server = new ServerBootstrap().group(boss, workers).channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        ch.pipeline().addLast(new LengthFieldBasedFrameDecoder(16 << 20, 0, 4, 0, 4), new Conn());
                    }
                }).bind("127.0.0.1", 0).sync().channel();
        return ((InetSocketAddress) server.localAddress()).getPort();
    }

    public void stop() {
        if (server != null) {
            server.close().syncUninterruptibly();
            boss.shutdownGracefully(0, 1, TimeUnit.SECONDS);
            workers.shutdownGracefully(0, 1, TimeUnit.SECONDS);
        }
    }

    /**
     * Sends a server-initiated packet (3024 enter notify, 3025 organization renew, 3026 profile image,
     * 3031 service renewal, 3036 account unlink...) to every connection of the member; json null sends
     * a header-only packet. Returns the number of connections reached.
     */
    public synchronized int push(long memberKey, int cmd, String json) {
        List<Conn> conns = online(memberKey);
        for (Conn conn : conns) {
            conn.send(cmd, 0, json);
        }
        return conns.size();
    }

    /** The push token the member's app registered (3021), or null. */
    public synchronized String pushToken(long memberKey) {
        return pushTokens.get(memberKey);
    }

    /** Closes every connection of the member, as a server that ends them does; returns how many. */
    public synchronized int drop(long memberKey) {
        List<Conn> conns = online(memberKey);
        for (Conn conn : conns) {
            conn.channel.close();
        }
        return conns.size();
    }

    /** The push bits (status, preview) that the member last set with 3023; {0, 0} when never set. */
    public synchronized int[] alarmSetting(long memberKey) {
        return alarmSettings.getOrDefault(memberKey, new int[]{0, 0}).clone();
    }

    synchronized List<Conn> online(long memberKey) {
        return new ArrayList<>(online.getOrDefault(memberKey, List.of()));
    }

    /** Every connection of the members of the company. */
    synchronized void toCompany(Directory.Company company, int cmd, String json) {
        for (Directory.Member member : company.members) {
            push(member.mKey, cmd, json);
        }
    }

    void schedule(Runnable task, long delayMs) {
        workers.schedule(() -> {
            synchronized (this) {
                task.run();
            }
        }, Math.max(0, delayMs), TimeUnit.MILLISECONDS);
    }

    static String json(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return GSON.toJson(map);
    }

    static String date(long millis) {
        return ISO.format(Instant.ofEpochMilli(millis));
    }

    private static byte[] aes(int mode, byte[] key, byte[] iv, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher.doFinal(data);
    }

    /** The member-related requests; rooms, talks and memos go to {@link Rooms} and {@link Memos}. */
    private void handle(Conn conn, int cmd, JsonObject req) {
        Directory.Member me = conn.member;
        switch (cmd) {
            case 3002:
                conn.send(3002, 0, null);
                break;
            case 3012:
                me.nickName = req.get("nickName").getAsString();
                toCompany(me.company, 3012, json("key", me.mKey, "nickName", me.nickName));
                break;
            case 3015: {
                Directory.Member member = directory.member(req.get("memberKey").getAsLong());
                if (member == null) {
                    conn.send(3015, 1, null);
                } else {
                    conn.send(3015, 0, json("memberKey", member.mKey, "name", member.name, "cell", member.cell,
                            "office", member.office, "email", member.email));
                }
                break;
            }
            case 3016:
                synchronized (me) {
                    me.cell = req.has("cell") ? req.get("cell").getAsString() : me.cell;
                    me.office = req.has("office") ? req.get("office").getAsString() : me.office;
                    me.email = req.has("email") ? req.get("email").getAsString() : me.email;
                }
                if (req.has("changepass")) {
                    directory.changePasswordDigest(me, req.get("changepass").getAsString());
                }
                conn.send(3016, 0, json("memberKey", me.mKey));
                break;
            case 3021:
                pushTokens.put(me.mKey, req.get("tokenID").getAsString());
                conn.send(3021, 0, null);
                break;
            case 3022: {
                int[] setting = alarmSettings.getOrDefault(me.mKey, new int[]{0, 0});
                conn.send(3022, 0, json("status", setting[0], "preview", setting[1]));
                break;
            }
            case 3023:
                alarmSettings.put(me.mKey, new int[]{req.get("status").getAsInt(), req.get("preview").getAsInt()});
                conn.send(3023, 0, null);
                break;
            case 3027: {
                List<Map<String, String>> devices = new ArrayList<>();
                for (Conn c : online(me.mKey)) {
                    devices.add(Map.of("type", c.deviceType, "name", c.deviceName, "sid", c.sid));
                }
                conn.send(3027, 0, GSON.toJson(devices));
                break;
            }
            case 3035: {
                int reg = req.get("reg").getAsInt();
                List<Long> keys = new ArrayList<>();
                req.getAsJsonArray("members").forEach(e -> keys.add(e.getAsLong()));
                synchronized (me) {
                    me.favorites.removeAll(keys);
                    if (reg == 1) {
                        me.favorites.addAll(keys);
                    }
                }
                push(me.mKey, 3035, json("reg", reg, "members", keys));
                break;
            }
            case 3052:
                me.presence = req.get("status").getAsInt();
                toCompany(me.company, 3052, json("enterId", me.company.enterpriseId, "memberKey", me.mKey, "status", me.presence));
                break;
            default:
                if (!rooms.handle(conn, cmd, req) && !memos.handle(conn, cmd, req)) {
                    System.err.println("chat stand-in: command " + cmd + " is not served");
                }
        }
    }

    /** One app connection: handshake state, session key and the member once logged in. */
    final class Conn extends SimpleChannelInboundHandler<ByteBuf> {
        private static final byte[] ZERO_KEY = new byte[32], ZERO_IV = new byte[16];
        private Channel channel;
        private byte[] key, iv;
        Directory.Member member;
        String sid, deviceType = "", deviceName = "";

        @Override
        public void channelActive(ChannelHandlerContext ctx) throws Exception {
            channel = ctx.channel();
            byte[] hex = ByteBufUtil.hexDump(rsa.getPublic().getEncoded()).getBytes(StandardCharsets.US_ASCII);
            ByteBuf body = Unpooled.buffer().writeInt(hex.length).writeBytes(hex);
            write(3000, 0, aes(Cipher.ENCRYPT_MODE, ZERO_KEY, ZERO_IV, ByteBufUtil.getBytes(body)));
        }

        @Override
        protected void channelRead0(ChannelHandlerContext ctx, ByteBuf frame) throws Exception {
            int cmd = frame.getInt(0);
            byte[] body = ByteBufUtil.getBytes(frame, 16, frame.readableBytes() - 16);
            if (cmd == 3001) {
                byte[] plain = aes(Cipher.DECRYPT_MODE, ZERO_KEY, ZERO_IV, body);
                Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                cipher.init(Cipher.DECRYPT_MODE, rsa.getPrivate());
                // the app encrypts its whole 256-byte buffer: the RSA block, then zeros if the key is shorter
                byte[] keyAndIv = cipher.doFinal(plain, 0, modulusBytes());
                key = Arrays.copyOfRange(keyAndIv, 0, 32);
                iv = Arrays.copyOfRange(keyAndIv, 32, 48);
                send(3003, 0, null);
                return;
            }
            if (key == null) {
                return;
            }
            JsonObject req = new JsonObject();
            if (body.length > 0) {
                byte[] plain = aes(Cipher.DECRYPT_MODE, key, iv, body);
                int end = 0;
                while (end < plain.length && plain[end] != 0) {
                    end++;
                }
                JsonElement parsed = JsonParser.parseString(new String(plain, 0, end, StandardCharsets.UTF_8));
                req = parsed.isJsonObject() ? parsed.getAsJsonObject() : req;
            }
            synchronized (ChatServer.this) {
                if (cmd == 3003) {
                    login(req);
                } else if (member != null) {
                    try {
                        handle(this, cmd, req);
                    } catch (RuntimeException e) {
                        System.err.println("chat stand-in: bad request " + cmd + " " + req + ": " + e);
                        send(cmd, 1, null);
                    }
                }
            }
        }

        private int modulusBytes() {
            return (((RSAPublicKey) rsa.getPublic()).getModulus().bitLength() + 7) / 8;
        }

        private void login(JsonObject req) {
            String company = req.has("enterpriseCode") ? req.get("enterpriseCode").getAsString() : "";
            String id = req.has("memberID") ? req.get("memberID").getAsString() : "";
            int code = directory.check(company, id, req.has("password") ? req.get("password").getAsString() : "");
            if (code != 0) {
                // the app ignores a failed 3004; its one-second auth timeout closes and retries
                send(3004, code, null);
                return;
            }
            member = directory.member(directory.company(company), id);
            Directory.Session session = directory.openSession(member);
            sid = session.sid;
            deviceType = req.has("deviceType") ? req.get("deviceType").getAsString() : "";
            deviceName = req.has("name") ? req.get("name").getAsString() : "";
            online.computeIfAbsent(member.mKey, k -> new ArrayList<>()).add(this);
            int heartbeat = heartbeatSeconds;
            channel.pipeline().addFirst(new ReadTimeoutHandler(2 * heartbeat));
            send(3004, 0, json("sid", sid, "serverNum", session.serverNum, "thirdParty", false, "heartbeat", heartbeat));
        }

        @Override
        public void channelInactive(ChannelHandlerContext ctx) {
            synchronized (ChatServer.this) {
                if (member != null) {
                    directory.closeSession(sid);
                    List<Conn> conns = online.get(member.mKey);
                    conns.remove(this);
                    if (conns.isEmpty()) {
                        online.remove(member.mKey);
                    }
                }
            }
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
            System.err.println("chat stand-in: " + cause);
            ctx.close();
        }

        /** A JSON body (plus the one byte the app drops), or a header-only packet when json is null. */
        void send(int cmd, int result, String json) {
            sendBody(cmd, result, json == null ? null : json.getBytes(StandardCharsets.UTF_8));
        }

        /** A zlib body (plus the one byte the app drops), for 3009, 3011, 3034 and 1001. */
        void sendZipped(int cmd, String json) {
            sendBody(cmd, 0, StandIns.deflate(json.getBytes(StandardCharsets.UTF_8)));
        }

        private void sendBody(int cmd, int result, byte[] data) {
            try {
                write(cmd, result, data == null ? null : aes(Cipher.ENCRYPT_MODE, key, iv, Arrays.copyOf(data, data.length + 1)));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        private void write(int cmd, int result, byte[] encrypted) {
            int length = 16 + (encrypted == null ? 0 : encrypted.length);
            ByteBuf buf = Unpooled.buffer(4 + length).writeInt(length).writeInt(cmd).writeInt(result).writeInt(0).writeInt(0);
            if (encrypted != null) {
                buf.writeBytes(encrypted);
            }
            channel.writeAndFlush(buf);
        }
    }
}

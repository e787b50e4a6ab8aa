package stubs.file;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.util.ReferenceCountUtil;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import stubs.Directory;
import stubs.StandIns;
import stubs.file.FileServer.Blob;
import stubs.file.FileServer.Stored;

/**
 * Stand-in for the product's file server (not the product's code): one client connection, speaking
 * what the client's socket/file handlers send and read. The server speaks first: 5000 (its RSA public key
 * as hex X.509 under the all-zero AES key) → client 5001 (its AES key and IV, RSA-encrypted, under the
 * zero key) → 6000 prompt → client 6000 (sid\0, int serverNum, address\0) → 6002 (int heartbeat,
 * "host:port"\0). Every later body in both directions is AES-256-CBC under the client's key and IV, laid
 * out with absolute offsets as the client's packet classes build and read them. Header-only replies stand
 * where the client reads no body.
 */
class FileConnection extends ChannelInboundHandlerAdapter {

    /** Result code of a refused request: the client's name for it is "expired file". */
    private static final int NO_FILE = 521;
    private static final int AUTH_FAILED = 1;
    /** Plain bytes per 6009/7007 reply: the client's encrypted chunk size, keeping frames under 64 KiB. */
    private static final int CHUNK = 64504;
    private static final byte[] ZERO_KEY = new byte[32];
    private static final byte[] ZERO_IV = new byte[16];

    private final FileServer server;
    private SecretKeySpec key;
    private IvParameterSpec iv;
    private boolean authed;
    /** The blob being downloaded, its plain position (plain files) or next chunk (encrypted ones). */
    private Blob down;
    private long downPosition;
    private int downChunk;

    FileConnection(FileServer server) {
        this.server = server;
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) {
        byte[] hex = ByteBufUtil.hexDump(server.rsa.getPublic().getEncoded()).getBytes(StandardCharsets.US_ASCII);
        send(ctx, 5000, 0, Unpooled.buffer().writeInt(hex.length).writeBytes(hex));
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        ByteBuf frame = (ByteBuf) msg;
        try {
            int cmd = frame.getInt(0);
            ByteBuf in = null;
            if (frame.readableBytes() > 16) {
                byte[] body = ByteBufUtil.getBytes(frame, 16, frame.readableBytes() - 16);
                in = Unpooled.wrappedBuffer(aes(Cipher.DECRYPT_MODE, body));
            }
            if (cmd == 5001) {
                keys(in);
                send(ctx, 6000, 0, null);
            } else if (cmd == 6000) {
                auth(ctx, in);
            } else if (cmd != 6001) {
                if (!authed) {
                    ctx.close();
                } else {
                    request(ctx, cmd, in);
                }
            }
        } finally {
            ReferenceCountUtil.release(msg);
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        ctx.close();
    }

    /** 5001: the RSA ciphertext (the first modulus-length bytes) holds key (32) and IV (16). */
    private void keys(ByteBuf in) throws Exception {
        int size = ((RSAPublicKey) server.rsa.getPublic()).getModulus().bitLength() / 8;
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, server.rsa.getPrivate());
        byte[] plain = rsa.doFinal(ByteBufUtil.getBytes(in, 0, size));
        key = new SecretKeySpec(Arrays.copyOfRange(plain, 0, 32), "AES");
        iv = new IvParameterSpec(Arrays.copyOfRange(plain, 32, 48));
    }

    /** 6000: sid\0, int serverNum, address\0; the sid must be an open chat session. */
    private void auth(ChannelHandlerContext ctx, ByteBuf in) {
        Directory.Session session = server.directory.session(string(in));
        if (session == null) {
            send(ctx, 6002, AUTH_FAILED, null).addListener(ChannelFutureListener.CLOSE);
            return;
        }
        authed = true;
        ByteBuf out = Unpooled.buffer().writeInt(FileServer.HEARTBEAT);
        send(ctx, 6002, 0, cstring(out, server.address));
    }

    private void request(ChannelHandlerContext ctx, int cmd, ByteBuf in) throws Exception {
        ByteBuf out = Unpooled.buffer();
        Stored stored;
        switch (cmd) {
            case 6003: { // int roomId, long length, name\0 (Base64 of the room-key encrypted name in secret rooms), int fileType
                in.readInt();
                long length = in.readLong();
                stored = server.create(string(in), length);
                send(ctx, cmd, 0, out.writeInt(stored.id));
                return;
            }
            case 6004: // int roomId, int fileId: how much of an earlier upload is stored
                in.readInt();
                stored = stored(in.readInt());
                if (stored == null) {
                    break;
                }
                send(ctx, cmd, 0, out.writeInt(stored.id).writeLong(stored.data.plain).writeLong(stored.length));
                return;
            case 6005: // int roomId, int fileId, long offset
            case 7001: // int enterKey, int sessionId, int fid, int contentType, long offset
                in.skipBytes(cmd == 6005 ? 4 : 8);
                stored = stored(in.readInt());
                if (stored == null) {
                    break;
                }
                in.skipBytes(cmd == 6005 ? 0 : 4);
                stored.data.restart(in.readLong());
                send(ctx, cmd, 0, null);
                return;
            case 6006: { // int fileId, int length, bytes
                stored = stored(in.readInt());
                if (stored == null) {
                    break;
                }
                long position = stored.data.append(bytes(in, in.readInt()), -1);
                send(ctx, cmd, 0, out.writeInt(stored.id).writeLong(position));
                return;
            }
            case 6007: // int fileId
            case 6014:
            case 6017:
                send(ctx, cmd, 0, null);
                return;
            case 6008: // int roomId, int fileId, long position, int mode
            case 6011: // int roomId, int fileId, int size: the plain client uploads no thumbnail, so the file is served
            case 6018: // as 6008, encrypted
            case 6021: { // as 6011, encrypted: the stored thumbnail, else the file
                in.readInt();
                stored = stored(in.readInt());
                if (stored == null) {
                    break;
                }
                boolean thumb = cmd == 6011 || cmd == 6021;
                down = cmd == 6021 && stored.thumb.plain > 0 ? stored.thumb : stored.data;
                if (down.plain == 0) {
                    break;
                }
                long position = thumb ? 0 : in.readLong();
                out.writeInt(stored.id).writeLong(down.plain);
                if (cmd >= 6018) {
                    downChunk = down.chunkAt(position);
                    out.writeLong(down.plainStart(downChunk));
                } else {
                    downPosition = position;
                }
                send(ctx, cmd, 0, cstring(cstring(out, String.valueOf(stored.id)), stored.name));
                return;
            }
            case 6009: { // int sessionId: the next bytes, or 6010 at the end
                if (down == null) {
                    break;
                }
                byte[] bytes = down.read(downPosition, CHUNK);
                downPosition += bytes.length;
                if (bytes.length == 0) {
                    send(ctx, 6010, 0, null);
                } else {
                    send(ctx, cmd, 0, out.writeInt(in.getInt(0)).writeInt(bytes.length).writeBytes(bytes));
                }
                return;
            }
            case 6012: { // int roomId, int fileId, byte overwrite (1 new, 0 resume), int fileType
                in.readInt();
                stored = stored(in.readInt());
                if (stored == null) {
                    break;
                }
                if (in.readByte() != 0) {
                    stored.data.restart(0);
                }
                send(ctx, cmd, 0, out.writeLong(stored.data.plain));
                return;
            }
            case 6013: // int fileId, int plainLength, int encryptedLength, encrypted bytes
            case 6016: { // the same for the thumbnail
                stored = stored(in.readInt());
                if (stored == null) {
                    break;
                }
                int plainLength = in.readInt();
                Blob blob = cmd == 6013 ? stored.data : stored.thumb;
                long position = blob.append(bytes(in, in.readInt()), plainLength);
                send(ctx, cmd, 0, out.writeInt(stored.id).writeLong(position));
                return;
            }
            case 6015: // int roomId, int fileId, int thumbnailLength
                in.readInt();
                stored = stored(in.readInt());
                if (stored == null) {
                    break;
                }
                stored.thumb.restart(0);
                send(ctx, cmd, 0, null);
                return;
            case 6019: { // int sessionId: one stored encrypted chunk as uploaded, or 6020 at the end
                byte[] chunk = down == null ? null : down.chunk(downChunk++);
                if (chunk == null) {
                    send(ctx, 6020, 0, null);
                } else {
                    send(ctx, cmd, 0, out.writeInt(in.getInt(0)).writeInt(chunk.length).writeBytes(chunk));
                }
                return;
            }
            case 7000: // zlib {"uuid", "enterprise", "fileType", "fileInfos": [{"oid", "fs", "fn", "fdn"}]}
                memoSession(ctx, JsonParser.parseString(new String(inflate(bytes(in, in.readableBytes())),
                        StandardCharsets.UTF_8)).getAsJsonObject());
                return;
            case 7002: { // int enterKey, int sessionId, int fid, int length, bytes
                in.readInt();
                int session = in.readInt();
                stored = stored(in.readInt());
                if (stored == null) {
                    break;
                }
                long position = stored.data.append(bytes(in, in.readInt()), -1);
                send(ctx, cmd, 0, out.writeInt(session).writeInt(stored.id).writeLong(position));
                return;
            }
            case 7003: // int enterKey, int sessionId, int fid
                send(ctx, cmd, 0, out.writeInt(in.getInt(4)).writeInt(in.getInt(8)));
                return;
            case 7004: { // int enterKey, int sessionId, int option
                JsonArray infos = server.memoSessions.get(in.getInt(4));
                if (infos == null) {
                    break;
                }
                JsonObject json = new JsonObject();
                json.add("fileInfos", infos);
                send(ctx, cmd, 0, out.writeBytes(StandIns.deflate(json.toString().getBytes(StandardCharsets.UTF_8))));
                return;
            }
            case 7005: // int enterKey, int sessionId, int fid, int contentType
                stored = stored(in.getInt(8));
                if (stored == null) {
                    break;
                }
                down = stored.data;
                downPosition = 0;
                send(ctx, cmd, 0, out.writeInt(in.getInt(4)).writeInt(stored.id));
                return;
            case 7007: { // int enterKey, int sessionId, int fid: the next bytes, or 7008 at the end
                if (down == null) {
                    break;
                }
                out.writeInt(in.getInt(4)).writeInt(in.getInt(8));
                byte[] bytes = down.read(downPosition, CHUNK);
                downPosition += bytes.length;
                send(ctx, bytes.length == 0 ? 7008 : cmd, 0,
                        bytes.length == 0 ? out : out.writeInt(bytes.length).writeBytes(bytes));
                return;
            }
            default:
                ctx.close();
                return;
        }
        send(ctx, cmd, NO_FILE, null);
    }

    /** 7000: one entry per file, ids given here; answers zlib {"uuid", "sessionId", "fileIds": [{"oid", "fid"}]}. */
    private void memoSession(ChannelHandlerContext ctx, JsonObject request) {
        int session = server.ids.incrementAndGet();
        JsonArray infos = new JsonArray();
        JsonArray fileIds = new JsonArray();
        for (JsonElement element : request.getAsJsonArray("fileInfos")) {
            JsonObject file = element.getAsJsonObject();
            Stored stored = server.create(file.get("fn").getAsString(), file.get("fs").getAsLong());
            JsonObject info = new JsonObject();
            info.addProperty("fid", stored.id);
            info.addProperty("fs", stored.length);
            info.addProperty("fn", stored.name);
            info.addProperty("fdn", file.has("fdn") ? file.get("fdn").getAsString() : "");
            infos.add(info);
            JsonObject ids = new JsonObject();
            ids.add("oid", file.get("oid"));
            ids.addProperty("fid", stored.id);
            fileIds.add(ids);
        }
        server.memoSessions.put(session, infos);
        JsonObject json = new JsonObject();
        json.add("uuid", request.get("uuid"));
        json.addProperty("sessionId", session);
        json.add("fileIds", fileIds);
        send(ctx, 7000, 0, Unpooled.wrappedBuffer(StandIns.deflate(json.toString().getBytes(StandardCharsets.UTF_8))));
    }

    private Stored stored(int id) {
        return server.files.get(id);
    }

    /** Writes a frame; the body (null for a header-only frame) goes under the zero key until the client's key is known. */
    private ChannelFuture send(ChannelHandlerContext ctx, int cmd, int result, ByteBuf plain) {
        byte[] body = plain == null ? new byte[0] : aes(Cipher.ENCRYPT_MODE, ByteBufUtil.getBytes(plain));
        ByteBuf frame = ctx.alloc().buffer(20 + body.length);
        frame.writeInt(16 + body.length).writeInt(cmd).writeInt(result).writeInt(0).writeInt(0).writeBytes(body);
        return ctx.writeAndFlush(frame);
    }

    private byte[] aes(int mode, byte[] bytes) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            if (key == null) {
                cipher.init(mode, new SecretKeySpec(ZERO_KEY, "AES"), new IvParameterSpec(ZERO_IV));
            } else {
                cipher.init(mode, key, iv);
            }
            return cipher.doFinal(bytes);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] bytes(ByteBuf in, int length) {
        byte[] bytes = new byte[length];
        in.readBytes(bytes);
        return bytes;
    }

    /** A NUL-terminated UTF-8 string from the reader index, which moves past the NUL. */
    private static String string(ByteBuf in) {
        int end = in.indexOf(in.readerIndex(), in.writerIndex(), (byte) 0);
        String value = in.toString(in.readerIndex(), end - in.readerIndex(), StandardCharsets.UTF_8);
        in.readerIndex(end + 1);
        return value;
    }

    private static ByteBuf cstring(ByteBuf out, String value) {
        return out.writeBytes(value.getBytes(StandardCharsets.UTF_8)).writeByte(0);
    }

    private static byte[] inflate(byte[] bytes) throws DataFormatException {
        Inflater inflater = new Inflater();
        inflater.setInput(bytes);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        while (!inflater.finished()) {
            int n = inflater.inflate(buffer);
            if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                throw new DataFormatException("truncated zlib body");
            }
            out.write(buffer, 0, n);
        }
        inflater.end();
        return out.toByteArray();
    }
}

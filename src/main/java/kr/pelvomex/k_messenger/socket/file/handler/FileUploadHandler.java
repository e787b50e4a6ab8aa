/*
 * Uploads one local file to a file server over a Netty channel, reading the whole file into memory
 * when the handler is built and then answering each server packet with the next request. The
 * server opens with a public key, the handler replies with a fresh AES key and IV, authenticates,
 * then either creates a new file session or, for a re-upload, asks where the earlier upload
 * stopped. Upload begin, a loop of chunk sends driven by the position the server reports, and an
 * end request follow. The shared key, IV, session id, offset and progress counter carry state
 * between packets, and progress, finish and error are announced as broadcast intents to this app's
 * package.
 */
package kr.pelvomex.k_messenger.socket.file.handler;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.util.ReferenceCountUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.concurrent.TimeUnit;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import kr.pelvomex.k_messenger.application.LocalDataManager;
import kr.pelvomex.k_messenger.model.response.File.FileMsg;
import kr.pelvomex.k_messenger.socket.chat.packet.ChatCipherUtil;
import kr.pelvomex.k_messenger.socket.chat.packet.ChatPacketHelper;
import kr.pelvomex.k_messenger.socket.file.FileDWorker;
import kr.pelvomex.k_messenger.socket.file.packet.data.FileAesKey;
import kr.pelvomex.k_messenger.socket.file.packet.data.FileAuthReq;
import kr.pelvomex.k_messenger.socket.file.packet.data.FileAuthRes;
import kr.pelvomex.k_messenger.socket.file.packet.data.FileExistUploadFileInfoReq;
import kr.pelvomex.k_messenger.socket.file.packet.data.FileExistUploadFileInfoRes;
import kr.pelvomex.k_messenger.socket.file.packet.data.FilePacketBase;
import kr.pelvomex.k_messenger.socket.file.packet.data.FileSessionCreateReq;
import kr.pelvomex.k_messenger.socket.file.packet.data.FileSessionCreateRes;
import kr.pelvomex.k_messenger.socket.file.packet.data.FileUploadBeginReq;
import kr.pelvomex.k_messenger.socket.file.packet.data.FileUploadEndReq;
import kr.pelvomex.k_messenger.socket.file.packet.data.FileUploadingReq;
import kr.pelvomex.k_messenger.socket.file.packet.data.FileUploadingRes;
import kr.pelvomex.k_messenger.socket.file.packet.helper.PacketHelper;
import kr.pelvomex.k_messenger.util.CommonUtils;

/**
 * Inbound handler whose state persists across packets of one connection; each instance serves
 * exactly one file upload.
 */
public class FileUploadHandler extends ChannelInboundHandlerAdapter {
    private static final String TAG = "FileUploadHandler";
    private Context context;
    private long chatId;
    private long roomId;
    private Uri uri;
    private FileMsg fileMsg;
    /**
     * Whole file content, filled once by initFileData and sliced by split for every chunk.
     */
    private byte[] fileData;
    /**
     * Byte position the next upload begins from: 0 for a new upload, or the server's stored size
     * after a resume or a 504 retry.
     */
    private long offset = 0;
    private byte[] chunk;
    private int fileSessionId;

    private int workerType;
    private int fileType;

    /**
     * Progress counter stepped by 10 per progress broadcast; it throttles how often progress is
     * announced.
     */
    private int percentage = 0;
    private String serverAddress = null;

    //로컬에서 생성한 비밀키
    private SecretKeySpec tempKey;
    /**
     * Session AES key and IV; null until the public key packet arrives, which also switches
     * decryption from the temp pair to this pair.
     */
    private SecretKeySpec randomSecretKey;

    //로컬에서 생성한 벡터
    private IvParameterSpec tempIV;
    private IvParameterSpec randomIV;

    public FileUploadHandler(Context context, long chatId, long roomId, Uri uri, FileMsg fileMsg, int workerType, int fileType) {
        this.context = context;
        this.chatId = chatId;
        this.roomId = roomId;
        this.uri = uri;
        this.fileMsg = fileMsg;

        this.workerType = workerType;
        this.fileType = fileType;
        initFileData();
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        // Any pipeline exception is reported with the same onError intent that onError sends, then
        // the channel is closed before the exception continues down the pipeline.
        Intent broadcastIntent = new Intent("kr.pelvomex.k_messenger.onError")
                .putExtra("workerType", workerType)
                .putExtra("roomId", roomId)
                .putExtra("chatId", chatId)
                .setPackage(context.getPackageName());
        context.sendBroadcast(broadcastIntent);
        ctx.close();
        super.exceptionCaught(ctx, cause);
    }

    @Override
    public String toString() {
        return "FileUploadHandler{" +
                "chatId=" + chatId +
                ", roomId=" + roomId +
                ", uri=" + uri +
                ", fileMsg=" + fileMsg +
                ", workerType=" + workerType +
                ", fileType=" + fileType +
                '}';
    }

    /**
     * Resolves the media URI to a file path and reads the file in one array sized by its length;
     * read and open failures are only printed.
     */
    private void initFileData() {
        File file = null;
        FileInputStream is = null;
        try {
            file = new File(CommonUtils.getFilePathByMediaUri(context, uri));
            is = new FileInputStream(file.getPath());
            fileData = new byte[(int) file.length()];
            is.read(fileData, 0, fileData.length);
            is.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        try {
            ByteBuf buf = ((ByteBuf) msg);

            ByteBuf copyBuf = null;

            // Service and return codes come from the raw header before the body is decrypted, so
            // errors are seen even when the body cannot be read.
            int serviceCode = PacketHelper.getSvcCode(buf);
            int errCode = PacketHelper.getRetCode(buf);

            FilePacketBase.FilePackets packet = FilePacketBase.FilePackets.getCode(serviceCode);
            Log.d(TAG, "messageReceived (line 328): svc code = " + serviceCode + ", err code = " + errCode);

            // Every nonzero return code goes to onError; only a 504 on an uploading packet
            // continues the upload there.
            if(errCode != 0) {
                onError(ctx, packet, errCode, buf);
                return;
            }

            //패킷 부족
            try {
                byte[] req = ChatPacketHelper.getBodyDataToByteArray(buf);

                // Before the key exchange, each packet's body is decrypted with a freshly made
                // temp key and IV; the last temp pair made is later sent alongside the session key
                // in the FileAesKey packet.
                if (randomSecretKey == null) {

                    tempKey = ChatCipherUtil.makeTempKey();
                    tempIV = ChatCipherUtil.makeTempIV();
                    copyBuf = Unpooled.wrappedBuffer(ChatCipherUtil.decrypt_AES256_CBC(tempKey, tempIV, req));
                } else {
                    copyBuf = Unpooled.wrappedBuffer(ChatCipherUtil.decrypt_AES256_CBC(randomSecretKey, randomIV, req));
                }

            } catch (ChatPacketHelper.NotEnoughPacketSizeException e) {
                // error code 1 continues with the packet dispatch, anything else stops here
                if (e.getErrCode() != 1) {
                    return;
                }
            }

            switch (packet) {
                case _NET_PUBKEY:
                    Log.d(TAG, "channelRead: _NET_PUBKEY");

                    // Body layout is a 4-byte length then that many bytes of hex text; with 300
                    // readable bytes a length up to 296 passes, 297 is rejected.
                    int publicKeyLength = copyBuf.getInt(0);
                    if (publicKeyLength < 0 || publicKeyLength > copyBuf.readableBytes() - 4) {
                        throw new IndexOutOfBoundsException("publicKeyLength: " + publicKeyLength + ", available: " + (copyBuf.readableBytes() - 4));
                    }

                    byte[] publicKeyBytes = new byte[publicKeyLength];
                    copyBuf.getBytes(4, publicKeyBytes);

                    String pubKey = new String(publicKeyBytes, Charset.forName("UTF-8"));

                    KeyFactory keyFactory = KeyFactory.getInstance("RSA");
                    // The hex text is decoded to bytes and parsed as an X.509 RSA public key.
                    X509EncodedKeySpec x509EncodedKeySpec = new X509EncodedKeySpec(ChatCipherUtil.hexToByteArray(pubKey));
                    RSAPublicKey key = (RSAPublicKey) keyFactory.generatePublic(x509EncodedKeySpec);

                    // The session key and IV are made once here; every request built afterwards
                    // and every later body decryption uses them.
                    randomSecretKey = ChatCipherUtil.makeRandomKey();
                    randomIV = ChatCipherUtil.makeRandomIV();

                    ctx.writeAndFlush(FileAesKey.create(key, randomSecretKey, randomIV, tempKey, tempIV));
                    break;
                case _NET_AUTH:
                    Log.d(TAG, "channelRead: _NET_AUTH");
                    // Authentication uses the socket session id, server number and address held by
                    // LocalDataManager, encrypted with the session key.
                    ctx.writeAndFlush(FileAuthReq.create(LocalDataManager.getMemSocketSessionId(), LocalDataManager.getServerNum(), LocalDataManager.getAddress(), randomSecretKey, randomIV));
                    Log.d(TAG, "channelRead (line 69): 인증 요청 socketId = " + LocalDataManager.getMemSocketSessionId() + " serverNum = " + LocalDataManager.getServerNum() + " address = " + LocalDataManager.getAddress());
                    break;
                case _NET_AUTH_RESULT:
                    Log.d(TAG, "channelRead: _NET_AUTH_RESULT");
                    // The heartbeat runs on the channel's executor every 80% of the server's
                    // interval, truncated to whole seconds: 30 gives 24 seconds, 25 gives 20.
                    int remainTime = FileAuthRes.makePacket(copyBuf).getHeartBeatTime();
                    String serverAd = FileAuthRes.makePacket(copyBuf).getServerAddress();
                    ctx.executor().scheduleWithFixedDelay(new FileHeartbeatTask(ctx), (int) (remainTime * 0.8), (int) (remainTime * 0.8), TimeUnit.SECONDS);

                    // A re-upload asks the server about the existing file by id and reports the
                    // host stored with the message; a new upload keeps the address from the auth
                    // result and creates a session with the file length, name and type.
                    if (workerType == FileDWorker.REUPLOAD) {
                        ctx.writeAndFlush(FileExistUploadFileInfoReq.create((int) roomId, fileMsg.getId(), randomSecretKey, randomIV));
                        this.serverAddress = fileMsg.getHost();
                    } else {
                        this.serverAddress = serverAd;
                        ctx.writeAndFlush(FileSessionCreateReq.create((int) roomId, fileMsg.getLength(), fileMsg.getName(), fileType, randomSecretKey, randomIV));

                    }
                    Log.d(TAG, "channelRead (line 76): 인증 완료 및 파일전송 요청 info = " + fileMsg.getLength() + " " + fileMsg.getName());
                    break;
                case _NET_FILE_SESSION_CREATE:
                    // The new session always starts at offset 0; its begin reply is handled by the
                    // upload begin case.
                    fileSessionId = FileSessionCreateRes.makePacket(copyBuf).getFileSessionId();
                    ctx.writeAndFlush(FileUploadBeginReq.create((int) roomId, fileSessionId, 0, randomSecretKey, randomIV));
                    Log.d(TAG, "channelRead (line 266): 파일 SessionId = " + fileSessionId);
                    break;
                case _NET_FILE_UPLOAD_BEGIN:
                    // First chunk starts at offset, so after a resume the upload continues from
                    // the server's stored size instead of 0.
                    chunk = split(offset);
                    ctx.writeAndFlush(FileUploadingReq.create(fileSessionId, chunk, randomSecretKey, randomIV));
                    Log.d(TAG, "channelRead (line 98): 파일 업로드 시작 file size = " + fileData.length);
                    break;
                case _NET_FILE_UPLOADING:
                    // The server's reported position, not a local counter, picks the next chunk,
                    // so chunks the server did not store are sent again.
                    FileUploadingRes res = FileUploadingRes.makePacket(copyBuf);
                    fileSessionId = res.getFileSessionId();
                    long currentPos = res.getCurrentPos();

                    chunk = split(currentPos);
                    // An empty chunk means the reported position equals the file length, so the
                    // end request is sent instead of more data.
                    if(chunk.length == 0) {
                        ctx.writeAndFlush(FileUploadEndReq.create(fileSessionId, randomSecretKey, randomIV));
                    } else {
                        ctx.writeAndFlush(FileUploadingReq.create(fileSessionId, chunk, randomSecretKey, randomIV));
                    }
                    // Integer division on longs: position 65504 of a 100000-byte file gives
                    // 6550400 / 100000 = 65; an empty file counts as 100.
                    int percent = fileData.length > 0 ? Math.round((currentPos * 100 / fileData.length)) : 100;
                    // Each response broadcasts while the counter is behind, stepping it by 10 but
                    // sending the real percent: at 65 the counter goes 0 to 10, at 100 it goes 10
                    // to 20, and so on.
                    if(percentage < percent) {
                        percentage += 10;
                        Intent broadcastIntent = new Intent("kr.pelvomex.k_messenger.onUploadProgress")
                                .putExtra("roomId", roomId)
                                .putExtra("chatId", chatId)
                                .putExtra("serverAddress", serverAddress)
                                .putExtra("fileSessionId",fileSessionId)
                                .putExtra("percentage", percent)
                                .setPackage(context.getPackageName());
                        context.sendBroadcast(broadcastIntent);
                        Log.d(TAG, "channelRead (line 126): 업로드 중..." + percent + "%" + "파일명 = " + fileMsg.getName());
                    }

                    break;
                case _NET_FILE_UPLOAD_END:
                    Log.d(TAG, "channelRead (line 95): 업로드 성공 - !! ");
                    // Success is announced with the session id and a fixed room type of 1 before
                    // the channel is closed.
                    Intent broadcastIntent = new Intent("kr.pelvomex.k_messenger.onUploadFinish")
                            .putExtra("roomId", roomId)
                            .putExtra("chatId", chatId)
                            .putExtra("fileSessionId", fileSessionId)
                            .putExtra("room_type", 1)
                            .setPackage(context.getPackageName());
                    context.sendBroadcast(broadcastIntent);
                    ctx.close();
                    break;
                case _NET_HEARTBEAT:
                    Log.d(TAG, "messageReceived (line 415): pong");
                    break;
                // Resume: offset and percentage are seeded from the server's stored and total
                // sizes, so 50000 of 200000 gives 25, and the begin request carries that offset.
                case _NET_EXIST_UPLOADFILE_INFO:
                    FileExistUploadFileInfoRes fr = FileExistUploadFileInfoRes.makePacket(copyBuf);
                    fileSessionId = fr.getFileSessionId();
                    offset = fr.getCurrentFileSize();
                    percentage = fr.getTotalFileSize() > 0 ? Math.round((offset * 100 / fr.getTotalFileSize())) : 100;
                    ctx.writeAndFlush(FileUploadBeginReq.create((int) roomId, fileSessionId, (int) offset, randomSecretKey, randomIV));
                    Log.d(TAG, "messageReceived (line 417): 이어 올리기 요청 offset = " + offset + " fileSize = " + fr.getCurrentFileSize() + " percentage = " + percentage);
                    break;
                default:
                    break;
            }

        } finally {
            // The inbound buffer is released in every path, including the early returns above.
            ReferenceCountUtil.release(msg);
        }
    }

    @Override
    public void channelUnregistered(ChannelHandlerContext ctx) throws Exception {
        super.channelUnregistered(ctx);
    }

    /**
     * Returns the next chunk from byte {@code offset}: at most UPLOAD_MAX_BUFFER_SIZE (65504) bytes, or
     * whatever remains. Example: with a 100000-byte file, offset 0 gives 65504 bytes and offset
     * 65504 gives 34496. An offset equal to the file length gives an empty array, which the
     * _NET_FILE_UPLOADING case reads as the end of the upload.
     */
    private byte[] split(long offset) {
        byte[] chunk;
        int nextPoint;
        if(offset < 0 || offset > fileData.length) {
            throw new IndexOutOfBoundsException("offset: " + offset + ", fileData.length: " + fileData.length);
        }
        if(fileData.length - offset < FileDWorker.UPLOAD_MAX_BUFFER_SIZE) {
            nextPoint = (int) (fileData.length - offset);
        } else {
            nextPoint = FileDWorker.UPLOAD_MAX_BUFFER_SIZE;
        }
        Log.d(TAG, "split (line 116): fileData.length = " + fileData.length + " size = " + nextPoint);
        // Copies the range into a new heap buffer whose backing array has exactly nextPoint bytes,
        // so it is usable as the chunk itself.
        chunk = Unpooled.copiedBuffer(fileData, (int) offset, nextPoint).array();
        return chunk;
    }

    /**
     * Handles packets that arrived with a nonzero return code, reading the raw buffer rather than
     * a decrypted body.
     */
    private void onError(ChannelHandlerContext ctx, FilePacketBase.FilePackets packet, int errCode, ByteBuf buf) {

        switch (packet) {
            case _NET_FILE_UPLOADING:
                // A 504 on an uploading packet resends the chunk at the server's reported position
                // and keeps the channel open; any other code on this packet falls through to the
                // error path.
                if(errCode == 504) {
                    FileUploadingRes res = FileUploadingRes.makePacket(buf);
                    fileSessionId = res.getFileSessionId();
                    offset = res.getCurrentPos();

                    chunk = split(offset);
                    ctx.writeAndFlush(FileUploadingReq.create(fileSessionId, chunk, randomSecretKey, randomIV));
                    break;
                }
            default:
                // Every other packet or code is reported with an onError intent carrying worker
                // type, room and chat ids, and the channel is closed.
                Log.d(TAG, "onError (line 172): errCode =" +errCode);
                Intent broadcastIntent = new Intent("kr.pelvomex.k_messenger.onError")
                        .putExtra("workerType", workerType)
                        .putExtra("roomId", roomId)
                        .putExtra("chatId", chatId)
                        .setPackage(context.getPackageName());
                context.sendBroadcast(broadcastIntent);
                ctx.close();
                break;

        }
    }
}

/*
 * Downloads an end-to-end encrypted chat file over a Netty channel and writes it to local storage,
 * reporting progress, completion and errors as broadcasts limited to the app's own package. The
 * constructor picks the target path and opens the output stream. channelRegistered skips the
 * transfer when the file on disk already has the expected length. channelRead then runs a fixed
 * handshake: the server's RSA public key triggers sending a fresh session AES key, then an auth
 * request, and the auth result starts a heartbeat and the download-begin request. Each downloading
 * packet is decrypted with the room's key, appended to the file and answered with a request for
 * the next chunk, until the end packet closes the channel and so the stream.
 */
package kr.pelvomex.k_messenger.socket.file.handler;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.util.ReferenceCountUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.concurrent.TimeUnit;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import kr.pelvomex.k_messenger.application.LocalDataManager;
import kr.pelvomex.k_messenger.data.SecretKeyData;
import kr.pelvomex.k_messenger.model.response.File.FileMsg;
import kr.pelvomex.k_messenger.socket.chat.packet.ChatCipherUtil;
import kr.pelvomex.k_messenger.socket.chat.packet.ChatPacketHelper;
import kr.pelvomex.k_messenger.socket.file.FileDWorker;
import kr.pelvomex.k_messenger.socket.file.packet.data.EncFileDownloadBeginReq;
import kr.pelvomex.k_messenger.socket.file.packet.data.EncFileDownloadBeginRes;
import kr.pelvomex.k_messenger.socket.file.packet.data.EncFileDownloadingReq;
import kr.pelvomex.k_messenger.socket.file.packet.data.EncFileThumbnailDownloadBeginReq;
import kr.pelvomex.k_messenger.socket.file.packet.data.FileAesKey;
import kr.pelvomex.k_messenger.socket.file.packet.data.FileAuthReq;
import kr.pelvomex.k_messenger.socket.file.packet.data.FileAuthRes;
import kr.pelvomex.k_messenger.socket.file.packet.data.FileDownloadingRes;
import kr.pelvomex.k_messenger.socket.file.packet.data.FilePacketBase;
import kr.pelvomex.k_messenger.socket.file.packet.helper.PacketHelper;
import kr.pelvomex.k_messenger.util.CommonUtils;

/**
 * Keeps mutable state for a single transfer (keys, stream, begin reply), so each channel needs its
 * own instance.
 */
public class EncFileDownloadHandler extends ChannelInboundHandlerAdapter {

    private static final String TAG = "EncFileDownloadHandler";

    private Context context;

    private String downloadPath;
    /**
     * Null when opening failed in the constructor; closed and reset to null in
     * channelUnregistered.
     */
    private FileOutputStream fos;

    private long chatId;
    private long roomId;
    private FileMsg fileMsg;

    private int workerType;
    /**
     * Byte offset sent with a full-file begin request so a resumed download continues where the
     * local file stops; thumbnails ignore it.
     */
    private long startOffset;

    /**
     * Set once from startOffset when auth succeeds; it is read only by toString, while live
     * progress is computed per chunk.
     */
    private int percentage = 0;

    private int fileType;

    // client 와 key 교환용 key, iv
    private SecretKeySpec tempKey;
    private IvParameterSpec tempIV;
    // key 교환 후 패킷 암호화용 key, iv
    private SecretKeySpec randomSecretKey;
    /**
     * Stays null until the server's public key arrives, and channelRead uses that null to choose
     * the temporary pair for decrypting.
     */
    private IvParameterSpec randomIV;

    /**
     * Filled by the begin reply; every later chunk needs its file session id and total size from
     * here.
     */
    private EncFileDownloadBeginRes encFileDownloadBeginRes;

    /**
     * The room's content key, used only for the file bytes themselves, not for the transport
     * layer.
     */
    private SecretKeyData secretKeyData;

    public EncFileDownloadHandler(Context context, long chatId, long roomId, FileMsg fileMsg, int workerType, long startOffset, int fileType) {
        this.context = context;
        this.chatId = chatId;
        this.roomId = roomId;
        this.fileMsg = fileMsg;
        this.workerType = workerType;
        this.startOffset = startOffset;
        this.fileType = fileType;

        // Prefixing the chat id keeps equal names from different messages apart, and getName()
        // drops any directory part of the name, e.g. chat 42 with "docs/a.pdf" gives
        // "42_CoolchatFile_a.pdf".
        String fileName = chatId + "_CoolchatFile_" + new File(fileMsg.getName()).getName();

        // Images go to the cache folders, split into thumbnail and full size; every other type
        // goes to the file folder under the plain prefixed name.
        if (CommonUtils.isImageFIle(CommonUtils.getFileExtension(fileName))) {
            // 4000: 썸네일 다운로드
            if (workerType == FileDWorker.THUMBNAIL) {
                this.downloadPath = FileDWorker.COOLCHAT_CACHE_THUMBNAIL_PATH + CommonUtils.getFileNameReversedExtension(fileName);
            } else {
                this.downloadPath = FileDWorker.COOLCHAT_CACHE_PATH + CommonUtils.getFileNameReversedExtension(fileName);
            }
        } else {
            this.downloadPath = FileDWorker.COOLCHAT_FILE_PATH + fileName;
        }

        Log.d(TAG, "EncFileDownloadHandler (line 76): " + toString());

        File file = new File(downloadPath);
        try {
            // Full downloads open in append mode so bytes already on disk are kept for resuming;
            // thumbnails truncate and are fetched whole each time.
            fos = new FileOutputStream(file, workerType != FileDWorker.THUMBNAIL);
        } catch (FileNotFoundException e) {
            // The stream stays null here, and channelRegistered turns that into an error
            // broadcast.
            e.printStackTrace();
        }

        // The content key is looked up by the room id as a string.
        secretKeyData = LocalDataManager.getSecretKeyData(String.valueOf(roomId));
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        Log.e(TAG, "exceptionCaught (line 58): " + cause.getMessage());
        // Reports the failure with code 0, meaning a local cause, not a server return code, and
        // closes before passing the exception on.
        onError(ctx, 0);
        super.exceptionCaught(ctx, cause);
    }

    @Override
    public void channelRegistered(ChannelHandlerContext ctx) throws Exception {
        if (fos == null) {
            onError(ctx, 0);
            return;
        }
        // 이미 다 받은 파일인지 length
        if (fos.getChannel().size() == fileMsg.getLength()) {
            Log.e(TAG, "channelRegistered (line 96): This file is already downloaded");
            context.sendBroadcast(
                    new Intent("kr.pelvomex.k_messenger.onDownloadFinish")
                            .putExtra("workerType", workerType)
                            .putExtra("roomId", roomId)
                            .putExtra("chatId", chatId)
                            .putExtra("filePath", downloadPath)
                            .setPackage(context.getPackageName())
            );
            // Closing leads to channelUnregistered, which closes the stream.
            ctx.close();
        } else {
            super.channelRegistered(ctx);
        }
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        try {
            ByteBuf in = (ByteBuf) msg;

            // Service and return codes come from the header before the body is touched.
            int svCode = PacketHelper.getSvcCode(in);
            int errCode = PacketHelper.getRetCode(in);

            FilePacketBase.FilePackets packetType = FilePacketBase.FilePackets.getCode(svCode);

            Log.d(TAG, "channelRead (line 78): svc code = " + svCode + ", err code = " + errCode);

            // A nonzero server code ends the transfer; the finally block still releases the
            // message.
            if (errCode != 0) {
                onError(ctx, errCode);
                return;
            }

            ByteBuf decrypted = null;
            try {
                byte[] encrypt = ChatPacketHelper.getBodyDataToByteArray(in);
                // Until the key exchange, bodies are decrypted with the temporary pair; it is kept
                // in fields because FileAesKey needs it when sending the session key.
                if (randomSecretKey == null) {
                    tempKey = ChatCipherUtil.makeTempKey();
                    tempIV = ChatCipherUtil.makeTempIV();
                    byte[] decrypt = ChatCipherUtil.decrypt_AES256_CBC(tempKey, tempIV, encrypt);
                    decrypted = Unpooled.wrappedBuffer(decrypt);
                } else {
                    byte[] decrypt = ChatCipherUtil.decrypt_AES256_CBC(randomSecretKey, randomIV, encrypt);
                    decrypted = Unpooled.wrappedBuffer(decrypt);
                }
            } catch (ChatPacketHelper.NotEnoughPacketSizeException e) {
                // With error code 1 processing goes on with decrypted still null; any other code
                // drops the packet.
                if (e.getErrCode() != 1) return;
            }

            switch (packetType) {
                case _NET_PUBKEY:
                    Log.d(TAG, "channelRead: _NET_PUBKEY");
                    // Body layout is a 4-byte length followed by that many bytes of UTF-8 hex
                    // text, e.g. length 294 covers bytes 4 to 297.
                    int bodySize = decrypted.getInt(0);
                    byte[] keyStrBuf = new byte[bodySize];
                    decrypted.getBytes(4, keyStrBuf);
                    String keyStr = new String(keyStrBuf, Charset.forName("UTF-8"));

                    // The hex text decodes to an X.509 encoded key, parsed as RSA.
                    RSAPublicKey publicKey = (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(ChatCipherUtil.hexToByteArray(keyStr)));
                    randomSecretKey = ChatCipherUtil.makeRandomKey();
                    randomIV = ChatCipherUtil.makeRandomIV();
                    // The new session key and IV are sent along with the temporary pair; from the
                    // next packet on, channelRead decrypts with the session key.
                    ctx.writeAndFlush(FileAesKey.create(publicKey, randomSecretKey, randomIV, tempKey, tempIV));
                    break;
                case _NET_AUTH:
                    // The auth request is already encrypted with the session key set up in the
                    // previous step.
                    ctx.writeAndFlush(FileAuthReq.create(LocalDataManager.getMemSocketSessionId(), LocalDataManager.getServerNum(), LocalDataManager.getAddress(), randomSecretKey, randomIV));
                    Log.d(TAG, "channelRead (line 113): 인증 요청 socketId = " + LocalDataManager.getMemSocketSessionId() + ", serverNum = " + LocalDataManager.getServerNum() + ", address = " + LocalDataManager.getAddress());
                    break;
                case _NET_HEARTBEAT:
                    Log.d(TAG, "messageReceived (line 415): pong");
                    break;
                case _NET_AUTH_RESULT:
                    Log.d(TAG, "channelRead: _NET_AUTH_RESULT");
                    FileAuthRes fileAuthRes = FileAuthRes.makePacket(decrypted);

                    double intervalTime = fileAuthRes.getHeartBeatTime();

                    // 서버가 알려준 heartbeat 주기의 80% 간격으로 전송
                    intervalTime = intervalTime * 0.8;
                    // Runs on the channel's event loop at 80% of the server period after
                    // truncation to whole seconds, e.g. 30 seconds gives a send every 24 seconds.
                    ctx.executor().scheduleWithFixedDelay(new FileHeartbeatTask(ctx), (int) intervalTime, (int) intervalTime, TimeUnit.SECONDS);

                    Log.d("FileDownloadHandler", "channelRead (line 119): " + String.format("roomId: %d, fileType: %d, startOffset: %d, fileMsg: %s ", roomId, fileType, startOffset, fileMsg.toString()));

                    // Thumbnails are requested whole, with no offset.
                    if (workerType == FileDWorker.THUMBNAIL) {
                        ctx.writeAndFlush(EncFileThumbnailDownloadBeginReq.create((int) roomId, fileMsg.getId(), fileType, randomSecretKey, randomIV));
                    } else {
                        ctx.writeAndFlush(EncFileDownloadBeginReq.create((int) roomId, fileMsg.getId(), startOffset, fileType, randomSecretKey, randomIV));
                        // Integer percentage of the resume point, e.g. offset 2,999 of 10,000
                        // bytes gives 29.
                        percentage = Math.round(startOffset * 100L / fileMsg.getLength());
                    }
                    break;
                case _NET_ENC_FILE_DOWNLOAD_BEGIN:
                case _NET_ENC_THUMBNAIL_DOWNLOAD_BEGIN:
                    // Both begin replies share one layout and one follow-up.
                    encFileDownloadBeginRes = EncFileDownloadBeginRes.makePacket(decrypted);
                    // The server sends data only on request, so this asks for the first chunk and
                    // each chunk asks for the next.
                    ctx.writeAndFlush(EncFileDownloadingReq.create(encFileDownloadBeginRes.getFileSessionId(), randomSecretKey, randomIV));
                    Log.d(TAG, "channelRead (line 226): encFileDownloadBeginRes = " + encFileDownloadBeginRes.toString());
                    break;
                case _NET_ENC_FILE_DOWNLOAD_END:
                    Log.d(TAG, "channelRead (line 141): 암호화 된 파일 다운로드 완료 fileName = " + fileMsg.getName());

                    context.sendBroadcast(
                            new Intent("kr.pelvomex.k_messenger.onDownloadFinish")
                                    .putExtra("roomId", roomId)
                                    .putExtra("chatId", chatId)
                                    .putExtra("workerType", workerType)
                                    .putExtra("filePath", downloadPath)
                                    .setPackage(context.getPackageName())
                    );

                    ctx.close();
                    break;
                case _NET_ENC_FILE_DOWNLOADING:
                    FileDownloadingRes fileDownloadingRes = FileDownloadingRes.makePacket(decrypted);

                    Log.d(TAG, "channelRead (line 147): 복호화 시작");

                    // The transport layer was already removed with the session key; this strips
                    // the content layer with the room key and IV, each chunk separately.
                    byte[] decBinary = ChatCipherUtil.decrypt_AES256_CBC(secretKeyData.getSecretKey(), secretKeyData.getIv(), fileDownloadingRes.getBinary());

                    Log.d(TAG, "channelRead (line 150): 복호화 성공!");

                    fos.write(decBinary);
                    // The next chunk is asked for only after the write returns; a failed write
                    // throws out of channelRead into exceptionCaught.
                    ctx.writeAndFlush(EncFileDownloadingReq.create(encFileDownloadBeginRes.getFileSessionId(), randomSecretKey, randomIV));

                    if (workerType != FileDWorker.THUMBNAIL) {
                        // Progress uses the bytes on disk, earlier resumed bytes included, over
                        // the total size in the begin reply, e.g. 512,000 of 2,048,000 gives 25.
                        int every = Math.round(fos.getChannel().size() * 100L / encFileDownloadBeginRes.getFileTotalSize());

                        context.sendBroadcast(
                                new Intent("kr.pelvomex.k_messenger.onDownloadProgress")
                                        .putExtra("roomId", roomId)
                                        .putExtra("chatId", chatId)
                                        .putExtra("fileSessionId", encFileDownloadBeginRes.getFileSessionId())
                                        .putExtra("percentage", every)
                                        .setPackage(context.getPackageName())
                        );

                        Log.d(TAG, "channelRead (line 248): 암호화 된 파일 다운로드 중.." + every + "%");
                    }
                    break;
                default:
                    break;
            }

            Log.d(TAG, "messageReceived (line 342):                    end");
        } finally {
            // Releases the inbound buffer on every path, including the early returns above.
            ReferenceCountUtil.release(msg);
        }
    }

    @Override
    public void channelUnregistered(ChannelHandlerContext ctx) throws Exception {
        // Setting the field to null after closing lets an error before registration and a later
        // unregister leave it alone.
        super.channelUnregistered(ctx);

        if (fos != null) {
            try {
                fos.close();
                fos = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Unlike the finish broadcast this carries no file path, and the return code only reaches the
     * log.
     */
    private void onError(ChannelHandlerContext ctx, int retCode) {
        context.sendBroadcast(
                new Intent("kr.pelvomex.k_messenger.onError")
                        .putExtra("workerType", workerType)
                        .putExtra("roomId", roomId)
                        .putExtra("chatId", chatId)
                        .setPackage(context.getPackageName())
        );
        Log.e(TAG, "onError (line 261): download error | retCode = " + retCode);
        ctx.close();
    }

    @Override
    public String toString() {
        return "EncFileDownloadHandler{" +
                "downloadPath='" + downloadPath + '\'' +
                ", chatId=" + chatId +
                ", roomId=" + roomId +
                ", fileMsg=" + fileMsg +
                ", workerType=" + workerType +
                ", startOffset=" + startOffset +
                ", percentage=" + percentage +
                ", fileType=" + fileType +
                ", secretKeyData=" + secretKeyData +
                '}';
    }
}

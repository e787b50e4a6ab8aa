/*
 * Downloads one file, or its thumbnail, from a Netty channel into local storage over an encrypted
 * packet exchange. The constructor picks the target path and opens the output stream.
 * channelRegistered skips the transfer when the file on disk already has the expected length.
 * channelRead runs the sequence: exchange an AES key with the server, authenticate, start
 * heartbeats, begin the download, then write each chunk and ask for the next until the end packet.
 * Outcomes go out as broadcasts limited to the app's own package, and channelUnregistered closes
 * the stream.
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
import kr.pelvomex.k_messenger.model.response.File.FileMsg;
import kr.pelvomex.k_messenger.socket.chat.packet.ChatCipherUtil;
import kr.pelvomex.k_messenger.socket.chat.packet.ChatPacketHelper;
import kr.pelvomex.k_messenger.socket.file.FileDWorker;
import kr.pelvomex.k_messenger.socket.file.packet.data.FileAesKey;
import kr.pelvomex.k_messenger.socket.file.packet.data.FileAuthReq;
import kr.pelvomex.k_messenger.socket.file.packet.data.FileAuthRes;
import kr.pelvomex.k_messenger.socket.file.packet.data.FileDownloadBeginReq;
import kr.pelvomex.k_messenger.socket.file.packet.data.FileDownloadBeginRes;
import kr.pelvomex.k_messenger.socket.file.packet.data.FileDownloadingReq;
import kr.pelvomex.k_messenger.socket.file.packet.data.FileDownloadingRes;
import kr.pelvomex.k_messenger.socket.file.packet.data.FilePacketBase;
import kr.pelvomex.k_messenger.socket.file.packet.data.FileThumbnailDownloadBeginReq;
import kr.pelvomex.k_messenger.socket.file.packet.helper.PacketHelper;
import kr.pelvomex.k_messenger.util.CommonUtils;

public class FileDownloadHandler extends ChannelInboundHandlerAdapter {

    private static final String TAG = "FileDownloadHandler";

    private Context context;
    private long roomId;
    private long chatId;
    /**
     * Begin response; its file session id is reused for every chunk request, and its total size
     * drives progress, so it must be set before any downloading packet arrives.
     */
    private FileDownloadBeginRes info;
    private FileDownloadingRes  packetInfo;
    private FileMsg fileMsg;
    private int workerType;
    private long startOffset;
    private int fileType;

    private String downloadPath;
    private FileOutputStream fos;
    private int percentage = 0;

    /**
     * Stays null until the server's public key packet is handled; that null state decides which
     * key decrypts incoming bodies.
     */
    private SecretKeySpec randomSecretKey;
    private IvParameterSpec randomIV;
    /**
     * While no session key exists, a fresh temp key and IV are made for each packet; the latest
     * pair is also passed to FileAesKey.create.
     */
    private IvParameterSpec tempIV;
    private SecretKeySpec tempKey;

    public FileDownloadHandler(Context context, long chatId, long roomId, FileMsg fileMsg, int workerType, long startOffset, int fileType) {
        this.context = context;
        this.chatId = chatId;
        this.roomId = roomId;
        this.fileMsg = fileMsg;
        this.workerType = workerType;
        this.startOffset = startOffset;
        this.fileType = fileType;

        // File.getName keeps only the last path element of the message name, so chatId 7 with name
        // "a/b/photo.jpg" gives "7_CoolchatFile_photo.jpg".
        String downloadFileName = chatId + "_CoolchatFile_" + new File(fileMsg.getName()).getName();

        // Images go to a cache folder, thumbnail or full size, under a name rewritten by
        // getFileNameReversedExtension; other files keep the name in the file folder.
        if (CommonUtils.isImageFIle(CommonUtils.getFileExtension(downloadFileName))) {
            downloadPath = (workerType == FileDWorker.THUMBNAIL)
                    ? FileDWorker.COOLCHAT_CACHE_THUMBNAIL_PATH + CommonUtils.getFileNameReversedExtension(downloadFileName)
                    : FileDWorker.COOLCHAT_CACHE_PATH + CommonUtils.getFileNameReversedExtension(downloadFileName);
        } else {
            downloadPath = FileDWorker.COOLCHAT_FILE_PATH + downloadFileName;
        }

        File file = new File(downloadPath);

        try {
            // Full downloads open in append mode so a resumed transfer continues after the bytes
            // already on disk; thumbnails overwrite. If opening fails, fos stays null and
            // channelRegistered reports the error.
            fos = new FileOutputStream(file, workerType != FileDWorker.THUMBNAIL);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        Log.e(TAG, "exceptionCaught (line 291): "+cause.getMessage());

        // Broadcasts the error and closes the channel before passing the exception down the
        // pipeline.
        onError(ctx, 0);
        super.exceptionCaught(ctx, cause);
    }

    @Override
    public void channelRegistered(ChannelHandlerContext ctx) throws Exception {
        if (fos == null) {
            onError(ctx, 0);
            return;
        }
        // A size equal to the message length counts as already complete. The finish broadcast is
        // sent and the channel closes without passing registration on.
        if (fos.getChannel().size() == (long)(fileMsg.getLength())) {
            Log.e(TAG, "channelRegistered (line 91): This file is already downloaded");
            context.sendBroadcast(new Intent("kr.pelvomex.k_messenger.onDownloadFinish").putExtra("workerType", workerType).putExtra("roomId", roomId).putExtra("chatId", chatId).putExtra("filePath", downloadPath).setPackage(context.getPackageName()));
            ctx.close();

        } else {
            super.channelRegistered(ctx);
        }
    }

    @Override
    public void channelRead(final ChannelHandlerContext ctx, final Object msg) throws Exception {

        Log.d(TAG, "channelRead (line 92): ctx is open = " + ctx.channel().isOpen());

        // Every path out of the try block, early returns included, releases msg in the finally.
        final ByteBuf buf = (ByteBuf)msg;

        Log.d(TAG, "messageReceived (line 259): start");

        try {
            // Service and return codes come from the header, which is read before the body is
            // decrypted.
            final int svcCode = PacketHelper.getSvcCode(buf);
            final int retCode = PacketHelper.getRetCode(buf);

            FilePacketBase.FilePackets cmd = FilePacketBase.FilePackets.getCode(svcCode);

            if (retCode != 0) {
                onError(ctx, retCode);
                return;
            }

            ByteBuf temp = null;

            try {
                byte[] body = ChatPacketHelper.getBodyDataToByteArray(buf);

                // Before a session key is agreed, bodies are decrypted with the temp key and IV;
                // afterwards with the random session key and IV.
                if (randomSecretKey == null) {
                    tempKey = ChatCipherUtil.makeTempKey();
                    tempIV = ChatCipherUtil.makeTempIV();

                    byte[] tempBuf = ChatCipherUtil.decrypt_AES256_CBC(tempKey, tempIV, body);
                    temp = Unpooled.wrappedBuffer(tempBuf);
                } else {
                    byte[] tempBuf = ChatCipherUtil.decrypt_AES256_CBC(randomSecretKey, randomIV, body);
                    temp = Unpooled.wrappedBuffer(tempBuf);
                }

            } catch (ChatPacketHelper.NotEnoughPacketSizeException e) {
                // Error code 1 lets processing go on with temp still null; any other code drops
                // the packet and does nothing else.
                if (e.getErrCode() != 1) {
                    return;
                }
            }

            Object outPacket;

            switch (cmd) {
                case _NET_HEARTBEAT:
                    // heart-beat응답을 받으면 아무 작업 하지 않음
                    Log.d(TAG, "messageReceived (line 415): pong");
                    break;
                case _NET_PUBKEY:

                    Log.d(TAG, "channelRead: _NET_PUBKEY");

                    // Body layout: a 4-byte length at index 0, then that many bytes of UTF-8 hex
                    // text. The text is turned into bytes and read as an X.509 RSA public key.
                    int len = temp.getInt(0);

                    byte[] rsaBytes = new byte[len];
                    temp.getBytes(4, rsaBytes);

                    String publicKeyHex = new String(rsaBytes, Charset.forName("UTF-8"));
                    KeyFactory keyFactory = KeyFactory.getInstance("RSA");
                    RSAPublicKey publicKey = (RSAPublicKey) keyFactory.generatePublic(new X509EncodedKeySpec(ChatCipherUtil.hexToByteArray(publicKeyHex)));

                    // The new random key and IV become the session key for all later packets in
                    // both directions. They are sent wrapped with the server's public key.
                    randomSecretKey = ChatCipherUtil.makeRandomKey();
                    randomIV = ChatCipherUtil.makeRandomIV();

                    outPacket = FileAesKey.create(publicKey, randomSecretKey, randomIV, tempKey, tempIV);
                    ctx.writeAndFlush(outPacket);
                    break;

                case _NET_AUTH:
                    // The auth request carries session values from LocalDataManager and is
                    // encrypted with the session key.
                    outPacket = FileAuthReq.create(LocalDataManager.getMemSocketSessionId(), LocalDataManager.getServerNum(), LocalDataManager.getAddress(), randomSecretKey, randomIV);

                    ctx.writeAndFlush(outPacket);
                    Log.d(TAG, "channelRead (line 110): 인증 요청 serverNum = "+LocalDataManager.getServerNum()+" address = "+LocalDataManager.getAddress());
                    break;

                case _NET_AUTH_RESULT:
                    final FileAuthRes res = FileAuthRes.makePacket(temp);
                    final int heartBeatPeriod = res.getHeartBeatTime();
                    double heartBeatPeriodSec = heartBeatPeriod;
                    // Heartbeats run every 80% of the server's period in seconds, truncated, on
                    // the channel's own executor. For example, a period of 30 gives a 24 s delay
                    // and a 24 s interval.
                    ctx.executor().scheduleWithFixedDelay(new FileHeartbeatTask(ctx), (int)(0.8 * heartBeatPeriodSec), (int)(0.8 * heartBeatPeriodSec), TimeUnit.SECONDS);

                    Log.d(TAG, "channelRead (line 119): "+
                            String.format("roomId: %d, fileType: %d, startOffset: %d, fileMsg: %s ",
                                    roomId, fileType, startOffset, fileMsg.toString()));

                    //다운로드 명령 전송
                    if (workerType == FileDWorker.THUMBNAIL) {
                        outPacket = FileThumbnailDownloadBeginReq.create((int)roomId, fileMsg.getId(), fileType, randomSecretKey, randomIV);

                    } else {
                        outPacket = FileDownloadBeginReq.create((int)roomId, fileMsg.getId(), startOffset, fileType, randomSecretKey, randomIV);

                        // Resume progress from the offset: 500 of 2000 bytes gives 50000 / 2000 =
                        // 25. The division is integer, so Math.round changes nothing.
                        percentage = Math.round(startOffset * 100L / fileMsg.getLength());
                    }

                    ctx.writeAndFlush(outPacket);
                    break;
                case _NET_FILE_DOWNLOAD_BEGIN:
                case _NET_THUMBNAIL_DOWNLOAD_BEGIN:
                    // Both begin responses are handled the same way: keep the info and request the
                    // first chunk with its file session id.
                    info = FileDownloadBeginRes.makePacket(temp);
                    outPacket = FileDownloadingReq.create(info.getFileSessionId(), randomSecretKey, randomIV);
                    ctx.writeAndFlush(outPacket);
                    Log.d(TAG, "channelRead (line 226): info = " + info.toString());
                    break;
                case _NET_FILE_DOWNLOADING:
                    packetInfo = FileDownloadingRes.makePacket(temp);

                    // Each chunk is written, then the next is requested, so only one chunk request
                    // is outstanding at a time.
                    fos.write(packetInfo.getBinary());

                    outPacket = FileDownloadingReq.create(info.getFileSessionId(), randomSecretKey, randomIV);
                    ctx.writeAndFlush(outPacket);

                    if (workerType != FileDWorker.THUMBNAIL) {
                        // Progress uses bytes on disk, which includes resumed bytes because of
                        // append mode, against the total size. For example, 750 of 3000 gives 25.
                        // Thumbnails report no progress.
                        int gagePercentage = Math.round(((long)fos.getChannel().size() * 100) / info.getFileTotalSize());
                        context.sendBroadcast(new Intent("kr.pelvomex.k_messenger.onDownloadProgress").putExtra("roomId", roomId).putExtra("chatId", chatId).putExtra("fileSessionId", info.getFileSessionId()).putExtra("percentage", gagePercentage).setPackage(context.getPackageName()));
                        Log.d(TAG, "channelRead (line 248): 다운로드 중.." + gagePercentage + "%");
                    }

                    break;
                case _NET_FILE_DOWNLOAD_END:
                    Log.d(TAG, "channelRead (line 141): 다운로드 완료");

                    // 다운로드 완료 브로드캐스트 전송
                    context.sendBroadcast(new Intent("kr.pelvomex.k_messenger.onDownloadFinish").putExtra("roomId", roomId).putExtra("chatId", chatId).putExtra("workerType", workerType).putExtra("filePath", downloadPath).setPackage(context.getPackageName()));
                    // Closing leads to channelUnregistered, which closes the output stream.
                    ctx.close();
                    break;
            }

        } finally {
            ReferenceCountUtil.release(msg);
        }

        Log.d(TAG, "messageReceived (line 342):                    end");
    }

    @Override
    public void channelUnregistered(ChannelHandlerContext ctx) throws Exception {
        // fos is set to null after closing, so a second unregister does not close it again.
        super.channelUnregistered(ctx);

        if(fos != null) {
            try {
                fos.close();
                fos = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void onError(ChannelHandlerContext ctx, int retCode) {
        // The error broadcast carries no file path; retCode only goes to the log, and 0 is used
        // for local failures.
        context.sendBroadcast(new Intent("kr.pelvomex.k_messenger.onError").putExtra("workerType", workerType).putExtra("roomId", roomId).putExtra("chatId", chatId).setPackage(context.getPackageName()));
        Log.e(TAG, "onError (line 261): download error | retCode = "+retCode);
        ctx.close();

    }
}

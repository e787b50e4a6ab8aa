/*
 * Runs one file download for a message session as a Netty inbound handler, writing the file
 * through a handshake driven entirely by incoming packets. Each packet body is decrypted with a
 * temporary key until the server's public key arrives, and from then on with a random AES key and
 * IV that the handler generates and sends back wrapped in RSA. After authentication it opens the
 * session and picks the entry whose name matches downloadFileName. It then pulls the file chunk by
 * chunk into a ".download" file, which it renames on completion. Return codes and exceptions go
 * through onError, which deletes the partial file and closes the channel.
 */
package kr.pelvomex.k_messenger.socket.file.handler;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import de.greenrobot.event.EventBus;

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

import kr.pelvomex.k_messenger.R;
import kr.pelvomex.k_messenger.application.LocalDataManager;
import kr.pelvomex.k_messenger.event.DownloadErrorEvent;
import kr.pelvomex.k_messenger.notification.CoolchatNotiManager;
import kr.pelvomex.k_messenger.socket.chat.packet.ChatCipherUtil;
import kr.pelvomex.k_messenger.socket.chat.packet.ChatPacketHelper;
import kr.pelvomex.k_messenger.socket.file.FileDWorker;
import kr.pelvomex.k_messenger.socket.file.packet.data.FileAesKey;
import kr.pelvomex.k_messenger.socket.file.packet.data.FileAuthReq;
import kr.pelvomex.k_messenger.socket.file.packet.data.FileAuthRes;
import kr.pelvomex.k_messenger.socket.file.packet.data.FileMsgDownloadBeginReq;
import kr.pelvomex.k_messenger.socket.file.packet.data.FileMsgDownloadBeginRes;
import kr.pelvomex.k_messenger.socket.file.packet.data.FileMsgDownloadEnd;
import kr.pelvomex.k_messenger.socket.file.packet.data.FileMsgDownloadingReq;
import kr.pelvomex.k_messenger.socket.file.packet.data.FileMsgDownloadingRes;
import kr.pelvomex.k_messenger.socket.file.packet.data.FileMsgSessionOpenReq;
import kr.pelvomex.k_messenger.socket.file.packet.data.FilePacketBase;
import kr.pelvomex.k_messenger.socket.file.packet.helper.PacketHelper;
import kr.pelvomex.k_messenger.util.ChatUtils;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class FileDownloadForMsgHandler extends ChannelInboundHandlerAdapter {

    public static final String TAG = "FileDownForMsgHandler";

    private Context context;
    /**
     * enterKey and msgSessionId are echoed in every request sent after authentication;
     * msgSessionId is also matched against the begin response.
     */
    private int enterKey;
    private int msgSessionId;
    private String downloadFileName;
    private FileOutputStream fos;
    private String downloadFilePath;
    private File     mFile;
    /**
     * Stays zero until a session-open entry matches downloadFileName; the begin response must
     * carry the same id.
     */
    private int downloadFileId;
    private long downloadFileLength;
    private int fileType = FileDWorker.TYPE_MESSAGE;
    /**
     * Copied from the "fs" size in the session-open entry and used only as the denominator of
     * progress notifications.
     */
    private long totalSize;
    /**
     * Running sum of chunk sizes, never reset, so one instance serves a single download.
     */
    private long curSize;
    /**
     * Null until _NET_PUBKEY is handled; its nullness decides which key decrypts incoming bodies.
     */
    private SecretKeySpec randomSecretKey;
    private IvParameterSpec randomIV;
    /**
     * Rebuilt for every packet read before the key exchange, and also passed to FileAesKey.create
     * when the random key is sent.
     */
    private SecretKeySpec tempKey;
    private IvParameterSpec tempIV;

    /**
     * The one return code that onError reports as an error event instead of a failure
     * notification.
     */
    public final static int ERROR_EXPIRED_FILE = 521;

    /**
     * Truncates (append false) any earlier partial file of the same name. If opening fails, the
     * trace is printed and fos stays null.
     */
    public FileDownloadForMsgHandler(Context context, int enterKey, int msgSessionId, String downloadFileName) {
        this.context = context;
        this.enterKey = enterKey;
        this.msgSessionId = msgSessionId;
        this.downloadFileName = downloadFileName;
        this.downloadFilePath = FileDWorker.COOLCHAT_FILE_PATH + downloadFileName;

        // For downloadFileName "a.jpg" data goes to COOLCHAT_FILE_PATH + "a.jpg.download" until
        // the end packet renames it.
        mFile = new File(downloadFilePath + ".download");
        try {
            fos = new FileOutputStream(mFile, false);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void channelRegistered(ChannelHandlerContext ctx) throws Exception {
        super.channelRegistered(ctx);
    }

    @Override
    public void channelUnregistered(ChannelHandlerContext ctx) throws Exception {
        super.channelUnregistered(ctx);

        // Runs after both a normal finish and onError, since both close the channel; nulling fos
        // keeps a repeated call from closing it twice.
        if(fos != null) {
            try {
                fos.close();
                fos = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        // Holds the decrypted body; it stays null when body extraction fails with error code 1,
        // which still falls through to the switch.
        ByteBuf resBuf = null;

        try {
            ByteBuf m = (ByteBuf) msg;
            int svcCode = PacketHelper.getSvcCode(m);
            int retCode = PacketHelper.getRetCode(m);
            FilePacketBase.FilePackets packets = FilePacketBase.FilePackets.getCode(svcCode);

            // Any nonzero return code ends the download before the body is even read.
            if (retCode != 0) {
                onError(ctx, retCode);
                return;
            }

            byte[] data = null;
            try {
                data = ChatPacketHelper.getBodyDataToByteArray(m);

                // Before the AES key exchange the body is encrypted with the temporary key
                if (randomSecretKey == null) {
                    this.tempKey = ChatCipherUtil.makeTempKey();
                    this.tempIV = ChatCipherUtil.makeTempIV();
                    data = ChatCipherUtil.decrypt_AES256_CBC(tempKey, tempIV, data);
                } else {
                    data = ChatCipherUtil.decrypt_AES256_CBC(this.randomSecretKey, this.randomIV, data);
                }

                resBuf = Unpooled.wrappedBuffer(data);
            } catch (ChatPacketHelper.NotEnoughPacketSizeException e) {
                // Other size errors drop the packet silently; the finally block still releases
                // msg.
                if (e.getErrCode() != 1) {
                    return;
                }
            }

            // Packet types not listed here are ignored.
            switch (packets) {
                case _NET_HEARTBEAT:
                    Log.d(TAG, "messageReceived : pong");
                    break;

                case _NET_PUBKEY:
                    Log.d(TAG, "channelRead: _NET_PUBKEY");
                    // The body starts with a 4-byte big-endian length of the hex-encoded key; with
                    // a 300-byte body the length may be 0 to 296.
                    int tmp = resBuf.getInt(0);
                    if (tmp < 0 || tmp > resBuf.capacity() - 4) {
                        onError(ctx, 0);
                        return;
                    }
                    byte[] pubKey = new byte[tmp];
                    resBuf.getBytes(4, pubKey);
                    String keyBuf = new String(pubKey, Charset.forName("UTF-8"));

                    KeyFactory kf = KeyFactory.getInstance("RSA");
                    // The hex text decodes to an X.509 public key encoding, which KeyFactory turns
                    // into an RSA key.
                    X509EncodedKeySpec keySpec = new X509EncodedKeySpec(ChatCipherUtil.hexToByteArray(keyBuf));
                    RSAPublicKey pubKeyDe = (RSAPublicKey) kf.generatePublic(keySpec);
                    // Set before the reply is written, so the next packet from the server is
                    // already decrypted with this key and IV.
                    this.randomSecretKey = ChatCipherUtil.makeRandomKey();
                    this.randomIV = ChatCipherUtil.makeRandomIV();

                    ByteBuf fileAesKey = FileAesKey.create(pubKeyDe, this.randomSecretKey, this.randomIV, this.tempKey, this.tempIV);
                    ctx.writeAndFlush(fileAesKey);
                    break;

                case _NET_AUTH:
                    String socketId = LocalDataManager.getMemSocketSessionId();
                    int svrNum = LocalDataManager.getServerNum();
                    String address = LocalDataManager.getAddress();
                    // Credentials come from LocalDataManager and are encrypted with the session
                    // key.
                    ByteBuf packet = FileAuthReq.create(socketId, svrNum, address, this.randomSecretKey, this.randomIV);
                    ctx.writeAndFlush(packet);
                    Log.d(TAG, "channelRead : 인증 요청 socketId = " + socketId + " serverNum = " + svrNum + " address = " + address);
                    break;

                case _NET_AUTH_RESULT:
                    FileAuthRes response = FileAuthRes.makePacket(resBuf);
                    double heartbeatInval = response.getHeartBeatTime();

                    // Heartbeats run on the channel's executor at 80% of the server interval,
                    // truncated to whole seconds: 30 gives 24.
                    ctx.executor().scheduleWithFixedDelay(
                            new FileHeartbeatTask(ctx),
                            (int) (heartbeatInval * 0.8), (int) (heartbeatInval * 0.8), TimeUnit.SECONDS);

                    Log.d(TAG, "channelRead: _NET_AUTH_RESULT : request file download session open!! " +
                            "enterKey=" + this.enterKey + ", msgSessionId=" + this.msgSessionId + ", fileType=" + fileType);
                    ctx.writeAndFlush(FileMsgSessionOpenReq.create(this.enterKey, this.msgSessionId, fileType,
                            this.randomSecretKey, this.randomIV));
                    break;

                case _NET_MSG_FILE_SESSION_OPEN:
                    // The user data is compressed JSON whose "fileInfos" array lists entries with
                    // fid, fs, fn and fdn.
                    byte[] bytes = ChatPacketHelper.getUserDataToByteArray_noEndNull(resBuf);
                    String jsonStr = new String(ChatUtils.decompressByteString(bytes));
                    Log.d(TAG, "channelRead: _NET_MSG_FILE_SESSION_OPEN:  " + jsonStr);
                    JSONObject jsonObject = new JSONObject(jsonStr);
                    JSONArray fileInfos = jsonObject.getJSONArray("fileInfos");

                    for (int i = 0; i < fileInfos.length(); i++) {
                        JSONObject fileInfo = fileInfos.getJSONObject(i);
                        int fileId = fileInfo.getInt("fid");
                        long fileSize = fileInfo.getLong("fs");
                        String fn = fileInfo.getString("fn");
                        // A missing key in any entry throws JSONException, which Netty routes to
                        // exceptionCaught and so to onError.
                        fileInfo.getString("fdn");
                        Log.d(TAG, "channelRead: _NET_MSG_FILE_SESSION_OPEN. downloadFileName=" + downloadFileName +
                                ", fn=" + fn);
                        // Only the first entry with the same name starts the download; with no
                        // match nothing is sent.
                        if (fn.equals(downloadFileName)) {
                            this.downloadFileId = fileId;
                            this.downloadFileLength = fileSize;
                            this.totalSize = this.downloadFileLength;
                            ctx.writeAndFlush(FileMsgDownloadBeginReq.create(this.enterKey, this.msgSessionId,
                                    fileId, this.fileType, this.randomSecretKey, this.randomIV));
                            break;
                        }
                    }

                    break;

                case _NET_MSG_FILE_DOWNLOAD_BEGIN:
                    Log.d(TAG, "channelRead: _NET_MSG_FILE_DOWNLOAD_BEGIN");
                    FileMsgDownloadBeginRes res = FileMsgDownloadBeginRes.makePacket(resBuf);
                    // Replies for another session or file are ignored.
                    if (this.msgSessionId == res.getMsgSessionId() &&
                            this.downloadFileId == res.getFileId()) {
                        ctx.writeAndFlush(FileMsgDownloadingReq.create(this.enterKey,
                                this.msgSessionId, this.downloadFileId, this.randomSecretKey, this.randomIV));
                        CoolchatNotiManager.getInstance().notifyFileDownloadStart(this.context, downloadFileName);
                    }
                    break;

                // Pull model: each received chunk triggers the next request until the server sends
                // the end packet.
                case _NET_MSG_FILE_DOWNLOADING:
                    FileMsgDownloadingRes resFile = FileMsgDownloadingRes.makePacket(resBuf);
                    // With totalSize 1000 and chunks of 400, 400 and 200, progress reads 400/1000,
                    // 800/1000, then 1000/1000.
                    curSize += resFile.getDataSize();

                    fos.write(resFile.getFileData());

                    ctx.writeAndFlush(FileMsgDownloadingReq.create(this.enterKey,
                            this.msgSessionId, this.downloadFileId, this.randomSecretKey, this.randomIV));
                    CoolchatNotiManager.getInstance().notifyFileDownloadProgress(this.context,
                            downloadFileName, curSize, totalSize);
                    break;

                // The server has no chunk ready, so the handler waits 2.5 seconds and asks again
                // with the same parameters.
                case _NET_MSG_FILE_DOWNLOADING_PENDING:
                    Log.d(TAG, "channelRead: _NET_MSG_FILE_DOWNLOADING_PENDING");
                    try {
                        Thread.sleep(2500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    ctx.writeAndFlush(FileMsgDownloadingReq.create(this.enterKey, this.msgSessionId,
                            this.downloadFileId, this.randomSecretKey, this.randomIV));
                    break;

                case _NET_MSG_FILE_DOWNLOAD_END:
                    Log.d(TAG, "channelRead: _NET_MSG_FILE_DOWNLOAD_END!!!!!");
                    FileMsgDownloadEnd.makePacket(resBuf);

                    fos.flush();
                    // Strips only a trailing ".download": ".../a.jpg.download" becomes
                    // ".../a.jpg".
                    mFile.renameTo(new File(StringUtils.removeEnd(mFile.getPath(), ".download")));

                    CoolchatNotiManager.getInstance().notifyFileDownloadFinish(this.context, this.downloadFileName);
                    // setPackage limits the finish broadcast to this app; the file name lets
                    // receivers tell downloads apart.
                    context.sendBroadcast(new Intent("kr.pelvomex.k_messenger.onDownloadForMsgFinish")
                            .putExtra("fileName", this.downloadFileName)
                            .setPackage(context.getPackageName()));
                    // Closing unregisters the channel, and channelUnregistered then closes fos.
                    ctx.close();
                    break;
            }
        } finally {
            // Runs on every path, early returns included; resBuf wraps a plain byte array and
            // needs no release.
            ReferenceCountUtil.release(msg);
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        // Every pipeline exception is reported as the generic code 0, then passed on to the next
        // handler.
        Log.d(TAG, "exceptionCaught: " + cause.getMessage());
        onError(ctx, 0);
        super.exceptionCaught(ctx, cause);
    }

    private void onError(ChannelHandlerContext ctx, int retCode) {
        Log.d(TAG, "onError: retCode: " + retCode);
        if(mFile != null) {
            // mFile always points at the ".download" path, so only the partial file is removed.
            mFile.delete();
        }
        ctx.close();

        // 521 sends an error intent carrying the code and posts a DownloadErrorEvent; any other
        // code, 0 included, shows a failure notification and sends a canceled intent.
        if(retCode == ERROR_EXPIRED_FILE) {
            context.sendBroadcast(new Intent("kr.pelvomex.k_messenger.onDownloadForMsgError")
                    .putExtra("fileName", this.downloadFileName)
                    .putExtra("errCode", retCode)
                    .setPackage(context.getPackageName()));
            EventBus.getDefault().post(new DownloadErrorEvent(retCode, context.getString(R.string.file_err_session)));
        } else {
            CoolchatNotiManager.getInstance().notifyFileDownloadFail(this.context,
                    downloadFileName, context.getString(R.string.file_download_fail));
            context.sendBroadcast(new Intent("kr.pelvomex.k_messenger.onDownloadForMsgCanceled")
                    .putExtra("fileName", this.downloadFileName)
                    .setPackage(context.getPackageName()));
        }
    }

    /**
     * Field names mirror the JSON keys of each "fileInfos" entry; channelRead reads those keys
     * from the JSON directly.
     */
    public static class FileInfo {
        public int fid;
        public long fs;
        public String fn;
        public String fdn;
    }
}

/*
 * Uploads one local file, plus a cached thumbnail when the file is an image, to a file server over
 * a Netty channel, driven entirely by the server's replies. The constructor reads the file and
 * thumbnail fully into memory. channelRead then works as a state machine keyed by each packet's
 * service code: it exchanges an RSA-wrapped random AES session key, authenticates, creates or
 * reuses a server file session, then sends chunks encrypted with the room key and wrapped with the
 * session key, resuming each time from the position the server reports. An empty chunk ends the
 * file loop; the thumbnail follows the same loop, and completion or any error is broadcast to the
 * app before the channel is closed.
 */
package kr.pelvomex.k_messenger.socket.file.handler;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;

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

import kr.pelvomex.k_messenger.application.CoolchatDef;
import kr.pelvomex.k_messenger.application.LocalDataManager;
import kr.pelvomex.k_messenger.data.SecretKeyData;
import kr.pelvomex.k_messenger.model.response.File.FileMsg;
import kr.pelvomex.k_messenger.socket.chat.packet.ChatCipherUtil;
import kr.pelvomex.k_messenger.socket.chat.packet.ChatPacketHelper;
import kr.pelvomex.k_messenger.socket.file.FileDWorker;
import kr.pelvomex.k_messenger.socket.file.packet.data.EncFileSessionCreateReq;
import kr.pelvomex.k_messenger.socket.file.packet.data.EncFileUploadBeginReq;
import kr.pelvomex.k_messenger.socket.file.packet.data.EncFileUploadBeginRes;
import kr.pelvomex.k_messenger.socket.file.packet.data.EncFileUploadEndReq;
import kr.pelvomex.k_messenger.socket.file.packet.data.EncFileUploadingReq;
import kr.pelvomex.k_messenger.socket.file.packet.data.EncFileUploadingRes;
import kr.pelvomex.k_messenger.socket.file.packet.data.EncThumbUploadBeginReq;
import kr.pelvomex.k_messenger.socket.file.packet.data.EncThumbUploadEndReq;
import kr.pelvomex.k_messenger.socket.file.packet.data.EncThumbUploadingReq;
import kr.pelvomex.k_messenger.socket.file.packet.data.FileAesKey;
import kr.pelvomex.k_messenger.socket.file.packet.data.FileAuthReq;
import kr.pelvomex.k_messenger.socket.file.packet.data.FileAuthRes;
import kr.pelvomex.k_messenger.socket.file.packet.data.FilePacketBase;
import kr.pelvomex.k_messenger.socket.file.packet.data.FileSessionCreateRes;
import kr.pelvomex.k_messenger.socket.file.packet.helper.PacketHelper;
import kr.pelvomex.k_messenger.util.CommonUtils;

/**
 * 암호화된 파일(이미지인 경우 썸네일 포함)을 파일 서버로 업로드하는 핸들러
 */
public class EncFileUploadHandler extends ChannelInboundHandlerAdapter {
    /**
     * Room key and IV looked up by room id; they encrypt the file content and file name, separate
     * from the transport keys below. Can be null when the room has no stored key.
     */
    private final SecretKeyData secretKeyData;
    /**
     * Temporary key and IV used to decrypt packets before the session key exists; kept in fields
     * because the key-exchange request is built with them.
     */
    private SecretKeySpec tempKey;
    private IvParameterSpec tempIV;
    /**
     * Session key and IV created when the server public key arrives; once set, every later packet
     * is decrypted with them and every request is built with them.
     */
    private SecretKeySpec randomSecretKey;
    private IvParameterSpec randomIV;
    private final Context context;
    private final long chatId;
    private final long roomId;
    private final Uri uri;
    private final FileMsg fileMsg;
    private final int workerType;
    private final int fileType;

    /**
     * Server-side session id, taken from session creation, from the existing message on reupload,
     * or refreshed from each uploading response.
     */
    private int fileSessionId;
    /**
     * Whole file and thumbnail bytes held in memory; thumbData stays null when no cached thumbnail
     * exists, and fileData stays null if reading the file fails.
     */
    private byte[] fileData;
    private byte[] thumbData;
    /**
     * Progress threshold used to limit how often progress broadcasts are sent.
     */
    private int percentage;
    private String serverAddress = null;

    /**
     * Server-reported position of the next byte to send, shared by the file loop and the thumbnail
     * loop.
     */
    private long offset;

    /**
     * Stores the upload parameters, looks up the room key by the room id as a string, and reads
     * the file synchronously on the calling thread before the channel is used.
     */
    public EncFileUploadHandler(Context context, long chatId, long roomId, Uri uri, FileMsg fileMsg, int workerType, int fileType) {
        this.context = context;
        this.chatId = chatId;
        this.roomId = roomId;
        this.uri = uri;
        this.fileMsg = fileMsg;
        this.workerType = workerType;
        this.fileType = fileType;

        secretKeyData = LocalDataManager.getSecretKeyData(String.valueOf(roomId));

        initFileData();

        toString();
    }

    /**
     * Reports the failure with an error broadcast carrying room and chat ids, closes the channel,
     * then passes the exception on to the default handling.
     */
    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        Log.d("EncFileUploadHandler", "exceptionCaught (line 61): " + cause.getMessage());
        context.sendBroadcast(new Intent("kr.pelvomex.k_messenger.onError").putExtra("roomId", roomId).putExtra("chatId", chatId).putExtra("chatId", chatId).setPackage(context.getPackageName()));
        ctx.close();
        super.exceptionCaught(ctx, cause);
    }

    @Override
    public String toString() {
        return "EncFileUploadHandler{" +
                "chatId=" + chatId +
                ", roomId=" + roomId +
                ", uri=" + uri +
                ", fileMsg=" + fileMsg +
                ", workerType=" + workerType +
                ", fileType=" + fileType +
                ", secretKeyData=" + secretKeyData +
                '}';
    }

    /**
     * Resolves the media Uri to a filesystem path and reads the file into a buffer sized from its
     * length. For image names, the thumbnail is looked up in the image loader's disk cache, keyed
     * by the file name. Read failures are only printed, leaving the data fields null; channelRead
     * then reports an error once authentication succeeds.
     */
    private void initFileData() {
        FileInputStream fis = null;
        try {
            File file = new File(CommonUtils.getFilePathByMediaUri(context, uri));
            fis = new FileInputStream(file.getPath());
            fileData = new byte[(int) file.length()];
            fis.read(fileData);

                // 파일이 이미지 파일이면, 썸네일 파일 데이터를 가져옴
            File thumbFile = null;
            if (CommonUtils.getFileType(fileMsg.getName()) == CoolchatDef.FILE_TYPE.IMAGE) {
                thumbFile = DiskCacheUtils.findInCache(fileMsg.getName(), ImageLoader.getInstance().getDiskCache());
            }
            if (thumbFile != null) {
                // The first stream is closed before the variable is reused for the thumbnail
                // stream.
                fis.close();
                fis = new FileInputStream(thumbFile.getPath());
                thumbData = new byte[(int) thumbFile.length()];
                fis.read(thumbData);
            }

            fis.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closes whichever stream is still open when an exception skipped the normal close.
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Each inbound buffer carries a service code and a return code in its header. A nonzero return
     * code ends the upload through onError; otherwise the body is decrypted and dispatched by
     * service code. The incoming message is released in the finally block on every path, including
     * early returns.
     */
    @Override
    public void channelRead(ChannelHandlerContext ctx, Object o) throws Exception {
        final String TAG = "EncFileUploadHandler";

        ByteBuf byteBuf = (ByteBuf) o;

        try {
            int svcCode = PacketHelper.getSvcCode(byteBuf);
            int errCode = PacketHelper.getRetCode(byteBuf);

            FilePacketBase.FilePackets code = FilePacketBase.FilePackets.getCode(svcCode);

            Log.d(TAG, "messageReceived (line 328): svc code = " + svcCode + ", err code = " + errCode);

            if (errCode != 0) {
                onError(ctx, code, errCode, byteBuf);
                return;
            }

            ByteBuf decByte = null;
            try {
                byte[] b;
                b = ChatPacketHelper.getBodyDataToByteArray(byteBuf);
                // 키 교환 전에는 임시 키로, 이후에는 교환한 세션 키로 복호화
                if (randomSecretKey == null) {
                    // Before the key exchange the temporary key and IV are rebuilt for each packet
                    // and kept for use in the session-key request.
                    tempKey = ChatCipherUtil.makeTempKey();
                    tempIV = ChatCipherUtil.makeTempIV();
                    decByte = Unpooled.wrappedBuffer(ChatCipherUtil.decrypt_AES256_CBC(tempKey, tempIV, b));
                } else {
                    decByte = Unpooled.wrappedBuffer(ChatCipherUtil.decrypt_AES256_CBC(randomSecretKey, randomIV, b));
                }

            } catch (ChatPacketHelper.NotEnoughPacketSizeException e) {
                // A too-short body with error code 1 still falls through to dispatch with decByte
                // left null, which suits packets that carry no body; any other error code drops
                // the packet.
                if (e.getErrCode() != 1) {
                    return;
                }
            }

            switch (code) {
                case _NET_HEARTBEAT:
                    Log.d("EncFileUploadHandler", "channelRead (line 110): pong");
                    break;

                case _NET_PUBKEY:
                    Log.d(TAG, "channelRead: _NET_PUBKEY");

                    // Decrypted body layout: a 4-byte big-endian length, then that many bytes of
                    // UTF-8 hex text. For example, a length of 588 is followed by 588 hex
                    // characters, which decode to 294 bytes of X.509 key data.
                    int msgLen = decByte.getInt(0);

                    byte[] namePubBytes = new byte[msgLen];
                    decByte.getBytes(4, namePubBytes);

                    String key = new String(namePubBytes, Charset.forName("UTF-8"));

                    KeyFactory keyFactory = null;

                    keyFactory = KeyFactory.getInstance("RSA");
                    X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(ChatCipherUtil.hexToByteArray(key));
                    RSAPublicKey publicKey = (RSAPublicKey) keyFactory.generatePublic(x509KeySpec);

                    // 새 세션 키를 만들어 서버 공개키로 전달
                    randomSecretKey = ChatCipherUtil.makeRandomKey();
                    randomIV = ChatCipherUtil.makeRandomIV();

                    // Sends the new session key and IV wrapped for the server's RSA public key,
                    // together with the temporary key and IV.
                    ctx.writeAndFlush(FileAesKey.create(publicKey, randomSecretKey, randomIV, tempKey, tempIV));
                    break;

                case _NET_AUTH:
                    Log.d("EncFileUploadHandler", "channelRead (line 137): 인증 요청"
                            + " serverNum = " + LocalDataManager.getServerNum()
                            + " address = " + LocalDataManager.getAddress());
                    // Authenticates with the locally stored socket session id, server number and
                    // address; from here on requests are built with the session key.
                    ctx.writeAndFlush(FileAuthReq.create(LocalDataManager.getMemSocketSessionId(), LocalDataManager.getServerNum(), LocalDataManager.getAddress(), randomSecretKey, randomIV));
                    break;

                case _NET_AUTH_RESULT:
                    // Stops before scheduling heartbeats when the file could not be read.
                    if (fileData == null) {
                        onError(ctx, code, errCode, byteBuf);
                        return;
                    }
                    FileAuthRes res = FileAuthRes.makePacket(decByte);
                    // The heartbeat interval comes from the auth response, in seconds, and the
                    // task runs at 80% of it with int truncation: 30 gives 24 seconds, 10 gives 8.
                    int heartbeatInterval = res.getHeartBeatTime();

                    // 하트비트 스케줄러 등록
                    ctx.executor().scheduleWithFixedDelay(new FileHeartbeatTask(ctx), (int) (heartbeatInterval * 0.8), (int) (heartbeatInterval * 0.8), TimeUnit.SECONDS);

                    Log.d(TAG, "channelRead (line 135): 업로드 할 FilMsg 정보 : " + fileMsg.toString());

                    // A new upload asks for a session with the room id, file length and file name,
                    // the name encrypted with the room key and Base64-encoded without line breaks.
                    // A reupload skips creation and resumes the existing message's session id and
                    // host.
                    if (workerType != FileDWorker.REUPLOAD) { // 새로운 파일 세션 생성 요청
                        if (secretKeyData != null) {
                            serverAddress = res.getServerAddress();
                            ctx.writeAndFlush(EncFileSessionCreateReq.create((int) roomId, fileMsg.getLength(), Base64.encode(ChatCipherUtil.encrypt_AES256_CBC(secretKeyData.getSecretKey(), secretKeyData.getIv(), fileMsg.getName().getBytes()), Base64.NO_WRAP), fileType, randomSecretKey, randomIV));
                        } else {
                            Log.e("EncFileUploadHandler", "channelRead (line 155): 해당 방의 SecretKey 가 없음");
                            ctx.close();
                        }
                    } else {
                        fileSessionId = fileMsg.getId(); // 기존 파일 메세지의 아이디 사용
                        serverAddress = fileMsg.getHost();

                        // The boolean is false for the reused session here and true after a fresh
                        // session creation.
                        ctx.writeAndFlush(EncFileUploadBeginReq.create((int) roomId, fileSessionId, false, fileType, randomSecretKey, randomIV));
                    }
                    break;

                case _NET_FILE_SESSION_CREATE:
                    FileSessionCreateRes fileSessionCreateRes = FileSessionCreateRes.makePacket(decByte);

                    fileSessionId = fileSessionCreateRes.getFileSessionId(); // 파일 아이디 저장
                    ctx.writeAndFlush(EncFileUploadBeginReq.create((int) roomId, fileSessionCreateRes.getFileSessionId(), true, fileType, randomSecretKey, randomIV));
                    break;

                case _NET_ENC_FILE_UPLOAD_BEGIN:
                    EncFileUploadBeginRes fileUploadBeginRes = EncFileUploadBeginRes.makePacket(decByte);

                    // The server supplies the start position, so a resumed upload continues where
                    // the server stopped; the first chunk is cut from there.
                    byte[] temp = split(fileUploadBeginRes.getStartFilePosition(), fileData);
                    if(secretKeyData == null) {
                        Log.e(TAG, "channelRead (line 136): 해당 방의 SecretKey 가 없음");
                        ctx.close();
                    } else {
                        Log.d(TAG, "channelRead (line 163): _NET_ENC_FILE_UPLOAD_BEGIN starPos = " + fileUploadBeginRes.getStartFilePosition());
                        // For example, a start of 500,000 bytes in a 2,000,000-byte file gives 25;
                        // an empty file counts as 100. Integer division runs before Math.round.
                        percentage = fileData.length > 0 ? (int) Math.round((fileUploadBeginRes.getStartFilePosition() * 100L) / fileData.length) : 100;
                        // Both the plain and encrypted chunk lengths are sent, since CBC padding
                        // can make the ciphertext longer than the plain chunk.
                        byte[] encBytes = ChatCipherUtil.encrypt_AES256_CBC(secretKeyData.getSecretKey(), secretKeyData.getIv(), temp);

                        ctx.writeAndFlush(EncFileUploadingReq.create(fileSessionId, temp.length, encBytes.length, encBytes, randomSecretKey, randomIV));
                    }

                    break;

                case _NET_ENC_FILE_UPLOADING:
                    EncFileUploadingRes fileUploadingRes = EncFileUploadingRes.makePacket(decByte);
                    fileSessionId = fileUploadingRes.getFileSessionId();
                    offset = fileUploadingRes.getCurPosition();

                    Log.d(TAG, "channelRead (line 149): offset = " + offset);

                    // Each response reports how far the server has stored, and the next chunk is
                    // cut from that offset. When the offset reaches the file length, split returns
                    // an empty array and the end request is sent instead of another chunk.
                    byte[] b = split(offset, fileData);
                    byte[] enc = ChatCipherUtil.encrypt_AES256_CBC(secretKeyData.getSecretKey(), secretKeyData.getIv(), b);

                    if (b.length == 0) {
                        ctx.writeAndFlush(EncFileUploadEndReq.create(fileSessionId, randomSecretKey, randomIV));
                    } else {
                        ctx.writeAndFlush(EncFileUploadingReq.create(fileSessionId, b.length, enc.length, enc, randomSecretKey, randomIV));
                    }

                    // Progress is broadcast only when the computed value p exceeds the stored
                    // threshold, and the threshold then rises by only 10. For example, with
                    // threshold 0 and p 5, the broadcast carries 5 and the threshold becomes 10; a
                    // later p of 8 sends nothing.
                    int p = fileData.length > 0 ? (int) Math.round((offset * 100) / fileData.length) : 100;
                    if (percentage < p) {
                        percentage += 10;
                        context.sendBroadcast(new Intent("kr.pelvomex.k_messenger.onUploadProgress").putExtra("roomId", roomId).
                                putExtra("chatId", chatId).putExtra("serverAddress", serverAddress).putExtra("fileSessionId", fileSessionId).
                                putExtra("percentage", p).setPackage(context.getPackageName()));

                        Log.d(TAG, "channelRead (line 126): 암호화 된 파일 업로드 중..." + p + "%" + "파일명 = " + fileMsg.getName());
                    }
                    break;

                case _NET_ENC_FILE_UPLOAD_END:

                    Log.d(TAG, "channelRead (line 95): 업로드 성공 - !! ");

                    // A thumbnail is uploaded only for image names within the size limit whose
                    // cached thumbnail was read; otherwise the upload is finished here with a
                    // finish broadcast and a close.
                    if (CommonUtils.getFileType(fileMsg.getName()) == CoolchatDef.FILE_TYPE.IMAGE && fileMsg.getLength() <= CoolchatDef.IMAGE_MAX_SIZE && thumbData != null) {
                        Log.d(TAG, "channelRead (line 174): 암호화된 썸네일 업로드 시작");
                        ctx.writeAndFlush(EncThumbUploadBeginReq.create((int) roomId, fileSessionId, thumbData.length, randomSecretKey, randomIV));
                    } else {
                        Log.d(TAG, "channelRead (line 191): 암호화 된 파일 전송 완료");
                        context.sendBroadcast(new Intent("kr.pelvomex.k_messenger.onUploadFinish").
                                putExtra("roomId", roomId).putExtra("chatId", chatId).putExtra("fileSessionId", fileSessionId).
                                putExtra("room_type", 2).setPackage(context.getPackageName()));
                        ctx.close();
                    }

                    break;

                case _NET_ENC_THUMB_UPLOAD_BEGIN:
                    Log.d(TAG, "channelRead (line 193): 암호화 된 썸네일 업로드 중...");
                    // The thumbnail always starts at offset 0; this begin response is not parsed
                    // for a start position.
                    byte[] tmb = split(0, thumbData);
                    byte[] encTmb = ChatCipherUtil.encrypt_AES256_CBC(secretKeyData.getSecretKey(), secretKeyData.getIv(), tmb);
                    ctx.writeAndFlush(EncThumbUploadingReq.create(fileSessionId, tmb.length, encTmb.length, encTmb, randomSecretKey, randomIV));
                    break;

                case _NET_ENC_THUMB_UPLOADING:
                    EncFileUploadingRes uploadingRes = EncFileUploadingRes.makePacket(decByte);
                    fileSessionId = uploadingRes.getFileSessionId();
                    offset = uploadingRes.getCurPosition();

                    Log.d(TAG, "channelRead (line 149): offset = " + offset);

                    // The local array shadows the field, so the field is reached through this.
                    byte[] thumbData = split(offset, this.thumbData);
                    byte[] thumbEnc = ChatCipherUtil.encrypt_AES256_CBC(secretKeyData.getSecretKey(), secretKeyData.getIv(), thumbData);

                    // An empty chunk means the whole thumbnail has been sent, so the end request
                    // replaces another chunk.
                    if (thumbData.length == 0) {
                        ctx.writeAndFlush(EncThumbUploadEndReq.create(fileSessionId, randomSecretKey, randomIV));
                    } else {
                        ctx.writeAndFlush(EncThumbUploadingReq.create(fileSessionId, thumbData.length, thumbEnc.length, thumbEnc, randomSecretKey, randomIV));
                    }
                    break;

                case _NET_ENC_THUMB_UPLOAD_END:
                    Log.d(TAG, "channelRead (line 194): 암호화 된 썸네일 업로드 완료");
                    // Sends the same finish broadcast as the file-only path, then closes the
                    // channel, which ends this handler's work.
                    context.sendBroadcast(new Intent("kr.pelvomex.k_messenger.onUploadFinish").
                            putExtra("roomId", roomId).putExtra("chatId", chatId).putExtra("fileSessionId", fileSessionId).
                            putExtra("room_type", 2).setPackage(context.getPackageName()));
                    ctx.close();
                    break;
            }
        } finally {
            ReferenceCountUtil.release(o);
        }
    }

    @Override
    public void channelUnregistered(ChannelHandlerContext ctx) throws Exception {
        super.channelUnregistered(ctx);
    }

    /**
     * Copies at most the maximum upload buffer size from the offset: size is the smaller of the
     * remaining bytes and that maximum. For example, with a length of 10,000 and an offset of
     * 8,000, 2,000 bytes are copied if that is under the maximum; an offset equal to the length
     * gives an empty array, which ends the upload loops. The copied heap buffer's array is exactly
     * the chunk.
     */
    private byte[] split(long offset, byte[] filedata) {
        int size;
        if(filedata.length - offset < FileDWorker.UPLOAD_ENCRYPTED_MAX_BUFFER_SIZE){
            size = (int) (filedata.length - offset);
        } else{
            size = FileDWorker.UPLOAD_ENCRYPTED_MAX_BUFFER_SIZE;
        }
        Log.d("EncFileUploadHandler", "split (line 116): fileData.length = " + filedata.length + " size = " + size);
        return Unpooled.copiedBuffer(filedata, (int) offset, size).array();
    }

    /**
     * Every error code takes the default branch: an error broadcast carrying the worker type, room
     * and chat ids, then the channel is closed. The caller's finally block releases the buffer.
     */
    private void onError(ChannelHandlerContext ctx, FilePacketBase.FilePackets filePackets, int errCode, ByteBuf byteBuf) {
        Log.d("EncFileUploadHandler", "onError (line 172): errCode =" + errCode);

        switch (errCode) {

            default:
                context.sendBroadcast(new Intent("kr.pelvomex.k_messenger.onError").
                        putExtra("workerType", workerType).putExtra("roomId", roomId).putExtra("chatId", chatId).setPackage(context.getPackageName()));
                break;
        }
        ctx.close();
    }
}

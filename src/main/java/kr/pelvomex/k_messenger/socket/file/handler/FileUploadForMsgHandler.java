/*
 * Uploads one or more local files as a chat message over an encrypted Netty channel, acting as the
 * inbound handler that drives a server-led exchange. The constructor reads every file whole into
 * FileInfo records, and channelRead answers each server packet by its service code: key exchange,
 * authentication, session creation, then per file a begin, chunked uploading and an end, each
 * reply triggering the next request. Packet bodies are decrypted with a temporary key until the
 * server's public key arrives; after that a random AES key and IV, sent to the server, are used
 * for all later traffic. curUploadIdx, the offsets in fileInfos and the progress counters carry
 * state between packets, and progress and completion are posted on the default EventBus.
 */
package kr.pelvomex.k_messenger.socket.file.handler;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import de.greenrobot.event.EventBus;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.util.ReferenceCountUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import kr.pelvomex.k_messenger.application.LocalDataManager;
import kr.pelvomex.k_messenger.event.File.FileMsgUploadEndEvent;
import kr.pelvomex.k_messenger.event.File.FileMsgUploadingEvent;
import kr.pelvomex.k_messenger.model.response.File.FileMsg;
import kr.pelvomex.k_messenger.socket.chat.packet.ChatCipherUtil;
import kr.pelvomex.k_messenger.socket.chat.packet.ChatPacketHelper;
import kr.pelvomex.k_messenger.socket.file.FileDWorker;
import kr.pelvomex.k_messenger.socket.file.packet.data.FileAesKey;
import kr.pelvomex.k_messenger.socket.file.packet.data.FileAuthReq;
import kr.pelvomex.k_messenger.socket.file.packet.data.FileAuthRes;
import kr.pelvomex.k_messenger.socket.file.packet.data.FileMsgSessionCreateReq;
import kr.pelvomex.k_messenger.socket.file.packet.data.FileMsgUploadBeginReq;
import kr.pelvomex.k_messenger.socket.file.packet.data.FileMsgUploadEndReq;
import kr.pelvomex.k_messenger.socket.file.packet.data.FileMsgUploadEndRes;
import kr.pelvomex.k_messenger.socket.file.packet.data.FileMsgUploadingReq;
import kr.pelvomex.k_messenger.socket.file.packet.data.FileMsgUploadingRes;
import kr.pelvomex.k_messenger.socket.file.packet.data.FilePacketBase;
import kr.pelvomex.k_messenger.socket.file.packet.helper.PacketHelper;
import kr.pelvomex.k_messenger.util.ChatUtils;
import kr.pelvomex.k_messenger.util.CommonUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileUploadForMsgHandler extends ChannelInboundHandlerAdapter {

    public static final String TAG = FileUploadForMsgHandler.class.getSimpleName();

    private int workerType;

    /**
     * 현재 업로드 중인 파일의 fileInfos 인덱스
     */
    private int curUploadIdx;
    /**
     * Last percentage posted by uploadProgress; it stays within 0..100 while curUploadedSize does
     * not pass filesTotalSize.
     */
    private int percentage = 0;
    private int uploadSessionId;
    /**
     * Running sum of the chunk lengths handed to uploadProgress, counted when a chunk is sent
     * rather than when the server acknowledges it.
     */
    private long curUploadedSize;
    /**
     * Sum of every FileInfo.fs, filled only by fileInfosForCreatingSession, so that call must
     * happen before the first uploadProgress.
     */
    private long filesTotalSize;

    private Context context;
    private int enterKey;
    private FileMsg fileMsg;
    /**
     * Captured at construction, sent in the session-create request and compared with the reply's
     * uuid so that only this request's session is accepted.
     */
    private String uuid;

    /**
     * Set from the auth result and handed to FileMsgUploadEndEvent once the last file ends.
     */
    private String serverAddress = null;

    /**
     * Null until _NET_PUBKEY is handled; that null check decides which key decrypts incoming
     * bodies.
     */
    private IvParameterSpec randomIV;
    private SecretKeySpec randomSecretKey;

    /**
     * Regenerated for every packet decrypted before the random key exists; the pair from the
     * latest such packet is the one passed to FileAesKey.create.
     */
    private IvParameterSpec tempIV;
    private SecretKeySpec tempKey;

    /**
     * Kept in the order of the given URIs; curUploadIdx indexes it and each oid equals index + 1.
     */
    private List<FileInfo> fileInfos;

    private int fileType = FileDWorker.TYPE_MESSAGE;

    public FileUploadForMsgHandler(Context context, int enterKey, List<Uri> uris) {
        this.context = context;
        this.enterKey = enterKey;

        uuid = LocalDataManager.getMemSocketSessionId();

        initFileData(uris);
    }

    /**
     * Reads each file entirely into memory; any open or read error ends construction with
     * UncheckedIOException, so no half-filled handler exists. An empty URI list gives an empty
     * fileInfos.
     */
    private void initFileData(List<Uri> uris) {
        // fileData, fileName 등 채우기

        fileInfos = new ArrayList<>();
        for (int i = 0; i < uris.size(); i++) {
            try {
                File file = new File(CommonUtils.getFilePathByMediaUri(context, uris.get(i)));

                FileInputStream fin = new FileInputStream(file.getPath());

                FileInfo fileInfo = new FileInfo();
                // A 1-based position, used later to map the server's fileIds entries back to the
                // right FileInfo.
                fileInfo.oid = (i + 1);
                fileInfo.fs = file.length();
                fileInfo.fn = file.getName();
                // The buffer size comes from the file length cast to int.
                fileInfo.fileData = new byte[(int) fileInfo.fs];

                try {
                    fin.read(fileInfo.fileData, 0, fileInfo.fileData.length);
                } finally {
                    fin.close();
                }

                fileInfos.add(fileInfo);
            } catch (FileNotFoundException e) {
                throw new UncheckedIOException(e);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

    }

    /**
     * 서버로부터 패킷 수신 시 호출
     */
    @Override
    public void channelRead(final ChannelHandlerContext ctx, Object msg) throws Exception {
        // The message is treated as a ByteBuf and released in the finally block on every path,
        // including the early returns below.
        ByteBuf buf = ((ByteBuf) msg);
        try {
            int svcCode = PacketHelper.getSvcCode(buf);
            int errCode = PacketHelper.getRetCode(buf);

            FilePacketBase.FilePackets packet = FilePacketBase.FilePackets.getCode(svcCode);

            Log.d(TAG, "channelRead (line 328): svc code = " + svcCode + ", err code = " + errCode);

            // 패킷의 에러코드 검사.
            if (errCode != 0) return;

            ByteBuf byteBuf = null;
            try
            {
                // 패킷의 body 부분 별도로 떼어내기.
                byte[] bodyData = ChatPacketHelper.getBodyDataToByteArray(buf);
                // Before the key exchange finishes, bodies are decrypted with the temporary key
                // and IV; afterwards with the random pair sent in FileAesKey.
                if ( randomSecretKey == null )
                {
                    tempKey = ChatCipherUtil.makeTempKey();
                    tempIV = ChatCipherUtil.makeTempIV();

                    byte[] decryptData = ChatCipherUtil.decrypt_AES256_CBC(tempKey, tempIV, bodyData);
                    // 암호화를 푼 패킷의 바디부분 다시 buf로 만들기.
                    byteBuf =Unpooled.wrappedBuffer( decryptData );
                }
                else
                {
                    byte[] decryptData = ChatCipherUtil.decrypt_AES256_CBC(randomSecretKey, randomIV, bodyData);
                    // 암호화를 푼 패킷의 바디부분 다시 buf로 만들기.
                    byteBuf = Unpooled.wrappedBuffer( decryptData );
                }
            }
            /// 바디부분이 없는 패킷(에러코드 1)은 그대로 진행, 그 외에는 처리 중단.
            catch (ChatPacketHelper.NotEnoughPacketSizeException e)
            {
                // Error code 1 marks a packet without a body; byteBuf then stays null and the
                // switch still runs with no decrypted body. Any other code stops processing.
                if ( e.getErrCode() != 1 )
                {
                    return;
                }
            }

            int heartBeatTime = 0;
            switch (packet) {
                case _NET_PUBKEY:
                    Log.d(TAG, "channelRead: ");
                    // The body holds a 4-byte length followed by that many bytes of UTF-8 hex
                    // text; a capacity of 300 with a stated length of 400 fails the check.
                    int dataSize = byteBuf.getInt(0);
                    if (dataSize < 0 || dataSize > byteBuf.capacity() - Integer.BYTES) {
                        throw new IndexOutOfBoundsException("invalid public key length: " + dataSize);
                    }
                    byte[] dataByte = new byte[dataSize];

                    byteBuf.getBytes(Integer.BYTES, dataByte);
                    String publicKeyHex = new String(dataByte, Charset.forName("UTF-8"));

                    KeyFactory keyFactory = KeyFactory.getInstance("RSA");
                    // The hex text is turned back into bytes and parsed as an X.509-encoded RSA
                    // public key.
                    RSAPublicKey publicKey = (RSAPublicKey) keyFactory.generatePublic(new X509EncodedKeySpec(ChatCipherUtil.hexToByteArray(publicKeyHex)));

                    // From here on every outgoing request and incoming body uses this key and IV.
                    randomSecretKey = ChatCipherUtil.makeRandomKey();
                    randomIV = ChatCipherUtil.makeRandomIV();

                    ctx.writeAndFlush(FileAesKey.create(publicKey, randomSecretKey, randomIV, tempKey, tempIV));
                    break;

                case _NET_AUTH:
                    // Reads the session id, server number and address from LocalDataManager at
                    // this moment, not the uuid captured in the constructor.
                    ctx.writeAndFlush(FileAuthReq.create(LocalDataManager.getMemSocketSessionId(),
                            LocalDataManager.getServerNum(),
                            LocalDataManager.getAddress(),
                            randomSecretKey, randomIV));
                    Log.d(TAG, "channelRead (line 69): 인증 요청 socketId = " + LocalDataManager.getMemSocketSessionId()
                            + " serverNum = " + LocalDataManager.getServerNum()
                            + " address = " + LocalDataManager.getAddress());
                    break;

                case _NET_HEARTBEAT:
                    Log.d(TAG, "channelRead (line 415): pong");
                    break;

                case _NET_AUTH_RESULT:
                    Log.d(TAG, "channelRead: _NET_AUTH_RESULT");
                    // Both values are parsed from the same decrypted buffer; the buffer is only
                    // read.
                    heartBeatTime = FileAuthRes.makePacket(byteBuf).getHeartBeatTime();
                    String serverAddress = FileAuthRes.makePacket(byteBuf).getServerAddress();

                    // 서버가 알려준 heartbeat 주기의 80% 간격으로 heartbeat 전송
                    double heartbeatSec = Double.valueOf(heartBeatTime) * 0.8;
                    // The task runs on the channel's executor, first after the same delay as the
                    // interval.
                    ctx.executor().scheduleWithFixedDelay(new FileHeartbeatTask(ctx), (int) heartbeatSec, (int) heartbeatSec, TimeUnit.SECONDS);
                    this.serverAddress = serverAddress;
                    try {
                        JSONObject request = new JSONObject()
                                .put("uuid", uuid)
                                .put("enterprise", enterKey)
                                .put("fileType", fileType)
                                .put("fileInfos", fileInfosForCreatingSession());
                        Log.d(TAG, "channelRead: _NET_AUTH_RESULT. request json str -> " + request.toString());
                        // The JSON text is compressed, then passed with the random key and IV to
                        // FileMsgSessionCreateReq.create.
                        byte[] jsondata = ChatUtils.compress(request.toString().getBytes());

                        ctx.writeAndFlush(FileMsgSessionCreateReq.create(jsondata, randomSecretKey, randomIV));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;

                case _NET_MSG_FILE_SESSION_CREATE:
                    Log.d(TAG, "channelRead: _NET_MSG_FILE_SESSION_CREATE");

                    ByteBuf content = ((ByteBuf) byteBuf);

                    // The reply body is user data without a trailing null, decompressed to a JSON
                    // string.
                    String jsonString = new String(ChatUtils.decompressByteString(ChatPacketHelper.getUserDataToByteArray_noEndNull(content)));
                    Log.d(TAG, "channelRead: _NET_MSG_FILE_SESSION_CREATE. jsonString= " + jsonString);
                    JSONObject root = new JSONObject(jsonString);
                    String res_uuid = root.getString("uuid");

                    // A reply carrying a different uuid is only logged, and no upload begins.
                    if (uuid.equals(res_uuid)) {
                        // 서버에서 받은 file_session_id 받기
                        uploadSessionId = root.getInt("sessionId");

                        JSONArray fileIds = root.getJSONArray("fileIds");
                        // Each entry pairs an oid with the server's fid; an oid matching no
                        // FileInfo is skipped, and a FileInfo with no entry keeps fid 0.
                        for (int i = 0; i < fileIds.length(); i++) {
                            JSONObject jsonObject = fileIds.getJSONObject(i);
                            int returnOid = jsonObject.getInt("oid");
                            int fid = jsonObject.getInt("fid");

                            for (FileInfo fileInfo : fileInfos) {
                                if (fileInfo.oid == returnOid) {
                                    fileInfo.fid = fid;
                                    break;
                                }
                            }
                        }

                        // Upload always starts at the first file; its offset is still 0.
                        curUploadIdx = 0;

                        ctx.writeAndFlush(FileMsgUploadBeginReq.create(enterKey,
                                uploadSessionId,
                                fileInfos.get(curUploadIdx).fid,
                                fileInfos.get(curUploadIdx).offset,
                                fileType,
                                randomSecretKey, randomIV));
                    } else {
                        Log.w(TAG, "channelRead: _NET_MSG_FILE_SESSION_CREATE. uuid not equal. uuid=" + uuid + ", res_uuid=" + res_uuid);
                    }
                    break;

                // Only logged; no request follows.
                case _NET_MSG_EXIST_UPLOADFILE_INFO:
                    Log.d(TAG, "channelRead: _NET_MSG_EXIST_UPLOADFILE_INFO");
                    break;

                case _NET_MSG_FILE_UPLOAD_BEGIN:
                    Log.d(TAG, "channelRead: _NET_MSG_FILE_UPLOAD_BEGIN");

                    FileInfo fileInfo = fileInfos.get(curUploadIdx);

                    // The first chunk starts at the file's current offset, 0 for a file not yet
                    // sent.
                    fileInfo.chunk = split(fileInfo.fileData, fileInfo.offset);
                    uploadProgress(fileInfo.chunk.length);
                    ctx.writeAndFlush(
                            FileMsgUploadingReq.create(
                                    enterKey,
                                    uploadSessionId,
                                    fileInfo.fid,
                                    fileInfo.chunk,
                                    randomSecretKey, randomIV));
                    break;

                case _NET_MSG_FILE_UPLOADING:
                    Log.d(TAG, "channelRead: _NET_MSG_FILE_UPLOADING");
                    FileMsgUploadingRes fileUploadingRes = FileMsgUploadingRes.makePacket(byteBuf);

                    int fidRes = fileUploadingRes.getFileId(); // 서버에서 받아온 부분
                    FileInfo fileInfo1 = fileInfos.get(curUploadIdx);

                    // Replies for a fid other than the current file's are ignored and send
                    // nothing.
                    if (fidRes == fileInfo1.fid) {
                        // The position reported by the server decides where the next chunk starts;
                        // for a 10-byte file a reported position of 10 makes split return an empty
                        // array, so the end request is sent.
                        fileInfo1.offset = fileUploadingRes.getCurrentPos();
                        fileInfo1.chunk = split(fileInfo1.fileData, fileInfo1.offset);

                        // 전송 끝났을 시에 BYTE[0]값이 반환됨
                        if (fileInfo1.chunk.length == 0) {
                            ctx.writeAndFlush(FileMsgUploadEndReq.create(enterKey,
                                    uploadSessionId,
                                    fileInfo1.fid,
                                    randomSecretKey, randomIV));
                        } else {
                            uploadProgress(fileInfo1.chunk.length);
                            ctx.writeAndFlush(
                                    FileMsgUploadingReq.create(enterKey,
                                            uploadSessionId,
                                            fileInfo1.fid,
                                            fileInfo1.chunk,
                                            randomSecretKey, randomIV));
                        }
                    }
                    break;

                case _NET_MSG_FILE_UPLOAD_END:
                    Log.d(TAG, "channelRead: _NET_MSG_FILE_UPLOAD_END");
                    FileMsgUploadEndRes fileUploadEndRes = FileMsgUploadEndRes.makePacket(byteBuf);

                    // The ended file is found by the fid in the reply; the file after it begins
                    // only when it is not the last entry.
                    for (int i = 0; i < fileInfos.size(); i++) {
                        if (fileInfos.get(i).fid == fileUploadEndRes.getFileId()) {
                            // With three files, an end for index 1 moves curUploadIdx on and
                            // begins index 2; an end for index 2 finishes everything.
                            if (i < fileInfos.size() - 1) {
                                Log.i(TAG, "channelRead: _NET_MSG_FILE_UPLOAD_END - ONE COMPLETE!!  fid=" + fileUploadEndRes.getFileId());
                                curUploadIdx++;
                                ctx.writeAndFlush(FileMsgUploadBeginReq.create(enterKey,
                                        uploadSessionId,
                                        fileInfos.get(curUploadIdx).fid,
                                        fileInfos.get(curUploadIdx).offset,
                                        fileType,
                                        randomSecretKey, randomIV));
                            } else {
                                Log.i(TAG, "channelRead: _NET_MSG_FILE_UPLOAD_END - TOTAL COMPLETE!!");
                                // The completion event carries the address from the auth result
                                // and the message session id from this reply; the channel is
                                // closed afterwards.
                                EventBus.getDefault().post(new FileMsgUploadEndEvent(this.serverAddress, fileUploadEndRes.getMsgSessionId()));
                                ctx.close();
                            }
                            break;
                        }
                    }
                    break;

                default:
                    break;
            }
        } finally {
            ReferenceCountUtil.release(msg);
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        Log.e(TAG, "exceptionCaught: " + cause.getMessage());
        // Closes the channel first, then passes the exception on to the next handler in the
        // pipeline.
        ctx.close();
        super.exceptionCaught(ctx, cause);
    }

    private void uploadProgress(long sendedChunkSize){
        curUploadedSize += sendedChunkSize;
        // The product is divided as longs before rounding: 50000 of 200000 bytes gives 5000000 /
        // 200000 = 25. A total of 0 reports 100.
        percentage = filesTotalSize > 0 ? Math.round(curUploadedSize * 100 / filesTotalSize) : 100;

        EventBus.getDefault().post(new FileMsgUploadingEvent(percentage));
    }

    /**
     * 전송해야 할 fileData를 offset 부터 최대 64504 바이트 만큼 split 해서 return
     *
     * @param fileData 업로드 할 파일의 byte 배열
     * @param offset   시작부분 포인터
     * @return 잘라낸 chunk, 남은 데이터가 없으면 길이 0 배열
     */
    private byte[] split(byte[] fileData, long offset) {
        // An offset equal to the length is allowed and yields the empty chunk that marks the end.
        if (offset < 0 || offset > fileData.length) {
            throw new IndexOutOfBoundsException("invalid offset: " + offset + ", fileData.length = " + fileData.length);
        }

        long size;

        // The size is the smaller of the remaining bytes and the buffer limit; a 10-byte file at
        // offset 4 gives 6 when the limit is larger.
        if ((fileData.length - offset) < FileDWorker.UPLOAD_ENCRYPTED_MAX_BUFFER_SIZE) {
            size = fileData.length - offset;
        } else {
            size = FileDWorker.UPLOAD_ENCRYPTED_MAX_BUFFER_SIZE;
        }

        Log.d(TAG, "split (line 116): fileData.length = " + fileData.length + " size = " + size);

        // copiedBuffer creates a new array of exactly size bytes, so the returned array is a copy
        // apart from fileData.
        return Unpooled.copiedBuffer(fileData, (int) offset, (int) size).array();
    }

    /**
     * Turns each pair of hex digits into one byte and returns null for null or empty input; "0aff"
     * becomes {10, -1}, and with 3 characters only the first pair is read.
     */
    public static byte[] hexToByteArray(String hex) {

        if (hex == null || hex.length() == 0) {

            return null;

        }

        byte[] byteArray = new byte[hex.length() / 2];

        for (int i = 0; i < byteArray.length; i++) {
            byteArray[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }

        return byteArray;

    }

    /**
     * Builds one JSON object per file with oid, fs, fn and fdn for the session-create request, and
     * adds each fs to filesTotalSize as it goes. A JSONException skips that file's entry and its
     * size.
     */
    public JSONArray fileInfosForCreatingSession() {
        JSONArray output = new JSONArray();

        for (FileInfo fileInfo : fileInfos) {
            try {
                JSONObject obj = new JSONObject();
                obj.put("oid", fileInfo.oid);
                obj.put("fs", fileInfo.fs);
                obj.put("fn", fileInfo.fn);
                obj.put("fdn", fileInfo.fdn);

                output.put(obj);
                filesTotalSize += fileInfo.fs;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return output;
    }

    /**
     * Per-file upload state: fid stays 0 until the session reply, offset follows the server's
     * reported positions, and chunk holds the last piece sent.
     */
    public static class FileInfo implements Serializable {
        public int oid;
        public int fid;

        public long fs;
        public String fn;
        public byte[] fileData;

        /**
         * Index of the next byte to send, starting at 0 and moved only by the server's current
         * position.
         */
        public long offset = 0;

        public byte[] chunk;

        /**
         * Sent as an empty string unless set elsewhere.
         */
        public String fdn = "";
    }
}

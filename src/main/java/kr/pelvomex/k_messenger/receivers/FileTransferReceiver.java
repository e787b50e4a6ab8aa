/*
 * Keeps the stored chat message for a chat in step with broadcasts from the file transfer layer,
 * each keyed by room and chat ids. Upload progress writes the server address and session id into
 * the message's file descriptor, and a cancel flags the message. Upload finish reads the stored
 * descriptor back through the content provider and sends a rebuilt file message as a talk request
 * broadcast. A finished thumbnail download is decoded and stored in the image loader's disk cache,
 * and an error asks the download service to cancel that chat's worker.
 */
package kr.pelvomex.k_messenger.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.File;
import java.io.IOException;

import kr.pelvomex.k_messenger.application.CoolchatDef;
import kr.pelvomex.k_messenger.application.GlobalApplication;
import kr.pelvomex.k_messenger.db.provider.ChatMsgDataHandler;
import kr.pelvomex.k_messenger.db.provider.CoolChatProvider;
import kr.pelvomex.k_messenger.model.request.ReqTalk;
import kr.pelvomex.k_messenger.model.response.Chat.ChatData;
import kr.pelvomex.k_messenger.model.response.File.FileMsg;
import kr.pelvomex.k_messenger.socket.FileDService;
import kr.pelvomex.k_messenger.socket.file.FileDWorker;
import kr.pelvomex.k_messenger.storage.GlobalSharedPreference;
import kr.pelvomex.k_messenger.util.ChatUtils;
import kr.pelvomex.k_messenger.util.CommonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class FileTransferReceiver extends BroadcastReceiver {

@Override
public void onReceive(Context context, Intent intent) {

	Log.d("FileTransferReceiver", "onReceive (line 70): intent "
			+ intent.getAction());

	// Both ids default to 0 when the extra is absent, so 0 means "missing", and such intents are
	// dropped before the action is read.
	long roomId = intent.getLongExtra("roomId", 0);
	long chatId = intent.getLongExtra("chatId", 0);

	if (roomId == 0 || chatId == 0) {

		return;

	}

	String action = intent.getAction();

	if (action.equals("kr.pelvomex.k_messenger.onUploadProgress")) {

		int percentage = intent.getIntExtra(
				"percentage", 0);
		int fileSessionId = intent.getIntExtra(
				"fileSessionId", 0);
		String serverIp = intent.getStringExtra("serverAddress");
		// The descriptor is parsed from the message stored under chatId; if it cannot be parsed,
		// this progress update is not recorded.
		FileMsg fileMsg = ChatUtils.parseToFileMsg(ChatMsgDataHandler
				.getChatMsg(GlobalApplication.INSTANCE, chatId));
		if (fileMsg != null) {
			fileMsg.setHost(serverIp);
			fileMsg.setId(fileSessionId);
			// Host and session id are saved with the percentage so that the upload-finish branch
			// can read the host back from the stored message.
			ChatMsgDataHandler.updateProgress(context, chatId, percentage,
					new Gson().toJson(fileMsg));
		}

	} else if (action.equals("kr.pelvomex.k_messenger.onUploadCanceled")) {

		ChatMsgDataHandler.setCanceled(context, chatId, true);
		ChatMsgDataHandler.setSending(context, chatId, false);

	} else if (action.equals("kr.pelvomex.k_messenger.onUploadFinish")) {

		String[] projection = null;
		// Rows are matched on the current enterprise id and user key from shared preferences as
		// well as chatId; with no match, moveToFirst fails and nothing is sent.
		String selection = "enterprise_id = ? AND user_key = ? AND chatId = ?";
		String eid = String.valueOf(GlobalSharedPreference
				.getEnterpriseId(context));
		String uk = String.valueOf(GlobalSharedPreference.getUserKey(context));
		String chatId_str = String.valueOf(chatId);
		String[] selectionArgs = new String[] { eid, uk, chatId_str };
        // Sort order
        String sortOrder = null;

		Cursor c = context.getContentResolver()
				.query(CoolChatProvider.ChatMsgTable.CONTENT_URI, projection,
						selection, selectionArgs, sortOrder);
		if (c != null) {
			if (c.moveToFirst()) {

				String msg = c.getString(c.getColumnIndexOrThrow("msg"));
				// The usrChatPK column is passed into the request as its object key.
				String objectPk = c.getString(c.getColumnIndexOrThrow("usrChatPK"));

				FileMsg fileMsg = ChatUtils.parseToFileMsg(msg);
				if (fileMsg == null) {
					c.close();
					return;
				}
				// The session id is taken from this intent rather than the stored message, while
				// the host comes from the stored descriptor.
				int fileSessionId = intent
						.getIntExtra(
								"fileSessionId", 0);

				// Only host, id, name and length are sent, plus a thumbSize object with w and h
				// when the name is an image type and a size is stored. If a put fails, the error
				// is only printed and the partly filled object is still sent.
				JSONObject fileObject = new JSONObject();
	    		try {
	    			fileObject.put("host", fileMsg.getHost());
	    			fileObject.put("id", fileSessionId);
	    			fileObject.put("name", fileMsg.getName());
	    			fileObject.put("length", fileMsg.getLength());
	    			if(CommonUtils.getFileType(fileMsg.getName()) == CoolchatDef.FILE_TYPE.IMAGE
	    					&& fileMsg.getThumbSize() != null){
	    				JSONObject thumbSizeObject = new JSONObject();
		    			thumbSizeObject.put("w", fileMsg.getThumbSize().getW());
		    			thumbSizeObject.put("h", fileMsg.getThumbSize().getH());
		    			fileObject.put("thumbSize", thumbSizeObject);
	    			}
	
	    		} catch (JSONException e) {
	    			e.printStackTrace();
	    		}
	    		String msgString = fileObject.toString();
	    		
	    		// When the extra is absent the room type defaults to 1.
	    		int roomType = intent.getIntExtra("room_type", 1);

				// roomId is narrowed from long to int here.
				ReqTalk reqTalk = new ReqTalk(msgString, (int) roomId,
						objectPk, ChatData.TYPE_FILE);

				Intent reqTalkIntent = new Intent(
						"kr.pelvomex.k_messenger.ACTION_REQ_TALK");

				reqTalkIntent.putExtra("extra_req_talk",
						reqTalk);
				reqTalkIntent.putExtra("room_type", roomType);
				reqTalkIntent.setPackage(context.getPackageName());
				// LocalBroadcastManager delivers only to receivers registered in this process.
				LocalBroadcastManager.getInstance(
						GlobalApplication.INSTANCE).sendBroadcast(
						reqTalkIntent);

			}
			c.close();
		}

	} else if (action.equals("kr.pelvomex.k_messenger.onDownloadFinish")) {

		String[] projection = null;
		String selection = "enterprise_id = ? AND user_key = ? AND chatId = ?";
		String eid = String.valueOf(GlobalSharedPreference
				.getEnterpriseId(context));
		String uk = String.valueOf(GlobalSharedPreference.getUserKey(context));
		String chatId_str = String.valueOf(chatId);
		String[] selectionArgs = new String[] { eid, uk, chatId_str };
        // Sort order
        String sortOrder = null;

		Cursor c = context.getContentResolver()
				.query(CoolChatProvider.ChatMsgTable.CONTENT_URI, projection,
						selection, selectionArgs, sortOrder);
		if (c != null) {
			if (c.moveToFirst()) {

				String msg = c.getString(c.getColumnIndexOrThrow("msg"));

				FileMsg fileMsg = ChatUtils.parseToFileMsg(msg);

				String filePath = intent
						.getStringExtra("filePath");

				// The filePath extra is required here, because File rejects a null path.
				Uri imageUri = Uri.fromFile(new File(filePath));

				// Only messages that stored a thumbnail size go on to caching.
				if (fileMsg != null && fileMsg.getThumbSize() != null) {
					int workerType = intent.getIntExtra(
							"workerType", 0);

					// only image downloads are moved into the disk cache
					if (workerType != FileDWorker.THUMBNAIL) {
						c.close();
						return;
					}
					// The image is decoded in 16-bit RGB_565, downsampled by powers of two,
					// rotated by EXIF data and cached in memory and on disk.
					DisplayImageOptions options = new DisplayImageOptions.Builder()
							.cacheInMemory(true).cacheOnDisk(true)
							.considerExifParams(true)
							.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
							.bitmapConfig(Bitmap.Config.RGB_565).build();
					try {
						Bitmap bitmap = ImageLoader.getInstance()
								.loadImageSync(Uri.decode(imageUri.toString()),
										options);

						// 다운받은 원본 이미지를 디스크 캐쉬에 저장하고 다운받은 이미지는
						// 삭제한다.
						if (bitmap != null) {
							try {
								// The file name is the disk cache key, so later lookups by that
								// name find the cached image.
								ImageLoader.getInstance().getDiskCache()
										.save(fileMsg.getName(), bitmap);
							} catch (IOException e) {
								e.printStackTrace();
							}
							new File(filePath).delete();
						}

						// The refresh runs even when decoding returned null and the downloaded
						// file was kept.
						ChatMsgDataHandler
								.refreshChatMsgDB(GlobalApplication.INSTANCE);

					} catch (Exception e) {
						e.printStackTrace();
					}

				}

			}
			// The cursor is closed here on every path that did not return early.
			c.close();
		}

	} else if (action.equals("kr.pelvomex.k_messenger.onError")) {

		int workerType = intent.getIntExtra(
				"workerType", -1);
		// Here workerType defaults to -1, unlike 0 in the download branch, and is passed on
		// unchanged.
		FileDService.getInstance().cancel(chatId, workerType);

	}
}
}

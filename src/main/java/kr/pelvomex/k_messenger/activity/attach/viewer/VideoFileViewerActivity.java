/*
 * Plays the video attached to one chat message, identified by a chat id passed in the launching
 * intent. onCreate reads the id, registers a receiver for download broadcasts and starts a
 * background lookup. The lookup checks the cache directory, then the file box, then the message's
 * origin uri, and either announces a finished file itself or asks FileDService to download it. The
 * receiver drops broadcasts for other chat ids and forwards the rest to a Handler, which updates
 * the progress dialog, starts playback or closes the screen. Cancelling the dialog or pressing
 * back cancels this chat's download.
 */
package kr.pelvomex.k_messenger.activity.attach.viewer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MenuItem;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.google.common.base.Strings;

import java.io.File;

import kr.pelvomex.k_messenger.R;
import kr.pelvomex.k_messenger.activity.base.BaseActionBarChattingActivity;
import kr.pelvomex.k_messenger.application.GlobalApplication;
import kr.pelvomex.k_messenger.db.provider.ChatMsgDataHandler;
import kr.pelvomex.k_messenger.db.provider.ChatRoomDataHandler;
import kr.pelvomex.k_messenger.model.response.File.FileMsg;
import kr.pelvomex.k_messenger.socket.FileDService;
import kr.pelvomex.k_messenger.socket.file.FileDWorker;
import kr.pelvomex.k_messenger.ui.CustomProgressDialog;
import kr.pelvomex.k_messenger.util.ChatUtils;
import kr.pelvomex.k_messenger.util.CommonUtils;

public class VideoFileViewerActivity extends BaseActionBarChattingActivity {
	private static final String TAG = "VideoFileViewerActivity";

	/*===============================================================================================
	 * constants
	 *===============================================================================================*/
	/* intent extras */
	public static final String EXTRA_CHAT_ID_LONG = "chat_id";
	
	/* handler messages */
	private static final int MESSAGE_DOWNLOAD_PROGRESS	= 1001;
	private static final int MESSAGE_DOWNLOAD_FINISHED	= 1002;
	private static final int MESSAGE_DOWNLOAD_ERROR		= 1003;
	
	/* handler bundle keys */
	private static final String BUNDLE_KEY_PROGRESS = "percentage";
	/**
	 * Key of the finished file's path, written by finishFileDownload and read back when an
	 * onDownloadFinish broadcast arrives.
	 */
	private static final String BUNDLE_KEY_FILE_PATH = "filePath";
	
	private VideoView mVideoView = null;

	private long mChatId;
	/**
	 * Stays -1 until the background thread in requestStartDownload reads the message's room id.
	 */
	private long mRoomId = -1;
	
	private CustomProgressDialog mProgressDialog = null;
	private TextView mProgressPercentage = null;
	
	/* ===============================================================================================
	 * override - Activity Lifecycle
	 * =============================================================================================== */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A recreated instance finishes at once instead of starting a second download; it never
		// registers the receiver.
		if(null != savedInstanceState) {
			finish();
			return;
		}
		
		setContentView(R.layout.activity_video_file_viewer);
		
		checkExtras(getIntent());

		init();
		
		// preparing for broadcast receiver
		IntentFilter filter = new IntentFilter();
		filter.addAction("kr.pelvomex.k_messenger.onDownloadProgress");
		filter.addAction("kr.pelvomex.k_messenger.onDownloadCanceled");
		filter.addAction("kr.pelvomex.k_messenger.onDownloadFinish");
		filter.addAction("kr.pelvomex.k_messenger.onError");
		// Registering before requestStartDownload ensures a finish broadcast sent straight away on
		// a local file hit is not missed.
		registerReceiver(mDownloadReceiver, filter);
		
		requestStartDownload();
	}

	@Override
	protected void onResumeWithServiceBinded() {

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		try {
			// Unregistering a receiver that was never registered throws IllegalArgumentException,
			// which happens when onCreate finished early on a restored instance.
			unregisterReceiver(mDownloadReceiver);
		} catch(Exception e) {
			e.printStackTrace();
		}
		
	}

	private boolean checkExtras(Intent intent) {
		if(intent == null) {
			Log.e(TAG, "checkExtras() : nullpointerException");
			
			return false;
		}
		
		if(!intent.hasExtra(EXTRA_CHAT_ID_LONG)) {
			Log.e(TAG, "checkExtras() : chatId NOT FOUND");
			return false;
		}
		
		mChatId = intent.getLongExtra(EXTRA_CHAT_ID_LONG, -1);
		if(mChatId <= 0) {
			Log.e(TAG, "checkExtras() : invalid chatId : " + mChatId);
			return false;
		}
		
		return true;
	}
	
	private void init() {
		getSupportActionBar().setTitle(getString(R.string.file_type_video));
		
		mVideoView = (VideoView)findViewById(R.id.video_view);
		mProgressPercentage = (TextView)findViewById(R.id.tv_percentage);
	}
	
	private void showProgress() {
		// A new dialog is built only when none is showing; a visible one is reused and just shown
		// again.
		if(mProgressDialog == null || !mProgressDialog.isShowing()) {
			mProgressDialog = new CustomProgressDialog(this);
			mProgressDialog.setMessage(getString(R.string.prompt_downloading_file));
		}
		
		mProgressDialog.setCancelable(true);
		mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// Cancelling stops this chat's download in the service and closes the viewer,
				// since there is nothing to play.
				FileDService.getInstance().cancel(mChatId, FileDWorker.DOWNLOAD);
				finish();
			}
		});
		mProgressDialog.show();
	}
	
	private void hideProgress() {
		if(mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
	}
	
	/**
	 * Resolves the file on a worker thread because it queries the message database; every outcome
	 * reaches the UI only through a broadcast handled by mDownloadReceiver.
	 */
	private void requestStartDownload() {
		showProgress();
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				final String chatMsgJson = ChatMsgDataHandler.getChatMsg(VideoFileViewerActivity.this, mChatId);
				// With no stored message the thread returns without broadcasting, so the progress
				// dialog stays up until the user cancels it.
				if(Strings.isNullOrEmpty(chatMsgJson)) {
					Log.e(TAG, "run (line 155): error ");
					return;
				}
				
				mRoomId = ChatMsgDataHandler.getRoomId(VideoFileViewerActivity.this, mChatId);
				
				/* FILE POLICY: 1, inner cache */
				FileMsg fileMsg = ChatUtils.parseToFileMsg(chatMsgJson);
				java.io.File file = CommonUtils.hasFileInCacheDirectory(mChatId, fileMsg.getName());
				if(file != null) {
					// A cached file whose length equals the message's length counts as complete;
					// otherwise its current length is passed to downloadInChat, e.g. 4,000 of
					// 10,000 bytes passes 4000.
					if(file.length() == fileMsg.getLength()) {
						finishFileDownload(mRoomId, mChatId, file.getPath());
					} else {
						// The room's type decides the transfer type handed to the download
						// service.
						final int roomType = ChatRoomDataHandler.getRoomType(GlobalApplication.INSTANCE, mRoomId);

						int transType = ChatUtils.getFileType(roomType);
						FileDService.getInstance().downloadInChat(VideoFileViewerActivity.this, mChatId, mRoomId, fileMsg, file.length(), true, transType);
					}
					
					return;
				}
				
				/* FILE POLICY: 2, file box */
				java.io.File fileOfFilebox = CommonUtils.hasFileInFileBoxDirectory(mChatId, fileMsg.getName());
				if(fileOfFilebox != null) {
					if(fileOfFilebox.length() == fileMsg.getLength()) {
						finishFileDownload(mRoomId, mChatId, fileOfFilebox.getPath());
					} else {
						final int roomType = ChatRoomDataHandler.getRoomType(GlobalApplication.INSTANCE, mRoomId);

						int transType = ChatUtils.getFileType(roomType);
						FileDService.getInstance().downloadInChat(VideoFileViewerActivity.this, mChatId, mRoomId, fileMsg, fileOfFilebox.length(), true, transType);
					}
					
					return;
				}
				
				/* FILE POLICY: 3, origin uri */
				String searchKey = ChatMsgDataHandler.getOriginUri(VideoFileViewerActivity.this, mChatId);
				// A file found at the origin uri is used without a length check; when none is
				// found the download starts from offset 0.
				java.io.File fileOfOriginUri = CommonUtils.hasFileInOriginUri(searchKey);
				if(fileOfOriginUri != null) {
					finishFileDownload(mRoomId, mChatId, fileOfOriginUri.getPath());
				} else {
					final int roomType = ChatRoomDataHandler.getRoomType(GlobalApplication.INSTANCE, mRoomId);

					int transType = ChatUtils.getFileType(roomType);
					FileDService.getInstance().downloadInChat(VideoFileViewerActivity.this, mChatId, mRoomId, fileMsg, 0, true, transType);
				}
			}
		}).start();
	}
	
	/* ===============================================================================================
	 * broadcast
	 * =============================================================================================== */
	private BroadcastReceiver mDownloadReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent == null || intent.getAction() == null) {
				return;
			}
			
			String action = intent.getAction();
			Log.i(TAG, "onReceive() : action :" + action);
			
			// Broadcasts without a chatId extra pass through; those carrying a different chat id
			// are ignored.
			if(intent.hasExtra("chatId") && intent.getLongExtra("chatId", -1) != mChatId) {
				return;
			}
			
			if(action.equals("kr.pelvomex.k_messenger.onDownloadProgress")) {
				int progress = intent.getIntExtra(BUNDLE_KEY_PROGRESS, 0);
				Log.i(TAG, "progress                                                            :           " + progress);

				// Progress travels as a boxed Integer in msg.obj and is shown by the handler.
				Message msg = mDownloadHandler.obtainMessage(MESSAGE_DOWNLOAD_PROGRESS);
				msg.obj = progress;
				mDownloadHandler.sendMessage(msg);
			} else if(action.equals("kr.pelvomex.k_messenger.onDownloadCanceled")) {
				Message msg = mDownloadHandler.obtainMessage(MESSAGE_DOWNLOAD_ERROR);
				mDownloadHandler.sendMessage(msg);
			} else if(action.equals("kr.pelvomex.k_messenger.onDownloadFinish")) {
				Message msg = mDownloadHandler.obtainMessage(MESSAGE_DOWNLOAD_FINISHED);
				msg.obj = intent.getStringExtra(BUNDLE_KEY_FILE_PATH);
				mDownloadHandler.sendMessage(msg);				
			} else if(action.equals("kr.pelvomex.k_messenger.onError")) {
				Message msg = mDownloadHandler.obtainMessage(MESSAGE_DOWNLOAD_ERROR);
				mDownloadHandler.sendMessage(msg);
			}
		}
	};
	
	/**
	 * The Handler is created during field initialisation on the thread building the activity, so
	 * its callbacks run there, where the dialog and VideoView may be touched.
	 */
	private Handler mDownloadHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch(msg.what) {
			case MESSAGE_DOWNLOAD_PROGRESS: {
				int progress = (Integer)msg.obj;
				if(mProgressDialog != null && mProgressDialog.isShowing()) {
					// Shown as a percentage string, e.g. progress 42 becomes "42%", and only while
					// the dialog is visible.
					mProgressDialog.setPercentage(progress + "%");
				}
				
				break;
			}
				
			case MESSAGE_DOWNLOAD_FINISHED: {
				hideProgress();
				
				String filePath = (String)msg.obj;
				playVideo(filePath);
				
				break;
			}
				
			// A cancelled download and an error are treated alike: the dialog closes and the
			// viewer finishes.
			case MESSAGE_DOWNLOAD_ERROR: {
				hideProgress();
				
				Log.e(TAG, "handleMessage (line 206): INTERNAL ERROR ");
				finish();
				
				break;
			}
			}
			
			// Returning false lets Handler's own handleMessage run after this callback.
			return false;
		}
	});

	/* ===============================================================================================
	 * 파일다운로드
	 * =============================================================================================== */
	private void finishFileDownload(long roomId, long chatId, String filePath) {
		// Cache and file box hits send the same finish broadcast the download path uses, so
		// playback always starts through the receiver and handler; setPackage keeps the broadcast
		// inside this app.
		GlobalApplication.INSTANCE.sendBroadcast(
				new Intent("kr.pelvomex.k_messenger.onDownloadFinish")
				.putExtra("roomId", roomId)
				.putExtra("chatId", chatId)
				.putExtra(BUNDLE_KEY_FILE_PATH, filePath)
				.setPackage(getApplicationContext().getPackageName()));
	}
	
	/* ===============================================================================================
	 * Views
	 * =============================================================================================== */
	private Toast mToast = null;
	private void showToast(String msg) {
		if(mToast == null) {
			mToast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
		} else {
			mToast.setText(msg);
		}
		mToast.show();
	}
	
	private void playVideo(String filePath) {
		// A null or empty path logs and returns without starting playback.
		if(mVideoView == null || filePath == null || filePath.length() <= 0) {
			Log.e(TAG, "playVideo() : nullpointerException");
			return;
		}
		
		Log.v(TAG, "playVideo() : " + filePath);
		
		/* media controller */
		MediaController mediaController = new MediaController(this);
		// Anchoring to the VideoView places the playback controls over the video.
		mediaController.setAnchorView(mVideoView);
		mVideoView.setMediaController(mediaController);
		
		/* start */
		mVideoView.setVideoPath(filePath);
		mVideoView.requestFocus();
		mVideoView.start();
	}
	
	/* ===============================================================================================
	 * override - Button Event
	 * =============================================================================================== */
	@Override
	public void onBackPressed() {
		// Leaving by back cancels this chat's download and closes a visible dialog before the
		// activity finishes.
		FileDService.getInstance().cancel(mChatId, FileDWorker.DOWNLOAD);
		
		if(mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
		
		super.onBackPressed();
	}
}

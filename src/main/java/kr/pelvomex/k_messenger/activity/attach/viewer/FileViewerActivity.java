/*
 * Opens the attachment of one chat message. Image and video files go to the in-app viewer
 * activities, and any other file opens in an external app once a complete local copy exists.
 * onCreate chooses the route. On the download route it registers mDownloadReceiver and asks
 * FileDService to fetch or resume the file. The receiver forwards each broadcast to
 * mDownloadHandler, which updates or dismisses the progress dialog and finally calls
 * startExplicitViewer. Each path that completes ends with finish(), so the activity does not stay
 * on screen after the hand-off, a cancel or an error.
 */
package kr.pelvomex.k_messenger.activity.attach.viewer;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.google.common.base.Strings;

import java.io.File;
import java.util.Date;

import kr.pelvomex.k_messenger.R;
import kr.pelvomex.k_messenger.activity.base.BaseActionBarChattingActivity;
import kr.pelvomex.k_messenger.application.GlobalApplication;
import kr.pelvomex.k_messenger.db.provider.ChatMsgDataHandler;
import kr.pelvomex.k_messenger.db.provider.ChatRoomDataHandler;
import kr.pelvomex.k_messenger.model.response.File.FileMsg;
import kr.pelvomex.k_messenger.socket.FileDService;
import kr.pelvomex.k_messenger.socket.file.FileDWorker;
import kr.pelvomex.k_messenger.ui.CustomProgressDialog;
import kr.pelvomex.k_messenger.ui.widget.dialog.DialogManager;
import kr.pelvomex.k_messenger.util.ChatUtils;
import kr.pelvomex.k_messenger.util.CommonUtils;

/**
 * 이미지/동영상은 앱 내부 뷰어로 열고, 그 외 파일은 다운로드 후 외부 앱으로 연다.
 */
public class FileViewerActivity extends BaseActionBarChattingActivity {
    /**
     * Required extra; onCreate shows a toast and finishes when it is absent. The room id is then
     * looked up from the stored message for this chat id.
     */
    public static final String EXTRA_CHAT_ID_LONG = "chat_id";
    public static final String EXTRA_ROOM_ID_LONG = "room_id";
    public static final String EXTRA_FILE_EXTENSION_OPTIONAL_STRING = "file_ext"; // mp4, png, txt, ...

    private static final String TAG = "FileViewerActivity";

    /**
     * What codes for mDownloadHandler. The receiver maps both the cancel and the error broadcasts
     * to MESSAGE_DOWNLOAD_ERROR.
     */
    private static final int MESSAGE_DOWNLOAD_PROGRESS = 1001;
    private static final int MESSAGE_DOWNLOAD_FINISHED = 1002;
    private static final int MESSAGE_DOWNLOAD_ERROR = 1003;

    private Toast mToast = null;

    private long mChatId;
    private long mRoomId;
    /**
     * Null until known. hasViewerInCoolTalk fills it in from the message's file name, and
     * startFileViewerActivity reads it afterwards.
     */
    private String mFileExtension = null;

    /**
     * Created by showProgress; percentage updates are applied only while it is showing.
     */
    private CustomProgressDialog mProgressDialog = null;

    /**
     * Receives download broadcasts for this activity's chat. It is registered only on the download
     * route in onCreate and unregistered in onDestroy.
     */
    private BroadcastReceiver mDownloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || intent.getAction() == null) {
                return;
            }

            String action = intent.getAction();
            Log.i(TAG, "onReceive() : action :" + action);

            // Drops broadcasts tagged with another chat's id. A broadcast with no chatId extra is
            // not filtered and is handled as if it were for this chat.
            if (intent.hasExtra("chatId") && intent.getLongExtra("chatId", -1) != mChatId) {
                return;
            }

            if (action.equals("kr.pelvomex.k_messenger.onDownloadProgress")) {
                int progress = intent.getIntExtra("percentage", 0);
                Log.i(TAG, "progress                                                            :           " + progress);

                // The work is posted to mDownloadHandler rather than done here, so dialog updates
                // and the viewer launch run on the handler's looper.
                Message progressMsg = mDownloadHandler.obtainMessage(MESSAGE_DOWNLOAD_PROGRESS);
                progressMsg.obj = progress;
                mDownloadHandler.sendMessage(progressMsg);
            } else if (action.equals("kr.pelvomex.k_messenger.onDownloadCanceled")) {
                Message canceledMsg = mDownloadHandler.obtainMessage(MESSAGE_DOWNLOAD_ERROR);
                mDownloadHandler.sendMessage(canceledMsg);
            } else if (action.equals("kr.pelvomex.k_messenger.onDownloadFinish")) {
                Message successMsg = mDownloadHandler.obtainMessage(MESSAGE_DOWNLOAD_FINISHED);
                successMsg.obj = intent.getStringExtra("filePath");
                mDownloadHandler.sendMessage(successMsg);
            } else if (action.equals("kr.pelvomex.k_messenger.onError")) {
                Message errorMsg = mDownloadHandler.obtainMessage(MESSAGE_DOWNLOAD_ERROR);
                mDownloadHandler.sendMessage(errorMsg);
            }
        }
    };

    /**
     * Created without an explicit Looper, so it uses the looper of the thread that constructs the
     * activity. Returning false lets the plain Handler's own handleMessage run as well, and that
     * method does nothing.
     */
    private Handler mDownloadHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_DOWNLOAD_PROGRESS:
                    // msg.obj holds the boxed int from the percentage extra; for example, 42 is
                    // shown as "42%".
                    int percent = (Integer) msg.obj;
                    if (mProgressDialog != null && mProgressDialog.isShowing()) {
                        mProgressDialog.setPercentage(percent + "%");
                    }
                    break;

                case MESSAGE_DOWNLOAD_FINISHED:
                    String filePath = (String) msg.obj;

                    // The dialog is dismissed before the external viewer is launched, because
                    // startExplicitViewer finishes this activity.
                    hideProgress();
                    startExplicitViewer(filePath);
                    break;

                case MESSAGE_DOWNLOAD_ERROR:
                    // Both cancel and error broadcasts land here, and the activity closes without
                    // showing the user a message.
                    hideProgress();
                    Log.e("VideoFileViewerActivity", "handleMessage (line 206): " + "INTERNAL ERROR ");
                    finish();
                    break;

                default:
                    break;
            }
            return false;
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 복원된 인스턴스는 사용하지 않고 종료
        if (savedInstanceState != null) {
            finish();
            return;
        }
        // A missing intent and a missing chat id end the same way: a toast, then finish.
        if (getIntent() == null) {
            DialogManager.showSimpleToast(this, getString(R.string.toast_msg_error_not_enough_data));
            finish();
            return;
        } else if (!getIntent().hasExtra(EXTRA_CHAT_ID_LONG)) {
            DialogManager.showSimpleToast(this, getString(R.string.toast_msg_error_not_enough_data));
            finish();
            return;
        }

        try {
            mChatId = getIntent().getLongExtra(EXTRA_CHAT_ID_LONG, -1L);
            mRoomId = ChatMsgDataHandler.getRoomId(this, mChatId);
            // Null when the extra is absent, which tells hasViewerInCoolTalk to derive the
            // extension itself.
            mFileExtension = getIntent().hasExtra(EXTRA_FILE_EXTENSION_OPTIONAL_STRING) ?
                    getIntent().getStringExtra(EXTRA_FILE_EXTENSION_OPTIONAL_STRING) : null;

            // The expiry check runs only for a positive creation time. A zero or negative stored
            // value skips it, and the file is opened as usual.
            long fileCreateAt = ChatMsgDataHandler.getCreateAt(this, mChatId);
            if (fileCreateAt > 0 && CommonUtils.isExpiredFile(new Date(fileCreateAt))) {
                DialogManager.showSimpleToast(this, getString(R.string.file_expired_description));
                finish();
                return;
            }
            // This call also fills mFileExtension when it was null. It must therefore run before
            // startFileViewerActivity, which chooses the viewer from that field.
            if (hasViewerInCoolTalk(mChatId, mFileExtension)) {
                startFileViewerActivity(mChatId, mRoomId);
            } else {
                // The receiver is registered before any download starts, so no progress or finish
                // broadcast is missed.
                initFileDownloadReceiver();

                setContentView(R.layout.activity_file_viewer);

                String localFilePath = getFilePath(mChatId);
                FileMsg fileMsg = ChatUtils.parseToFileMsg(ChatMsgDataHandler.getChatMsg(this, mChatId));
                if (Strings.isNullOrEmpty(localFilePath)) {
                    // 처음부터 다운로드
                    startDownloadFile(mRoomId, mChatId, fileMsg, 0);
                } else {
                    File f = new File(localFilePath);
                    // A local file shorter than the message's length is a partial download and is
                    // continued from its current size; for example, 400 of 1000 bytes resumes at
                    // offset 400. An equal or larger file counts as complete and is opened
                    // directly.
                    if (f.length() < fileMsg.getLength()) {
                        // 로컬 파일이 다운로드 되다가 만 상태
                        // 해당 위치부터 다운로드
                        startDownloadFile(mRoomId, mChatId, fileMsg, f.length());
                    } else {
                        startExplicitViewer(f.getPath());
                    }
                }
            }
        } catch (Exception e) {
            // Any failure while reading the stored message or starting the download or viewer ends
            // with the generic not-enough-data toast and finish.
            e.printStackTrace();
            DialogManager.showSimpleToast(this, getString(R.string.toast_msg_error_not_enough_data));
            finish();
        }
    }

    /**
     * Returns true when the extension names an image or video file. With a null extension it reads
     * the stored message, takes the extension of its file name and stores it in mFileExtension as
     * a side effect. If no message is found, it shows a toast and returns false, which sends
     * onCreate down the download route.
     */
    private boolean hasViewerInCoolTalk(long chatId, String fileExtension) {
        boolean isHaveViewer = false;

        if (fileExtension == null) {
            // 확장자가 없으면 메시지의 파일 이름에서 구한다.
            String chatMsgJsonStr = ChatMsgDataHandler.getChatMsg(this, chatId);
            if (chatMsgJsonStr != null && !Strings.isNullOrEmpty(chatMsgJsonStr)) {
                FileMsg msgVO = ChatUtils.parseToFileMsg(chatMsgJsonStr);
                fileExtension = mFileExtension = CommonUtils.getFileExtension(msgVO.getName());

                if (CommonUtils.isImageFIle(fileExtension)) {
                    isHaveViewer = true;
                } else if (CommonUtils.isVideoFile(fileExtension)) {
                    isHaveViewer = true;
                }
            } else {
                Log.e(TAG, "hasViewerInCoolTalk() : query success but NO RESULTS, chatId : " + chatId);
                DialogManager.showSimpleToast(this, getString(R.string.toast_msg_error_not_enough_data));
            }
        } else {
            if (CommonUtils.isImageFIle(fileExtension)) {
                isHaveViewer = true;
            } else if (CommonUtils.isVideoFile(fileExtension)) {
                isHaveViewer = true;
            }
        }
        return isHaveViewer;
    }

    /**
     * Picks the in-app viewer from mFileExtension. Images get swipe enabled plus the chat and room
     * ids, while videos get only the chat id. The method finishes in every case, even when neither
     * type matches and nothing is started.
     */
    private void startFileViewerActivity(long chatId, long roomId) {
        boolean isImageFile = CommonUtils.isImageFIle(mFileExtension);
        boolean isVideoFile = CommonUtils.isVideoFile(mFileExtension);

        Intent fileViewerIntent = null;
        if (isImageFile) {
            fileViewerIntent = new Intent(this, ImageFileViewerActivity.class);
            fileViewerIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            fileViewerIntent.putExtra("enable_swipe", true);
            fileViewerIntent.putExtra("chat_id", chatId);
            fileViewerIntent.putExtra("room_id", roomId);
        } else if (isVideoFile) {
            fileViewerIntent = new Intent(this, VideoFileViewerActivity.class);
            fileViewerIntent.putExtra("chat_id", chatId);
        } else {
            Log.e(TAG, "something wrong, mFileExtension is NULL or EMPTY");
        }

        if (fileViewerIntent != null) {
            startActivity(fileViewerIntent);
        }
        finish();
    }

    /**
     * Shows the cancellable progress dialog, then asks FileDService to download starting at
     * downloadedLength (0 for a fresh download). The transfer type is derived from the room's
     * type. Results come back only through the broadcasts handled by mDownloadReceiver.
     */
    private void startDownloadFile(long roomId, long fileChatId, FileMsg fileMsg, long downloadedLength) {
        showProgress();

        int roomType = ChatRoomDataHandler.getRoomType(GlobalApplication.INSTANCE, roomId);
        int fileType = ChatUtils.getFileType(roomType);

        FileDService.getInstance().downloadInChat(this,
                fileChatId, roomId, fileMsg, downloadedLength, true, fileType);
    }

    private void initFileDownloadReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("kr.pelvomex.k_messenger.onDownloadProgress");
        filter.addAction("kr.pelvomex.k_messenger.onDownloadCanceled");
        filter.addAction("kr.pelvomex.k_messenger.onDownloadFinish");
        filter.addAction("kr.pelvomex.k_messenger.onError");

        registerReceiver(mDownloadReceiver, filter);
    }

    @Override
    protected void onResumeWithServiceBinded() {
    }

    /**
     * Reuses the dialog only while it is showing; otherwise a new one is made. Cancelling it stops
     * this chat's download in FileDService and closes the activity.
     */
    private void showProgress() {
        if (mProgressDialog == null || !mProgressDialog.isShowing()) {
            mProgressDialog = new CustomProgressDialog(this);
            mProgressDialog.setMessage(getString(R.string.prompt_downloading_file));
        }

        mProgressDialog.setCancelable(true);
        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                FileDService.getInstance().cancel(mChatId, FileDWorker.DOWNLOAD);
                finish();
            }
        });
        mProgressDialog.show();
    }

    private void hideProgress() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * Opens the local file in another app through a FileProvider content URI with authority
     * "<package name>.fileprovider". The type is the MIME type that MimeTypeMap gives for the
     * file's extension, so an unknown extension yields a null type. Read permission on the URI is
     * granted to the receiving app.
     */
    private void startExplicitViewer(String localFilePath) {
        File localFile = new File(localFilePath);

        Uri targetUri = FileProvider.getUriForFile(this,
                String.format("%s.fileprovider", getPackageName()), localFile);

        MimeTypeMap mime = MimeTypeMap.getSingleton();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        String extension = CommonUtils.getFileExtension(localFilePath);
        try {
            intent.setDataAndType(targetUri, mime.getMimeTypeFromExtension(extension));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(intent);
        } catch (ActivityNotFoundException anfe) {
            // 파일을 열 수 있는 앱이 없음
            anfe.printStackTrace();
            DialogManager.showSimpleToast(this, getString(R.string.toast_msg_error_cannot_view_file_not_supported));
        }
        // Finishes whether or not an app was found, so a failed launch leaves only the toast.
        finish();
    }

    /**
     * Returns the path of the local copy. It first looks for a received file in the file box for
     * this chat id and file name. Otherwise it returns the path resolved from the message's stored
     * origin URI, which covers sent files. Returns null when the message or its file data cannot
     * be read.
     */
    private String getFilePath(long chatId) {
        String chatMsgJsonStr = ChatMsgDataHandler.getChatMsg(this, chatId);

        if (chatMsgJsonStr != null && !Strings.isNullOrEmpty(chatMsgJsonStr)) {
            FileMsg fileMsgVO = ChatUtils.parseToFileMsg(chatMsgJsonStr);
            if (fileMsgVO != null) {
                File downloadFile = CommonUtils.hasFileInFileBoxDirectory(chatId, fileMsgVO.getName());
                if (downloadFile != null) {
                    // 받은 파일 존재
                    return downloadFile.getPath();
                }

                // 보낸 파일 확인
                return CommonUtils.findFilePathByOriginUri(this, ChatMsgDataHandler.getOriginUri(this, chatId));
            } else {
                Log.e(TAG, "startExplicitViewer() : FileMsg NOT FOUND");
            }
        } else {
            Log.e(TAG, "startExplicitViewer (line 106): " + "error ");
        }

        return null;
    }

    @Override
    protected void onDestroy() {
        try {
            // unregisterReceiver throws when the receiver was never registered, as on the in-app
            // viewer route and the early-finish paths, so that failure is only logged.
            unregisterReceiver(mDownloadReceiver);
        } catch (Exception e) {
            Log.e(TAG, "onDestroy (line 363): " + "Receiver is not registered");
        }
        super.onDestroy();
    }
}

/*
 * Binds one outgoing file or image message row while it uploads or after the upload stopped, and
 * is marked deprecated. invalidateView copies chatId, raw msg, the canceled flag and upload
 * progress from the cursor, then runs initView. initView parses the message into a FileMsg and
 * chooses either the image layout, with a density-scaled thumbnail from the disk cache, or the
 * file layout, with a type icon, name and size. It also wires a cancel button that stops the
 * upload and marks the row canceled, and a fail button that offers to re-upload or delete. The
 * canceled flag finally selects the progress layout or the failure button.
 */
package kr.pelvomex.k_messenger.ui.widget.viewholders;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;

import java.io.File;

import kr.pelvomex.k_messenger.R;
import kr.pelvomex.k_messenger.application.CoolchatDef;
import kr.pelvomex.k_messenger.application.GlobalApplication;
import kr.pelvomex.k_messenger.db.provider.ChatMsgDataHandler;
import kr.pelvomex.k_messenger.db.provider.ChatRoomDataHandler;
import kr.pelvomex.k_messenger.db.provider.CoolChatProvider;
import kr.pelvomex.k_messenger.model.response.File.FileMsg;
import kr.pelvomex.k_messenger.socket.FileDService;
import kr.pelvomex.k_messenger.socket.file.FileDWorker;
import kr.pelvomex.k_messenger.storage.GlobalSharedPreference;
import kr.pelvomex.k_messenger.ui.service.ImageLoaderService;
import kr.pelvomex.k_messenger.ui.widget.dialog.DialogManager;
import kr.pelvomex.k_messenger.util.ChatUtils;
import kr.pelvomex.k_messenger.util.CommonUtils;

@Deprecated
public class SendingFileHolder implements IMsgHolder {

    // Views
    private View v;
    private Context context;

    private LinearLayout llFileContainer;
    private LinearLayout llImageContainer;
    private LinearLayout llSendingViewContainer;

    private TextView tvFileName;
    private TextView tvFileSize;
    private TextView tvMsg;

    private ImageButton ibCancel;
    private ImageButton ibSendFail;

    private ImageView ivSendImage;
    private ImageView ivFileType;

    private ProgressBar pbSending;


    // Variables
    private String msg;
    /**
     * Listeners read this field when clicked, so they act on whichever message was bound most
     * recently.
     */
    private long chatId;
    /**
     * A value of 1 shows the failure button; any other value shows the progress layout.
     */
    private int isCanceled;
    /**
     * Taken from the progressRate column and applied directly to the progress bar.
     */
    private int progress;

    public SendingFileHolder(Context context) {
        this.context = context;
        v = LayoutInflater.from(context).inflate(R.layout.li_chat_sending_file, null);

        llFileContainer = (LinearLayout) v.findViewById(R.id.ll_send_file_container);
        llImageContainer = (LinearLayout) v.findViewById(R.id.ll_send_image_container);
        llSendingViewContainer = (LinearLayout) v.findViewById(R.id.ll_sending_view_container);

        ibSendFail = (ImageButton) v.findViewById(R.id.ib_send_fail);

        ivSendImage = (ImageView) v.findViewById(R.id.iv_send_image);
        ivFileType = (ImageView) v.findViewById(R.id.iv_send_file_type);

        tvFileName = (TextView) v.findViewById(R.id.tv_send_file_name);
        tvFileSize = (TextView) v.findViewById(R.id.tv_send_file_size);
        tvMsg = (TextView) v.findViewById(R.id.tv_send_msg);

        pbSending = (ProgressBar) v.findViewById(R.id.pb_sending);
        ibCancel = (ImageButton) v.findViewById(R.id.ib_file_cancel);
    }

    public void initView() {
        FileMsg fileMsg = ChatUtils.parseToFileMsg(msg);
        // An unparseable msg returns before any view or listener is touched, so the row keeps what
        // the previous bind set.
        if (fileMsg == null) {
            return;
        }
        // The file type is derived from the file name alone.
        CoolchatDef.FILE_TYPE fileType = CommonUtils.getFileType(fileMsg.getName());

        if (fileType == CoolchatDef.FILE_TYPE.IMAGE) {
            ivSendImage.setImageResource(R.drawable.img_noimg);

            // Scale the thumbnail size by the screen density
            float scale = GlobalApplication.INSTANCE.getResources().getDisplayMetrics().density;
            ImageSize sendingImageSize = new ImageSize(fileMsg.getThumbSize().getW(), fileMsg.getThumbSize().getH())
                    .scale(scale);

            ivSendImage.setLayoutParams(new LinearLayout.LayoutParams(
                    sendingImageSize.getWidth(), sendingImageSize.getHeight()));

            // The cache is looked up with the file name as the key; on a miss the placeholder
            // image remains.
            File cacheFile = DiskCacheUtils.findInCache(fileMsg.getName(), ImageLoader.getInstance().getDiskCache());
            if (cacheFile != null) {
                ImageLoaderService.getInstance().setLocalImage(ivSendImage, sendingImageSize, cacheFile);
            }

            setImageMode(true);
        } else if (fileType == CoolchatDef.FILE_TYPE.VIDEO) {
            // The icon is indexed by the enum ordinal, so entries in R.array.file_type must follow
            // FILE_TYPE's declaration order; a missing entry yields -1. The array is recycled
            // right after the lookup.
            TypedArray typedArray = context.getResources().obtainTypedArray(R.array.file_type);

            ivFileType.setImageResource(typedArray.getResourceId(fileType.ordinal(), -1));
            typedArray.recycle();
            tvFileName.setText(fileMsg.getName());
            tvFileSize.setText(CommonUtils.humanReadableByteCount(fileMsg.getLength()));

            // The image's click listener is cleared because the image container is hidden in file
            // mode.
            ivSendImage.setOnClickListener(null);
            setImageMode(false);
        } else {
            TypedArray typedArray = context.getResources().obtainTypedArray(R.array.file_type);

            ivFileType.setImageResource(typedArray.getResourceId(fileType.ordinal(), -1));
            typedArray.recycle();
            tvFileName.setText(fileMsg.getName());
            tvFileSize.setText(CommonUtils.humanReadableByteCount(fileMsg.getLength()));

            ivSendImage.setOnClickListener(null);

            setImageMode(false);
        }

        ibCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancels the upload task for this chatId first, then marks the row canceled so
                // the next bind shows the failure button.
                FileDService.getInstance().cancel(chatId, FileDWorker.UPLOAD);
                ChatMsgDataHandler.setCanceled(context, chatId, true);
            }
        });


        ibSendFail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogManager.showQuestionDialog(context,
                        context.getString(R.string.dialog_resend_file),
                        context.getString(R.string.dialog_resend_file_body),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The message, room and origin URI are re-read from the database at click
                        // time rather than taken from the bound fields.
                        String msg = ChatMsgDataHandler.getChatMsg(context, chatId);
                        long roomId = ChatMsgDataHandler.getRoomId(context, chatId);
                        String originUrl = ChatMsgDataHandler.getOriginUri(context, chatId);
                        if (msg == null) {
                            return;
                        }

                        FileMsg fileMsg = ChatUtils.parseToFileMsg(msg);
                        if (fileMsg == null) {
                            return;
                        }

                        int roomType = ChatRoomDataHandler.getRoomType(context, roomId);

                        int type;

                        // Secret rooms upload with the secret-chat worker type; all other rooms
                        // use the normal chat type.
                        if (ChatUtils.isSecretRoom(roomType)) {
                            type = FileDWorker.TYPE_SECRET_CHAT;
                        } else {
                            type = FileDWorker.TYPE_CHAT;
                        }

                        // A FileMsg id of 0 starts a fresh upload; any other id goes through
                        // reUploadInChat.
                        if (fileMsg.getId() == 0) {
                            FileDService.getInstance().uploadInChat(GlobalApplication.INSTANCE,
                                    chatId, roomId, fileMsg, Uri.parse(originUrl), type);
                        } else {
                            FileDService.getInstance().reUploadInChat(GlobalApplication.INSTANCE,
                                    chatId, roomId, fileMsg, Uri.parse(originUrl), type);
                        }

                        // Clears the canceled flag and shows the progress layout right away,
                        // before the cursor rebinds.
                        ChatMsgDataHandler.setCanceled(context, chatId, false);
                        setSendingViews(true);
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The arguments fill the where clause in order: enterprise id, user key,
                        // chatId.
                        String[] args = new String[]{
                                String.valueOf(GlobalSharedPreference.getEnterpriseId(context)),
                                String.valueOf(GlobalSharedPreference.getUserKey(context)),
                                String.valueOf(chatId)
                        };
                        // Deletes the failed message row instead of resending it.
                        context.getContentResolver().delete(CoolChatProvider.ChatMsgTable.CONTENT_URI,
                                "enterprise_id = ? AND user_key = ? AND chatId = ?", args);
                    }
                });
            }
        });
        // Runs after both listeners are wired; only the sending state updates the progress bar.
        if (isCanceled == 1) {
            setSendingViews(false);
        } else {
            setSendingViews(true);
            pbSending.setProgress(progress);
        }
    }

    @Override
    public View getView() {
        return v;
    }

    @Override
    public void invalidateView(Cursor cursor) {
        chatId = cursor.getLong(cursor.getColumnIndexOrThrow("chatId"));
        msg = cursor.getString(cursor.getColumnIndexOrThrow("msg"));
        isCanceled = cursor.getInt(cursor.getColumnIndexOrThrow("isCanceled"));
        progress = cursor.getInt(cursor.getColumnIndexOrThrow("progressRate"));
        initView();
    }

    /**
     * 채팅창에서 전송되는 메시지가 이미지, 파일일 경우의 레이아웃을 보여주기 위함
     *
     * @param isImageMode
     */
    private void setImageMode(boolean isImageMode) {
        if (isImageMode) {
            llImageContainer.setVisibility(View.VISIBLE);
            llFileContainer.setVisibility(View.GONE);
        } else {
            llImageContainer.setVisibility(View.GONE);
            llFileContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 전송이 진행 중일 때와 실패일때의 레이아웃 보여주기 위함
     *
     * @param isSending
     */
    private void setSendingViews(boolean isSending) {
        if (isSending) {
            llSendingViewContainer.setVisibility(View.VISIBLE);
            ibSendFail.setVisibility(View.GONE);
        } else {
            llSendingViewContainer.setVisibility(View.GONE);
            ibSendFail.setVisibility(View.VISIBLE);
        }
    }
}

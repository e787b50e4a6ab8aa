/*
 * Binds one outgoing file or image chat message, read from a database cursor, onto a single
 * inflated bubble layout and wires the actions a user can take on it. invalidateView copies the
 * cursor columns into fields, then initView picks image or file-card mode, sets or clears click
 * and long-click listeners, and sets up the cancel and resend buttons; setCreatedAt and
 * setReadCount then fill the footer. Listeners read the chatId and roomType fields when they fire,
 * so they act on whatever row was bound last. Long-press actions reload the message by chat id
 * through ChatMsgDataHandler rather than using the cursor fields. File paths under the cache and
 * file folders are built as chat id + "_CoolchatFile_" + a name and are checked with
 * isInsideFolder before use.
 */
package kr.pelvomex.k_messenger.ui.widget.viewholders;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcelable;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.webkit.MimeTypeMap;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.base.Strings;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import kr.pelvomex.k_messenger.R;
import kr.pelvomex.k_messenger.activity.ShareContentsActivity;
import kr.pelvomex.k_messenger.activity.attach.viewer.FileViewerActivity;
import kr.pelvomex.k_messenger.activity.attach.viewer.FileViewerUtils;
import kr.pelvomex.k_messenger.application.CoolchatDef;
import kr.pelvomex.k_messenger.application.GlobalApplication;
import kr.pelvomex.k_messenger.db.provider.ChatMsgDataHandler;
import kr.pelvomex.k_messenger.db.provider.ChatRoomDataHandler;
import kr.pelvomex.k_messenger.db.provider.CoolChatProvider;
import kr.pelvomex.k_messenger.model.response.Chat.ChatData;
import kr.pelvomex.k_messenger.model.response.Chat.MemberInfo;
import kr.pelvomex.k_messenger.model.response.File.FileMsg;
import kr.pelvomex.k_messenger.socket.FileDService;
import kr.pelvomex.k_messenger.socket.file.FileDWorker;
import kr.pelvomex.k_messenger.storage.GlobalSharedPreference;
import kr.pelvomex.k_messenger.ui.service.ImageLoaderService;
import kr.pelvomex.k_messenger.ui.service.MemberInfoService;
import kr.pelvomex.k_messenger.ui.widget.BubbleActionDialog;
import kr.pelvomex.k_messenger.ui.widget.SimpleMessageDialog;
import kr.pelvomex.k_messenger.ui.widget.dialog.DialogManager;
import kr.pelvomex.k_messenger.util.AnimationUtils;
import kr.pelvomex.k_messenger.util.ChatUtils;
import kr.pelvomex.k_messenger.util.CommonUtils;

/**
 * One instance owns one inflated row view and is rebound by each invalidateView call, so every
 * listener initView touches is either replaced or set to null to keep a previous row's handlers
 * from leaking into the new one.
 */
public class SendFileHolder implements IMsgHolder {

    private static final String TAG = "SendFileHolder";

    // view states used by setViewState()
    private static final int VIEW_STATE_SENDING = 1000;
    private static final int VIEW_STATE_SUCCESS = 2000;
    private static final int VIEW_STATE_FAIL = 3000;

    private View v;
    private Context context;
    private LinearLayout llFileContainer;
    private LinearLayout llImageContainer;
    private TextView tvReadCount;
    private TextView tvDate;
    private ImageView ivSendImage;
    private ImageView ivFileType;
    private TextView tvFileName;
    private TextView tvFileSize;

    private long roomId;
    private long chatId;
    private int roomType;
    private String msg;
    private long createdAt;
    private int userCount;
    private int type;
    /**
     * Holds the int read from the isCanceled column; initView compares it with 1 to decide whether
     * the row shows the fail state.
     */
    private double isCanceled;
    private ProgressBar pbSending;
    private ImageButton ibSendFail;
    private ImageButton ibCancel;
    /**
     * Upload progress from the progressRate column, pushed into pbSending as the last step of
     * initView.
     */
    private int progress;

    /**
     * Member info keyed by a long id; used for the read count and for the recipients list in the
     * long-press dialog, and may be null, which setReadCount checks.
     */
    private HashMap<Long, MemberInfo> memberInfoHashMap;

    public SendFileHolder(Context context, HashMap<Long, MemberInfo> memberInfoHashMap) {
        this.context = context;
        // Inflated once with no parent; the child views looked up below are reused for every row
        // this holder is bound to.
        v = LayoutInflater.from(this.context).inflate(R.layout.li_chat_send_file, null);

        llFileContainer = (LinearLayout) v.findViewById(R.id.ll_send_file_container);
        llImageContainer = (LinearLayout) v.findViewById(R.id.ll_send_image_container);
        tvReadCount = (TextView) v.findViewById(R.id.tv_send_read);
        tvDate = (TextView) v.findViewById(R.id.tv_send_date);
        ivSendImage = (ImageView) v.findViewById(R.id.iv_send_image);
        ivFileType = (ImageView) v.findViewById(R.id.iv_send_file_type);
        tvFileName = (TextView) v.findViewById(R.id.tv_send_file_name);
        tvFileSize = (TextView) v.findViewById(R.id.tv_send_file_size);
        pbSending = (ProgressBar) v.findViewById(R.id.pb_sending);
        ibSendFail = (ImageButton) v.findViewById(R.id.ib_send_fail);
        ibCancel = (ImageButton) v.findViewById(R.id.ib_file_cancel);

        this.memberInfoHashMap = memberInfoHashMap;
    }

    @Override
    public View getView() {
        return v;
    }

    @Override
    public void invalidateView(Cursor cursor) {
        // Columns are looked up by name with getColumnIndexOrThrow, so a cursor lacking any of
        // these columns throws IllegalArgumentException instead of binding partial data.
        roomId = cursor.getLong(cursor.getColumnIndexOrThrow("roomId"));
        chatId = cursor.getLong(cursor.getColumnIndexOrThrow("chatId"));
        msg = cursor.getString(cursor.getColumnIndexOrThrow("msg"));
        createdAt = cursor.getLong(cursor.getColumnIndexOrThrow("createdAt"));
        userCount = cursor.getInt(cursor.getColumnIndexOrThrow("userCount"));
        type = cursor.getInt(cursor.getColumnIndexOrThrow("type"));
        isCanceled = cursor.getInt(cursor.getColumnIndexOrThrow("isCanceled"));
        progress = cursor.getInt(cursor.getColumnIndexOrThrow("progressRate"));

        // The room type is not in the cursor, so it is read separately for each bind; the
        // long-press dialogs use it to flag secret rooms.
        roomType = ChatRoomDataHandler.getRoomType(context, roomId);

        // initView runs first because setViewState inside it sets tvDate and tvReadCount
        // visibility; setReadCount runs after it and, when the member map is non-null, its choice
        // for tvReadCount overrides the one from setViewState.
        initView();
        setCreatedAt();
        setReadCount();
    }

    public void initView() {

        // A temporary file message is still uploading and shows progress and cancel; any other
        // type starts as success, and the isCanceled check further down can still switch it to the
        // fail state.
        if (type == ChatData.TYPE_TEMP_FILE) {
            setViewState(VIEW_STATE_SENDING);
        } else {
            setViewState(VIEW_STATE_SUCCESS);
        }

        // When the message text cannot be parsed both containers are hidden and the method returns
        // early, so the cancel and resend listeners and the progress value are not updated for
        // this bind.
        final FileMsg fileMsg = ChatUtils.parseToFileMsg(msg);
        if (fileMsg == null) {
            llImageContainer.setVisibility(View.GONE);
            llFileContainer.setVisibility(View.GONE);
            return;
        }
        // Computed once and captured as finals, so every viewer intent built by the listeners
        // below carries the extension of this message's file name.
        final String ext = CommonUtils.getFileExtension(fileMsg.getName());
        final CoolchatDef.FILE_TYPE fileType = CommonUtils.getFileType(fileMsg.getName());

        // Only image files smaller than IMAGE_MAX_SIZE get the thumbnail bubble; larger images
        // fall through to the file card with an icon, name and size.
        if (fileType == CoolchatDef.FILE_TYPE.IMAGE &&
                fileMsg.getLength() < CoolchatDef.IMAGE_MAX_SIZE) {

            // Only a message of type TYPE_FILE gets the viewer and the action menu; any other
            // type, such as one still uploading, has its image listeners cleared because the view
            // may carry them from an earlier row.
            if (type == ChatData.TYPE_FILE) {
                ivSendImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens the file viewer with the chat id under "chat_id" and the extension
                        // under "file_ext"; the long-press download action sends the same two
                        // extras.
                        Intent intent = new Intent(context, FileViewerActivity.class);
                        intent.putExtra("chat_id", chatId);
                        intent.putExtra("file_ext", ext);
                        context.startActivity(intent);
                    }
                });

                ivSendImage.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        Animation bubbleAnimation = AnimationUtils.makeBubbleAnimation(context, v, 300L);
                        v.startAnimation(bubbleAnimation);
                        // The cast requires the holder's context to be an AppCompatActivity; any
                        // other context makes the long press throw ClassCastException.
                        FragmentManager fm = ((AppCompatActivity) context).getSupportFragmentManager();
                        // Recipients are worked out at press time from the member map, and an
                        // empty result disables the check-recipients entry on the next line.
                        final HashMap<Long, MemberInfo> recipientsMemberInfoHashMap = MemberInfoService.getRecipientMemberName(chatId, memberInfoHashMap);
                        BubbleActionDialog bubbleActionDialog = new BubbleActionDialog();
                        // The literal 3 is passed as the type argument, the same value the
                        // file-card branch passes.
                        bubbleActionDialog.setChatIdAndType(chatId, 3, ChatUtils.isSecretRoom(roomType));
                        bubbleActionDialog.setEnableCheckRecipients(recipientsMemberInfoHashMap.size() > 0);
                        bubbleActionDialog.setListener(new BubbleActionDialog.OnBubbleActionListener() {
                            // Copy has no action for file messages and is left empty in both
                            // branches.
                            @Override
                            public void onMessageCopy(long chatId) {

                            }

                            @Override
                            public void onMessageShare(long chatId) {
                                shareFile(chatId);
                            }

                            @Override
                            public void onMessageViewInfo(long chatId) {
                                showFileInfo(chatId);
                            }

                            @Override
                            public void onMessageSaveSDCard(long chatId) {
                                saveImageIntoSDCard(chatId);
                            }

                            @Override
                            public void onMessageDownload(long chatId) {
                                Intent intent = new Intent(context, FileViewerActivity.class);
                                intent.putExtra("chat_id", chatId);
                                intent.putExtra("file_ext", ext);
                                context.startActivity(intent);
                            }

                            @Override
                            public void onCheckRecipients(long chatId) {
                                DialogManager.showRecipientDialog(context, recipientsMemberInfoHashMap);
                            }
                        });
                        bubbleActionDialog.show(fm, "");
                        // Returning true consumes the long press, so Android does not also deliver
                        // the click that would open the viewer.
                        return true;
                    }
                });
            } else {
                ivSendImage.setOnClickListener(null);
                ivSendImage.setOnLongClickListener(null);
            }
            // Clears a long-press handler that a previous bind in file-card mode may have left on
            // the hidden file container.
            llFileContainer.setOnLongClickListener(null);

            // thumbnail is at least 44 x 44 before scaling by the screen density
            final float density = GlobalApplication.INSTANCE.getResources().getDisplayMetrics().density;
            int w = fileMsg.getThumbSize().getW() > CoolchatDef.MIN_THUMBNAIL_SIZE ? fileMsg.getThumbSize().getW() : CoolchatDef.MIN_THUMBNAIL_SIZE;
            int h = fileMsg.getThumbSize().getH() > CoolchatDef.MIN_THUMBNAIL_SIZE ? fileMsg.getThumbSize().getH() : CoolchatDef.MIN_THUMBNAIL_SIZE;

            // For example, a 30 x 100 thumbnail on a 2.625 density screen becomes 44 x 100 and
            // then 115 x 262 pixels.
            final ImageSize imageSize = new ImageSize(w, h).scale(density);

            // The layout params are set in pixels to the scaled size before loading, so the bubble
            // has its final size before the thumbnail arrives; the loader is given the same
            // ImageSize.
            final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(imageSize.getWidth(), imageSize.getHeight());
            ivSendImage.setLayoutParams(params);
            ImageLoaderService.getInstance().setThumbnailImage(ivSendImage, roomId, chatId, fileMsg, createdAt, imageSize);
            setImageMode(true);

        } else {

            // File-card mode mirrors the image branch: a sent file opens the viewer on tap and
            // shows the action menu on long press, while other types get both listeners cleared.
            if (type == ChatData.TYPE_FILE) {
                llFileContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, FileViewerActivity.class);
                        intent.putExtra("chat_id", chatId);
                        intent.putExtra("file_ext", ext);
                        context.startActivity(intent);
                    }
                });
                llFileContainer.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        Animation bubbleAnimation = AnimationUtils.makeBubbleAnimation(context, v, 300L);
                        v.startAnimation(bubbleAnimation);
                        final HashMap<Long, MemberInfo> recipientsMemberInfoHashMap = MemberInfoService.getRecipientMemberName(chatId, memberInfoHashMap);
                        FragmentManager fm = ((AppCompatActivity) context).getSupportFragmentManager();
                        BubbleActionDialog bubbleActionDialog = new BubbleActionDialog();
                        bubbleActionDialog.setChatIdAndType(chatId, 3,
                                ChatUtils.isSecretRoom(roomType));
                        bubbleActionDialog.setEnableCheckRecipients(recipientsMemberInfoHashMap.size() > 0);
                        bubbleActionDialog.setListener(new BubbleActionDialog.OnBubbleActionListener() {
                            @Override
                            public void onMessageCopy(long chatId) {

                            }

                            @Override
                            public void onMessageShare(long chatId) {
                                shareFile(chatId);
                            }

                            @Override
                            public void onMessageViewInfo(long chatId) {
                                showFileInfo(chatId);
                            }

                            // Saving to the SD card has no action for file cards; only the image
                            // branch copies the file out.
                            @Override
                            public void onMessageSaveSDCard(long chatId) {

                            }

                            @Override
                            public void onMessageDownload(long chatId) {
                                Intent intent = new Intent(context, FileViewerActivity.class);
                                intent.putExtra("chat_id", chatId);
                                intent.putExtra("file_ext", ext);
                                context.startActivity(intent);
                            }

                            @Override
                            public void onCheckRecipients(long chatId) {
                                DialogManager.showRecipientDialog(context, recipientsMemberInfoHashMap);
                            }
                        });
                        bubbleActionDialog.show(fm, "");
                        return true;
                    }
                });
            } else {
                llFileContainer.setOnClickListener(null);
                llFileContainer.setOnLongClickListener(null);
            }

            // Image-mode handlers from an earlier bind are removed, since the image container is
            // hidden in this mode.
            ivSendImage.setOnLongClickListener(null);

            // The icon is chosen by indexing R.array.file_type with the FILE_TYPE ordinal, so the
            // array entries must follow the enum's declaration order; a missing entry yields -1.
            // The TypedArray is recycled right after the lookup.
            TypedArray ta = context.getResources().obtainTypedArray(R.array.file_type);
            ivFileType.setImageResource(ta.getResourceId(fileType.ordinal(), -1));
            ta.recycle();
            tvFileName.setText(fileMsg.getName());
            tvFileSize.setText(CommonUtils.humanReadableByteCount(fileMsg.getLength()));
            ivSendImage.setOnClickListener(null);
            setImageMode(false);
        }

        // Cancelling stops the upload worker first, then stores canceled = true and sending =
        // false for this chat id in the database.
        ibCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FileDService.getInstance().cancel(chatId, FileDWorker.UPLOAD);
                ChatMsgDataHandler.setCanceled(context, chatId, true);
                ChatMsgDataHandler.setSending(context, chatId, false);
            }
        });


        // Only a row whose isCanceled value is 1 gets a new resend listener; in the sending and
        // success states setViewState hides the fail button.
        if (isCanceled == 1) {
            setViewState(VIEW_STATE_FAIL);
            ibSendFail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The positive answer resends the file and the negative answer deletes this
                    // message row from the database.
                    DialogManager.showQuestionDialog(context,
                            context.getString(R.string.dialog_resend_file),
                            context.getString(R.string.dialog_resend_file_body),
                            context.getString(R.string.message_resend),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    // Message, room and origin uri are read back from the database
                                    // by chat id at click time rather than taken from the holder's
                                    // fields, which may belong to another row by then.
                                    final String chatMsg = ChatMsgDataHandler.getChatMsg(context, chatId);
                                    final long roomId = ChatMsgDataHandler.getRoomId(context, chatId);
                                    final String originUri = ChatMsgDataHandler.getOriginUri(context, chatId);

                                    if (chatMsg == null) {
                                        return;
                                    }

                                    File file = new File(originUri);
                                    // The size check is made on the original local file;
                                    // File.length() returns 0 when that file does not exist.
                                    if (!ChatUtils.checkFileMaxSize(file.length())) {
                                        return;
                                    }

                                    final FileMsg fileMsg = ChatUtils.parseToFileMsg(chatMsg);
                                    if (fileMsg == null) {
                                        return;
                                    }

                                    // Secret rooms are sent with upload type TYPE_SECRET_CHAT and every other room
                                    // with TYPE_CHAT.
                                    final int uploadType;
                                    if (ChatUtils.isSecretRoom(ChatRoomDataHandler.getRoomType(context, roomId))) {
                                        uploadType = FileDWorker.TYPE_SECRET_CHAT;
                                    } else {
                                        uploadType = FileDWorker.TYPE_CHAT;
                                    }

                                    // A FileMsg id of 0 takes the uploadInChat path; any other id
                                    // takes reUploadInChat with the same arguments.
                                    if (fileMsg.getId() == 0) {
                                        FileDService.getInstance().uploadInChat(GlobalApplication.INSTANCE, chatId, roomId, fileMsg, Uri.parse(originUri), uploadType);
                                    } else {
                                        // 다시보내기로 전송하기
                                        FileDService.getInstance().reUploadInChat(GlobalApplication.INSTANCE, chatId, roomId, fileMsg, Uri.parse(originUri), uploadType);
                                    }

                                    // The database flags are flipped only after the upload has
                                    // been requested, and the view switches to the sending state
                                    // at once rather than waiting for the next bind.
                                    ChatMsgDataHandler.setCanceled(context, chatId, false);
                                    ChatMsgDataHandler.setSending(context, chatId, true);

                                    setViewState(VIEW_STATE_SENDING);
                                }
                            },
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The three selection arguments must stay in the same order as
                                    // the three placeholders in the where clause passed to delete.
                                    String[] args = new String[]{
                                            String.valueOf(GlobalSharedPreference.getEnterpriseId(context)),
                                            String.valueOf(GlobalSharedPreference.getUserKey(context)),
                                            String.valueOf(chatId)
                                    };
                                    context.getContentResolver().delete(CoolChatProvider.ChatMsgTable.CONTENT_URI, "enterprise_id = ? AND user_key = ? AND chatId = ?", args);
                                }
                            });

                }
            });
        }

        pbSending.setProgress(progress);
    }

    /**
     * Formats with the default locale as the AM/PM marker followed by hour 1-12 and minutes; a
     * message created at 14:05 shows as "PM 2:05" in an English locale.
     */
    private void setCreatedAt() {
        // 차트 메시지 날짜 설정
        final String dateForm = new SimpleDateFormat("a h:mm").format(createdAt);
        tvDate.setText(dateForm);
    }

    /**
     * A read count of 0 hides the label; otherwise a room with more than two users shows the
     * count, e.g. 3 readers in a 5-user room use chat_read_suffix with 3, while a two-user room
     * shows the plain chat_read string. With a null map the label is left as it was.
     */
    private void setReadCount() {
        if (memberInfoHashMap != null) {
            int readCount = MemberInfoService.getReadCount(chatId, memberInfoHashMap);
            if (readCount == 0) {
                tvReadCount.setVisibility(View.GONE);
            } else {
                String text = (userCount > 2) ? context.getString(R.string.chat_read_suffix, readCount) : context.getString(R.string.chat_read);
                tvReadCount.setText(text);
                tvReadCount.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Exactly one of the two containers is visible after this call.
     */
    private void setImageMode(boolean imageMode) {
        if (imageMode) {
            llImageContainer.setVisibility(View.VISIBLE);
            llFileContainer.setVisibility(View.GONE);
        } else {
            llImageContainer.setVisibility(View.GONE);
            llFileContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Copies an already downloaded image from the cache folder into the file folder and asks the
     * app to media-scan the copy; it does nothing when the message cannot be parsed or the cached
     * file is absent.
     */
    private void saveImageIntoSDCard(final long chatId) {
        // 1. DB에서 FileMsg 를 가져옴
        final FileMsg fileMsg = ChatUtils.parseToFileMsg(ChatMsgDataHandler.getChatMsg(context, chatId));
        if (fileMsg == null) {
            Log.e(TAG, "saveImageIntoSDCard() : fileMsg parse failed");
            return;
        }

        // The cached file is named chat id + "_CoolchatFile_" + this value, e.g. chat 42 gives
        // "42_CoolchatFile_" followed by the result for the stored file name.
        final String randomString = CommonUtils.getFileNameReversedExtension(fileMsg.getName());

        // 2. cache directory 에서 다운로드된 파일이 있는지 체크 있으면 카피
        final File srcFile = new File(new StringBuilder(FileDWorker.COOLCHAT_CACHE_PATH)
                .append(String.format("%d%s%s", chatId, "_CoolchatFile_", randomString)).toString());
        // Both conditions must pass: a name whose canonical path leaves the cache folder, for
        // example one containing "../", is rejected, as is a cached file that does not exist.
        if (!isInsideFolder(FileDWorker.COOLCHAT_CACHE_PATH, srcFile) || !srcFile.exists()) {
            // 3. 없다면 잘못된 호출임으로 리턴한다.
            Log.e(TAG, "saveImageIntoSDCard() : file not found");
            return;
        }

        String fileName = fileMsg.getName();

        final File destFile = new File(new StringBuilder(FileDWorker.COOLCHAT_FILE_PATH)
                .append(String.format("%d%s%s", chatId, "_CoolchatFile_", fileName)).toString());
        // The destination uses the original file name, so it gets the same containment check
        // against the file folder before anything is written.
        if (!isInsideFolder(FileDWorker.COOLCHAT_FILE_PATH, destFile)) {
            Log.e(TAG, "saveImageIntoSDCard() : invalid file name");
            return;
        }

        // The copy runs on a new background thread; any failure is only printed, and the user gets
        // no result either way.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    CommonUtils.copyFileUsingFileChannels(srcFile, destFile);

                    // The scan request carries the absolute path under "scan_path" and is limited
                    // to this app's own package by setPackage.
                    Intent i = new Intent("kr.pelvomex.k_messenger.ACTION_TRIGGER_MEDIA_SCAN");
                    i.putExtra("scan_path", destFile.getAbsolutePath());
                    i.setPackage(context.getPackageName());
                    context.sendBroadcast(i);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Builds a four-line summary of format, size, sender and send date from the stored message and
     * shows it in a SimpleMessageDialog; it returns after logging when the message cannot be
     * parsed.
     */
    private void showFileInfo(final long chatId) {
        final String chatMsg = ChatMsgDataHandler.getChatMsg(context, chatId);
        FileMsg fileMsg = ChatUtils.parseToFileMsg(chatMsg);
        if (fileMsg == null) {
            Log.e(TAG, "showFileInfo() : nullpointerException");
            return;
        }

        final String typeText = String.format("- %s : %s", context.getString(R.string.file_info_format),
                CommonUtils.getFileExtension(fileMsg.getName()));
        final String sizeText = String.format("- %s : %s", context.getString(R.string.file_info_size),
                CommonUtils.humanReadableByteCount(fileMsg.getLength()));
        final String senderText = String.format("- %s : %s", context.getString(R.string.file_info_sender),
                FileViewerUtils.getSenderNameByChatId(chatId));
        // The send time is read again from the database and shown as yyyy/MM/dd, e.g.
        // "2020/03/07".
        final long createdAt = ChatMsgDataHandler.getCreateAt(context, chatId);
        final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd");
        final String dateText = String.format("- %s : %s", context.getString(R.string.file_info_date), simpleDateFormat.format(new Date(createdAt)));

        FragmentManager fm = ((AppCompatActivity) context).getSupportFragmentManager();
        final String msg = typeText + "\n" + sizeText + "\n" + senderText + "\n" + dateText;
        SimpleMessageDialog simpleMessageDialog = SimpleMessageDialog.newInstance(msg);
        simpleMessageDialog.show(fm, "");
    }

    private void shareFile(long chatId) {
        String sharePath;
        String originUri = ChatMsgDataHandler.getOriginUri(context, chatId);
        if (originUri != null && originUri.contains("file://")) {
            originUri = originUri.replace("file://", "");
            if (!new File(originUri).exists()) {
                Log.e(TAG, "shareFile() : FILE NOT FOUND");
                return;
            }
            sharePath = originUri;
            showChooserDialog(sharePath);
        } else {
            sharePath = getFilePath(chatId);
            if (sharePath != null) {
                showChooserDialog(sharePath);
            } else {
                Log.e(TAG, "shareFile (line 543): filePath == null");
            }
            Log.i("Debug", "filePath : " + sharePath);
        }
    }

    /**
     * Offers two choices: the first shares into this app's ShareContentsActivity through an
     * explicit intent, and the second builds one intent per other installed app that can receive
     * the file.
     */
    private void showChooserDialog(final String sharePath) {
        String[] items = new String[2];
        items[0] = context.getString(R.string.share_to_internal_app);
        items[1] = context.getString(R.string.share_to_external_app);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent shareIntent;

                switch (which) {
                    case 0:
                        shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                        MimeTypeMap mime = MimeTypeMap.getSingleton();
                        String ext = CommonUtils.getFileExtension(sharePath);
                        shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(sharePath)));
                        String type = mime.getMimeTypeFromExtension(ext);

                        shareIntent.setDataAndType(Uri.fromFile(new File(sharePath)), (type == null) ? "file/*" : type);
                        shareIntent.setClass(context, ShareContentsActivity.class);
                        context.startActivity(shareIntent);
                        break;
                    case 1:
                        shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                        MimeTypeMap mime2 = MimeTypeMap.getSingleton();
                        String ext2 = CommonUtils.getFileExtension(sharePath);
                        shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(sharePath)));
                        String type2 = mime2.getMimeTypeFromExtension(ext2);

                        shareIntent.setDataAndType(Uri.fromFile(new File(sharePath)), (type2 == null) ? "file/*" : type2);
                        // Each matching activity gets its own intent pinned to its package, and
                        // activities of this app's own package are skipped; e.g. three matches,
                        // one of them this app, leave two intents.
                        List<ResolveInfo> resInfos = context.getPackageManager().queryIntentActivities(shareIntent, 0);
                        List<Intent> shareIntents = new ArrayList<>();
                        if (!resInfos.isEmpty()) {
                            for (ResolveInfo rInfo : resInfos) {
                                Intent newIntent = createShareIntent(sharePath);
                                if (rInfo.activityInfo.packageName.equalsIgnoreCase(context.getApplicationInfo().packageName))
                                    continue;
                                newIntent.setPackage(rInfo.activityInfo.packageName);
                                shareIntents.add(newIntent);
                            }
                        }

                        // When every match was this app, or none was found, a toast is shown and
                        // no chooser opens.
                        if (shareIntents.isEmpty()) {
                            Toast.makeText(context, R.string.cannot_share_file_support_app_not_found, Toast.LENGTH_SHORT).show();
                            break;
                        }

                        // The first intent becomes the chooser target and the rest go in
                        // EXTRA_INITIAL_INTENTS, so each remaining app appears once in the chooser
                        // list.
                        Intent chooserIntent = Intent.createChooser(shareIntents.remove(0), context.getString(R.string.share_via));
                        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, shareIntents.toArray(new Parcelable[]{}));
                        // A failure to start the chooser is caught and reported with the same
                        // toast used when no app is found.
                        try {
                            context.startActivity(chooserIntent);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(context, R.string.cannot_share_file_support_app_not_found, Toast.LENGTH_SHORT).show();
                        }

                        break;
                }
            }
        });
        builder.create();
        builder.show();
    }

    private static Intent createShareIntent(String sharePath) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        MimeTypeMap mime = MimeTypeMap.getSingleton();
        String ext = CommonUtils.getFileExtension(sharePath);
        shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(sharePath)));
        String type = mime.getMimeTypeFromExtension(ext);

        shareIntent.setDataAndType(Uri.fromFile(new File(sharePath)), (type == null) ? "file/*" : type);

        return shareIntent;
    }

    private String getFilePath(long chatId) {
        String filePath;
        final String chatMsg = ChatMsgDataHandler.getChatMsg(context, chatId);
        if (chatMsg == null || Strings.isNullOrEmpty(chatMsg)) {
            Log.e(TAG, "startExplicitViewer (line 106): error ");
            return null;
        }

        final FileMsg fileMsg = ChatUtils.parseToFileMsg(chatMsg);
        if (fileMsg == null) {
            Log.e(TAG, "startExplicitViewer() : FileMsg NOT FOUND");
            return null;
        }

        final String fileName = fileMsg.getName();
        final String prefix = "_CoolchatFile_";
        // For chat 42 and name "a.pdf" the path is the file folder path followed by
        // "42_CoolchatFile_a.pdf".
        final String fullPath = FileDWorker.COOLCHAT_FILE_PATH + String.format("%d%s%s", chatId, prefix, fileName);

        final File file = new File(fullPath);
        // A name that resolves outside the file folder is handled like a missing download and
        // falls back to the original file.
        if (!isInsideFolder(FileDWorker.COOLCHAT_FILE_PATH, file) || !file.exists()) {
            // fall back to the original file the message was sent from
            String originUri = ChatMsgDataHandler.getOriginUri(context, chatId);
            if (originUri == null || originUri.isEmpty()) {
                Log.e(TAG, "startExplicitViewer() : Cannot find file");
                return null;
            }

            if (originUri.contains("file://")) {
                originUri = originUri.replace("file://", "");
            }

            final File originFile = new File(originUri);
            if (!originFile.exists()) {
                Log.e(TAG, "startExplicitViewer() : file NOT FOUND");
                return null;
            }

            filePath = originFile.getPath();

        } else {
            filePath = fullPath;
        }

        return filePath;
    }

    /**
     * Compares canonical paths, which resolve ".." and symbolic links, and adds a trailing
     * separator to the base so that a sibling such as "/data/files2/x" does not match base
     * "/data/files"; the base folder itself also does not count as inside. Any IOException while
     * resolving returns false.
     */
    private static boolean isInsideFolder(String basePath, File file) {
        try {
            String base = new File(basePath).getCanonicalPath();
            String target = file.getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Each known state sets the visibility of the progress bar, cancel button, fail button, date
     * and read count; any other value leaves them unchanged.
     */
    private void setViewState(int viewState) {
        switch (viewState) {
            case VIEW_STATE_SENDING:
                pbSending.setVisibility(View.VISIBLE);
                ibCancel.setVisibility(View.VISIBLE);
                ibSendFail.setVisibility(View.GONE);
                tvDate.setVisibility(View.GONE);
                tvReadCount.setVisibility(View.GONE);
                break;
            case VIEW_STATE_SUCCESS:
                pbSending.setVisibility(View.GONE);
                ibCancel.setVisibility(View.GONE);
                ibSendFail.setVisibility(View.GONE);
                tvDate.setVisibility(View.VISIBLE);
                tvReadCount.setVisibility(View.VISIBLE);
                break;
            case VIEW_STATE_FAIL:
                pbSending.setVisibility(View.GONE);
                ibCancel.setVisibility(View.GONE);
                ibSendFail.setVisibility(View.VISIBLE);
                tvDate.setVisibility(View.GONE);
                tvReadCount.setVisibility(View.GONE);
                break;
        }
    }
}

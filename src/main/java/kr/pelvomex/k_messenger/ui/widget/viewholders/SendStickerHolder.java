/*
 * Shows one outgoing sticker message in a chat list row and reacts to presses on it.
 * invalidateView copies the cursor row into fields and looks up the room type. It then runs
 * initView, setStickerImage, setCreatedAt and setReadCount in that order. The holder is reused, so
 * every bind overwrites the same fields and views. initView picks the sending, sent or failed
 * layout and wires the long-press action dialog and, for failed messages, a resend-or-delete
 * prompt. The sticker comes from the image loader's disk cache or from an asynchronous download
 * that applies its bitmap only if the holder still shows the same chatId.
 */
package kr.pelvomex.k_messenger.ui.widget.viewholders;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.HashMap;

import kr.pelvomex.k_messenger.R;
import kr.pelvomex.k_messenger.application.GlobalApplication;
import kr.pelvomex.k_messenger.db.provider.ChatMsgDataHandler;
import kr.pelvomex.k_messenger.db.provider.ChatRoomDataHandler;
import kr.pelvomex.k_messenger.db.provider.CoolChatProvider;
import kr.pelvomex.k_messenger.model.request.ReqTalk;
import kr.pelvomex.k_messenger.model.response.Chat.ChatData;
import kr.pelvomex.k_messenger.model.response.Chat.MemberInfo;
import kr.pelvomex.k_messenger.model.response.Chat.StickerData;
import kr.pelvomex.k_messenger.storage.GlobalSharedPreference;
import kr.pelvomex.k_messenger.ui.service.ImageLoaderService;
import kr.pelvomex.k_messenger.ui.service.MemberInfoService;
import kr.pelvomex.k_messenger.ui.widget.BubbleActionDialog;
import kr.pelvomex.k_messenger.ui.widget.dialog.DialogManager;
import kr.pelvomex.k_messenger.util.AnimationUtils;
import kr.pelvomex.k_messenger.util.ChatUtils;

public class SendStickerHolder implements IMsgHolder {

    private static final String TAG = "SendStickerHolder";

    // Views
    private View v;
    private Context context;
    private ImageView ivSticker;

    // Variables
    private String msg;
    /**
     * Listeners and the download callback read this field when they run, not when they are
     * created, so after a rebind they see the new message's id.
     */
    private long chatId;
    private long createdAt;
    private int userCount;
    /**
     * A value of 1 selects the failure layout and the resend prompt in initView.
     */
    private int isCanceled;
    private long roomId;
    private String usrPk;
    private int roomType;
    private int type;

    private StickerData stickerData;
    /**
     * Passed in by the constructor and kept by reference; when it is null, setReadCount leaves the
     * read-count view untouched.
     */
    private HashMap<Long, MemberInfo> memberInfoHashMap;

    private ProgressBar pbSending;
    private ImageButton ibSendFail;

    private TextView tvDate;
    private TextView tvReadCount;

    public SendStickerHolder(Context context, HashMap<Long, MemberInfo> memberInfoHashMap) {
        this.context = context;
        v = View.inflate(context, R.layout.li_chat_send_sticker, null);
        ivSticker = (ImageView) v.findViewById(R.id.lv_sticker);

        this.memberInfoHashMap = memberInfoHashMap;

        tvReadCount = (TextView) v.findViewById(R.id.tv_send_read);
        tvDate = (TextView) v.findViewById(R.id.tv_send_date);
        pbSending = (ProgressBar) v.findViewById(R.id.pb_sending);
        ibSendFail = (ImageButton) v.findViewById(R.id.ib_send_fail);
    }

    @Override
    public View getView() {
        return v;
    }

    @Override
    public void invalidateView(Cursor cursor) {
        // Columns are fetched with getColumnIndexOrThrow, so a cursor missing any of them throws
        // IllegalArgumentException instead of binding defaults.
        msg = cursor.getString(cursor.getColumnIndexOrThrow("msg"));
        stickerData = ChatUtils.parseToStickerData(msg);
        createdAt = cursor.getLong(cursor.getColumnIndexOrThrow("createdAt"));
        userCount = cursor.getInt(cursor.getColumnIndexOrThrow("userCount"));
        roomId = cursor.getLong(cursor.getColumnIndexOrThrow("roomId"));
        chatId = cursor.getLong(cursor.getColumnIndexOrThrow("chatId"));
        usrPk = cursor.getString(cursor.getColumnIndexOrThrow("usrChatPK"));
        isCanceled = cursor.getInt(cursor.getColumnIndexOrThrow("isCanceled"));
        type = cursor.getInt(cursor.getColumnIndexOrThrow("type"));

        // The room type is looked up on every bind and is used only by the resend broadcast.
        roomType = ChatRoomDataHandler.getRoomType(context, roomId);
        // Order matters: initView's sent layout makes the read count visible, and setReadCount
        // runs afterwards so it can hide the count again when nobody has read the message.
        initView();
        setStickerImage();
        setCreatedAt();
        setReadCount();
    }

    private void initView() {
        // Rows of TYPE_TEMP_MSG show the progress bar and any other type starts as sent; the
        // canceled check below can still switch either one to the failure layout.
        if (type == ChatData.TYPE_TEMP_MSG) {
            setViewState(VIEW_STATE_SENDING);
        } else {
            setViewState(VIEW_STATE_SENT);
        }

        // The listener is replaced on every bind and reads chatId and memberInfoHashMap only when
        // the press happens.
        ivSticker.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                v.startAnimation(AnimationUtils.makeBubbleAnimation(context, v, 300L));
                // The cast requires the holder's context to be an AppCompatActivity; any other
                // context throws ClassCastException on long press.
                FragmentManager fm = ((AppCompatActivity) context).getSupportFragmentManager();

                // Recipients are computed once per press and captured for the check-recipients
                // action, which is enabled only when this map is non-empty.
                final HashMap<Long, MemberInfo> recipientsMemberInfoHashMap
                        = MemberInfoService.getRecipientMemberName(chatId, memberInfoHashMap);
                BubbleActionDialog dialog = new BubbleActionDialog();
                dialog.setChatIdAndType(chatId, 4, true);
                dialog.setEnableCheckRecipients(recipientsMemberInfoHashMap.size() > 0);
                dialog.setListener(new BubbleActionDialog.OnBubbleActionListener() {
                    @Override
                    public void onMessageViewInfo(long chatId) {

                    }

                    @Override
                    public void onMessageShare(long chatId) {

                    }

                    @Override
                    public void onMessageSaveSDCard(long chatId) {

                    }

                    @Override
                    public void onMessageDownload(long chatId) {

                    }

                    @Override
                    public void onMessageCopy(long chatId) {

                    }

                    @Override
                    public void onCheckRecipients(long chatId) {
                        DialogManager.showRecipientDialog(context, recipientsMemberInfoHashMap);
                    }
                });

                dialog.show(fm, "");
                // Returning false reports the long click as not consumed.
                return false;
            }
        });


        // This check runs after the sending or sent state is chosen, so a failed message always
        // ends in the failure layout; the fail button's listener is set only here.
        if (isCanceled == 1) {
            setViewState(VIEW_STATE_FAIL);
            ibSendFail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialogManager.showQuestionDialog(context,
                            context.getString(R.string.dialog_resend_title),
                            context.getString(R.string.dialog_resend_body),
                            context.getString(R.string.message_resend),
                            new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The arguments fill the where clause's placeholders in order:
                            // enterprise id, user key, chatId.
                            String[] args = new String[]{
                                    String.valueOf(GlobalSharedPreference.getEnterpriseId(context)),
                                    String.valueOf(GlobalSharedPreference.getUserKey(context)),
                                    String.valueOf(chatId)
                            };

                            // Reset the fail count
                            ContentValues values = new ContentValues();
                            values.put("failCount", Integer.valueOf(0));
                            // Resets failCount on the stored row for this chatId under the current
                            // enterprise and user before the message is sent again.
                            context.getContentResolver().update(CoolChatProvider.ChatMsgTable.CONTENT_URI, values,
                                        "enterprise_id = ? AND user_key = ? AND chatId = ?", args);

                            // Resend STICKER message
                            Intent intent = new Intent("kr.pelvomex.k_messenger.ACTION_REQ_TALK");
                            // The resend reuses the original raw msg, roomId and usrPk with
                            // TYPE_STICKER, so the same sticker payload is requested again.
                            intent.putExtra("extra_req_talk",
                                    new ReqTalk(msg, roomId, usrPk, ChatData.TYPE_STICKER));
                            intent.putExtra("room_type", roomType);
                            intent.setPackage(context.getPackageName());
                            LocalBroadcastManager.getInstance(GlobalApplication.INSTANCE).sendBroadcast(intent);

                            // The layout switches to sending at once, and the canceled flag is
                            // cleared in the database so the next bind does not show the failure
                            // layout again.
                            setViewState(VIEW_STATE_SENDING);
                            ChatMsgDataHandler.setCanceled(context, chatId, false);
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The negative choice removes the failed message instead of resending
                            // it.
                            ChatMsgDataHandler.deleteMsg(context, chatId);
                        }
                    });
                }
            });
        }
    }

    private void setStickerImage() {
        // The cache key is "<sticker id>/<sticker num>.png"; for example, id 12 and num 3 give
        // "12/3.png".
        String path = String.format(stickerData.getSticker().getId() + "/"
                + stickerData.getSticker().getNum() + ".png");
        File file = ImageLoader.getInstance().getDiskCache().get(path);

        // A cached file is shown directly from its file URI; otherwise the default sticker stays
        // visible while the download runs.
        if (file != null && file.exists()) {
            ivSticker.setImageURI(Uri.fromFile(file));
        } else {
            ivSticker.setImageResource(R.drawable.sticker_default);
            String[] values = {path};
            // Captures this bind's chatId; the callback compares it with the current chatId field,
            // so a late download on a recycled holder does not overwrite another message's
            // sticker.
            final long boundChatId = chatId;

            ImageLoaderService.getInstance().downloadStickerImage(
                    new ImageLoaderService.DownloadStickerImageAsyncTask.OnDownloadStickerListener() {
                        @Override
                        public void onFinish(String filePath) {
                            // The downloaded file is decoded through the image loader, and the
                            // bitmap is set only on completion.
                            ImageLoader.getInstance().loadImage(filePath, new SimpleImageLoadingListener() {
                                @Override
                                public void onLoadingComplete(String imageUri, View view, Bitmap loadedBitmap) {
                                    Log.d(TAG, "onLoadingComplete (line 64): setStickerImage 성공");
                                    if (chatId == boundChatId) {
                                        ivSticker.setImageBitmap(loadedBitmap);
                                    }
                                }
                            });
                        }

                        @Override
                        public void onFailed() {
                            // On failure the default sticker image remains.
                            Log.d(TAG, "onFailed (line 72): setStickerImage 실패");
                        }
                    }, values);
        }
    }




    private void setCreatedAt() {
        // The pattern "a h:mm" gives the AM/PM marker, a 12-hour hour and minutes in the default
        // locale; for example, 14:05 becomes "PM 2:05" with English markers. The long is treated
        // as epoch milliseconds.
        String dateStr = new SimpleDateFormat("a h:mm").format(createdAt);
        tvDate.setText(dateStr);
    }

    private void setReadCount() {
        if (memberInfoHashMap != null) {
            int readCount = MemberInfoService.getReadCount(chatId, memberInfoHashMap);
            // Zero reads hides the count entirely.
            if (readCount == 0) {
                tvReadCount.setVisibility(View.GONE);
            } else {
                // With more than two users the suffix string is formatted with the count
                // (userCount 5 and readCount 3 format chat_read_suffix with 3); with two or fewer
                // users the plain chat_read text is shown without a number.
                String count = (userCount > 2) ? context.getString(R.string.chat_read_suffix, readCount)
                        : context.getString(R.string.chat_read);
                tvReadCount.setText(count);
                tvReadCount.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * @param state VIEW_STATE_SENDING: Sending Layout
     *              VIEW_STATE_SENT: Read Layout
     *              VIEW_STATE_FAIL: Fail Layout
     */
    private void setViewState(int state) {
        // Any value other than VIEW_STATE_SENDING, VIEW_STATE_SENT or VIEW_STATE_FAIL leaves all visibilities unchanged.
        switch (state) {
            // While sending, only the progress bar is visible; the date and read count stay
            // hidden.
            case VIEW_STATE_SENDING:
                pbSending.setVisibility(View.VISIBLE);
                ibSendFail.setVisibility(View.GONE);
                tvDate.setVisibility(View.GONE);
                tvReadCount.setVisibility(View.GONE);
                break;
            case VIEW_STATE_SENT:
                pbSending.setVisibility(View.GONE);
                ibSendFail.setVisibility(View.GONE);
                tvDate.setVisibility(View.VISIBLE);
                tvReadCount.setVisibility(View.VISIBLE);
                break;
            // On failure, only the resend button is visible.
            case VIEW_STATE_FAIL:
                pbSending.setVisibility(View.GONE);
                ibSendFail.setVisibility(View.VISIBLE);
                tvDate.setVisibility(View.GONE);
                tvReadCount.setVisibility(View.GONE);
                break;
        }
    }
}

/*
 * Shows one outgoing chat message row, with a spinner while it is sending or a failure button once
 * it is canceled. invalidateView copies one cursor row into the fields, looks up the room type,
 * then calls initView and setMsg. The click handlers read chatId, msg, roomId, usrPk and roomType
 * only when clicked, so they use whatever the last bind stored. On resend, the row's failCount is
 * reset, a ReqTalk is broadcast inside the app and the spinner comes back. Declining the resend
 * deletes the message.
 */
package kr.pelvomex.k_messenger.ui.widget.viewholders;

import android.content.ClipData;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.text.ClipboardManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import kr.pelvomex.k_messenger.R;
import kr.pelvomex.k_messenger.application.GlobalApplication;
import kr.pelvomex.k_messenger.db.provider.ChatMsgDataHandler;
import kr.pelvomex.k_messenger.db.provider.ChatRoomDataHandler;
import kr.pelvomex.k_messenger.db.provider.CoolChatProvider;
import kr.pelvomex.k_messenger.model.request.ReqTalk;
import kr.pelvomex.k_messenger.storage.GlobalSharedPreference;
import kr.pelvomex.k_messenger.ui.widget.dialog.DialogManager;

@Deprecated
public class SendingMsgHolder implements IMsgHolder {

    private View v;
    private ProgressBar pbSending;
    private ImageButton ibSendFail;
    private TextView tvMsg;
    private Context context;

    private String msg;
    private boolean isCanceled;
    private long chatId;
    private long roomId;
    private int roomType;
    private String usrPk;

    public SendingMsgHolder(Context context) {
        this.context = context;
        // Inflating with a null root means no parent layout params are applied to the row's root
        // view.
        this.v = LayoutInflater.from(GlobalApplication.INSTANCE).inflate(R.layout.li_chat_sending_message, null);
        this.pbSending = (ProgressBar) this.v.findViewById(R.id.pb_sending);
        this.ibSendFail = (ImageButton) this.v.findViewById(R.id.ib_send_fail);
        this.tvMsg = (TextView) this.v.findViewById(R.id.tv_send_msg);

    }

    public void initView() {
        this.tvMsg.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Before Honeycomb only the text-only clipboard exists, so the copy path depends
                // on the SDK level.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                    ClipboardManager clipboard = (ClipboardManager) GlobalApplication.INSTANCE.getSystemService(Context.CLIPBOARD_SERVICE);
                    clipboard.setText(tvMsg.getText());
                } else {
                    android.content.ClipboardManager clipboard = (android.content.ClipboardManager) GlobalApplication.INSTANCE.getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("Copied text", tvMsg.getText());
                    clipboard.setPrimaryClip(clip);
                }
                DialogManager.showSimpleToast(GlobalApplication.INSTANCE, GlobalApplication.INSTANCE.getString(R.string.dialog_copy_message_to_clipbard));
                // Returning false leaves the long press unconsumed, so other long-click handling
                // can still run.
                return false;
            }
        });

        // A canceled message shows the failure button, and tapping it asks whether to resend.
        if (this.isCanceled) {
            // On click: reset the fail count and send the message again
            setSendingViews(false);
            this.ibSendFail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialogManager.showQuestionDialog(context, context.getString(R.string.dialog_resend_title), context.getString(R.string.dialog_resend_body), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The three placeholders are filled in order by selectionArgs, so
                            // exactly one message of the current enterprise and user is matched.
                            String selection = "enterprise_id = ? AND user_key = ? AND chatId = ?";
                            String[] selectionArgs = {
                                    String.valueOf(GlobalSharedPreference.getEnterpriseId(context)),
                                    String.valueOf(GlobalSharedPreference.getUserKey(context)),
                                    String.valueOf(chatId)};
                            ContentValues values = new ContentValues();
                            values.put("failCount", 0);

                            context.getContentResolver().update(CoolChatProvider.ChatMsgTable.CONTENT_URI, values, selection, selectionArgs);
                            Intent sendMessageIntent = new Intent("kr.pelvomex.k_messenger.ACTION_REQ_TALK");
                            ReqTalk reqTalk = new ReqTalk(msg, roomId, usrPk, roomType);
                            sendMessageIntent.putExtra("extra_req_talk", reqTalk);
                            sendMessageIntent.putExtra("room_type", roomType);
                            // The broadcast goes through LocalBroadcastManager, so it stays inside
                            // this process, and setPackage also names this app as the target.
                            sendMessageIntent.setPackage(context.getPackageName());
                            LocalBroadcastManager.getInstance(GlobalApplication.INSTANCE).sendBroadcast(sendMessageIntent);

                            // The spinner is shown at once, before any send result arrives.
                            setSendingViews(true);
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The negative choice removes the message by chatId rather than
                            // leaving it failed.
                            ChatMsgDataHandler.deleteMsg(context, chatId);
                        }
                    });
                }
            });
        } else {
            // Messages that are not canceled only show the spinner.
            setSendingViews(true);
        }
    }

    @Override
    public void invalidateView(Cursor cursor) {
        // getColumnIndexOrThrow throws IllegalArgumentException if the cursor lacks a column, so
        // the query must project all five of these columns.
        this.chatId = cursor.getLong(cursor.getColumnIndexOrThrow("chatId"));
        this.msg = cursor.getString(cursor.getColumnIndexOrThrow("msg"));
        int isCanceledInt = cursor.getInt(cursor.getColumnIndexOrThrow("isCanceled"));
        // Only the exact value 1 counts as canceled; 0 or any other value is shown as still
        // sending.
        this.isCanceled = isCanceledInt == 1;
        this.roomId = cursor.getLong(cursor.getColumnIndexOrThrow("roomId"));
        this.usrPk = cursor.getString(cursor.getColumnIndexOrThrow("usrChatPK"));
        // The room type is not in the message row, so it is looked up again on every bind.
        this.roomType = ChatRoomDataHandler.getRoomType(context, roomId);

        // initView must run after the fields are set, because its listeners capture their values
        // through this holder.
        initView();
        setMsg(msg);
    }

    @Override
    public View getView() {
        return this.v;
    }

    public void setMsg(String msg) {
        this.tvMsg.setText(msg);
    }

    /**
     * The spinner and the failure button are mutually exclusive: exactly one of them is visible.
     */
    private void setSendingViews(boolean isSending) {
        if (isSending) {
            this.pbSending.setVisibility(View.VISIBLE);
            this.ibSendFail.setVisibility(View.GONE);
        } else {
            this.pbSending.setVisibility(View.GONE);
            this.ibSendFail.setVisibility(View.VISIBLE);
        }
    }

}

/*
 * Shows the full text of one long chat message. Once the chat service is bound, it shows a
 * progress dialog and looks up a body stored locally under the chat id and enterprise id. If there
 * is none, it asks the chat service for the message, and the reply comes back as a LongMsgEvent
 * delivered by EventBus on the main thread. That reply is Base64-decoded and decompressed, then
 * decrypted with the room's AES key and IV if the room type is secret. The result is displayed and
 * stored for the next visit. Room id, chat id and room type come from intent extras, and
 * cancelling the dialog closes the screen.
 */
package kr.pelvomex.k_messenger.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.MenuItem;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.util.zip.DataFormatException;

import kr.pelvomex.k_messenger.R;
import kr.pelvomex.k_messenger.activity.base.BaseActionBarChattingActivity;
import kr.pelvomex.k_messenger.application.LocalDataManager;
import kr.pelvomex.k_messenger.data.SecretKeyData;
import kr.pelvomex.k_messenger.db.provider.LongMessageDataHandler;
import kr.pelvomex.k_messenger.event.Chat.LongMsgEvent;
import kr.pelvomex.k_messenger.socket.chat.packet.ChatCipherUtil;
import kr.pelvomex.k_messenger.storage.GlobalSharedPreference;
import kr.pelvomex.k_messenger.ui.CustomProgressDialog;
import kr.pelvomex.k_messenger.util.ChatUtils;

public class TextViewerActivity extends BaseActionBarChattingActivity {

    private static final String TAG = "TextViewerActivity";
    private long chatId;
    private long roomId;
    private int roomType;
    CustomProgressDialog mProgress;

    @BindView(R.id.tv_body) TextView tvBody;

    @Override
    protected void onResumeWithServiceBinded() {
        // The dialog is shown before the bound check. If the service is not bound, it stays up
        // until the user cancels it, and cancelling finishes the activity.
        showProgressDialog(getString(R.string.prompt_loading));
        if (mBound) {
            loadLongMessageInfo();
        } else {
            Log.d(TAG, "onResumeWithServiceBinded (line 24): NOT BOUND");
        }
    }

    private void loadLongMessageInfo() {
        int eid = GlobalSharedPreference.getEnterpriseId(this);
        // A null body and an empty body both count as not stored. In that case the text arrives
        // later through onEventMainThread rather than being returned here.
        String body = LongMessageDataHandler.getLongMessageInfo(this, chatId, eid);
        if (body == null || body.isEmpty()) {
            mChattingService.requestLongMsg(roomId, chatId);
        } else {
            displayLongMessage(body);
        }
    }

    /**
     * EventBus calls this on the main thread because of the method name. It only receives events
     * between register in onCreate and unregister in onDestroy. If decoding fails, getMsgBody
     * returns "", and storing "" means the next visit requests the message again.
     */
    public void onEventMainThread(LongMsgEvent event) {
        String body = getMsgBody(event.getLongMsg().getBody());
        displayLongMessage(body);

        int eid = GlobalSharedPreference.getEnterpriseId(this);
        LongMessageDataHandler.insertLongMessageInfo(this, chatId, eid, body);
    }

    private void displayLongMessage(String body) {
        tvBody.setText(body);
        dismissProgressDialog();
    }

    /**
     * The server body goes through three steps in order: Base64 text, then compressed bytes, then
     * plain or AES-encrypted bytes. Any IOException or DataFormatException while decompressing
     * ends the chain with an empty string instead of an exception.
     */
    private String getMsgBody(String longMsg) {
        Log.d(TAG, "+_+_+_+_+_+_+_+_+_+_+_+_ base64EncodedLongMsg = " + longMsg + " | length = " + longMsg.length());
        /**
         * 1. base64 decoding.
         */
        byte[] rawByteString = Base64.decode(longMsg.getBytes(), Base64.NO_WRAP);
        Log.d(TAG, "+_+_+_+_+_+_+_+_+_+_+_+_ compressByteString = " + new String(rawByteString) + " | length = " + new String(rawByteString).length() + "+_+_+_+_+_+_+_+_+_+_+_+_");
        /**
         * 2. 압축 해제
         */
        byte[] compressByteString = null;
        try {
            compressByteString = ChatUtils.decompressByteString(rawByteString);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (DataFormatException e) {
            e.printStackTrace();
        }
        if (compressByteString == null) {
            return "";
        }
        Log.d(TAG, "+_+_+_+_+_+_+_+_+_+_+_+_ encryptedLongMsg = " + compressByteString + " | length = " + compressByteString.length + "+_+_+_+_+_+_+_+_+_+_+_+_");

        /**
         * 3. secret room 여부 확인
         */
        if (ChatUtils.isSecretRoom(roomType)) {
            /**
             * 3-1. secret key data 받아오기
             */
            SecretKeyData secretKeyData = LocalDataManager.getSecretKeyData(String.valueOf(roomId));

            /**
             * 3-2. AES256_CBC 복호화 (return : byte[])
             */
            byte[] longMsgByte =  ChatCipherUtil.decrypt_AES256_CBC(secretKeyData.getSecretKey(), secretKeyData.getIv(), compressByteString);
            // Both branches turn bytes into a String with the platform default charset.
            return new String(longMsgByte);
        } else {
            return new String(compressByteString);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Room id, chat id and room type are read from the intent before super.onCreate runs. A
        // missing extra becomes 0.
        init();
        super.onCreate(savedInstanceState);
        // A recreated instance closes at once instead of restoring its state, so a fresh launch
        // always has its extras.
        if (savedInstanceState != null) {
            finish();
            return;
        }

        setContentView(R.layout.activity_text_viewer);
        ButterKnife.bind(this);
        // Registration comes after ButterKnife.bind so that tvBody is already set when a
        // LongMsgEvent arrives.
        EventBus.getDefault().register(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void init() {
        roomId = getIntent().getLongExtra("roomId", 0);
        chatId = getIntent().getLongExtra("chatId", 0);
        roomType = getIntent().getIntExtra("roomType", 0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        Log.d(TAG, "onDestroy (line 41): ");
    }

    /**
     * A dialog that is already showing is reused. Otherwise a new one is created. Every call
     * resets the message and the cancel listener, so cancelling always finishes the activity.
     */
    private void showProgressDialog(String text) {
        if (mProgress == null || !mProgress.isShowing()) {
            dismissProgressDialog();

            mProgress = new CustomProgressDialog(this);
        }

        mProgress.setCancelable(true);
        mProgress.setMessage(text);
        mProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                finish();
            }
        });

        mProgress.show();
    }

    private void dismissProgressDialog() {
        // Dismissal happens only while the dialog is showing. Any exception from dismiss is
        // printed rather than thrown.
        if (mProgress != null && mProgress.isShowing()) {
            try {
                mProgress.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}

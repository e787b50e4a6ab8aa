/*
 * Drives the app's memo screens end to end under Robolectric, with Host playing the device and its
 * activity manager, and with a second user's app started once for the class as a Peer in its own
 * JVM. Each test opens a Host, signs in through StartApp, then works the screens through the
 * shared step helpers at the end of the class. The static methods taking a Host and string
 * arguments are run by name through the peer's call, so the same helpers serve both users. Only
 * the status-sync test skips the screens: it feeds frames straight into the chat handler and
 * resets statics itself.
 */
package kr.pelvomex.k_messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;

import kr.pelvomex.k_messenger.activity.MainActivity;
import kr.pelvomex.k_messenger.activity.MessageViewActivity;
import kr.pelvomex.k_messenger.activity.MessageWriteActivity;
import kr.pelvomex.k_messenger.activity.SelectMemberActivity;
import kr.pelvomex.k_messenger.activity.attach.file.FileChooserActivity;
import kr.pelvomex.k_messenger.db.model.Member;
import kr.pelvomex.k_messenger.db.provider.MessageDataHandler;
import kr.pelvomex.k_messenger.model.response.ResMessage;
import kr.pelvomex.k_messenger.service.ChattingService;
import kr.pelvomex.k_messenger.socket.FileDService;
import kr.pelvomex.k_messenger.socket.chat.packet.ChatChannelHandler;
import kr.pelvomex.k_messenger.socket.chat.packet.ChatCipherUtil;
import kr.pelvomex.k_messenger.socket.file.FileDWorker;
import kr.pelvomex.k_messenger.storage.GlobalSharedPreference;
import kr.pelvomex.k_messenger.ui.view.CustomViewPager;
import kr.pelvomex.k_messenger.util.ChatUtils;

import pl.polidea.treeview.TreeViewList;

/**
 * The memo jobs, from the app's start against the stand-ins:
 * writing and sending with recipients, attachments and a schedule, reading with its receipt,
 * reply/forward, delete, cancel, attachment download, and the sync of a second user's memos.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the sandbox of the other app-start tests, whose stand-ins it shares
public class MemoJobsTest {

    /** Bob, on his own device, for the tests that need a second user. */
    private static Peer bob;

    /**
     * Runs once before all tests, so every test shares one signed-in second user whose app keeps
     * running between tests.
     */
    @BeforeClass
    public static void bobLogsIn() throws Exception {
        // The peer signs in to the same company as the tests' own user, which lets memos pass
        // between the two apps.
        bob = Peer.logIn("pelvomex", "bob", "bob1234");
    }

    /**
     * Runs once after the last test, so the peer's app lives across all tests in this class.
     */
    @AfterClass
    public static void bobLeaves() throws Exception {
        // Ends the peer's run; its servers are those of this JVM, which stay up.
        bob.close();
    }

    /** To and cc picked in the member picker, a file attached over the file server, sent. */
    @Test
    public void writeAndSendMemo() throws Exception {
        // Closing the Host destroys the activities and services and resets the app's statics, so
        // the next test starts from a fresh process state.
        try (Host host = new Host()) {
            // Signs in through the app's screens and returns the main screen that follows.
            MainActivity main = StartApp.logIn(host);
            // The nanoTime suffix keeps titles unique, because memos of earlier tests stay on the
            // servers that the whole JVM shares.
            String title = "Plan " + System.nanoTime();
            // Sends to member 102 with member 103 as cc and one attached file.
            sendMemo(host, main, title, "See the plan", "102", "103", "plan.txt");

            // The sent box is read, because the row shows the recipient rather than the sender.
            ListView list = memoList(host, main, R.id.action_btn_sent_messagelist);
            View row = row(host, list, title);
            // The sent box's row names the to-recipient, member 102.
            assertEquals("Bob Lee", ((TextView) row.findViewById(R.id.tv_msg_list_member_name)).getText().toString());
            // The file icon on the row shows the attachment went out with the memo.
            assertEquals(View.VISIBLE, row.findViewById(R.id.iv_msg_list_file).getVisibility());
            // The cc line only shows on the memo's own screen.
            MessageViewActivity view = open(host, list, title);
            assertEquals("Carol Park", ((TextView) view.findViewById(R.id.message_view_tv_ccs)).getText().toString());
        }
    }

    /** The checks before sending: a recipient, some text, and attachments within the company's limit. */
    @Test
    public void memoIsNotSentWithoutRecipientTextOrOverTheFileLimit() throws Exception {
        // The company record lives in this JVM's directory server, so changing it changes what the
        // app gets at sign-in.
        stubs.Directory.Company company = Host.standIns().directory.company("pelvomex");
        int limit = company.msgTransferLimit;
        // A limit of zero makes any attachment too big; the finally block puts the old value back
        // so later tests can attach.
        company.msgTransferLimit = 0;
        try (Host host = new Host()) {
            MainActivity main = StartApp.logIn(host);
            // Each send below is refused with a toast, and the write screen stays on top
            // throughout.
            MessageWriteActivity write = newMemo(host, main);
            // Nothing filled in yet, so the first check to fail is the missing recipient.
            shadowOf(write).clickMenuItem(R.id.action_btn_send_message);
            assertEquals(write.getString(R.string.msg_empty_recver), ShadowToast.getTextOfLatestToast());
            // With a recipient picked but no text, the next check fails.
            pick(host, write, R.id.message_write_btn_add_receiver, 102);
            shadowOf(write).clickMenuItem(R.id.action_btn_send_message);
            assertEquals(write.getString(R.string.msg_empty_text), ShadowToast.getTextOfLatestToast());
            ((EditText) write.findViewById(R.id.message_write_et_content)).setText("Too big");
            // The attached file has a few bytes, so it exceeds the limit of 0; the toast formats
            // that limit as "0 B".
            attach(host, write, "big" + System.nanoTime() + ".txt");
            shadowOf(write).clickMenuItem(R.id.action_btn_send_message);
            assertEquals(write.getString(R.string.err_exceeded_max_size, "0 B"), ShadowToast.getTextOfLatestToast());
            // A refused send never finishes the write screen.
            assertEquals(write, host.top());

            // a chosen file that is gone when the memo is sent: the memo does not go out without it
            GlobalSharedPreference.setMsgTransferLimit(host.app, limit);
            // The limit was put back in the app's preferences above, so this file passes the size
            // check and only its absence can stop the send.
            String gone = "gone" + System.nanoTime() + ".txt";
            attach(host, write, gone);
            // The file is chosen first and deleted afterwards, so the write screen still lists it
            // when send is pressed.
            new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), gone).delete();
            shadowOf(write).clickMenuItem(R.id.action_btn_send_message);
            // A failed send has no visible end, so the host runs for a fixed time before checking
            // that the screen stayed.
            host.run(8000);
            assertEquals(write, host.top());
        } finally {
            company.msgTransferLimit = limit;
        }
    }

    /** A memo to myself, scheduled (at least 3 minutes ahead); then the scheduled memo is cancelled. */
    @Test
    public void scheduleMemoToMyselfAndCancelIt() throws Exception {
        // The memo goes only to the signed-in user, so no member picker is used.
        try (Host host = new Host()) {
            MainActivity main = StartApp.logIn(host);
            MessageWriteActivity write = newMemo(host, main);
            String title = "Later " + System.nanoTime();
            ((EditText) write.findViewById(R.id.message_write_et_title)).setText(title);
            ((EditText) write.findViewById(R.id.message_write_et_content)).setText("Remind me");
            // pickTime right after reads the latest dialog as a date picker, so a date picker must
            // be showing by now.
            write.findViewById(R.id.message_write_cb_send_to_me).performClick();
            // One minute ahead is below the minimum schedule time, so the first send is refused.
            pickTime(host, 1);
            // Send-to-me fills the receiver field with the signed-in user's own name.
            assertEquals("Alice Kim", ((TextView) write.findViewById(R.id.message_write_tv_receiver)).getText().toString());
            shadowOf(write).clickMenuItem(R.id.action_btn_send_message);
            assertEquals(write.getString(R.string.msg_error_minimum_schedule_date), ShadowToast.getTextOfLatestToast());

            // Tapping the schedule field reopens the date and time pickers for a new time.
            write.findViewById(R.id.message_write_tv_scheduled).performClick();
            // Five minutes ahead clears the minimum, so this send goes out.
            pickTime(host, 5);
            shadowOf(write).clickMenuItem(R.id.action_btn_send_message);
            // A successful send finishes the write screen, leaving the main screen on top.
            host.waitForTop(MainActivity.class, 10000);
            assertEquals(write.getString(R.string.msg_send_success), ShadowToast.getTextOfLatestToast());

            ListView list = memoList(host, main, R.id.action_btn_sent_messagelist);
            MessageViewActivity view = open(host, list, title);
            // The reserved button shows only on a memo still waiting to be sent.
            View reserved = view.findViewById(R.id.btn_msg_reserved);
            assertEquals(View.VISIBLE, reserved.getVisibility());
            reserved.performClick();
            // Confirming the dialog cancels the schedule and closes the memo screen.
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            host.waitForTop(MainActivity.class, 10000);
            // The list stays the same widget; position re-renders its rows each time, so the wait
            // sees the refreshed data.
            host.waitFor("the cancelled memo to leave the list", 5000, () -> position(list, title) < 0);
        }
    }

    /** A memo is deleted from the list (long press) and from its screen's menu. */
    @Test
    public void deleteMemos() throws Exception {
        try (Host host = new Host()) {
            MainActivity main = StartApp.logIn(host);
            // Two memos: one is deleted from the list, the other from its own screen.
            String first = "Old " + System.nanoTime(), second = "Older " + System.nanoTime();
            // An empty cc skips the cc picker, and a null file name skips attaching.
            sendMemo(host, main, first, "one", "102", "", null);
            sendMemo(host, main, second, "two", "102", "", null);
            ListView list = memoList(host, main, R.id.action_btn_sent_messagelist);

            // Waits until the first memo shows, since position alone does not wait.
            row(host, list, first);
            int at = position(list, first);
            // The long-press listener is called directly with a row view freshly made by the
            // adapter, as a real long press would pass it.
            list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(at, null, list), at, list.getAdapter().getItemId(at));
            // The first item of the long-press menu is delete; the next dialog asks for
            // confirmation.
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Runs what the confirmation posted, so the removed toast is shown before it is
            // checked.
            host.pump();
            assertEquals(main.getString(R.string.msg_removed), ShadowToast.getTextOfLatestToast());
            host.waitFor("the first memo to leave the list", 5000, () -> position(list, first) < 0);

            MessageViewActivity view = open(host, list, second);
            shadowOf(view).clickMenuItem(R.id.action_btn_delete_msg);
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Deleting from the memo screen finishes it, returning to the main screen.
            host.waitForTop(MainActivity.class, 5000);
            host.waitFor("the second memo to leave the list", 5000, () -> position(list, second) < 0);
        }
    }

    /**
     * A memo that bob sends while alice is away is downloaded when her app
     * starts; one that he sends while she is there is pushed and shows in her inbox as a new unread
     * memo with its notification; alice reads it, which marks it read and tells bob ("... read the
     * message"); a memo that bob recalls is replaced by the recalled text in alice's box.
     */
    @Test
    public void memosOfOneUserReachTheOtherWhoReadsThem() throws Exception {
        // This test uses the peer for sending, reading receipts and recalling.
        try (Host host = new Host()) {
            String early = "Early " + System.nanoTime();
            // Sent before this app signs in, so the memo can only reach it by the download at
            // start.
            bob.call(MemoJobsTest.class, "send", early, "Sent while you were away", "101", "", "");
            MainActivity main = StartApp.logIn(host);
            ListView inbox = memoList(host, main, R.id.action_btn_recv_messagelist);
            // Waits for the early memo to show in the inbox, showing the start-up download brought
            // it.
            row(host, inbox, early);
            String title = "Agenda " + System.nanoTime();
            // Two recipients and one cc, which the memo screen lists separately below.
            bob.call(MemoJobsTest.class, "send", title, "Items for Monday", "101,103", "104", "");

            // This memo arrives while the app runs, so it comes by push rather than by download.
            View row = row(host, inbox, title);
            assertEquals("Bob Lee", ((TextView) row.findViewById(R.id.tv_msg_list_member_name)).getText().toString());
            // A memo not yet opened carries the unread icon.
            assertEquals(View.VISIBLE, row.findViewById(R.id.iv_icon_unread).getVisibility());
            NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
            // The notification text is the sender's name, a colon and the title.
            host.waitFor("the memo's notification", 5000, () -> shadowOf(notifications).getAllNotifications().stream().anyMatch(
                    n -> ("Bob Lee: " + title).equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))));

            MessageViewActivity view = open(host, inbox, title);
            assertEquals("Bob Lee", ((TextView) view.findViewById(R.id.message_view_tv_sender)).getText().toString());
            assertEquals("Alice Kim, Carol Park", ((TextView) view.findViewById(R.id.message_view_tv_receivers)).getText().toString());
            assertEquals("김민수", ((TextView) view.findViewById(R.id.message_view_tv_ccs)).getText().toString());
            // row builds a new row view on each poll, so the icon's visibility reflects the data
            // after reading.
            host.waitFor("the memo shown as read", 5000,
                    () -> row(host, inbox, title).findViewById(R.id.iv_icon_unread).getVisibility() == View.GONE);
            // The peer's toast call waits up to ten seconds for that toast and returns its text,
            // so the real check is that it does not time out.
            assertEquals("Alice Kim read the message.", bob.call(MemoJobsTest.class, "toast", "Alice Kim read the message."));
            // Leaves the memo screen for the main screen and its inbox.
            host.back();

            String recalled = "Oops " + System.nanoTime();
            bob.call(MemoJobsTest.class, "send", recalled, "Not for you", "101", "", "");
            row(host, inbox, recalled);
            // The list's item id is the memo's local row id; it is taken now because the recalled
            // memo leaves the list once recalled.
            long rowId = inbox.getAdapter().getItemId(position(inbox, recalled));
            // The peer recalls by title through its chat service.
            bob.call(MemoJobsTest.class, "recall", recalled);
            // The recalled row keeps its id but loses its title; waitFor keeps polling while the
            // lambda returns null.
            ResMessage copy = host.waitFor("the recall", 10000, () -> {
                ResMessage memo = MessageDataHandler.getMessage(host.app, "_id = ?", new String[] {String.valueOf(rowId)});
                return memo != null && memo.getTitle().isEmpty() ? memo : null;
            });
            // The body is replaced with the app's recalled-message text.
            assertEquals(host.app.getString(R.string.recovered_message_body), copy.getText());
            // With its title emptied, the recalled memo no longer matches any row by title.
            assertTrue(position(inbox, recalled) < 0);
        }
    }

    /**
     * On a memo with an attachment from bob: alice downloads the attachment (with its
     * download notification) and opens it; reply all and forward fill the recipients, title and
     * files, and the forward goes out with the same files; her reply reaches bob's inbox.
     */
    @Test
    public void downloadReplyAndForwardAReceivedMemo() throws Exception {
        try (Host host = new Host()) {
            MainActivity main = StartApp.logIn(host);
            ListView inbox = memoList(host, main, R.id.action_btn_recv_messagelist);
            // Each name is unique, so the download's file and notification belong to this test
            // only.
            String title = "Report " + System.nanoTime(), fileName = "report" + System.nanoTime() + ".txt";
            // The peer's attach step writes "contents of" plus the file name, which the assertion
            // below reads back.
            bob.call(MemoJobsTest.class, "send", title, "Numbers inside", "101,103", "104", fileName);
            MessageViewActivity view = open(host, inbox, title);

            ListView files = view.findViewById(R.id.message_view_listview_file);
            // Tapping a file not yet downloaded starts the download over the file server.
            files.performItemClick(files.getAdapter().getView(0, null, files), 0, 0);
            // Downloads land in the app's file folder under the same name.
            File downloaded = new File(FileDWorker.COOLCHAT_FILE_PATH, fileName);
            // The service reports the file downloading until it is done.
            host.waitFor("the download", 10000, () -> !FileDService.getInstance().isFileDownloadingInMsg(fileName));
            assertEquals("contents of " + fileName, new String(Files.readAllBytes(downloaded.toPath())));
            NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
            // The download notification's id is the file name's hash, and its icon turns to the
            // done icon at the end.
            host.waitFor("the download's notification done", 5000, () -> shadowOf(notifications).getNotification(fileName.hashCode())
                    .getSmallIcon().getResId() == android.R.drawable.stat_sys_download_done);
            // Tapping a downloaded file shows a dialog instead; its first item opens the file.
            files.performItemClick(files.getAdapter().getView(0, null, files), 0, 0);
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
            host.pump();
            // Opening goes to another app, so the host keeps the intent in its outside list.
            Intent opened = host.outside.get(host.outside.size() - 1).intent;
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            assertEquals(Uri.fromFile(downloaded), opened.getData());

            // Reply all takes the sender plus the other to-recipients without the user, and keeps
            // the cc.
            shadowOf(view).clickMenuItem(R.id.action_btn_replyall_msg);
            MessageWriteActivity write = host.waitForTop(MessageWriteActivity.class, 5000);
            assertEquals("Bob Lee, Carol Park", ((TextView) write.findViewById(R.id.message_write_tv_receiver)).getText().toString());
            assertEquals("김민수", ((TextView) write.findViewById(R.id.message_write_tv_cc)).getText().toString());
            assertEquals("Re: " + title, ((EditText) write.findViewById(R.id.message_write_et_title)).getText().toString());
            // Backing out of the write screen returns to the memo screen.
            host.back();

            shadowOf(host.waitForTop(MessageViewActivity.class, 5000)).clickMenuItem(R.id.action_btn_forward_msg);
            write = host.waitForTop(MessageWriteActivity.class, 5000);
            assertEquals("FW: " + title, ((EditText) write.findViewById(R.id.message_write_et_title)).getText().toString());
            // The forward carries over the original attachment.
            assertTrue(((TextView) write.findViewById(R.id.message_write_tv_attach_file_info)).getText().toString().startsWith("1 files"));
            // Forwards need a new recipient, member 103.
            pick(host, write, R.id.message_write_btn_add_receiver, 103);
            shadowOf(write).clickMenuItem(R.id.action_btn_send_message);
            // The write screen was started from the memo screen, so a send returns there, not to
            // the main screen.
            host.waitForTop(MessageViewActivity.class, 10000);
            assertEquals(write.getString(R.string.msg_send_success), ShadowToast.getTextOfLatestToast());

            // Reply fills in only the original sender.
            shadowOf(host.top()).clickMenuItem(R.id.action_btn_reply_msg);
            write = host.waitForTop(MessageWriteActivity.class, 5000);
            assertEquals("Bob Lee", ((TextView) write.findViewById(R.id.message_write_tv_receiver)).getText().toString());
            ((EditText) write.findViewById(R.id.message_write_et_content)).setText("Thanks");
            shadowOf(write).clickMenuItem(R.id.action_btn_send_message);
            host.waitForTop(MessageViewActivity.class, 10000);
            // The peer waits in its inbox for the reply and returns its sender's name.
            assertEquals("Alice Kim", bob.call(MemoJobsTest.class, "inbox", "Re: " + title));

            // Leaves the memo screen so the main screen's sent box can be shown.
            host.back();
            View forwarded = row(host, memoList(host, main, R.id.action_btn_sent_messagelist), "FW: " + title);
            // The forward went out with the same file, so its row shows the attachment icon.
            assertEquals(View.VISIBLE, forwarded.findViewById(R.id.iv_msg_list_file).getVisibility());
        }
    }

    /**
     * The memo sync's download of statuses (1001) as the chat service's handler applies them: reads made on
     * another device mark the copies read, schedules cancelled elsewhere leave the box, and each kind
     * advances the key that the next download starts from.
     */
    @Test
    public void downloadedStatusesApplyAndAdvanceTheirKeys() throws Exception {
        // No Host here: the app's statics are set directly, and the finally block resets them as a
        // Host's close would.
        try {
            Application app = RuntimeEnvironment.getApplication();
            // The handler reads the enterprise and user from preferences.
            GlobalSharedPreference.setEnterpriseId(app, 1);
            GlobalSharedPreference.setUserKey(app, 101);
            // Memo 7 is a received copy (recipientType 1) and memo 8 a sent one (recipientType 0).
            for (String memo : new String[] {"\"msgIdentity\":7,\"recipientType\":1", "\"msgIdentity\":8,\"recipientType\":0"}) {
                // The body is stored in the app's own encoding, as a downloaded memo would be.
                MessageDataHandler.insertMessage(app, new Gson().fromJson("{" + memo + ",\"title\":\"t\",\"message\":\"" + ChatUtils.encodeMsg("m") + "\","
                        + "\"sendDate\":\"2024-05-01T10:00:00.000Z\",\"recipient\":{\"re\":[]}}", ResMessage.class));
            }
            // An embedded channel runs the chat handler without a socket; each inbound write is
            // handled at once.
            EmbeddedChannel channel = new EmbeddedChannel(new ChatChannelHandler());
            // A read of memo 7 made elsewhere, with status key 12.
            channel.writeInbound(download("{\"readStatus\":[{\"msgIdentity\":7,\"readIdentity\":12}]}"));
            // Schedule key 13 cancels memo 8.
            channel.writeInbound(download("{\"scheduleSendKey\":[{\"sKey\":13,\"mKey\":8}]}"));
            // A receipt for memo 5, which this box lacks; its key 14 still advances.
            channel.writeInbound(download("{\"recvStatus\":[{\"recvIdentity\":14,\"msgIdentity\":5,\"recvMember\":102,"
                    + "\"recvDate\":\"2024-05-01T10:00:00.000Z\"}]}"));

            // Memo 7 is now marked read.
            assertEquals(1, MessageDataHandler.getMessageByMsgId(app, 7).getIsRead());
            // The cancelled scheduled memo is gone from the box.
            assertNull(MessageDataHandler.getMessageByMsgId(app, 8));
            // Each status kind keeps its own latest key: read 12, schedule 13, receipt 14.
            assertEquals(12, GlobalSharedPreference.getMsgLatestReadStatusKey(app));
            assertEquals(13, GlobalSharedPreference.getMsgLatestScheduleSendKey(app));
            assertEquals(14, GlobalSharedPreference.getMsgLatestRecvStatusKey(app));
        } finally {
            // Clears the database helpers and singletons that the handler and inserts set up.
            Host.resetStatics();
        }
    }

    /** A 1001 frame as the chat server sends it before the key exchange: zlib body plus one byte, AES with the zero key. */
    private static ByteBuf download(String json) throws Exception {
        // The JSON is compressed first, then padded and encrypted.
        byte[] zipped = ChatUtils.compress(json.getBytes(StandardCharsets.UTF_8));
        // Arrays.copyOf grows the compressed bytes by one trailing zero byte before encryption.
        byte[] body = ChatCipherUtil.encrypt_AES256_CBC(ChatCipherUtil.makeTempKey(), ChatCipherUtil.makeTempIV(),
                Arrays.copyOf(zipped, zipped.length + 1));
        // A 16-byte header holding the code 1001 and twelve zero bytes precedes the encrypted
        // body; copy joins the two into one buffer.
        return Unpooled.wrappedBuffer(Unpooled.buffer(16).writeInt(1001).writeInt(0).writeLong(0), Unpooled.wrappedBuffer(body)).copy();
    }

    // ---------------------------------------------------------------------------------------------
    // The peer's calls (run in bob's JVM on bob's app).

    /** Sends a memo through the app's screens: title, body, to, cc (member keys), file name or "". */
    public static String send(Host host, String... args) throws Exception {
        // The peer's app is expected on its main screen between calls.
        MainActivity main = host.waitForTop(MainActivity.class, 5000);
        // An empty file argument becomes null, so no file is attached.
        sendMemo(host, main, args[0], args[1], args[2], args[3], args[4].isEmpty() ? null : args[4]);
        // The returned string is what the calling test receives.
        return "sent";
    }

    /** Waits for the memo in the inbox and returns its sender's name. */
    public static String inbox(Host host, String... args) {
        // Shows the inbox and waits up to ten seconds for the title's row.
        ListView list = memoList(host, host.waitForTop(MainActivity.class, 5000), R.id.action_btn_recv_messagelist);
        return ((TextView) row(host, list, args[0]).findViewById(R.id.tv_msg_list_member_name)).getText().toString();
    }

    /** Waits for the toast with the given text. */
    public static String toast(Host host, String... args) {
        // Waits for the latest toast to carry exactly this text.
        host.waitFor("the toast " + args[0], 10000, () -> args[0].equals(ShadowToast.getTextOfLatestToast()));
        // Returns the text the test expects, so an equality check passes unless the wait timed
        // out.
        return args[0];
    }

    /**
     * Recalls a sent memo. The app has no screen for it (its sender recalls from elsewhere); the
     * service's withdrawMessage sends it, and the server's answer deletes the sender's copy.
     */
    public static String recall(Host host, String... args) {
        // One-element array for the selection arguments, reused by the query and the wait.
        String[] sent = {args[0]};
        // recipient_type 0 selects the sender's own copy by title.
        ResMessage memo = MessageDataHandler.getMessage(host.app, "msg_title = ? AND recipient_type = 0", sent);
        // The chat service is the one the Host creates at start.
        host.service(ChattingService.class).withdrawMessage(memo.getMsgIdentity());
        // The server's answer deletes the sender's copy, so the recall is done once the query
        // returns null.
        host.waitFor("the recall", 10000, () -> MessageDataHandler.getMessage(host.app, "msg_title = ? AND recipient_type = 0", sent) == null);
        return "recalled";
    }

    // ---------------------------------------------------------------------------------------------
    // The user's steps, shared by the tests and by the peer's calls.

    /** Opens the memo tab's menu item (new memo, inbox or sent box). */
    static void memoMenu(Host host, MainActivity main, int item) {
        ((CustomViewPager) main.findViewById(R.id.pager)).setCurrentItem(1, false);
        // The pager's second page holds the memo tab; the host runs briefly so its menu is in
        // place before the click.
        host.run(300);
        shadowOf(main).clickMenuItem(item);
        // Lets the host start the screen that the menu item asked for.
        host.pump();
    }

    static MessageWriteActivity newMemo(Host host, MainActivity main) {
        // The new-memo menu item starts the write screen.
        memoMenu(host, main, R.id.action_btn_new_message);
        return host.waitForTop(MessageWriteActivity.class, 5000);
    }

    /** Writes and sends a memo: recipients and cc as comma-separated member keys, an optional file. */
    static void sendMemo(Host host, MainActivity main, String title, String body, String to, String cc, String fileName)
            throws Exception {
        // Each picker visit returns to this same write screen.
        MessageWriteActivity write = newMemo(host, main);
        // One picker visit per key: "101,103" picks 101, then 103.
        for (String key : to.split(",")) {
            pick(host, write, R.id.message_write_btn_add_receiver, Long.parseLong(key));
        }
        // An empty cc is skipped here, because splitting "" yields one empty string that would
        // fail Long.parseLong.
        for (String key : cc.isEmpty() ? new String[0] : cc.split(",")) {
            pick(host, write, R.id.message_write_btn_add_cc, Long.parseLong(key));
        }
        if (fileName != null) {
            attach(host, write, fileName);
        }
        ((EditText) write.findViewById(R.id.message_write_et_title)).setText(title);
        ((EditText) write.findViewById(R.id.message_write_et_content)).setText(body);
        shadowOf(write).clickMenuItem(R.id.action_btn_send_message);
        // A successful send finishes the write screen; up to 15 s covers the file upload.
        host.waitForTop(MainActivity.class, 15000);
        // Checked after the screen is gone, so a failed send times out above instead.
        assertEquals(write.getString(R.string.msg_send_success), ShadowToast.getTextOfLatestToast());
    }

    /** Opens the recipient picker with the given button and taps the member's row in the tree. */
    static void pick(Host host, MessageWriteActivity write, int button, long memberKey) {
        // The button starts the member picker.
        write.findViewById(button).performClick();
        // The picker loads the company tree asynchronously, so its rows are waited for below.
        SelectMemberActivity select = host.waitForTop(SelectMemberActivity.class, 5000);
        TreeViewList tree = select.findViewById(R.id.treeViewList);
        // The lambda returns the member's row index or null, and waitFor keeps polling on null;
        // index 0 is a value, so it counts.
        int row = host.waitFor("member " + memberKey, 5000, () -> {
            // The adapter can be null until the tree has loaded.
            for (int i = 0; tree.getAdapter() != null && i < tree.getAdapter().getCount(); i++) {
                Object item = tree.getAdapter().getItem(i);
                if (item instanceof Member && ((Member) item).getKey() == memberKey) {
                    return i;
                }
            }
            return null;
        });
        // In recipient mode the picker hides both chat-start buttons.
        assertEquals("the chat buttons are not the recipient picker's", Arrays.asList(View.GONE, View.GONE), Arrays.asList(
                select.findViewById(R.id.btn_start_chat).getVisibility(), select.findViewById(R.id.btn_start_secret_chat).getVisibility()));
        // Tapping the row selects the member; the add button then finishes the picker.
        tree.performItemClick(tree.getAdapter().getView(row, null, tree), row, 0);
        select.findViewById(R.id.btn_add_msg_receiver).performClick();
        host.waitForTop(MessageWriteActivity.class, 5000);
    }

    /** Attaches a new file of the Downloads folder through the app's file chooser. */
    static void attach(Host host, MessageWriteActivity write, String fileName) throws Exception {
        // Downloads sits in the host's storage, where the app's file chooser looks.
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), fileName);
        file.getParentFile().mkdirs();
        // The content names the file, which the download test compares on the receiving side.
        Files.write(file.toPath(), ("contents of " + fileName).getBytes());
        write.findViewById(R.id.message_write_btn_add_file).performClick();
        // The fifth item of the attachment dialog opens the app's own file chooser.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
        host.pump();
        FileChooserActivity chooser = host.waitForTop(FileChooserActivity.class, 5000);
        ListView files = chooser.findViewById(R.id.lv_file_chooser_activity);
        // The chooser lists the folder in the background; the first row is then taken as the new
        // file.
        host.waitFor("the file in the chooser", 5000, () -> files.getAdapter() != null && files.getCount() > 0);
        // Selects the first listed file, then the done button hands it to the write screen.
        files.performItemClick(files.getAdapter().getView(0, null, files), 0, 0);
        chooser.findViewById(R.id.btn_done_file_chooser).performClick();
        host.waitForTop(MessageWriteActivity.class, 5000);
    }

    /** Answers the date and time pickers with today and now plus the given minutes. */
    static void pickTime(Host host, int minutesAhead) {
        // Date and time come from one Calendar, so a minute count that crosses midnight moves the
        // date too: 23:58 plus 5 gives the next day at 00:03.
        Calendar at = Calendar.getInstance();
        at.add(Calendar.MINUTE, minutesAhead);
        // The latest dialog must be the date picker; its confirm then opens the time picker.
        DatePickerDialog date = (DatePickerDialog) ShadowAlertDialog.getLatestAlertDialog();
        date.updateDate(at.get(Calendar.YEAR), at.get(Calendar.MONTH), at.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs what the confirm posted so the time picker is the latest dialog.
        host.pump();
        // Seconds are not set, so the schedule can fall up to a minute short of the exact offset.
        TimePickerDialog time = (TimePickerDialog) ShadowAlertDialog.getLatestAlertDialog();
        time.updateTime(at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE));
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.pump();
    }

    /** Shows the inbox or the sent box and returns its list. */
    static ListView memoList(Host host, MainActivity main, int box) {
        // The box menu item swaps the list in place on the main screen.
        memoMenu(host, main, box);
        return ((kr.pelvomex.k_messenger.ui.widget.listview.MessageListView) main.findViewById(R.id.mlv_list)).getListView();
    }

    /**
     * Returns the first row whose title matches, or -1 when there is none or the adapter is not
     * set yet.
     */
    static int position(ListView list, String title) {
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            // Each row view is freshly built, so it reflects the adapter's current data.
            View row = list.getAdapter().getView(i, null, list);
            if (title.equals(((TextView) row.findViewById(R.id.tv_msg_list_title)).getText().toString())) {
                return i;
            }
        }
        return -1;
    }

    static View row(Host host, ListView list, String title) {
        // position is computed twice, and a miss returns null so waitFor keeps polling for up to
        // ten seconds.
        int at = host.waitFor("the memo " + title + " in the list", 10000, () -> position(list, title) >= 0 ? position(list, title) : null);
        // A new view of the row, built from the adapter at that index.
        return list.getAdapter().getView(at, null, list);
    }

    /** Taps the memo's row and returns the memo screen once it shows the memo. */
    static MessageViewActivity open(Host host, ListView list, String title) {
        // Waits for the row to appear before tapping it.
        View row = row(host, list, title);
        int at = position(list, title);
        // The tap passes the row's item id as a real list click would.
        list.performItemClick(row, at, list.getAdapter().getItemId(at));
        MessageViewActivity view = host.waitForTop(MessageViewActivity.class, 5000);
        // The memo screen loads its memo asynchronously, so it is returned only once the title
        // shows.
        host.waitFor("the memo shown", 5000,
                () -> title.equals(((TextView) view.findViewById(R.id.message_view_tv_title)).getText().toString()));
        return view;
    }
}

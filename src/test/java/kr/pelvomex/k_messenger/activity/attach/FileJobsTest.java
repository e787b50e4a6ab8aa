package kr.pelvomex.k_messenger.activity.attach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.database.Cursor;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import kr.pelvomex.k_messenger.Host;
import kr.pelvomex.k_messenger.R;
import kr.pelvomex.k_messenger.StartApp;
import kr.pelvomex.k_messenger.activity.ChatRoomActivity;
import kr.pelvomex.k_messenger.activity.MainActivity;
import kr.pelvomex.k_messenger.activity.attach.file.FileChooserActivity;
import kr.pelvomex.k_messenger.db.helper.DatabaseHelper;
import kr.pelvomex.k_messenger.db.model.Member;
import kr.pelvomex.k_messenger.db.provider.CoolChatProvider;
import kr.pelvomex.k_messenger.ui.widget.dialog.DialogManager;
import kr.pelvomex.k_messenger.util.ChatUtils;

/** The attachment and viewer jobs (D1-D11) of the running app against the stand-in chat and file servers. */
@RunWith(RobolectricTestRunner.class)
public class FileJobsTest {

    /** Opens the 1:1 room with the member as the profile dialog's chat button does. */
    static ChatRoomActivity openRoom(Host host, MainActivity main, String id) throws Exception {
        Member member = null;
        for (Member m : DatabaseHelper.getInstance().getMemberDao().queryForAll()) {
            if (id.equals(m.getUserId())) {
                member = m;
            }
        }
        DialogManager.showProfileDialog(main, member);
        host.pump();
        ShadowDialog.getLatestDialog().findViewById(R.id.ib_profile_chat).performClick();
        return host.waitForTop(ChatRoomActivity.class, 10000);
    }


    /** Taps the attach button and picks the item of the attach menu (0 images ... 4 files). */
    static void attachMenu(Host host, ChatRoomActivity room, int item) {
        room.findViewById(R.id.btn_chat_attach).performClick();
        host.pump();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        host.pump();
    }

    /** Writes the files into the folder the file chooser shows and sends them with it, each holding the content. */
    static void attachFiles(Host host, ChatRoomActivity room, byte[] content, String... names) throws Exception {
        attachMenu(host, room, 4);
        FileChooserActivity chooser = host.waitForTop(FileChooserActivity.class, 5000);
        File folder = new File(((TextView) chooser.findViewById(R.id.tv_current_position_file_chooser_activity)).getText().toString());
        folder.mkdirs();
        for (String name : names) {
            Files.write(new File(folder, name).toPath(), content);
        }
        // the listing was made before the files were there: up and back in
        chooser.getSupportActionBar().getCustomView().findViewById(R.id.ll_action_item_up_activity_select_file).performClick();
        tap(host, chooser, folder.getName());
        for (String name : names) {
            tap(host, chooser, name);
        }
        assertEquals(String.valueOf(names.length), ((TextView) chooser.findViewById(R.id.tv_selected_file_count_activity_select_file)).getText().toString());
        chooser.findViewById(R.id.btn_done_file_chooser).performClick();
        host.waitForTop(ChatRoomActivity.class, 5000);
    }

    /** A column of the room's row of the file, or null. */
    static String fileRow(Host host, long roomId, String name, String column) {
        try (Cursor c = host.app.getContentResolver().query(CoolChatProvider.ChatMsgTable.CONTENT_URI, new String[] {column},
                "roomId = ? AND msg LIKE ?", new String[] {String.valueOf(roomId), "%\"" + name + "\"%"}, null)) {
            return c != null && c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /** Waits until the room's row of the file is a sent file talk (type 20). */
    static void waitForSent(Host host, long roomId, String name) {
        host.waitFor("the file talk of " + name, 20000, () -> "20".equals(fileRow(host, roomId, name, "type")));
    }

    /** The row of the room's list that shows the file name in the given view. */
    static View row(ChatRoomActivity room, int nameView, String name) {
        ListView list = room.findViewById(R.id.lv_chat_msg);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View view = list.getAdapter().getView(i, null, list);
            TextView text = view.findViewById(nameView);
            if (text != null && name.equals(text.getText().toString())) {
                return view;
            }
        }
        return null;
    }

    /** Taps the row whose name is shown, once the list shows it. */
    static void tap(Host host, android.app.Activity activity, String name) {
        ListView list = activity.findViewById(R.id.lv_file_chooser_activity);
        int position = host.waitFor("a row " + name, 5000, () -> {
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                if (name.equals(((kr.pelvomex.k_messenger.activity.attach.file.FileInfo) list.getAdapter().getItem(i)).getFileName())) {
                    return i;
                }
            }
            return null;
        });
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        host.pump();
    }

    @Test
    public void sendAFileInARoom() throws Exception {
        try (Host host = new Host()) {
            host.launch();
            MainActivity main = StartApp.logIn(host, StartApp.COMPANY, StartApp.USER, StartApp.PASSWORD);
            ChatRoomActivity room = openRoom(host, main, "bob");
            long roomId = room.getIntent().getLongExtra("roomId", 0);

            String name = "report-" + System.nanoTime() + ".txt";
            attachFiles(host, room, name.getBytes(), name);

            waitForSent(host, roomId, name);
        }
    }

    @Test
    public void cancelAndReUploadAFile() throws Exception {
        try (Host host = new Host()) {
            host.launch();
            MainActivity main = StartApp.logIn(host, StartApp.COMPANY, StartApp.USER, StartApp.PASSWORD);
            ChatRoomActivity room = openRoom(host, main, "bob");
            long roomId = room.getIntent().getLongExtra("roomId", 0);
            String name = "video-" + System.nanoTime() + ".bin";
            attachFiles(host, room, new byte[18 << 20], name);

            host.waitFor("some progress", 20000, () -> Integer.parseInt(fileRow(host, roomId, name, "progressRate")) > 0);
            row(room, R.id.tv_send_file_name, name).findViewById(R.id.ib_file_cancel).performClick();
            host.waitFor("the canceled row", 5000, () -> "1".equals(fileRow(host, roomId, name, "isCanceled")));
            String partial = fileRow(host, roomId, name, "msg");
            assertTrue(partial, !partial.contains("\"id\":0"));

            row(room, R.id.tv_send_file_name, name).findViewById(R.id.ib_send_fail).performClick();
            host.pump();
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitForSent(host, roomId, name);
            // the upload went on in the server's file of the first try
            assertEquals(ChatUtils.parseToFileMsg(partial).getId(), ChatUtils.parseToFileMsg(fileRow(host, roomId, name, "msg")).getId());
        }
    }
}

/*
 * Drives the logged-in messenger app under Robolectric through attaching, sending, cancelling,
 * downloading, viewing, saving, sharing and deleting files and images. It checks the results in
 * the chat message table, in the app's folders and in the intents the app sends out. Most tests
 * open a Host, log in through StartApp and reach a 1:1 room with openRoom; the static helpers then
 * act on views as a user would. Uploads and downloads finish outside the test's own steps, so
 * results are polled with Host.waitFor. fileRow finds a file's message row by its quoted name, so
 * tests stamp their file names with System.nanoTime(). sendFilesTo is public because a Peer runs
 * it by name in the other user's app.
 */
package kr.pelvomex.k_messenger.activity.attach;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import kr.pelvomex.k_messenger.Host;
import kr.pelvomex.k_messenger.MediaStoreStandIn;
import kr.pelvomex.k_messenger.Peer;
import kr.pelvomex.k_messenger.R;
import kr.pelvomex.k_messenger.StartApp;
import kr.pelvomex.k_messenger.activity.ChatRoomActivity;
import kr.pelvomex.k_messenger.activity.MainActivity;
import kr.pelvomex.k_messenger.activity.ProfileImageConfirmActivity;
import kr.pelvomex.k_messenger.activity.ShareContentsActivity;
import kr.pelvomex.k_messenger.activity.attach.file.FileBoxInfo;
import kr.pelvomex.k_messenger.activity.attach.file.FileChooserActivity;
import kr.pelvomex.k_messenger.activity.attach.file.FileInfo;
import kr.pelvomex.k_messenger.activity.attach.image.MultiImageChooserActivity;
import kr.pelvomex.k_messenger.activity.attach.viewer.CommonImageFileViewerActivity;
import kr.pelvomex.k_messenger.activity.attach.viewer.FileListActivity;
import kr.pelvomex.k_messenger.activity.attach.viewer.ImageFileViewPager;
import kr.pelvomex.k_messenger.activity.attach.viewer.ImageFileViewerActivity;
import kr.pelvomex.k_messenger.activity.attach.viewer.ImageFileViewerAdapter;
import kr.pelvomex.k_messenger.activity.attach.viewer.ImageFragment;
import kr.pelvomex.k_messenger.activity.attach.viewer.VideoFileViewerActivity;
import kr.pelvomex.k_messenger.activity.base.BaseActionBarChattingActivity;
import kr.pelvomex.k_messenger.db.helper.DatabaseHelper;
import kr.pelvomex.k_messenger.db.model.Member;
import kr.pelvomex.k_messenger.db.provider.CoolChatProvider;
import kr.pelvomex.k_messenger.socket.file.FileDWorker;
import kr.pelvomex.k_messenger.storage.GlobalSharedPreference;
import kr.pelvomex.k_messenger.ui.view.CustomViewPager;
import kr.pelvomex.k_messenger.ui.widget.dialog.DialogManager;
import kr.pelvomex.k_messenger.util.ChatUtils;
import kr.pelvomex.k_messenger.util.CommonUtils;

/** The attachment and viewer jobs of the running app against the stand-in chat and file servers. */
@RunWith(RobolectricTestRunner.class)
public class FileJobsTest {

    /** Opens the 1:1 room with the member as the profile dialog's chat button does. */
    static ChatRoomActivity openRoom(Host host, BaseActionBarChattingActivity screen, String id) throws Exception {
        // Uses the plain chat button of the profile dialog; the overload below can also take the
        // secret chat button.
        return openRoom(host, screen, id, R.id.ib_profile_chat);
    }

    /** Opens the 1:1 room with the member through the profile dialog's button (chat or secret chat). */
    static ChatRoomActivity openRoom(Host host, BaseActionBarChattingActivity screen, String id, int button) throws Exception {
        // Scans every member row and keeps the last one whose user id equals id; the profile
        // dialog is then shown for that member.
        Member member = null;
        for (Member m : DatabaseHelper.getInstance().getMemberDao().queryForAll()) {
            if (id.equals(m.getUserId())) {
                member = m;
            }
        }
        DialogManager.showProfileDialog(screen, member);
        host.pump();
        // The button is looked up on the latest dialog, which is the profile dialog shown just
        // above.
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        // The click starts the room screen; the result is whichever ChatRoomActivity is on top
        // within 10 seconds.
        return host.waitForTop(ChatRoomActivity.class, 10000);
    }

    /** Taps the attach button and picks the item of the attach menu (0 images ... 4 files). */
    static void attachMenu(Host host, ChatRoomActivity room, int item) {
        // The attach button shows an item dialog and clickOnItem picks by position. The tests
        // below rely on this order: 0 images, 1 video from a file manager, 2 camera photo, 3
        // recorded video, 4 files.
        room.findViewById(R.id.btn_chat_attach).performClick();
        host.pump();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        host.pump();
    }

    /** A file of the content in a folder of its own, to be sent. */
    static File file(String name, byte[] content) throws Exception {
        // Each call gets a new temporary folder, so files of one name never clash here; names only
        // have to differ once copied into the chooser's folder.
        File file = new File(Files.createTempDirectory("send").toFile(), name);
        Files.write(file.toPath(), content);
        return file;
    }

    /** Copies the files into the folder the file chooser shows and sends them with it. */
    static void attachFiles(Host host, ChatRoomActivity room, File... files) throws Exception {
        // Every file passed is expected to end up selected, so callers pass no more than the
        // chooser's limit of 10.
        FileChooserActivity chooser = chooseFiles(host, room, files);
        assertEquals(String.valueOf(files.length), selected(chooser));
        // Done sends the selection; waiting for the room to be on top again lets the caller go on.
        chooser.findViewById(R.id.btn_done_file_chooser).performClick();
        host.waitForTop(ChatRoomActivity.class, 5000);
    }

    /** Opens the file chooser from the attach menu, copies the files into the folder it shows and taps each. */
    static FileChooserActivity chooseFiles(Host host, ChatRoomActivity room, File... files) throws Exception {
        attachMenu(host, room, 4);
        FileChooserActivity chooser = host.waitForTop(FileChooserActivity.class, 5000);
        // The chooser's path label holds the folder it lists, and the files are copied there
        // rather than the chooser being moved to their temporary folders.
        File folder = new File(((TextView) chooser.findViewById(R.id.tv_current_position_file_chooser_activity)).getText().toString());
        folder.mkdirs();
        for (File file : files) {
            // Files.copy with no options fails if the target exists, which is why callers stamp
            // the names with System.nanoTime().
            Files.copy(file.toPath(), new File(folder, file.getName()).toPath());
        }
        // the listing was made before the files were there: up and back in
        chooser.getSupportActionBar().getCustomView().findViewById(R.id.ll_action_item_up_activity_select_file).performClick();
        // Tapping the folder's row lists it again, now with the copies; tap waits for that row to
        // appear first.
        tap(host, chooser, folder.getName());
        for (File file : files) {
            // Each tap toggles a file row; past the chooser's limit a tap shows a toast and
            // selects nothing, as sendAFileInARoom checks.
            tap(host, chooser, file.getName());
        }
        return chooser;
    }

    static String selected(FileChooserActivity chooser) {
        // The count label's text, such as "10", is what callers compare as a string.
        return ((TextView) chooser.findViewById(R.id.tv_selected_file_count_activity_select_file)).getText().toString();
    }

    /** Taps the chooser's row of the name, once the list shows it. */
    static void tap(Host host, FileChooserActivity chooser, String name) {
        ListView list = chooser.findViewById(R.id.lv_file_chooser_activity);
        // The lambda yields null until the adapter has a FileInfo row with that exact file name,
        // and its index once it does; that index is what waitFor hands back here, polled for up to
        // 5 seconds.
        int position = host.waitFor("a row " + name, 5000, () -> {
            // Right after a relisting the adapter may not be set yet, hence the null check inside
            // the loop condition.
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                if (name.equals(((FileInfo) list.getAdapter().getItem(i)).getFileName())) {
                    return i;
                }
            }
            return null;
        });
        // A fresh row view is built with getView and passed as the clicked view; the position
        // doubles as the id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        host.pump();
    }

    /** A column of the room's row of the file, or null. */
    static String fileRow(Host host, long roomId, String name, String column) {
        // The pattern wraps the name in double quotes, so "report-S-1.txt" does not match a row of
        // "report-S-10.txt"; try-with-resources closes the cursor.
        try (Cursor c = host.app.getContentResolver().query(CoolChatProvider.ChatMsgTable.CONTENT_URI, new String[] {column},
                "roomId = ? AND msg LIKE ?", new String[] {String.valueOf(roomId), "%\"" + name + "\"%"}, null)) {
            // Only the first matching row is read; with no match, or no cursor from the provider,
            // the result is null, which the polls treat as not yet.
            return c != null && c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /** Waits until the room's row of the file is a sent file talk (type 20). */
    static void waitForSent(Host host, long roomId, String name) {
        // Polls the type column for up to 20 seconds; a missing row reads as null and just fails
        // the comparison.
        host.waitFor("the file talk of " + name, 20000, () -> "20".equals(fileRow(host, roomId, name, "type")));
    }

    /** A new view of the row of the room's list that holds the file. */
    static View row(ChatRoomActivity room, String name) {
        // Only adapter items that are cursors are looked at, and their msg column must contain the
        // name in double quotes.
        ListView list = room.findViewById(R.id.lv_chat_msg);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Cursor && ((Cursor) item).getString(((Cursor) item).getColumnIndexOrThrow("msg")).contains("\"" + name + "\"")) {
                // getView with nothing to reuse builds a newly bound row, so callers ask again
                // after each change instead of keeping an old view.
                return list.getAdapter().getView(i, null, list);
            }
        }
        throw new AssertionError("no row of " + name);
    }

    /** Writes a PNG of one colour. */
    static File png(File file, int width, int height, int rgb) throws Exception {
        file.getParentFile().mkdirs();
        // java.awt is used because the tests run on the JVM; TYPE_INT_RGB has no alpha, and the
        // loops set every pixel to the one colour.
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(width, height, java.awt.image.BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                image.setRGB(x, y, rgb);
            }
        }
        // The parent folders were made first so the PNG write has a folder to go into.
        javax.imageio.ImageIO.write(image, "png", file);
        return file;
    }

    @Test
    public void sendAFileInARoom() throws Exception {
        try (Host host = new Host()) {
            MainActivity main = StartApp.logIn(host);
            ChatRoomActivity room = openRoom(host, main, "bob");
            // The room id comes from the intent extra; 0 would mean none was passed, and fileRow
            // would then find nothing.
            long roomId = room.getIntent().getLongExtra("roomId", 0);

            // the chooser takes 10 files at most
            String stamp = String.valueOf(System.nanoTime());
            // Eleven files, one more than the chooser's limit, so the last tap is refused.
            File[] files = new File[11];
            for (int i = 0; i < files.length; i++) {
                files[i] = file("report-" + stamp + "-" + i + ".txt", ("report " + i).getBytes());
            }
            // Tapping all 11 selects files 0 to 9; the tap on file 10 shows the limit toast and
            // leaves the count at 10.
            FileChooserActivity chooser = chooseFiles(host, room, files);
            assertEquals(chooser.getString(R.string.toast_msg_maxmimum_select_file_exceed, 10), ShadowToast.getTextOfLatestToast());
            assertEquals("10", selected(chooser));
            // Tapping files 1 to 9 again unselects them: 10 - 9 = 1, leaving only files[0] to
            // send.
            for (int i = 1; i < 10; i++) {
                tap(host, chooser, files[i].getName());
            }
            assertEquals("1", selected(chooser));
            chooser.findViewById(R.id.btn_done_file_chooser).performClick();
            host.waitForTop(ChatRoomActivity.class, 5000);

            // Only files[0] was sent, so only its row is awaited.
            waitForSent(host, roomId, files[0].getName());
            // the sender opens it from its bubble: the picked file, in the chooser's folder, goes to a viewer app
            row(room, files[0].getName()).findViewById(R.id.ll_send_file_container).performClick();
            host.pump();
            // host.outside records the intents the app started for other apps; the newest one is
            // the open request.
            Intent view = host.outside.get(host.outside.size() - 1).intent;
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            // The file is offered through the app's file provider, not as a file URI.
            assertEquals(host.app.getPackageName() + ".fileprovider", view.getData().getAuthority());
        }
    }

    @Test
    public void cancelAndReUploadAFile() throws Exception {
        try (Host host = new Host()) {
            MainActivity main = StartApp.logIn(host);
            ChatRoomActivity room = openRoom(host, main, "bob");
            long roomId = room.getIntent().getLongExtra("roomId", 0);
            String name = "video-" + System.nanoTime() + ".bin";
            // 18 << 20 is 18,874,368 zero bytes, large enough for the upload to report progress
            // before it ends.
            attachFiles(host, room, file(name, new byte[18 << 20]));

            // Any progressRate above 0 means the upload is under way and can be cancelled
            // part-way.
            host.waitFor("some progress", 20000, () -> Integer.parseInt(fileRow(host, roomId, name, "progressRate")) > 0);
            row(room, name).findViewById(R.id.ib_file_cancel).performClick();
            // The cancel is confirmed by the row's isCanceled column, not by the view.
            host.waitFor("the canceled row", 5000, () -> "1".equals(fileRow(host, roomId, name, "isCanceled")));
            String partial = fileRow(host, roomId, name, "msg");
            // By now the message must carry a server file id other than 0; that id is kept for the
            // comparison after the retry.
            assertTrue(partial, !partial.contains("\"id\":0"));

            // A fresh row view is needed since the cancel changed the row; its fail button asks to
            // send again.
            row(room, name).findViewById(R.id.ib_send_fail).performClick();
            host.pump();
            // The positive button confirms the resend.
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitForSent(host, roomId, name);
            // the upload went on in the server's file of the first try
            assertEquals(ChatUtils.parseToFileMsg(partial).getId(), ChatUtils.parseToFileMsg(fileRow(host, roomId, name, "msg")).getId());
        }
    }

    @Test
    public void pickSeveralImages() throws Exception {
        // The images go into the camera folder of public storage so they form one album next to
        // the all-images entry.
        File camera = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        String stamp = String.valueOf(System.nanoTime());
        File[] images = new File[11];
        for (int i = 0; i < images.length; i++) {
            // Widths 64 to 74 keep the images distinct; lastModified grows by a second per index,
            // so images[10] is the newest.
            images[i] = png(new File(camera, "photo-" + stamp + "-" + i + ".png"), 64 + i, 48, 0x3366cc);
            images[i].setLastModified(1700000000000L + i * 1000L);
        }
        // The eleven files are added to the media store installed for the test, so the chooser's
        // queries can list them.
        MediaStoreStandIn.install().add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, images);
        try (Host host = new Host()) {
            MainActivity main = StartApp.logIn(host);
            ChatRoomActivity room = openRoom(host, main, "bob");
            long roomId = room.getIntent().getLongExtra("roomId", 0);

            attachMenu(host, room, 0);
            MultiImageChooserActivity chooser = host.waitForTop(MultiImageChooserActivity.class, 5000);
            ListView buckets = chooser.findViewById(R.id.image_list);
            host.waitFor("the albums", 5000, () -> buckets.getAdapter() != null);
            // "see all" and the camera folder
            assertEquals(2, buckets.getAdapter().getCount());
            // Position 1 is the camera folder; position 0 is the all-images entry.
            buckets.performItemClick(null, 1, 1);
            GridView grid = chooser.findViewById(R.id.image_grid);
            // The grid is ready once it holds all 11 images.
            host.waitFor("the album's images", 5000, () -> grid.getAdapter() != null && grid.getAdapter().getCount() == 11);
            // With the grid newest first, positions 0 to 9 are images[10] down to images[1]; the
            // tap on position 10, images[0], exceeds the limit of 10 and shows the toast.
            for (int i = 0; i < 11; i++) {
                grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
            }
            assertEquals(chooser.getString(R.string.toast_msg_maxmimum_select_image_exceed, 10), ShadowToast.getTextOfLatestToast());
            // Unselecting positions 2 to 9 drops 8 of the 10, so 10 - 8 = 2 remain, positions 0
            // and 1, shown as "2/10".
            for (int i = 2; i < 10; i++) {
                grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
            }
            TextView count = chooser.getSupportActionBar().getCustomView().findViewById(R.id.tv_selected_image_count_activity_select_image);
            assertEquals("2/10", count.getText().toString());
            chooser.getSupportActionBar().getCustomView().findViewById(R.id.ll_action_item_done_activity_select_image).performClick();
            host.waitForTop(ChatRoomActivity.class, 5000);

            // newest first: the last two written
            waitForSent(host, roomId, images[10].getName());
            waitForSent(host, roomId, images[9].getName());
            // The image's stored message must include a thumbSize key.
            assertTrue(fileRow(host, roomId, images[10].getName(), "msg").contains("\"thumbSize\""));
        }
    }

    @Test
    public void takeAPhotoRecordAVideoAndPickAVideo() throws Exception {
        // The installed media store is kept because the recorded video below is added to it and
        // its URI handed back.
        MediaStoreStandIn store = MediaStoreStandIn.install();
        try (Host host = new Host()) {
            MainActivity main = StartApp.logIn(host);
            ChatRoomActivity room = openRoom(host, main, "bob");
            long roomId = room.getIntent().getLongExtra("roomId", 0);

            // the camera app writes the photo where the app asked, then the app's crop screen sends it
            attachMenu(host, room, 2);
            // The camera request is read back from the intents sent out; no camera runs, so the
            // test writes the photo itself.
            Intent capture = host.outside.get(host.outside.size() - 1).intent;
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
            // the platform hands the camera a store entry for the app's file, which the camera fills
            File photo = new File(CommonUtils.getFilePathByMediaUri(host.app, capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)));
            // An 80x60 image is written to the path the app asked the camera to fill, before the
            // result is answered.
            png(photo, 80, 60, 0xcc3333);
            // RESULT_OK comes with no data, so the app has to read the photo from the output it
            // chose.
            host.answerOutside(Activity.RESULT_OK, null);
            ProfileImageConfirmActivity crop = host.waitForTop(ProfileImageConfirmActivity.class, 5000);
            // Waits until the crop screen's progress view is gone, meaning the photo has loaded,
            // before tapping OK.
            host.waitFor("the photo", 5000, () -> crop.findViewById(R.id.ll_prg_profile_image_confirm).getVisibility() == View.GONE);
            crop.findViewById(R.id.btn_ok).performClick();
            host.waitForTop(ChatRoomActivity.class, 5000);
            // the crop is named after the app's file
            waitForSent(host, roomId, photo.getName() + ".jpg");

            // the camera app records a video and hands back its media store entry
            attachMenu(host, room, 3);
            Intent record = host.outside.get(host.outside.size() - 1).intent;
            assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, record.getAction());
            // 50L << 20 is 52,428,800 bytes, the recording size limit the app asks the camera for.
            assertEquals(50L << 20, record.getLongExtra(MediaStore.EXTRA_SIZE_LIMIT, 0));
            File recorded = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "VID_" + System.nanoTime() + ".mp4");
            recorded.getParentFile().mkdirs();
            // The recording is 3000 zero bytes; only its name and its transfer are checked.
            Files.write(recorded.toPath(), new byte[3000]);
            // add returns the new entries' URIs, and the first is handed back as the result data,
            // as a camera app would.
            host.answerOutside(Activity.RESULT_OK, new Intent().setData(store.add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, recorded).get(0)));
            waitForSent(host, roomId, recorded.getName());

            // a file manager picks a video
            attachMenu(host, room, 1);
            Intent pick = host.outside.get(host.outside.size() - 1).intent;
            assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
            // The pick asks for videos only.
            assertEquals("video/*", pick.getType());
            File picked = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "clip-" + System.nanoTime() + ".mp4");
            picked.getParentFile().mkdirs();
            Files.write(picked.toPath(), new byte[2000]);
            // This path hands back a file URI rather than a media store entry.
            host.answerOutside(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
            waitForSent(host, roomId, picked.getName());
        }
    }

    /** Taps the item of the bubble menu that is shown. */
    static void bubbleAction(Host host, int title) {
        // The bubble menu is the latest dialog; each row's title text is compared with the string
        // resource.
        ListView items = ShadowDialog.getLatestDialog().findViewById(R.id.lv_bubble_action);
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            View item = items.getAdapter().getView(i, null, items);
            if (host.app.getString(title).equals(((TextView) item.findViewById(R.id.tv_title_bubble_action)).getText().toString())) {
                // The row view built by getView is passed as the clicked view, and a pump follows
                // so the action runs.
                items.performItemClick(item, i, i);
                host.pump();
                return;
            }
        }
        throw new AssertionError("no bubble action " + host.app.getString(title));
    }

    /** What a sent file named so holds: a PNG for an image name, else bytes made from the name. */
    static byte[] content(String name) throws Exception {
        // The checks call this again and compare bytes, so it must give the same bytes for a name
        // each time: a fresh 90x60 PNG of one fixed colour, or text.
        if (name.endsWith(".png")) {
            File image = png(File.createTempFile("image", ".png"), 90, 60, 0x33aa55);
            return Files.readAllBytes(image.toPath());
        }
        // 300 copies of the name joined by newlines; for a 5-character name that is 300 * 5 + 299
        // = 1,799 bytes.
        return String.join("\n", java.util.Collections.nCopies(300, name)).getBytes();
    }

    /** In a peer's app: sends the named files to the 1:1 room with the member args[0] ("id" or "id/secret"). */
    public static String sendFilesTo(Host host, String... args) throws Exception {
        // For "id/secret" the split gives two parts and the secret chat button is used; a plain
        // "id" gives one part.
        String[] to = args[0].split("/");
        // The peer's top screen must be a BaseActionBarChattingActivity, from which the profile
        // dialog is shown.
        ChatRoomActivity room = openRoom(host, (BaseActionBarChattingActivity) host.top(), to[0], to.length > 1 ? R.id.ib_profile_sec_chat : R.id.ib_profile_chat);
        long roomId = room.getIntent().getLongExtra("roomId", 0);
        File[] files = new File[args.length - 1];
        for (int i = 1; i < args.length; i++) {
            // Each name becomes a new temporary file holding content(name), the same bytes the
            // receiving test compares against.
            files[i - 1] = file(args[i], content(args[i]));
        }
        attachFiles(host, room, files);
        for (File file : files) {
            waitForSent(host, roomId, file.getName());
        }
        // Going back leaves the room; the returned string is what the caller of call gets.
        host.back();
        return "sent";
    }

    @Test
    public void filesSentByAnotherUserAreDownloadedAndOpened() throws Exception {
        String stamp = String.valueOf(System.nanoTime());
        // All names share one stamp, so rows from earlier runs don't match.
        String text = "notes-" + stamp + ".txt", image = "photo-" + stamp + ".png", image2 = "photo2-" + stamp + ".png";
        String video = "clip-" + stamp + ".mp4";
        // The peer runs its own app beside the host, and both are closed at the end.
        try (Peer bob = Peer.logIn(StartApp.COMPANY, "bob", "bob1234"); Host host = new Host()) {
            MainActivity main = StartApp.logIn(host);
            ChatRoomActivity room = openRoom(host, main, "bob");
            long roomId = room.getIntent().getLongExtra("roomId", 0);
            // The peer sends four files to this user's room, so each shows here as a received row.
            bob.call(FileJobsTest.class, "sendFilesTo", StartApp.USER, text, image, image2, video);
            for (String name : new String[] {text, image, image2, video}) {
                waitForSent(host, roomId, name);
            }

            // the image's row fetches its thumbnail from the file server into the image cache and shows it
            row(room, image);
            // The disk cache is looked up by the file name.
            host.waitFor("the thumbnail in the cache", 20000, () -> DiskCacheUtils.findInCache(image, ImageLoader.getInstance().getDiskCache()) != null);
            ImageView thumbnail = row(room, image).findViewById(R.id.iv_recv_image);
            // A RoundedDrawable shows the thumbnail went through the rounded displayer.
            host.waitFor("the thumbnail shown", 5000, () -> thumbnail.getDrawable() instanceof RoundedBitmapDisplayer.RoundedDrawable);

            // the image opens full screen and its full size comes from the file server
            thumbnail.performClick();
            ImageFileViewerActivity viewer = host.waitForTop(ImageFileViewerActivity.class, 5000);
            ImageFileViewPager pager = viewer.findViewById(R.id.pager_image_viewer);
            host.waitFor("the pages", 5000, () -> pager.getAdapter() != null);
            // The adapter's fragment for the current page is taken to reach its download button
            // and image view.
            ImageFragment page = (ImageFragment) ((ImageFileViewerAdapter) pager.getAdapter()).getFragment(pager.getCurrentItem());
            assertEquals(image, page.getFileMsg().getName());
            page.getView().findViewById(R.id.ll_download_button).performClick();
            ImageView full = page.getView().findViewById(R.id.iv_frg_image_viewer);
            // Both must hold: the download panel hidden and a bitmap in the full image view.
            host.waitFor("the full image", 20000, () -> page.getView().findViewById(R.id.rl_download_container).getVisibility() == View.GONE
                    && full.getDrawable() instanceof BitmapDrawable);
            long imageChatId = viewer.getCurrentViewingChatId();
            // The full image lands in the cache directory under the chat id and name, byte for
            // byte what the peer sent.
            assertArrayEquals(content(image), Files.readAllBytes(CommonUtils.hasFileInCacheDirectory(imageChatId, image).toPath()));
            host.back();
            host.waitForTop(ChatRoomActivity.class, 5000);

            // the downloaded image is saved to the device from its bubble's menu, and handed to the media scan
            row(room, image).findViewById(R.id.iv_recv_image).performLongClick();
            host.pump();
            // Cleared so the saved paths checked below come only from this save.
            org.robolectric.shadows.ShadowMediaScannerConnection.reset();
            bubbleAction(host, R.string.bubble_action_save_sd_card);
            // The lookup returns the file once it exists, or null, which keeps the poll going.
            File saved = host.waitFor("the saved image", 5000, () -> CommonUtils.hasFileInFileBoxDirectory(imageChatId, image));
            host.waitFor("the media scan", 5000, () -> org.robolectric.shadows.ShadowMediaScannerConnection.getSavedPaths().contains(saved.getPath()));
            assertArrayEquals(content(image), Files.readAllBytes(saved.toPath()));

            // a saved image is shared and its information shown
            row(room, image).findViewById(R.id.iv_recv_image).performClick();
            // Tapping the thumbnail again opens a second viewer, now for an image that is already
            // saved.
            ImageFileViewerActivity viewer2 = host.waitForTop(ImageFileViewerActivity.class, 5000);
            ImageFileViewPager pager2 = viewer2.findViewById(R.id.pager_image_viewer);
            host.waitFor("the pages", 5000, () -> pager2.getAdapter() != null);
            // the app's own share screen is the one that takes it here
            viewer2.findViewById(R.id.ll_share_activity_view_image).performClick();
            // Sharing goes to the app's own ShareContentsActivity, whose intent carries the file's
            // URI and type.
            Intent share = host.waitForTop(ShareContentsActivity.class, 5000).getIntent();
            assertEquals(Intent.ACTION_SEND, share.getAction());
            assertEquals("image/png", share.getType());
            // The shared stream is the saved copy, not the cache copy.
            assertEquals(Uri.fromFile(saved), share.getParcelableExtra(Intent.EXTRA_STREAM));
            host.back();
            // Back from sharing returns to the same viewer, whose views are still used below.
            host.waitForTop(ImageFileViewerActivity.class, 5000);
            viewer2.findViewById(R.id.ll_info_activity_view_image).performClick();
            assertEquals(View.VISIBLE, viewer2.findViewById(R.id.rl_file_info_container).getVisibility());
            // The format line ends with the file's extension.
            assertTrue(((TextView) viewer2.findViewById(R.id.tv_file_info_format)).getText().toString().endsWith("png"));

            // paging to the other image, which is downloaded, saved from the viewer, then deleted
            ImageFileViewerAdapter pages = (ImageFileViewerAdapter) pager2.getAdapter();
            // Searches the pages one by one for the one whose message mentions image2, so the page
            // order isn't assumed.
            int other = 0;
            while (!pages.getImageFileViewingInfo(other).getMsg().contains(image2)) {
                other++;
            }
            // false jumps to the page without a smooth scroll; the pump lets the viewer update its
            // current chat id.
            pager2.setCurrentItem(other, false);
            host.pump();
            long image2ChatId = viewer2.getCurrentViewingChatId();
            // The viewer's current chat id must match image2's row, so the save and delete below
            // act on that message.
            assertEquals(fileRow(host, roomId, image2, "chatId"), String.valueOf(image2ChatId));
            ImageFragment page2 = (ImageFragment) pages.getFragment(other);
            page2.getView().findViewById(R.id.ll_download_button).performClick();
            // The wait needs both the cached file and the hidden download panel.
            host.waitFor("the other image", 20000, () -> CommonUtils.hasFileInCacheDirectory(image2ChatId, image2) != null
                    && page2.getView().findViewById(R.id.rl_download_container).getVisibility() == View.GONE);
            // The save copies into the file box; the wait also requires the share button to be
            // visible.
            viewer2.findViewById(R.id.ll_save_activity_view_image).performClick();
            host.waitFor("the other image saved", 5000, () -> CommonUtils.hasFileInFileBoxDirectory(image2ChatId, image2) != null
                    && viewer2.findViewById(R.id.ll_share_activity_view_image).getVisibility() == View.VISIBLE);
            // Delete closes the viewer and hides the message: the row stays, with its visibility
            // column set to 0.
            viewer2.findViewById(R.id.ll_delete_activity_view_image).performClick();
            host.waitForTop(ChatRoomActivity.class, 5000);
            assertEquals("0", fileRow(host, roomId, image2, "visibility"));

            // another file is downloaded into the file box and handed to a viewer app
            row(room, text).findViewById(R.id.ll_recv_file_container).performClick();
            // Polls the newest outside intent until it is a view request, which comes only after
            // the download.
            Intent view = host.waitFor("the viewer app", 20000, () -> {
                Intent last = host.outside.isEmpty() ? null : host.outside.get(host.outside.size() - 1).intent;
                return last != null && Intent.ACTION_VIEW.equals(last.getAction()) ? last : null;
            });
            assertEquals("text/plain", view.getType());
            assertEquals(host.app.getPackageName() + ".fileprovider", view.getData().getAuthority());
            // The chat id, read from the row as text, is parsed to find the file box copy.
            long textChatId = Long.parseLong(fileRow(host, roomId, text, "chatId"));
            assertArrayEquals(content(text), Files.readAllBytes(CommonUtils.hasFileInFileBoxDirectory(textChatId, text).toPath()));
            // The room is still the top screen after the file is handed out.
            host.waitForTop(ChatRoomActivity.class, 5000);

            // a video is downloaded and played
            row(room, video).findViewById(R.id.ll_recv_file_container).performClick();
            VideoFileViewerActivity player = host.waitForTop(VideoFileViewerActivity.class, 5000);
            VideoView videoView = player.findViewById(R.id.video_view);
            // The video view must have a path and be playing; that path is the downloaded copy.
            host.waitFor("the video playing", 20000, () -> shadowOf(videoView).getVideoPath() != null && videoView.isPlaying());
            assertArrayEquals(content(video), Files.readAllBytes(new File(shadowOf(videoView).getVideoPath()).toPath()));
            host.back();
            host.waitForTop(ChatRoomActivity.class, 5000);

            // a file older than the company's file period shows as expired and is not opened
            ContentValues old = new ContentValues();
            // TimeUnit.DAYS.toMillis(31) is 2,678,400,000 ms, so createdAt moves 31 days into the
            // past.
            old.put("createdAt", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(31));
            // The update goes through the content provider, keyed by the text file's chat id.
            host.app.getContentResolver().update(CoolChatProvider.ChatMsgTable.CONTENT_URI, old, "chatId = ?", new String[] {String.valueOf(textChatId)});
            // The count of outside intents before the tap; it must not grow.
            int opened = host.outside.size();
            row(room, text).findViewById(R.id.ll_recv_file_container).performClick();
            host.run(500);
            assertEquals(host.app.getString(R.string.file_expired_description), ShadowToast.getTextOfLatestToast());
            assertEquals(opened, host.outside.size());
            assertTrue(host.top() instanceof ChatRoomActivity);

            // a secret room: the files go up and down encrypted with the room key, the image with its own thumbnail
            String secretText = "secret-" + stamp + ".txt", secretImage = "secret-" + stamp + ".png";
            // Back leaves the room so the profile dialog can be shown from the main screen.
            host.back();
            ChatRoomActivity secret = openRoom(host, host.waitForTop(MainActivity.class, 5000), "bob", R.id.ib_profile_sec_chat);
            long secretRoomId = secret.getIntent().getLongExtra("roomId", 0);
            // The "/secret" suffix makes the peer use its secret chat button.
            bob.call(FileJobsTest.class, "sendFilesTo", StartApp.USER + "/secret", secretText, secretImage);
            waitForSent(host, secretRoomId, secretImage);
            waitForSent(host, secretRoomId, secretText);
            // Built only so the row starts its thumbnail fetch.
            row(secret, secretImage);
            host.waitFor("the secret thumbnail", 20000, () -> DiskCacheUtils.findInCache(secretImage, ImageLoader.getInstance().getDiskCache()) != null);
            row(secret, secretText).findViewById(R.id.ll_recv_file_container).performClick();
            // opened was counted before the expired tap, which started nothing, so any growth
            // means the secret text went to a viewer app.
            host.waitFor("the viewer app", 20000, () -> host.outside.size() > opened);
            long secretChatId = Long.parseLong(fileRow(host, secretRoomId, secretText, "chatId"));
            // The file box copy equals the plain content, so it was decrypted on the way down.
            assertArrayEquals(content(secretText), Files.readAllBytes(CommonUtils.hasFileInFileBoxDirectory(secretChatId, secretText).toPath()));
        }
    }

    @Test
    public void viewALocalImageByItsUri() throws Exception {
        // A 120x80 image in the public pictures folder, opened by its file URI.
        File image = png(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "local-" + System.nanoTime() + ".png"), 120, 80, 0xaa7711);
        try (Host host = new Host()) {
            StartApp.logIn(host);
            // nothing in the app starts this screen: it is started with the extras it reads
            host.launch(new Intent(host.app, CommonImageFileViewerActivity.class).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(image)));
            CommonImageFileViewerActivity viewer = host.waitForTop(CommonImageFileViewerActivity.class, 5000);
            ViewPager pager = viewer.findViewById(R.id.pager_image_viewer);
            // The page exists once the pager has an adapter and at least one child view.
            host.waitFor("the page", 5000, () -> pager.getAdapter() != null && pager.getChildCount() > 0);
            ImageView shown = pager.getChildAt(0).findViewById(R.id.giv_frg_image_viewer);
            host.waitFor("the image", 10000, () -> shown.getDrawable() instanceof BitmapDrawable);
            // A width of 120 shows the bitmap was decoded at the image's own width.
            assertEquals(120, ((BitmapDrawable) shown.getDrawable()).getBitmap().getWidth());

            viewer.findViewById(R.id.ll_info_activity_view_image).performClick();
            assertEquals(View.VISIBLE, viewer.findViewById(R.id.rl_file_info_container).getVisibility());
            // The resolution line ends with width x height, here "120x80".
            assertTrue(((TextView) viewer.findViewById(R.id.tv_file_info_resolutioon)).getText().toString().endsWith("120x80"));
            viewer.findViewById(R.id.ll_share_activity_view_image).performClick();
            Intent share = host.waitForTop(ShareContentsActivity.class, 5000).getIntent();
            assertEquals("image/png", share.getType());
            // The share carries the same file URI the viewer was given.
            assertEquals(Uri.fromFile(image), share.getParcelableExtra(Intent.EXTRA_STREAM));

            // with swiping allowed, the image shows all the same
            host.launch(new Intent(host.app, CommonImageFileViewerActivity.class).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(image))
                    .putExtra(CommonImageFileViewerActivity.EXTRA_ENABLE_SWIPTE_BOOLEAN, true));
            // With swiping on, the only check is that a page appears.
            ViewPager swiped = host.waitForTop(CommonImageFileViewerActivity.class, 5000).findViewById(R.id.pager_image_viewer);
            host.waitFor("the swipeable page", 5000, () -> swiped.getAdapter() != null && swiped.getChildCount() > 0);
        }
    }

    @Test
    public void browseDownloadedFiles() throws Exception {
        // The file box folder is emptied first so only the three files below are in it.
        File box = new File(FileDWorker.COOLCHAT_FILE_PATH);
        box.mkdirs();
        // Every file left there by earlier tests is deleted.
        for (File old : box.listFiles()) {
            old.delete();
        }
        // Two names carry a prefix that the list strips from display names; the third has none and
        // must be left out of the list.
        File older = new File(box, "9001_CoolchatFile_a-minutes.txt"), newer = new File(box, "9002_CoolchatFile_b-report.pdf");
        Files.write(older.toPath(), "minutes".getBytes());
        Files.write(newer.toPath(), "report".getBytes());
        Files.write(new File(box, "not-a-chat-file.txt").toPath(), "x".getBytes());
        // These times set the newest-first order: newer is 100,000 ms later.
        older.setLastModified(1700000000000L);
        newer.setLastModified(1700000100000L);
        try (Host host = new Host()) {
            MainActivity main = StartApp.logIn(host);
            ((CustomViewPager) main.findViewById(R.id.pager)).setCurrentItem(4, false);
            // Tab 4 of the main pager has the file list link.
            host.run(500);
            main.findViewById(R.id.tv_file_list).performClick();
            FileListActivity list = host.waitForTop(FileListActivity.class, 5000);
            ListView files = list.findViewById(R.id.lv_file_list_activity);
            // The listing is ready once the adapter is set and rows are laid out.
            host.waitFor("the files", 5000, () -> files.getAdapter() != null && files.getChildCount() > 0);
            // chat files only, newest first
            assertEquals(Arrays.asList("b-report.pdf", "a-minutes.txt"), names(files));

            View actions = list.getSupportActionBar().getCustomView();
            actions.findViewById(R.id.ll_action_item_sort_file).performClick();
            host.pump();
            // The sort button opens a popup menu, which popupItem finds among the window manager's
            // views.
            popupItem(list, R.id.sort_by_file_name);
            // By name, a-minutes.txt comes before b-report.pdf, the reverse of the date order.
            host.waitFor("the files by name", 5000, () -> Arrays.asList("a-minutes.txt", "b-report.pdf").equals(names(files)));

            // open: a viewer app gets it through the file provider
            files.performItemClick(files.getAdapter().getView(0, null, files), 0, 0);
            // After sorting, row 0 is a-minutes.txt, so the view request is text/plain.
            host.pump();
            Intent view = host.outside.get(host.outside.size() - 1).intent;
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals("text/plain", view.getType());
            assertEquals(host.app.getPackageName() + ".fileprovider", view.getData().getAuthority());

            // share from the row's menu
            list.onContextItemSelected(new RoboMenuItem(R.id.context_item_share_file) {
                @Override
                public ContextMenu.ContextMenuInfo getMenuInfo() {
                    // The menu info says which row the menu was opened on; position 1 is
                    // b-report.pdf in name order, so the share must carry newer's URI.
                    return new AdapterView.AdapterContextMenuInfo(files.getChildAt(1), 1, 1);
                }
            });
            // The share screen's stream must be the file of row 1.
            Intent share = host.waitForTop(ShareContentsActivity.class, 5000).getIntent();
            assertEquals(Uri.fromFile(newer), share.getParcelableExtra(Intent.EXTRA_STREAM));
            host.back();
            host.waitForTop(FileListActivity.class, 5000);

            // check both and delete them
            actions.findViewById(R.id.ll_action_item_check_file).performClick();
            // In check mode, tapping rows 0 and 1 checks both instead of opening them.
            for (int i = 0; i < 2; i++) {
                files.performItemClick(files.getAdapter().getView(i, null, files), i, i);
            }
            list.findViewById(R.id.ll_delete_activity_file_list).performClick();
            // Both files must be gone from disk and the adapter empty.
            host.waitFor("the files deleted", 5000, () -> !older.exists() && !newer.exists() && files.getAdapter().getCount() == 0);
            // The file without the prefix was never listed, so the delete left it.
            assertTrue(new File(box, "not-a-chat-file.txt").exists());
        }
    }

    /** Taps the item of the popup menu that the activity shows. */
    static void popupItem(Activity activity, int id) {
        // The window manager shadow holds every view added to a window, popups included; each root
        // is searched for its first ListView.
        for (View root : ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews()) {
            ListView items = listIn(root);
            for (int i = 0; items != null && i < items.getAdapter().getCount(); i++) {
                Object item = items.getAdapter().getItem(i);
                // Popup rows are MenuItems, matched by item id rather than title.
                if (item instanceof MenuItem && ((MenuItem) item).getItemId() == id) {
                    items.performItemClick(items.getAdapter().getView(i, null, items), i, i);
                    return;
                }
            }
        }
        // Reached only when no window holds the item.
        throw new AssertionError("no popup item " + id);
    }

    static ListView listIn(View view) {
        // Depth-first search that checks the view itself first and returns the first ListView
        // found; a view that isn't a ViewGroup and isn't a list gives null.
        if (view instanceof ListView) {
            return (ListView) view;
        }
        // The instanceof check in the loop condition ends the loop at once for views that aren't
        // groups.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView list = listIn(((ViewGroup) view).getChildAt(i));
            if (list != null) {
                return list;
            }
        }
        return null;
    }

    static List<String> names(ListView files) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < files.getAdapter().getCount(); i++) {
            // Display names in adapter order, which is the order the list shows.
            names.add(((FileBoxInfo) files.getAdapter().getItem(i)).getFileDisplayName());
        }
        return names;
    }

    @Test
    public void fileSizesAreCheckedAgainstTheServersLimitAndTheNetwork() {
        // No Host here; the check runs against the bare test application.
        try {
            Application app = RuntimeEnvironment.getApplication();
            // The company limit is set to 100; the toasts below show it is read as megabytes.
            GlobalSharedPreference.setTransferLimit(app, 100);
            ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
            // A connected mobile network brings its own 20 MB cap, below the company's 100.
            shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
            // 20L << 20 is 20,971,520 bytes, exactly 20 MB, which passes; one byte more fails and
            // the toast names "20.0 MB".
            assertTrue(ChatUtils.checkFileMaxSize(20L << 20));
            assertFalse(ChatUtils.checkFileMaxSize((20L << 20) + 1));
            assertEquals(app.getString(R.string.err_exceeded_max_size, "20.0 MB"), ShadowToast.getTextOfLatestToast());

            // On Wi-Fi the mobile cap no longer applies.
            shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
            // 100L << 20 is 104,857,600 bytes, the company limit itself, which passes.
            assertTrue(ChatUtils.checkFileMaxSize(100L << 20));
            // the company's limit
            assertFalse(ChatUtils.checkFileMaxSize((100L << 20) + 1));
            assertEquals(app.getString(R.string.err_exceeded_max_size, "100.0 MB"), ShadowToast.getTextOfLatestToast());
            // Wi-Fi's own limit, under a larger company limit
            GlobalSharedPreference.setTransferLimit(app, 500);
            // With the company limit raised to 500, Wi-Fi's 200 MB cap rules: 200L << 20 is
            // 209,715,200 bytes, so one byte over fails with "200.0 MB".
            assertFalse(ChatUtils.checkFileMaxSize((200L << 20) + 1));
            assertEquals(app.getString(R.string.err_exceeded_max_size, "200.0 MB"), ShadowToast.getTextOfLatestToast());
        } finally {
            // Runs even when an assertion fails, since this test changed the transfer limit and
            // the network state outside any Host.
            Host.resetStatics();
        }
    }
}

/*
 * Runs the whole app through Host against the servers it sets up, to check background jobs end to
 * end. Helpers log in, open a fresh three-member room through ChattingService and return its id,
 * upload or delete a member's profile image over HTTP, and sample the stored group image. Each
 * test changes shared server state (profile images or the company's policy fields) and restores it
 * in a finally block, so later tests see the defaults even when an assertion fails. Policy changes
 * reach the app through a 3031 push, and the test then polls GlobalSharedPreference until the new
 * values are stored.
 */
package kr.pelvomex.k_messenger.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import kr.pelvomex.k_messenger.Host;
import kr.pelvomex.k_messenger.R;
import kr.pelvomex.k_messenger.StartApp;
import kr.pelvomex.k_messenger.activity.ChatRoomActivity;
import kr.pelvomex.k_messenger.activity.ShareJobsTest;
import kr.pelvomex.k_messenger.db.provider.CoolChatProvider;
import kr.pelvomex.k_messenger.gcm.PushJobsTest;
import kr.pelvomex.k_messenger.model.request.Invitee;
import kr.pelvomex.k_messenger.storage.GlobalSharedPreference;
import stubs.Directory;

/** Background work: group avatars, the service policy renewed by the server, expiry by the server's periods. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {

    /** A new room of alice, bob and carol (a room of three is new each time), entered and left again; returns its id. */
    public static long newRoomWithBobAndCarol(Host host) throws Exception {
        // Each invitee carries the enterprise id, member key and name from the directory entry.
        // The logged-in user is included too.
        List<Invitee> invitees = new ArrayList<>();
        for (String id : new String[] {"bob", "carol", StartApp.USER}) {
            Directory.Member m = PushJobsTest.member(id);
            invitees.add(new Invitee(m.company.enterpriseId, m.mKey, m.name));
        }
        // Room creation is asynchronous, so the room id is taken from the ChatRoomActivity that
        // opens afterwards rather than from this call.
        host.service(ChattingService.class).requestCreateRoom(invitees, 1);
        // Waits up to 10 s for the chat room screen and reads roomId from its intent. A result of
        // 0 would mean the extra was missing.
        long room = host.waitForTop(ChatRoomActivity.class, 10000).getIntent().getLongExtra("roomId", 0);
        // Leaves the room again so the caller starts from the previous screen.
        host.back();
        return room;
    }

    /** The member's app sets a new profile image of one colour on the image server, or goes back to none (color 0). */
    static void setProfileImage(Directory.Member member, int color) throws Exception {
        // A 64 by 64 bitmap filled with one colour, so the matching half of the group avatar is
        // that colour throughout.
        Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        String boundary = UUID.randomUUID().toString();
        // Colour 0 selects the deleteImage endpoint. The same multipart body is still sent, just
        // to that endpoint.
        HttpURLConnection connection = (HttpURLConnection) new URL("https://gw.messenger.example/" + (color == 0 ? "deleteImage" : "uploadImage")).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        // The member is named by the enterkey and memberkey headers, not inside the form body.
        connection.setRequestProperty("enterkey", String.valueOf(member.company.enterpriseId));
        connection.setRequestProperty("memberkey", String.valueOf(member.mKey));
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        try (OutputStream out = connection.getOutputStream()) {
            // The multipart body is built by hand: one part named fileUpload holding the PNG, then
            // the closing boundary with its trailing two dashes. The multipart format requires the
            // CRLF line ends.
            out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"fileUpload\"; filename=\"me.png\"\r\n"
                    + "Content-Type: image/png\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            out.write(png.toByteArray());
            out.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        }
        // Fails at once if the server refuses the request, before any room is made.
        assertEquals(200, connection.getResponseCode());
        connection.disconnect();
    }

    /** The colours in the middle of the two halves of the room's group image once it is made (near red or blue as such). */
    private static HashSet<Integer> groupImageHalves(Host host, long room) throws IOException {
        // Only rows for this room with status 2 are read; this is the row the test waits for.
        try (Cursor c = host.app.getContentResolver().query(CoolChatProvider.GroupImageTable.CONTENT_URI, null,
                "room_id = ? AND status = 2", new String[] {String.valueOf(room)}, null)) {
            // Returns null, not an empty set, while there is no row or no file path yet. The
            // caller's equals check then fails and polling continues.
            if (c == null || !c.moveToFirst() || c.getString(c.getColumnIndexOrThrow("file_path")) == null) {
                return null;
            }
            byte[] png = Files.readAllBytes(Paths.get(c.getString(c.getColumnIndexOrThrow("file_path"))));
            Bitmap image = BitmapFactory.decodeByteArray(png, 0, png.length);
            // A file that does not decode also gives null instead of an exception.
            if (image == null) {
                return null;
            }
            // Samples the vertical middle at a quarter and at three quarters of the width, one
            // point in each half. For a 64-pixel-wide image that is x = 16 and x = 48.
            int y = image.getHeight() / 2;
            return new HashSet<>(Arrays.asList(leading(image.getPixel(image.getWidth() / 4, y)), leading(image.getPixel(image.getWidth() * 3 / 4, y))));
        }
    }

    /**
     * Snaps a pixel to Color.RED or Color.BLUE when one channel is above 200 and the other two are
     * below 50, so small shifts from scaling still match. Any other pixel is returned unchanged
     * and equals neither. For example, 0xFFF01010 has red 240, green 16 and blue 16, so it becomes
     * Color.RED.
     */
    private static int leading(int pixel) {
        if (Color.red(pixel) > 200 && Color.green(pixel) < 50 && Color.blue(pixel) < 50) {
            return Color.RED;
        }
        return Color.blue(pixel) > 200 && Color.red(pixel) < 50 && Color.green(pixel) < 50 ? Color.BLUE : pixel;
    }

    @Test
    public void groupAvatarIsMadeOfTheMembersProfileImages() throws Exception {
        Directory.Member bob = PushJobsTest.member("bob");
        Directory.Member carol = PushJobsTest.member("carol");
        // The images are set before login so that the room made below is built from them.
        setProfileImage(bob, Color.RED);
        setProfileImage(carol, Color.BLUE);
        try (Host host = new Host()) {
            PushJobsTest.logIn(host);
            long room = newRoomWithBobAndCarol(host);
            HashSet<Integer> redAndBlue = new HashSet<>(Arrays.asList(Color.RED, Color.BLUE));
            // Polls for up to 20 s because the group image is made in the background after the
            // room exists.
            host.waitFor("the group image of bob's and carol's pictures", 20000, () -> {
                try {
                    return redAndBlue.equals(groupImageHalves(host, room));
                } catch (IOException e) {
                    return false;
                }
            });
        } finally {
            // Deleting both images puts the members back in their default state for other tests,
            // even if the wait timed out.
            setProfileImage(bob, 0);
            setProfileImage(carol, 0);
        }
    }

    @Test
    public void servicePolicyIsRenewedWhenTheServerSaysSo() throws Exception {
        Directory.Company company = Host.standIns().directory.company(StartApp.COMPANY);
        // Saves the five numeric fields and the secret-chat flag so the finally block can restore
        // the shared company.
        int[] before = {company.messagePeriod, company.chatPeriod, company.filePeriod, company.transferLimit, company.msgTransferLimit};
        boolean secretBefore = company.useSecretChat;
        try (Host host = new Host()) {
            PushJobsTest.logIn(host);
            // Distinct values 7 to 11 make any mix-up between the fields show up as a wrong
            // number.
            company.messagePeriod = 7;
            company.chatPeriod = 8;
            company.filePeriod = 9;
            company.transferLimit = 10;
            company.msgTransferLimit = 11;
            company.useSecretChat = false;
            // A 3031 push to the logged-in user makes the app store the company's policy again.
            // The wait below watches for secret chat turning off, then checks the other fields.
            Host.standIns().chat.push(PushJobsTest.member(StartApp.USER).mKey, 3031, null);
            host.waitFor("the new policy", 10000, () -> !GlobalSharedPreference.isSecretChat(host.app));
            assertEquals(7, GlobalSharedPreference.getMessagePeriod(host.app));
            assertEquals(8, GlobalSharedPreference.getChatPeriod(host.app));
            assertEquals(9, GlobalSharedPreference.getFilePeriod(host.app));
            assertEquals(10, GlobalSharedPreference.getTransferLimit(host.app));
            assertEquals(11, GlobalSharedPreference.getMsgTransferLimit(host.app));
        } finally {
            company.messagePeriod = before[0];
            company.chatPeriod = before[1];
            company.filePeriod = before[2];
            company.transferLimit = before[3];
            company.msgTransferLimit = before[4];
            company.useSecretChat = secretBefore;
        }
    }

    @Test
    public void fileExpiresByTheFilePeriodTheServerSets() throws Exception {
        Directory.Company company = Host.standIns().directory.company(StartApp.COMPANY);
        int filePeriod = company.filePeriod;
        try (Host host = new Host()) {
            PushJobsTest.logIn(host);
            long room = newRoomWithBobAndCarol(host);
            // A random name keeps a repeated run from matching a bubble left by an earlier file.
            File file = new File(host.app.getExternalCacheDir(), "report-" + UUID.randomUUID() + ".txt");
            Files.write(file.toPath(), "report".getBytes(StandardCharsets.UTF_8));
            // Shares the file into the room through an ACTION_SEND intent, the way another app
            // would.
            ChatRoomActivity chatRoom = ShareJobsTest.shareIntoRoom(host,
                    new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file)), room);
            // Waits until the file talk appears and returns its chatId, which is needed to edit
            // the stored row.
            long chatId = ShareJobsTest.waitForFileTalk(host, room, file.getName());
            // sent ten days ago; the server's period becomes seven days
            ContentValues sent = new ContentValues();
            // createdAt is in milliseconds, so ten days means 10 × 86,400,000 = 864,000,000 ms
            // subtracted from now. Ten days is more than the 7-day period set below.
            sent.put("createdAt", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(10));
            // The update is keyed by chatId, so only this one message row changes.
            host.app.getContentResolver().update(CoolChatProvider.ChatMsgTable.CONTENT_URI, sent, "chatId = ?", new String[] {String.valueOf(chatId)});
            company.filePeriod = 7;
            Host.standIns().chat.push(PushJobsTest.member(StartApp.USER).mKey, 3031, null);
            // Waits until the new period is stored before tapping, so the old period cannot decide
            // the outcome.
            host.waitFor("the new file period", 10000, () -> GlobalSharedPreference.getFilePeriod(host.app) == 7);

            // Tapping the bubble of an expired file must show the expiry toast instead of opening
            // the file.
            host.waitFor("the file bubble", 5000, () -> ShareJobsTest.sentFileBubble(chatRoom.getWindow().getDecorView(), file.getName())).performClick();
            String expired = host.app.getString(R.string.file_expired_description);
            host.waitFor("the expired message", 5000, () -> expired.equals(ShadowToast.getTextOfLatestToast()));
            // The chat room is still on top, so no other screen was opened for the file.
            assertEquals(chatRoom, host.top());
        } finally {
            company.filePeriod = filePeriod;
        }
    }
}

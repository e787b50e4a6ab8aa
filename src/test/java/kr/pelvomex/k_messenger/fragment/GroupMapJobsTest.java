/*
 * Drives the org-chart tab of the main screen end to end. Each test opens a Host, logs in with
 * StartApp.logIn and polls with host.waitFor until the expected rows are drawn, then taps rows and
 * card buttons and checks the shown texts, dialogs and started activities. The directory data the
 * tests change (group names, orgVersion, favourites, presence, status messages) is reached
 * statically through Host.standIns(), not through the Host. So each change is put back in a
 * finally block that runs after the Host is closed. Row lookup goes through row, which sees only
 * rows currently laid out and also searches a ListView nested as a row's first child (the header
 * list); click and atTop build on it.
 */
package kr.pelvomex.k_messenger.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import kr.pelvomex.k_messenger.Host;
import kr.pelvomex.k_messenger.R;
import kr.pelvomex.k_messenger.StartApp;
import kr.pelvomex.k_messenger.activity.ChatRoomActivity;
import kr.pelvomex.k_messenger.activity.MainActivity;
import kr.pelvomex.k_messenger.activity.MessageWriteActivity;
import kr.pelvomex.k_messenger.activity.MyInfoActivity;
import kr.pelvomex.k_messenger.activity.ProfileImageViewerActivity;
import kr.pelvomex.k_messenger.activity.SelectMemberActivity;
import kr.pelvomex.k_messenger.application.LocalDataManager;
import kr.pelvomex.k_messenger.ui.service.ImageLoaderService;
import kr.pelvomex.k_messenger.ui.widget.ClearableEditText;
import stubs.Directory;

/** The org chart and its members (tab 0), from the app's start against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the sandbox of the other app-start tests, whose stand-ins it shares
public class GroupMapJobsTest {

    /**
     * Member keys in the directory: ALICE is the logged-in member whose favourites and pushes the
     * tests use, and CAROL is the Sales member that the card, favourite and photo tests act on.
     */
    private static final long ALICE = 101, CAROL = 103;

    /**
     * Returns the shared directory on each call; the tests change its objects in place and restore
     * them in finally.
     */
    private static Directory directory() throws Exception {
        return Host.standIns().directory;
    }

    /** The tree opens and closes a group; members show with their rank; my profile heads the list. */
    @Test
    public void browseTheOrgChart() throws Exception {
        // Closing the Host at the end of the try ends this app session before the next test opens
        // its own.
        try (Host host = new Host()) {
            ListView tree = StartApp.logIn(host).findViewById(R.id.treeViewList);
            // "Sales (2)" is the group's name with its member count; waitFor retries the lookup
            // until it gives a row (or true) or 10000 ms pass.
            host.waitFor("the org chart", 10000, () -> row(tree, "Sales (2)"));
            // The list opens with the header: the "My profile" label, then the logged-in member's
            // name and rank, before any group.
            assertEquals(List.of("My profile", "Alice Kim", "Manager"), Host.texts(tree).subList(0, 3));
            // CAROL sits in the still-closed Sales group, so her row isn't laid out yet.
            assertNull(row(tree, "Carol Park"));

            // A tap on a group row toggles it: this one opens Sales, and the same tap below closes
            // it again.
            click(tree, "Sales (2)");
            // The wait returns the member's row, whose texts include the rank shown beside the
            // name.
            View minsu = host.waitFor("Sales opened", 5000, () -> row(tree, "김민수"));
            assertTrue(Host.texts(minsu).contains("Engineer"));
            assertTrue(Host.texts(row(tree, "Carol Park")).contains("Manager"));

            click(tree, "Sales (2)");
            // Closing shows as CAROL's row going away; row returns null once it is no longer laid
            // out.
            host.waitFor("Sales closed", 5000, () -> row(tree, "Carol Park") == null);
        }
    }

    /** The server's 3025 and a resume with a newer orgVersion both reload the chart; open groups stay open. */
    @Test
    public void refreshTheOrgChartWhenTheOrganisationChanged() throws Exception {
        // Group index 2 is Sales here (it is renamed, then restored to "Sales" below); the old
        // orgVersion is kept so it can be put back.
        Directory.Company company = directory().company(StartApp.COMPANY);
        Directory.Group sales = company.groups.get(2);
        int version = company.orgVersion;
        try (Host host = new Host()) {
            MainActivity main = StartApp.logIn(host);
            ListView tree = main.findViewById(R.id.treeViewList);
            // This status message comes from /groupinfo, so waiting for it makes sure the first
            // load is over before Sales is opened and the data changed.
            host.waitFor("the chart and /groupinfo loaded", 10000, () -> row(tree, "Coding all day"));
            click(tree, "Sales (2)");

            // The rename goes with an orgVersion bump, then the chat server pushes 3025 to ALICE;
            // the reloaded chart must show the new name with the same count, 2.
            sales.name = "Field Sales";
            company.orgVersion = version + 1;
            Host.standIns().chat.push(ALICE, 3025, "{\"enterId\":1}");
            host.waitFor("the renamed group", 10000, () -> row(tree, "Field Sales (2)"));
            assertTrue("the group stays open", row(tree, "Carol Park") != null);

            // This second change comes with no push, so it can only reach the chart through the
            // resume check of orgVersion.
            sales.name = "Key Accounts";
            company.orgVersion = version + 2;
            // Scrolling to the top lays out the header rows again.
            host.waitFor("my profile", 5000, () -> atTop(tree, "My profile"));
            // the chart's reload (its database refilled in the background) has ended when my own row has me again
            host.waitFor("my own row", 10000, () -> {
                // The row may sit in the header's nested list, so its position and item are taken
                // from its own parent list, not from tree.
                View row = row(tree, "Alice Kim");
                ListView owner = (ListView) row.getParent();
                return owner.getItemAtPosition(owner.getPositionForView(row)) != null;
            });
            // The own row opens the profile card; its my-info button leaves the main screen, so
            // that coming back resumes it.
            click(tree, "Alice Kim");
            ShadowDialog.getLatestDialog().findViewById(R.id.ib_profile_my_info).performClick();
            host.waitForTop(MyInfoActivity.class, 5000);
            host.back();
            host.waitForTop(MainActivity.class, 5000);
            // 15000 ms leaves room for the resume check and the full reload.
            host.waitFor("the chart reloaded on resume", 15000, () -> row(tree, "Key Accounts (2)"));
        } finally {
            // Puts back the name and version that the other tests read.
            sales.name = "Sales";
            company.orgVersion = version;
        }
    }

    /** Status messages, favourites and presence come from /groupinfo and show in the chart. */
    @Test
    public void nickNamesFavouritesAndPresenceFromGroupInfo() throws Exception {
        Directory.Member alice = directory().member(ALICE);
        Directory.Member carol = directory().member(CAROL);
        try (Host host = new Host()) {
            // The favourites list is changed under its own lock, as everywhere in this class;
            // CAROL becomes ALICE's only favourite before login.
            synchronized (alice.favorites) {
                alice.favorites.add(CAROL);
            }
            // Presence 2 is drawn as ico_busy, as checked below.
            carol.presence = 2;
            ListView tree = StartApp.logIn(host).findViewById(R.id.treeViewList);
            // The favourites header heads the list with its count, 1.
            host.waitFor("the favourites", 10000, () -> atTop(tree, "Favorites (1)"));
            View favourite = row(tree, "Carol Park");
            // "On the road" is CAROL's status message from /groupinfo, restored in finally.
            assertTrue(Host.texts(favourite).contains("On the road"));
            assertEquals(R.drawable.ico_busy, presence(favourite));
            // A member whose presence was not changed shows ico_offline.
            assertEquals(R.drawable.ico_offline, presence(row(tree, "이서연")));

            // without a chat session, the refresh that a 3025 asks for signs in with the login's id and password
            carol.nickName = "Back soon";
            LocalDataManager.setMemSocketSessionId(null);
            Host.standIns().chat.push(ALICE, 3025, "{\"enterId\":1}");
            // The new status message, set before the push, must show once the sign-in and refresh
            // have run.
            host.waitFor("the new status message", 10000, () -> row(tree, "Back soon"));
        } finally {
            synchronized (alice.favorites) {
                alice.favorites.clear();
            }
            // Restores presence 0 and the old status message for later tests.
            carol.presence = 0;
            carol.nickName = "On the road";
        }
    }

    /** The chat server's live presence (3052) and status message (3012) changes redraw the chart. */
    @Test
    public void livePresenceAndStatusMessageChanges() throws Exception {
        try (Host host = new Host()) {
            ListView tree = StartApp.logIn(host).findViewById(R.id.treeViewList);
            // Waiting for the /groupinfo status messages first means both live pushes arrive after
            // the first load.
            host.waitFor("the status messages of /groupinfo", 10000, () -> row(tree, "Coding all day"));
            // Member 105 goes to status 1 and then gets a new status message; status 1 must be
            // drawn as ico_online.
            Host.standIns().chat.push(ALICE, 3052, "{\"enterId\":1,\"memberKey\":105,\"status\":1}");
            Host.standIns().chat.push(ALICE, 3012, "{\"key\":105,\"nickName\":\"Don't disturb\"}");
            // The wait ends only once the new status message shows, then returns the row named 이서연
            // so its presence icon can be checked.
            View seoyeon = host.waitFor("the new status message", 5000,
                    () -> row(tree, "Don't disturb") != null ? row(tree, "이서연") : null);
            assertEquals(R.drawable.ico_online, presence(seoyeon));
        }
    }

    /** The search lists members by Korean initial consonants, and a group's name lists its whole subtree. */
    @Test
    public void searchMembers() throws Exception {
        try (Host host = new Host()) {
            MainActivity main = StartApp.logIn(host);
            ListView tree = main.findViewById(R.id.treeViewList);
            ListView results = main.findViewById(R.id.lv_group_list_search);
            ClearableEditText search = main.findViewById(R.id.cet_search);
            host.waitFor("the org chart", 10000, () -> row(tree, "Sales (2)"));

            // The query is initial consonants only; the result is a single group header (its path
            // and count 1), then the one matching member and rank.
            search.setText("ㄱㅁㅅ");
            host.waitFor("the results", 5000, () -> results.getVisibility() == View.VISIBLE && row(results, "김민수") != null);
            assertEquals(List.of("Pelvomex > Sales (1)", "김민수", "Engineer"), Host.texts(results));

            // "develop" matches a group's name, so its members are listed, and a member outside
            // that group is not.
            search.setText("develop");
            host.waitFor("the group's members", 5000, () -> row(results, "Bob Lee"));
            assertTrue(row(results, "Alice Kim") != null);
            assertNull(row(results, "김민수"));

            // An empty query hides the results list (GONE) and shows the tree again.
            search.setText("");
            host.waitFor("the chart again", 5000, () -> tree.getVisibility() == View.VISIBLE && results.getVisibility() == View.GONE);
        }
    }

    /** The profile card calls, writes a memo, opens a secret chat and shows the photo. */
    @Test
    public void profileCardActions() throws Exception {
        // The photo is uploaded before login; finally deletes it with an empty /deleteImage
        // request.
        putProfilePhoto(CAROL);
        try (Host host = new Host()) {
            MainActivity main = StartApp.logIn(host);
            ListView tree = main.findViewById(R.id.treeViewList);
            host.waitFor("the org chart", 10000, () -> row(tree, "Sales (2)"));
            click(tree, "Sales (2)");
            host.waitFor("Sales opened", 5000, () -> row(tree, "Carol Park"));
            // Waits until the image loader's map holds CAROL's photo before her card is opened.
            host.waitFor("Carol's photo", 10000, () -> ImageLoaderService.getProfileImageHashMap().get(CAROL));
            click(tree, "Carol Park");
            Dialog card = ShadowDialog.getLatestDialog();
            // The call button becomes enabled only once the card's details have loaded.
            host.waitFor("the details", 5000, () -> card.findViewById(R.id.ib_profile_call).isEnabled());
            assertEquals("carol@pelvomex.example", ((TextView) card.findViewById(R.id.tv_profile_email)).getText().toString());
            card.findViewById(R.id.ib_profile_call).performClick();
            // The call button lists the member's numbers in an alert dialog; item 1 is the second
            // one, "02-555-0103".
            ShadowAlertDialog numbers = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
            assertEquals(List.of("010-1111-0103", "02-555-0103"), List.of(numbers.getItems()));
            numbers.clickOnItem(1);
            // pump runs the queued work so the call intent has been sent before it is read.
            host.pump();
            // This is the last intent the app sent out of itself: ACTION_CALL with "02-555-0103"
            // dialled as "tel:025550103", hyphens removed.
            Intent call = host.outside.get(host.outside.size() - 1).intent;
            assertEquals(Intent.ACTION_CALL, call.getAction());
            assertEquals("tel:025550103", call.getDataString());

            card.findViewById(R.id.iv_profile_image).performClick();
            ProfileImageViewerActivity photo = host.waitForTop(ProfileImageViewerActivity.class, 5000);
            // The viewer gets the member key as the long extra "member_key".
            assertEquals(CAROL, photo.getIntent().getLongExtra("member_key", 0));
            host.back();
            host.waitForTop(MainActivity.class, 5000);

            card.findViewById(R.id.ib_profile_msg).performClick();
            MessageWriteActivity write = host.waitForTop(MessageWriteActivity.class, 5000);
            // The memo writer gets the recipients as a long array extra holding only CAROL, and
            // shows her name.
            assertArrayEquals(new long[] {CAROL}, write.getIntent().getLongArrayExtra("receivers"));
            assertTrue(Host.texts(write.getWindow().getDecorView()).contains("Carol Park"));
            host.back();
            host.waitForTop(MainActivity.class, 5000);

            // The card is opened again from the tree, and the latest dialog is used.
            click(tree, "Carol Park");
            ShadowDialog.getLatestDialog().findViewById(R.id.ib_profile_sec_chat).performClick();
            ChatRoomActivity room = host.waitForTop(ChatRoomActivity.class, 10000);
            // room_type 2 is what marks the secret room here; a missing extra would read as 0.
            assertEquals("a secret room", 2, room.getIntent().getIntExtra("room_type", 0));
            assertTrue(Host.texts(room.getWindow().getDecorView()).contains("Carol Park"));
        } finally {
            profilePhotoRequest(CAROL, "/deleteImage", null);
        }
    }

    /** The card's checkbox adds a favourite, which heads the chart, and removes it again. */
    @Test
    public void addAndRemoveAFavourite() throws Exception {
        Directory.Member alice = directory().member(ALICE);
        try (Host host = new Host()) {
            ListView tree = StartApp.logIn(host).findViewById(R.id.treeViewList);
            host.waitFor("the org chart", 10000, () -> row(tree, "Sales (2)"));
            click(tree, "Sales (2)");
            host.waitFor("Sales opened", 5000, () -> row(tree, "Carol Park"));
            click(tree, "Carol Park");
            Dialog card = ShadowDialog.getLatestDialog();
            // Ticking the checkbox adds CAROL to ALICE's favourites in the directory, shows a
            // toast and puts a favourites header on top.
            card.findViewById(R.id.cb_profile_favorite).performClick();
            host.waitFor("the favourite", 5000, () -> atTop(tree, "Favorites (1)"));
            assertEquals("Added to favorites.", ShadowToast.getTextOfLatestToast());
            assertTrue(alice.favorites.contains(CAROL));
            // Closes the card before the next tap.
            card.findViewById(R.id.ib_profile_close).performClick();

            click(tree, "Carol Park"); // her row among the favourites
            CheckBox box = ShadowDialog.getLatestDialog().findViewById(R.id.cb_profile_favorite);
            // The card of a favourite opens with its box already checked.
            assertTrue(box.isChecked());
            box.performClick();
            // Unticking removes the favourites header once the list is redrawn.
            host.waitFor("no favourite", 5000, () -> atTop(tree, "Favorites (1)") == null);
            assertEquals("Removed from favorites.", ShadowToast.getTextOfLatestToast());
            assertFalse(alice.favorites.contains(CAROL));
        } finally {
            synchronized (alice.favorites) {
                alice.favorites.clear();
            }
        }
    }

    /** The new-chat picker selects a group, drops one member and hands the rest to a memo. */
    @Test
    public void selectMembersForAMemo() throws Exception {
        try (Host host = new Host()) {
            MainActivity main = StartApp.logIn(host);
            host.waitFor("the org chart", 10000, () -> row(main.findViewById(R.id.treeViewList), "Sales (2)"));
            // The new-chat menu item opens the member picker, which has its own tree list.
            shadowOf(main).clickMenuItem(R.id.action_btn_new_chat);
            SelectMemberActivity select = host.waitForTop(SelectMemberActivity.class, 5000);
            ListView tree = select.findViewById(R.id.treeViewList);
            host.waitFor("the picker's chart", 10000, () -> row(tree, "Sales (2)"));
            assertNull("my own row is left out", row(tree, "Alice Kim"));
            // Tapping the group selects its two members, and tapping one of them then drops him,
            // leaving CAROL, so the button reads 1. pump lets each tap's work run.
            click(tree, "Sales (2)");
            host.pump();
            click(tree, "김민수");
            host.pump();
            TextView confirm = select.findViewById(R.id.btn_add_msg_receiver);
            assertEquals("Add as recipients (1)", confirm.getText().toString());
            confirm.performClick();
            MessageWriteActivity write = host.waitForTop(MessageWriteActivity.class, 5000);
            // The confirm button hands the remaining selection, CAROL alone, to the memo writer.
            assertArrayEquals(new long[] {CAROL}, write.getIntent().getLongArrayExtra("receivers"));
        }
    }

    /** Carol's app uploading her profile photo to the image server. */
    private static void putProfilePhoto(long memberKey) throws Exception {
        // An 8×8 bitmap filled with blue is enough for a valid PNG; PNG is lossless, so the
        // quality of 100 is ignored.
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        profilePhotoRequest(memberKey, "/uploadImage", png.toByteArray());
    }

    /** A request to the image server as the member's own app makes it (an upload when png is given). */
    private static void profilePhotoRequest(long memberKey, String path, byte[] png) throws Exception {
        Host.standIns(); // started, and its certificate trusted
        // The path picks the image server call: /uploadImage with a body, /deleteImage without
        // one.
        HttpURLConnection connection = (HttpURLConnection) new URL("https://gw.messenger.example" + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        // The enterkey and memberkey headers say whose photo this is, as the member's own app
        // sends them.
        connection.setRequestProperty("enterkey", "1");
        connection.setRequestProperty("memberkey", String.valueOf(memberKey));
        // nanoTime makes the boundary differ on each call, so it is unlikely to occur inside the
        // PNG bytes.
        String boundary = "photo" + System.nanoTime();
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        try (OutputStream out = connection.getOutputStream()) {
            // With png null the body stays empty, though the multipart content type is still set.
            if (png != null) {
                // One form part named fileUpload: its headers, a blank line, the PNG bytes, then
                // the closing boundary ending in "--".
                out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"fileUpload\"; filename=\"photo.png\"\r\n"
                        + "Content-Type: image/png\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                out.write(png);
                out.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
            }
        }
        // Any status other than 200 fails the test.
        assertEquals(200, connection.getResponseCode());
        connection.disconnect();
    }

    /**
     * Returns the resource id that the presence icon's drawable was made from, to compare with
     * R.drawable ids; the row must hold iv_presence.
     */
    private static int presence(View memberRow) {
        return shadowOf(((ImageView) memberRow.findViewById(R.id.iv_presence)).getDrawable()).getCreatedFromResId();
    }

    /** Taps the row that shows the text. */
    static void click(ListView list, String text) {
        // row must find the text; if it returns null, the next line throws.
        View row = row(list, text);
        // The owner can be the nested header list rather than the list passed in, so position and
        // id are taken from it.
        ListView owner = (ListView) row.getParent();
        int position = owner.getPositionForView(row);
        owner.performItemClick(row, position, owner.getItemIdAtPosition(position));
    }

    /** The row that shows the text once the list is scrolled to its top (where my profile and the favourites are). */
    static View atTop(ListView list, String text) {
        // setSelection(0) scrolls the list to its first row, so the header rows are laid out
        // before row searches the children.
        list.setSelection(0);
        return row(list, text);
    }

    /** The list's row on screen that shows the text, also in the list of its header (my profile, favourites), or null. */
    static View row(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            // A row whose first child is a ListView is the header with rows of its own; it is
            // searched recursively instead of by its own texts.
            View inner = child instanceof ViewGroup ? ((ViewGroup) child).getChildAt(0) : null;
            // Host.texts gives the row's texts; a row matches only when one of them equals text
            // exactly.
            View found = inner instanceof ListView ? row((ListView) inner, text) : Host.texts(child).contains(text) ? child : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

}

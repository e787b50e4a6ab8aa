/*
 * Lets the user choose where shared content goes, using a two-tab pager that holds a member map
 * and a chat-room list. From onCreate to onDestroy it listens on EventBus for a CreateRoomEvent.
 * When one arrives, it forwards the intent that started this screen to ChatRoomActivity, adding
 * the new room's id, type and members, and then closes.
 */
package kr.pelvomex.k_messenger.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;

import com.google.common.eventbus.Subscribe;
import com.viewpagerindicator.TabPageIndicator;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import kr.pelvomex.k_messenger.R;
import kr.pelvomex.k_messenger.activity.base.BaseActionBarChattingActivity;
import kr.pelvomex.k_messenger.db.model.Member;
import kr.pelvomex.k_messenger.event.Chat.CreateRoomEvent;
import kr.pelvomex.k_messenger.fragment.ChatListFragment;
import kr.pelvomex.k_messenger.fragment.GroupMapFragment;
import kr.pelvomex.k_messenger.model.response.Chat.Room;
import kr.pelvomex.k_messenger.storage.GlobalSharedPreference;

public class ShareContentsActivity extends BaseActionBarChattingActivity {

    private static final String TAG = "ShareContentsActivity";

    /**
     * These indices match the cases in getItem and the order of TITLES.
     */
    private static final int PAGE_GROUPMAP = 0;
    private static final int PAGE_CHATLIST = 1;

    private ViewPager mViewPager;
    private TabPageIndicator tabPageIndicator;

    private GroupMapFragment groupMapFragment;
    private ChatListFragment chatListFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A non-null bundle means the system is recreating the activity; it closes instead of
        // rebuilding the picker.
        if (savedInstanceState != null) {
            finish();
            return;
        }
        setContentView(R.layout.activity_share_contents);

        // Registered for the whole lifetime, so room events are handled even while the screen is
        // paused.
        EventBus.getDefault().register(this);

        getSupportActionBar().setTitle(getString(R.string.title_activity_share_contents));
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        mViewPager = (ViewPager) findViewById(R.id.pager);
        // A limit of 2 with only two pages keeps both fragments alive while the user switches
        // tabs.
        mViewPager.setOffscreenPageLimit(2);
        mViewPager.setAdapter(new MainTabAdapter(getSupportFragmentManager()));

        tabPageIndicator = (TabPageIndicator) findViewById(R.id.indicator);
        tabPageIndicator.setViewPager(mViewPager);
    }

    @Override
    protected void onResumeWithServiceBinded() {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onEventMainThread(CreateRoomEvent createRoomEvent) {
        // A null room is logged and ignored, and the picker stays open.
        if (createRoomEvent.getRoom() == null) {
            Log.e(TAG, "onEventMainThread (line 212): createRoomEvent.getRoom() is null");
            return;
        }

        Room newRoom = createRoomEvent.getRoom();

        // reuse the incoming share intent so its payload reaches the chat room
        Intent intent = getIntent();
        intent.setClass(this, ChatRoomActivity.class);
        // If ChatRoomActivity is already in the task, the screens above it are removed and that
        // instance receives the intent through onNewIntent instead of a new one being created.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("roomId", newRoom.getRoom());
        intent.putExtra("room_type", newRoom.getType());
        intent.putExtra("members", newRoom.getMembers());
        startActivity(intent);
        // Closing here means Back from the chat room does not return to the picker.
        finish();
    }

    class MainTabAdapter extends FragmentPagerAdapter {
        /**
         * The length of TITLES sets the page count, and its order sets the tab labels.
         */
        private final String[] TITLES =
                {getString(R.string.share_to_member), getString(R.string.share_to_chatroom)};

        public MainTabAdapter(FragmentManager fm) {
            super(fm);
        }


        @Override
        public Fragment getItem(int position) {
            Bundle extras = null;

            switch (position) {
                case PAGE_GROUPMAP:
                    // Fragments are cached in activity fields; FragmentPagerAdapter calls getItem
                    // only when no fragment exists yet for a position, and the field gives back
                    // the same instance.
                    if (groupMapFragment == null) {
                        ArrayList<Member> alwaysInMember = new ArrayList<>();
                        // The group map starts with the current user, built from the stored key
                        // and name, in its "inMembers" list.
                        alwaysInMember.add(new Member(GlobalSharedPreference.getUserKey(ShareContentsActivity.this), GlobalSharedPreference.getUserName(ShareContentsActivity.this)));
                        extras = new Bundle();
                        extras.putParcelableArrayList("inMembers", alwaysInMember);
                        groupMapFragment = (GroupMapFragment) GroupMapFragment.newInstance(300, extras);
                    }
                    return groupMapFragment;
                case PAGE_CHATLIST:
                    if (chatListFragment == null) {
                        chatListFragment = (ChatListFragment) ChatListFragment.newInstance(300);
                    }
                    return chatListFragment;
            }
            // Reached only for a position other than 0 or 1, which a count of 2 rules out.
            return null;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles are upper-cased using the device's default locale.
            return TITLES[position].toUpperCase();
        }

        @Override
        public int getCount() {
            return TITLES.length;
        }


    }


}

/*
 * Wraps a chat message list inside a pull-to-refresh container, with a footer row and a spinning
 * loading overlay. Callers pass their adapter and listeners through this view to the inner
 * widgets. To restore a saved position, call lock() to stop the list from drawing, then
 * unLock(id). After 100 ms, unLock removes the draw block, finds the row whose item id matches,
 * selects it and hides the overlay. The isLocked flag is shared by the two calls, and setAdapter
 * must run before unLock can do anything.
 */
package kr.pelvomex.k_messenger.ui.widget.listview;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import butterknife.BindView;
import butterknife.ButterKnife;

import kr.pelvomex.k_messenger.R;
import kr.pelvomex.k_messenger.ui.widget.adapter.ChatRoomAdapter;

public class ChatListView extends FrameLayout {

    private static final String TAG = "ChatListView";

    @BindView(R.id.srl_container)
    SwipeRefreshLayout srlContainer;

    @BindView(R.id.lv_chat_msg)
    ListView listView;

    @BindView(R.id.ll_loading_container)
    LinearLayout rlLoadingContainer;

    @BindView(R.id.iv_progress)
    ImageView ivProgress;

    /**
     * Context from the constructor, used to inflate both the layout and the footer.
     */
    private Context mContext = null;

    /**
     * Kept by setAdapter so that unLock searches the caller's own adapter. listView.getAdapter()
     * returns a wrapper because a footer is added.
     */
    private ChatRoomAdapter mAdapterReference = null;

    /**
     * True from lock() until unLock() starts. It stops a second lock from adding the pre-draw
     * listener twice.
     */
    private boolean isLocked = false;

    private int positionToSave = -1;

    /**
     * Constructor for inflating via XML.
     */
    public ChatListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        // The layout must be inflated into this view before binding, because ButterKnife finds the
        // four fields by id in this view's children, and initView uses them.
        LayoutInflater.from(mContext).inflate(R.layout.layout_chat_list_view, this);
        ButterKnife.bind(this);
        initView();
    }

    private void initView() {
        // The footer is added in the constructor so it is in place before any setAdapter call.
        // ListView then wraps the adapter, and the footer counts as one extra row.
        listView.addFooterView(LayoutInflater.from(mContext).inflate(R.layout.layout_footer, null));
        // A cache color hint of 0 means the list paints no solid color behind itself while
        // scrolling.
        listView.setCacheColorHint(0);
        srlContainer.setColorScheme(
                R.color.common_blue_bright,
                R.color.common_green_light,
                R.color.common_orange_light,
                R.color.common_red_light);
        // The distance, in pixels, the user must pull down before the refresh listener fires.
        srlContainer.setDistanceToTriggerSync(100);
        srlContainer.setSize(SwipeRefreshLayout.DEFAULT);

    }

    public void setSwipeEnable(boolean enable) {
        srlContainer.setEnabled(enable);
    }

    public void setOnRefreshListener(SwipeRefreshLayout.OnRefreshListener listener) {
        srlContainer.setOnRefreshListener(listener);
    }

    public void setRefreshing(boolean refreshing) {
        srlContainer.setRefreshing(refreshing);
    }

    public void setTranscriptMode(int transcriptMode) {
        listView.setTranscriptMode(transcriptMode);
    }

    public void setAdapter(ChatRoomAdapter adapter) {
        listView.setAdapter(adapter);
        mAdapterReference = adapter;
    }

    public void setOnScrollListener(AbsListView.OnScrollListener listener) {
        listView.setOnScrollListener(listener);
    }

    @Override
    public void setOnTouchListener(View.OnTouchListener listener) {
        listView.setOnTouchListener(listener);
    }

    /**
     * Posted with a 100 ms delay so the selection is applied after any pending layout, such as one
     * caused by an adapter change.
     */
    public void moveTo(final int position) {
        Log.d("TAG", "moveTo : " + position);

        listView.postDelayed(new Runnable() {
            @Override
            public void run() {
                listView.setSelection(position);
            }
        }, 100);
    }

    /**
     * Applies the selection at once, without waiting for a pending layout.
     */
    public void moveToDirectly(final int position) {
        listView.setSelection(position);
    }

    /**
     * The count includes the footer row. With 10 messages the count is 11, so this returns true
     * once position 9 (the last message) or the footer is visible.
     */
    public boolean isBottom() {
        return (listView.getLastVisiblePosition() >= listView.getAdapter().getCount() - 2);
    }

    /**
     * Returns early when the overlay already has the requested visibility, so repeated calls do
     * not restart the animation.
     */
    public void showLoading(boolean show) {
        int visibility = show ? View.VISIBLE : View.GONE;
        if (rlLoadingContainer.getVisibility() == visibility) {
            return;
        }
        // One full turn about the image's centre every 3 seconds, at constant speed, repeating
        // forever.
        final RotateAnimation rotateAnimation = new RotateAnimation(0, 360,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setInterpolator(new LinearInterpolator());
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        rotateAnimation.setDuration(3000);

        if (show) {
            ivProgress.startAnimation(rotateAnimation);
        } else {
            Animation fadeout = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out);
            // The fade-out is attached before the container is set to GONE, so it fades away
            // instead of vanishing at once.
            rlLoadingContainer.setAnimation(fadeout);
        }
        rlLoadingContainer.setVisibility(visibility);
    }

    // Blocks drawing of the list while it is locked
    private ViewTreeObserver.OnPreDrawListener mDummyPreDrawListener = new ViewTreeObserver.OnPreDrawListener() {
        @Override
        public boolean onPreDraw() {
            // Returning false cancels each draw pass, so the list shows no new frames until this
            // listener is removed.
            return false;
        }
    };

    /**
     * A missing list or an existing lock only logs, so at most one listener is ever added.
     */
    public void lock() {
        if (listView == null) {
            Log.e(TAG, "lock() : nullpointerException");
            return;
        }
        Log.v(TAG, "lock()");

        if (isLocked) {
            Log.w(TAG, "lock : alreadyLocked");
            return;
        }
        isLocked = true;

        listView.getViewTreeObserver().addOnPreDrawListener(mDummyPreDrawListener);
    }


    /**
     * Clears isLocked at once, but the draw block stays until the posted task runs 100 ms later.
     * The scan compares item ids in adapter order and takes the first match. For example, bookmark
     * 57 found at index 3 leads to setSelection(3). The loading overlay is hidden either way.
     */
    public void unLock(final long bookmarkChatId) {
        if (!isLocked) {
            Log.w(TAG, "unLock() : alreadyUnLocked");
            return;
        }

        if (mAdapterReference == null) {
            Log.e(TAG, "unLock (line 178): mAdapterReference is null");
            return;
        }
        Log.v(TAG, "unLock()");

        isLocked = false;

        listView.postDelayed(new Runnable() {
            @Override
            public void run() {
                int foundIndex = -1;
                boolean found = false;

                // 저장할 채팅이 없을 경우 "log id" = 0인 경우
                if(bookmarkChatId > 0) {
                    for (int i = 0; i < mAdapterReference.getCount(); i++) {
                        long itemChatId = mAdapterReference.getItemId(i);
                        if (bookmarkChatId == itemChatId) {
                            Log.v(TAG, "=================================FOUND POS : " + i);
                            foundIndex = i;
                            found = true;
                            break;
                        }
                    }
                } else {
                    foundIndex = 0;
                }

                // 기존 포지션 저장이 없는 경우
                if(foundIndex < 0) {
                    foundIndex = 0;
                }

                Log.d(TAG, "run (line 196): setselection pos = " + foundIndex);

                // The draw block is removed before selecting, so the list can draw again at its
                // new position.
                listView.getViewTreeObserver().removeOnPreDrawListener(mDummyPreDrawListener);

                // No bookmark or no match selects nothing and keeps the current scroll.
                if (found) {
                    listView.setSelection(foundIndex);
                }

                showLoading(false);
            }
        }, 100);
    }

    /**
     * Ids of 0 or less are ignored. After 100 ms the list's own adapter is scanned, and the first
     * row whose id matches is selected. If no row matches, the list does not move.
     */
    public void moveToChatMsgWithChatId(final long chatId) {
        if (chatId <= 0) {
            return;
        }

        listView.postDelayed(new Runnable() {
            @Override
            public void run() {
                Adapter adapter = listView.getAdapter();

                int foundIndex = -1;

                for (int i = 0; i < adapter.getCount(); i++) {
                    long itemChatId = adapter.getItemId(i);
                    if (chatId == itemChatId) {
                        foundIndex = i;
                        break;
                    }
                }
                if (foundIndex > -1) {
                    listView.setSelection(foundIndex);
                }
            }
        }, 100);
    }

}

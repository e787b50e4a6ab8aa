/*
 * Inflates a room list layout into itself and finds the list, a loading overlay with a progress
 * image, and an empty view by id. The list shows the empty view whenever its adapter has no items.
 * The adapter and click listeners are passed through to the list. showLoading spins the progress
 * image while the overlay is shown and fades the overlay out when it is hidden.
 */
package kr.pelvomex.k_messenger.ui.widget.listview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import kr.pelvomex.k_messenger.R;

public class RoomListView extends FrameLayout {

    private Context mContext = null;

    ListView listView;

    LinearLayout rlLoadingContainer;

    ImageView ivProgress;

    View mEmptyView;


    /**
     * Constructor for inflating via XML.
     */
    public RoomListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;

        LayoutInflater.from(mContext).inflate(R.layout.layout_room_list_view, this);

        // All four lookups depend on the inflation just above, because the views come from that
        // layout.
        listView = (ListView) findViewById(R.id.lv_chat_room);
        rlLoadingContainer = (LinearLayout) findViewById(R.id.ll_loading_container);
        ivProgress = (ImageView) findViewById(R.id.iv_progress);
        mEmptyView = findViewById(R.id.empty_view_room_listview);

        init();
    }

    private void init() {
        initEmptyView();
    }

    private void initEmptyView() {
        // The list hides itself and shows this view whenever its adapter reports no items.
        listView.setEmptyView(mEmptyView);
    }

    public void setAdapter(ListAdapter adapter) {
        listView.setAdapter(adapter);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        listView.setOnItemClickListener(listener);
    }

    /**
     * Passes the listener straight to the inner list, which calls it when a row is long-pressed.
     */
    public void setOnItemLongClickLlistener(AdapterView.OnItemLongClickListener listener) {
        listView.setOnItemLongClickListener(listener);
    }

    /**
     * Returns early when the overlay already has the requested visibility, so repeated calls
     * neither restart the spin nor replay the fade.
     */
    public void showLoading(boolean show) {
        int visibility = show ? View.VISIBLE : View.GONE;
        if (rlLoadingContainer.getVisibility() == visibility) {
            return;
        }
        final RotateAnimation rotateAnimation = new RotateAnimation(0, 360,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setInterpolator(new LinearInterpolator());
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        // Rotates 0 to 360 degrees about the image centre, one turn every 3 seconds at constant
        // speed, with no end.
        rotateAnimation.setDuration(3000);

        if (show) {
            ivProgress.startAnimation(rotateAnimation);
        } else {
            Animation fadeout = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out);
            // Attached before the container is set to GONE, so hiding it plays a fade-out.
            rlLoadingContainer.setAnimation(fadeout);
        }
        rlLoadingContainer.setVisibility(visibility);
    }

    public ListView getListView() {
        return listView;
    }
}

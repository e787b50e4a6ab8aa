/*
 * Fills the four view fields of a ChatListView by looking up each id in a source view, and sets
 * them back to null on unbind. The one-argument constructor uses the target itself as the source.
 */
package kr.pelvomex.k_messenger.ui.widget.listview;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import kr.pelvomex.k_messenger.R;

public class ChatListView_ViewBinding implements Unbinder {
    /**
     * Becomes null after unbind, so a second unbind call can be detected.
     */
    private ChatListView target;

    @UiThread
    public ChatListView_ViewBinding(ChatListView target) {
        this(target, target);
    }

    @UiThread
    public ChatListView_ViewBinding(ChatListView target, View source) {
        this.target = target;

        // Each lookup fails with an error that names the field if the id is missing or the view
        // has a different type.
        target.srlContainer = Utils.findRequiredViewAsType(source, R.id.srl_container, "field 'srlContainer'", SwipeRefreshLayout.class);
        target.listView = Utils.findRequiredViewAsType(source, R.id.lv_chat_msg, "field 'listView'", ListView.class);
        target.rlLoadingContainer = Utils.findRequiredViewAsType(source, R.id.ll_loading_container, "field 'rlLoadingContainer'", LinearLayout.class);
        target.ivProgress = Utils.findRequiredViewAsType(source, R.id.iv_progress, "field 'ivProgress'", ImageView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        ChatListView target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // The field is cleared before the views are, so a repeated unbind throws instead of
        // clearing them again.
        this.target = null;

        target.srlContainer = null;
        target.listView = null;
        target.rlLoadingContainer = null;
        target.ivProgress = null;
    }
}

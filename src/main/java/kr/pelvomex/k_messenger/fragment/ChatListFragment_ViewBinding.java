/*
 * Connects ChatListFragment's search field, two room lists and member container to views in a
 * source layout, and routes taps on the start-chat button to onClickStartChat. The constructor
 * fills the fields and installs the listener. unbind reverses both and can run only once, because
 * it clears the target reference it relies on.
 */
package kr.pelvomex.k_messenger.fragment;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import kr.pelvomex.k_messenger.R;
import kr.pelvomex.k_messenger.ui.widget.ClearableEditText;
import kr.pelvomex.k_messenger.ui.widget.listview.RoomListView;

public class ChatListFragment_ViewBinding implements Unbinder {
  private ChatListFragment target;

  /**
   * Keeps the start-chat button so unbind can detach its listener after the target fields have
   * been cleared.
   */
  private View view2131230807;

  @UiThread
  public ChatListFragment_ViewBinding(final ChatListFragment target, View source) {
    this.target = target;

    View view;
    target.cetSearchChatRoom = Utils.findRequiredViewAsType(source, R.id.cet_search_chatroom, "field 'cetSearchChatRoom'", ClearableEditText.class);
    target.rlvList = Utils.findRequiredViewAsType(source, R.id.rlv_list, "field 'rlvList'", RoomListView.class);
    target.rlvSearchList = Utils.findRequiredViewAsType(source, R.id.rlv_search_list, "field 'rlvSearchList'", RoomListView.class);
    target.llSelectMemberContainer = Utils.findRequiredViewAsType(source, R.id.ll_select_member_container, "field 'llSelectMemberContainer'", LinearLayout.class);
    view = Utils.findRequiredView(source, R.id.btn_start_chat, "method 'onClickStartChat'");
    view2131230807 = view;
    // The debouncing listener drops rapid repeat taps before forwarding to the fragment.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickStartChat();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    ChatListFragment target = this.target;
    // A second unbind fails here because the first call nulled the target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.cetSearchChatRoom = null;
    target.rlvList = null;
    target.rlvSearchList = null;
    target.llSelectMemberContainer = null;

    view2131230807.setOnClickListener(null);
    view2131230807 = null;
  }
}

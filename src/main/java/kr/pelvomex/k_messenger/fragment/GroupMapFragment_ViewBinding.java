/*
 * Binds GroupMapFragment's tree list, search list, search field, empty view, member-selection
 * container and three buttons from a source layout. Both chat buttons route to
 * onClickSelectMemberForChatContainer, and the message-receiver button routes to
 * onClickSelectMemberForMessage. Each handler receives the clicked Button, which lets the fragment
 * tell the buttons apart. unbind nulls every field, detaches the three listeners and throws if
 * called twice.
 */
package kr.pelvomex.k_messenger.fragment;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import kr.pelvomex.k_messenger.R;
import kr.pelvomex.k_messenger.ui.widget.ClearableEditText;

import pl.polidea.treeview.TreeViewList;

public class GroupMapFragment_ViewBinding implements Unbinder {
  private GroupMapFragment target;

  /**
   * Each button view is kept in its own field because its listener must still be removed in unbind
   * after the target fields are nulled.
   */
  private View view2131230807;
  private View view2131230808;
  private View view2131230781;

  @UiThread
  public GroupMapFragment_ViewBinding(final GroupMapFragment target, View source) {
    this.target = target;

    View view;
    target.treeViewList = Utils.findRequiredViewAsType(source, R.id.treeViewList, "field 'treeViewList'", TreeViewList.class);
    target.llSelectMemberContainer = Utils.findRequiredViewAsType(source, R.id.ll_select_member_container, "field 'llSelectMemberContainer'", LinearLayout.class);
    // One view lookup supplies both the field and the click target, so the Button cast happens
    // once for the field and again on every click for the parameter.
    view = Utils.findRequiredView(source, R.id.btn_start_chat, "field 'btnStartChat' and method 'onClickSelectMemberForChatContainer'");
    target.btnStartChat = Utils.castView(view, R.id.btn_start_chat, "field 'btnStartChat'", Button.class);
    view2131230807 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // castParam checks that the clicked view is a Button and otherwise fails with a message
        // naming doClick and the target method.
        target.onClickSelectMemberForChatContainer(Utils.castParam(p0, "doClick", 0, "onClickSelectMemberForChatContainer", 0, Button.class));
      }
    });
    // Shares the chat handler with the start-chat button, so the Button argument is the only way
    // the handler sees which one was pressed.
    view = Utils.findRequiredView(source, R.id.btn_start_secret_chat, "field 'btnStartSecretChat' and method 'onClickSelectMemberForChatContainer'");
    target.btnStartSecretChat = Utils.castView(view, R.id.btn_start_secret_chat, "field 'btnStartSecretChat'", Button.class);
    view2131230808 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickSelectMemberForChatContainer(Utils.castParam(p0, "doClick", 0, "onClickSelectMemberForChatContainer", 0, Button.class));
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_add_msg_receiver, "field 'btnAddMsgReceiver' and method 'onClickSelectMemberForMessage'");
    target.btnAddMsgReceiver = Utils.castView(view, R.id.btn_add_msg_receiver, "field 'btnAddMsgReceiver'", Button.class);
    view2131230781 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickSelectMemberForMessage(Utils.castParam(p0, "doClick", 0, "onClickSelectMemberForMessage", 0, Button.class));
      }
    });
    target.llEmptyView = Utils.findRequiredViewAsType(source, R.id.ll_list_empty_view, "field 'llEmptyView'", LinearLayout.class);
    target.cetSearch = Utils.findRequiredViewAsType(source, R.id.cet_search, "field 'cetSearch'", ClearableEditText.class);
    target.lvSearch = Utils.findRequiredViewAsType(source, R.id.lv_group_list_search, "field 'lvSearch'", ListView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    GroupMapFragment target = this.target;
    // Nulling the target before clearing the fields makes a second call fail here instead of
    // touching the views again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.treeViewList = null;
    target.llSelectMemberContainer = null;
    target.btnStartChat = null;
    target.btnStartSecretChat = null;
    target.btnAddMsgReceiver = null;
    target.llEmptyView = null;
    target.cetSearch = null;
    target.lvSearch = null;

    // Detaching the listeners stops the views from holding the anonymous classes that reference
    // the fragment.
    view2131230807.setOnClickListener(null);
    view2131230807 = null;
    view2131230808.setOnClickListener(null);
    view2131230808 = null;
    view2131230781.setOnClickListener(null);
    view2131230781 = null;
  }
}

/*
 * Fills eight view fields of a MessageListFragment from views found under a given root view, then
 * clears them again. The constructor looks up each field's view by resource id through Butter
 * Knife's required-view lookup, and unbind nulls those same fields, so one binding can be unbound
 * only once.
 */
package kr.pelvomex.k_messenger.fragment;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import kr.pelvomex.k_messenger.R;
import kr.pelvomex.k_messenger.ui.widget.ClearableEditText;
import kr.pelvomex.k_messenger.ui.widget.listview.MessageListView;

public class MessageListFragment_ViewBinding implements Unbinder {
  /**
   * Holds the bound fragment until unbind; null afterwards, which marks the binding as cleared.
   */
  private MessageListFragment target;

  @UiThread
  public MessageListFragment_ViewBinding(MessageListFragment target, View source) {
    this.target = target;

    // Each lookup throws if the id is absent under source or the view is not of the given class;
    // the quoted field name appears in that error.
    target.cetSearchMessage = Utils.findRequiredViewAsType(source, R.id.cet_search_message, "field 'cetSearchMessage'", ClearableEditText.class);
    target.mMsgListView = Utils.findRequiredViewAsType(source, R.id.mlv_list, "field 'mMsgListView'", MessageListView.class);
    target.mRootView = Utils.findRequiredViewAsType(source, R.id.view_root, "field 'mRootView'", LinearLayout.class);
    target.mSearchArea = Utils.findRequiredViewAsType(source, R.id.search_area, "field 'mSearchArea'", LinearLayout.class);
    target.mBtnSearchByTitle = Utils.findRequiredViewAsType(source, R.id.btn_search_by_title, "field 'mBtnSearchByTitle'", Button.class);
    target.mBtnSearchByContent = Utils.findRequiredViewAsType(source, R.id.btn_search_by_content, "field 'mBtnSearchByContent'", Button.class);
    target.mBtnSearchByName = Utils.findRequiredViewAsType(source, R.id.btn_search_by_name, "field 'mBtnSearchByName'", Button.class);
    target.mBtnSearchByFile = Utils.findRequiredViewAsType(source, R.id.btn_search_by_file, "field 'mBtnSearchByFile'", Button.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    MessageListFragment target = this.target;
    // A second unbind call fails here instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling every bound field drops the fragment's references to these views.
    target.cetSearchMessage = null;
    target.mMsgListView = null;
    target.mRootView = null;
    target.mSearchArea = null;
    target.mBtnSearchByTitle = null;
    target.mBtnSearchByContent = null;
    target.mBtnSearchByName = null;
    target.mBtnSearchByFile = null;
  }
}

/*
 * Binds ChatPushDialog's views: the constructor finds the message TextView and the show and close
 * views under the source view. It stores the TextView in the activity's tvMsg and routes the two
 * views' clicks to onClickShow and onClickClose. unbind undoes each of these and may run only
 * once.
 */
package kr.pelvomex.k_messenger.ui.widget.dialog;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import kr.pelvomex.k_messenger.R;

public class ChatPushDialog_ViewBinding implements Unbinder {
  private ChatPushDialog target;

  private View showView;
  private View closeView;

  @UiThread
  public ChatPushDialog_ViewBinding(ChatPushDialog target) {
    // Without a source, the window's decor view is searched, so the content view must be set
    // before binding, as onCreate does.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public ChatPushDialog_ViewBinding(final ChatPushDialog target, View source) {
    this.target = target;

    View view;
    target.tvMsg = Utils.findRequiredViewAsType(source, R.id.tv_chat_push_msg, "field 'tvMsg'", TextView.class);
    view = Utils.findRequiredView(source, R.id.tv_chat_push_show, "method 'onClickShow'");
    showView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickShow();
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_chat_push_close, "method 'onClickClose'");
    closeView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickClose();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    ChatPushDialog target = this.target;
    // target doubles as the bound flag: it is nulled just below, so a second unbind throws here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvMsg = null;

    showView.setOnClickListener(null);
    showView = null;
    closeView.setOnClickListener(null);
    closeView = null;
  }
}

/*
 * Connects ServerNoticeDialog's annotated fields and its close handler to views in the given
 * layout, and detaches them again in unbind. The constructor looks up each view by id, and unbind
 * may run only once per binding.
 */
package kr.pelvomex.k_messenger.ui.widget.dialog;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import kr.pelvomex.k_messenger.R;

public class ServerNoticeDialog_ViewBinding implements Unbinder {
  private ServerNoticeDialog target;

  private View view7f080056;

  @UiThread
  public ServerNoticeDialog_ViewBinding(final ServerNoticeDialog target, View source) {
    this.target = target;

    View view;
    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tv_server_notice_title, "field 'tvTitle'", TextView.class);
    target.wvBody = Utils.findRequiredViewAsType(source, R.id.wv_server_notice_body, "field 'wvBody'", WebView.class);
    target.cbNotToday = Utils.findRequiredViewAsType(source, R.id.cb_server_notice_not_today, "field 'cbNotToday'", CheckBox.class);
    view = Utils.findRequiredView(source, R.id.btn_server_notice_close, "method 'onClickClose'");
    view7f080056 = view;
    // The debouncing listener ignores a repeat click that arrives before the previous one has been
    // processed, so a quick double tap runs onClickClose only once.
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
    ServerNoticeDialog target = this.target;
    // target doubles as the bound flag: null means unbind has already run, so a second call
    // throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvTitle = null;
    target.wvBody = null;
    target.cbNotToday = null;

    // Removing the listener drops the anonymous class's reference to the dialog, so the button no
    // longer keeps it alive.
    view7f080056.setOnClickListener(null);
    view7f080056 = null;
  }
}

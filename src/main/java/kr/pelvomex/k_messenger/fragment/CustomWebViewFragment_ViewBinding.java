/*
 * Assigns CustomWebViewFragment's wv and wvErrorContainer from the source view and clears them in
 * unbind, which can run only once because it nulls its own target first.
 */
package kr.pelvomex.k_messenger.fragment;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import kr.pelvomex.k_messenger.R;

public class CustomWebViewFragment_ViewBinding implements Unbinder {
  private CustomWebViewFragment target;

  @UiThread
  public CustomWebViewFragment_ViewBinding(CustomWebViewFragment target, View source) {
    this.target = target;

    // findRequiredViewAsType throws when the id is absent or the view has another type, and the
    // message names the field.
    target.wv = Utils.findRequiredViewAsType(source, R.id.wv, "field 'wv'", WebView.class);
    target.wvErrorContainer = Utils.findRequiredViewAsType(source, R.id.ll_wv_error_container, "field 'wvErrorContainer'", LinearLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    CustomWebViewFragment target = this.target;
    // A repeated unbind throws here instead of quietly doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.wv = null;
    target.wvErrorContainer = null;
  }
}

/*
 * Binds tvBody on TextViewerActivity to the view with id tv_body. It searches the activity's decor
 * view, or a source view that is passed in, and throws if that view is missing. unbind clears the
 * field and drops the reference to the activity.
 */
package kr.pelvomex.k_messenger.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import kr.pelvomex.k_messenger.R;

public class TextViewerActivity_ViewBinding implements Unbinder {
  private TextViewerActivity target;

  @UiThread
  public TextViewerActivity_ViewBinding(TextViewerActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public TextViewerActivity_ViewBinding(TextViewerActivity target, View source) {
    this.target = target;

    target.tvBody = Utils.findRequiredViewAsType(source, R.id.tv_body, "field 'tvBody'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    TextViewerActivity target = this.target;
    // A second unbind call fails, because the first one cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvBody = null;
  }
}

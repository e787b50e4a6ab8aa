/*
 * Looks up the helper activity's pager in a view tree and assigns it to the activity's field, then
 * clears it on unbind. The one-argument constructor uses the window's decor view as that tree.
 */
package kr.pelvomex.k_messenger.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import kr.pelvomex.k_messenger.R;
import kr.pelvomex.k_messenger.ui.view.CustomViewPager;

public class NoAccountConnectionHelperActivity_ViewBinding implements Unbinder {
  private NoAccountConnectionHelperActivity target;

  @UiThread
  public NoAccountConnectionHelperActivity_ViewBinding(NoAccountConnectionHelperActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public NoAccountConnectionHelperActivity_ViewBinding(NoAccountConnectionHelperActivity target,
      View source) {
    this.target = target;

    // Fails with an error naming the field if the id is absent or the view is not a
    // CustomViewPager.
    target.pager = Utils.findRequiredViewAsType(source, R.id.pager, "field 'pager'", CustomViewPager.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    NoAccountConnectionHelperActivity target = this.target;
    // Only the first unbind succeeds; the target is cleared here, so a second call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.pager = null;
  }
}

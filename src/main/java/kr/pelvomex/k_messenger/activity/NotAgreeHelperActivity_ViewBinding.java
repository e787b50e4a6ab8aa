/*
 * Attaches a click listener to NotAgreeHelperActivity's complete button that calls
 * onClickComplete. It keeps the button so unbind can detach the listener and drop both references.
 */
package kr.pelvomex.k_messenger.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import kr.pelvomex.k_messenger.R;

public class NotAgreeHelperActivity_ViewBinding implements Unbinder {
  private NotAgreeHelperActivity target;

  /**
   * Holds the complete button so unbind can remove its listener later.
   */
  private View view2131230788;

  @UiThread
  public NotAgreeHelperActivity_ViewBinding(NotAgreeHelperActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public NotAgreeHelperActivity_ViewBinding(final NotAgreeHelperActivity target, View source) {
    this.target = target;

    View view;
    // Throws, naming the method in the message, if the layout has no btn_complete.
    view = Utils.findRequiredView(source, R.id.btn_complete, "method 'onClickComplete'");
    view2131230788 = view;
    // ButterKnife's debouncing listener drops a repeat click that arrives before the current one
    // has finished posting.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickComplete();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    // A second unbind throws because target was already set to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;

    view2131230788.setOnClickListener(null);
    view2131230788 = null;
  }
}

/*
 * ButterKnife binding for LinkAccountHelperActivity. It wires the required complete button to
 * onClickComplete through a debouncing listener and removes that listener on unbind.
 */
package kr.pelvomex.k_messenger.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import kr.pelvomex.k_messenger.R;

public class LinkAccountHelperActivity_ViewBinding implements Unbinder {
  private LinkAccountHelperActivity target;

  /**
   * Kept so unbind can detach the listener; the activity has no field for this button.
   */
  private View btnCompleteView;

  @UiThread
  public LinkAccountHelperActivity_ViewBinding(LinkAccountHelperActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public LinkAccountHelperActivity_ViewBinding(final LinkAccountHelperActivity target,
      View source) {
    this.target = target;

    View view;
    // The description string is used in the error message if the view is missing.
    view = Utils.findRequiredView(source, R.id.btn_complete, "method 'onClickComplete'");
    btnCompleteView = view;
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
    // A second unbind throws, because the first one cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;

    btnCompleteView.setOnClickListener(null);
    btnCompleteView = null;
  }
}

/*
 * Connects the menu views of a MoreFragment to its click handlers. The constructor looks up five
 * views in the given root, keeps each one in its own field and gives it a listener that calls the
 * matching fragment method. unbind undoes this once by dropping the listeners and references, and
 * a second call throws.
 */
package kr.pelvomex.k_messenger.fragment;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import kr.pelvomex.k_messenger.R;

public class MoreFragment_ViewBinding implements Unbinder {
  private MoreFragment target;

  private View view2131231204;

  private View view2131231240;

  private View view2131231196;

  private View view2131231217;

  private View view2131231234;

  @UiThread
  public MoreFragment_ViewBinding(final MoreFragment target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws when the root has no view with this id; the text names the handler,
    // so the error shows which binding failed.
    view = Utils.findRequiredView(source, R.id.tv_myinfo, "method 'onClickMyInfo'");
    view2131231204 = view;
    // The debouncing listener ignores a second click that arrives before the first has been
    // handled, so a double tap does not start two activities.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickMyInfo();
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_setting, "method 'onClickSetting'");
    view2131231240 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickSetting();
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_file_list, "method 'onClickFileList'");
    view2131231196 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickFileList();
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_presence, "method 'onClickPresence'");
    view2131231217 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickPresence();
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_send_feedback, "method 'onClickSendFeedback'");
    view2131231234 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickSendFeedback();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    // A null target means the bindings were already cleared, so a repeated unbind fails loudly.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;

    // Each listener captures the fragment, so clearing the listener and dropping the view lets the
    // fragment be collected once its view is gone.
    view2131231204.setOnClickListener(null);
    view2131231204 = null;
    view2131231240.setOnClickListener(null);
    view2131231240 = null;
    view2131231196.setOnClickListener(null);
    view2131231196 = null;
    view2131231217.setOnClickListener(null);
    view2131231217 = null;
    view2131231234.setOnClickListener(null);
    view2131231234 = null;
  }
}

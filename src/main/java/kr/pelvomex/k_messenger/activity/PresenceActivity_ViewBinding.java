/*
 * Looks up PresenceActivity's three presence radio buttons in a view tree, assigns them to the
 * activity's fields, and gives each a click listener that calls the matching handler. It keeps
 * each view in a field of its own so unbind can remove the listeners and null every reference. The
 * one-argument constructor uses the window's decor view as the root.
 */
package kr.pelvomex.k_messenger.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.RadioButton;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import kr.pelvomex.k_messenger.R;

public class PresenceActivity_ViewBinding implements Unbinder {
  private PresenceActivity target;

  /**
   * One field per bound button, kept only so unbind can clear that button's listener.
   */
  private View view2131231077;
  private View view2131231076;
  private View view2131231078;

  @UiThread
  public PresenceActivity_ViewBinding(PresenceActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public PresenceActivity_ViewBinding(final PresenceActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredView fails if the id is missing, and castView fails if the view is not a
    // RadioButton; each error message names the field and method involved.
    view = Utils.findRequiredView(source, R.id.rb_presence_online, "field 'rbOnline' and method 'onClickOnline'");
    target.rbOnline = Utils.castView(view, R.id.rb_presence_online, "field 'rbOnline'", RadioButton.class);
    view2131231077 = view;
    // Debouncing drops a repeated click that arrives before the current one has finished posting,
    // so one tap sends one presence request.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickOnline();
      }
    });
    view = Utils.findRequiredView(source, R.id.rb_presence_busy, "field 'rbBusy' and method 'onClickBusy'");
    target.rbBusy = Utils.castView(view, R.id.rb_presence_busy, "field 'rbBusy'", RadioButton.class);
    view2131231076 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickBusy();
      }
    });
    view = Utils.findRequiredView(source, R.id.rb_presence_out_of_office, "field 'rbOutOfOffice' and method 'onClickOutOfOffice'");
    target.rbOutOfOffice = Utils.castView(view, R.id.rb_presence_out_of_office, "field 'rbOutOfOffice'", RadioButton.class);
    view2131231078 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickOutOfOffice();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    // Reads the target into a local before clearing the field, so its views can still be nulled; a
    // second unbind finds null and throws.
    PresenceActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rbOnline = null;
    target.rbBusy = null;
    target.rbOutOfOffice = null;

    // Removing the listeners stops the buttons from calling back into an activity that is no
    // longer bound.
    view2131231077.setOnClickListener(null);
    view2131231077 = null;
    view2131231076.setOnClickListener(null);
    view2131231076 = null;
    view2131231078.setOnClickListener(null);
    view2131231078 = null;
  }
}

/*
 * ButterKnife binding for LoginActivity. It finds six required views by id and stores each in the
 * activity's matching field, and connects the login button's clicks to onClickLogin. unbind clears
 * every field and removes the click listener, and it throws if called twice.
 */
package kr.pelvomex.k_messenger.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import kr.pelvomex.k_messenger.R;
import kr.pelvomex.k_messenger.ui.widget.ClearableEditText;

public class LoginActivity_ViewBinding implements Unbinder {
  private LoginActivity target;

  private View btnLoginView;

  @UiThread
  public LoginActivity_ViewBinding(LoginActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public LoginActivity_ViewBinding(final LoginActivity target, View source) {
    this.target = target;

    View view;
    // Each findRequiredViewAsType fails with an error naming the field if the id is absent or the
    // view has another type.
    target.flSplash = Utils.findRequiredViewAsType(source, R.id.fl_splash, "field 'flSplash'", FrameLayout.class);
    target.etCompanyCode = Utils.findRequiredViewAsType(source, R.id.et_company_code, "field 'etCompanyCode'", ClearableEditText.class);
    target.etId = Utils.findRequiredViewAsType(source, R.id.et_id, "field 'etId'", ClearableEditText.class);
    target.etPassword = Utils.findRequiredViewAsType(source, R.id.et_password, "field 'etPassword'", ClearableEditText.class);
    target.cbAutoLogin = Utils.findRequiredViewAsType(source, R.id.cb_auto_login, "field 'cbAutoLogin'", CheckBox.class);
    // One lookup serves both the btnLogin field and the click binding, so the message names both.
    view = Utils.findRequiredView(source, R.id.btn_go_to_login, "field 'btnLogin' and method 'onClickLogin'");
    target.btnLogin = Utils.castView(view, R.id.btn_go_to_login, "field 'btnLogin'", Button.class);
    // Kept separately so unbind can still remove the listener after the activity's field is
    // cleared.
    btnLoginView = view;
    // ButterKnife's debouncing listener keeps rapid repeated taps from running onClickLogin more
    // than once in quick succession.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickLogin();
      }
    });
    target.svLoginForm = Utils.findRequiredViewAsType(source, R.id.login_form, "field 'svLoginForm'", ScrollView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    // A local copy is taken so the fields can be cleared after this.target is set to null, and a
    // second unbind throws.
    LoginActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.flSplash = null;
    target.etCompanyCode = null;
    target.etId = null;
    target.etPassword = null;
    target.cbAutoLogin = null;
    target.btnLogin = null;
    target.svLoginForm = null;

    // Detaching the listener drops the anonymous class's reference to the activity held by the
    // button.
    btnLoginView.setOnClickListener(null);
    btnLoginView = null;
  }
}

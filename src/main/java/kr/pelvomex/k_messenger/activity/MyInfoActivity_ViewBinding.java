package kr.pelvomex.k_messenger.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import kr.pelvomex.k_messenger.R;

/**
 * Connects MyInfoActivity's view fields and click handlers to the inflated layout. The constructor
 * looks up each required id under the source view and fails if one is absent, then assigns the
 * fields. The five editable rows all call onClickChangeStatusMsg, which switches on the view id,
 * while the photo button calls onImageChooserClick. The row views are kept so unbind can detach
 * their listeners.
 */
public class MyInfoActivity_ViewBinding implements Unbinder {
  private MyInfoActivity target;

  private View rlChangeStatusMsg;

  private View rlTel;

  private View rlMobile;

  private View rlEmail;

  private View rlPassword;

  private View chooseMyPicture;

  @UiThread
  public MyInfoActivity_ViewBinding(MyInfoActivity target) {
    // Binding an Activity searches from its window's decor view, so every view in the content
    // layout is reachable.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public MyInfoActivity_ViewBinding(final MyInfoActivity target, View source) {
    this.target = target;

    target.ivProfile = Utils.findRequiredViewAsType(source, R.id.iv_myinfo_profile_img, "field 'ivProfile'", ImageView.class);
    target.tvStatusMsg = Utils.findRequiredViewAsType(source, R.id.tv_status_msg, "field 'tvStatusMsg'", TextView.class);
    target.tvId = Utils.findRequiredViewAsType(source, R.id.tv_myinfo_id, "field 'tvId'", TextView.class);
    target.tvName = Utils.findRequiredViewAsType(source, R.id.tv_myinfo_name, "field 'tvName'", TextView.class);
    target.tvTel = Utils.findRequiredViewAsType(source, R.id.tv_myinfo_tel, "field 'tvTel'", TextView.class);
    target.tvMobile = Utils.findRequiredViewAsType(source, R.id.tv_myinfo_mobile, "field 'tvMobile'", TextView.class);
    target.tvEmail = Utils.findRequiredViewAsType(source, R.id.tv_myinfo_email, "field 'tvEmail'", TextView.class);
    target.llMyinfoGeneralInfoContainer = Utils.findRequiredViewAsType(source, R.id.ll_myinfo_general_info_container, "field 'llMyinfoGeneralInfoContainer'", LinearLayout.class);
    target.llMyinfoAccountContainer = Utils.findRequiredViewAsType(source, R.id.ll_myinfo_account_container, "field 'llMyinfoAccountContainer'", LinearLayout.class);
    View view;
    view = Utils.findRequiredView(source, R.id.rl_change_status_msg, "method 'onClickChangeStatusMsg'");
    rlChangeStatusMsg = view;
    // DebouncingOnClickListener drops a further click arriving before the current one has been
    // handled, so a double tap opens only one editor.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickChangeStatusMsg(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.rl_tel, "method 'onClickChangeStatusMsg'");
    rlTel = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickChangeStatusMsg(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.rl_mobile, "method 'onClickChangeStatusMsg'");
    rlMobile = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickChangeStatusMsg(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.rl_email, "method 'onClickChangeStatusMsg'");
    rlEmail = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickChangeStatusMsg(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.rl_password, "method 'onClickChangeStatusMsg'");
    rlPassword = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickChangeStatusMsg(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.choose_my_picture, "method 'onImageChooserClick'");
    chooseMyPicture = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onImageChooserClick();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    MyInfoActivity target = this.target;
    // target is cleared first, so a second unbind throws instead of clearing twice. After unbind,
    // the activity's bound fields are null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.ivProfile = null;
    target.tvStatusMsg = null;
    target.tvId = null;
    target.tvName = null;
    target.tvTel = null;
    target.tvMobile = null;
    target.tvEmail = null;
    target.llMyinfoGeneralInfoContainer = null;
    target.llMyinfoAccountContainer = null;

    rlChangeStatusMsg.setOnClickListener(null);
    rlChangeStatusMsg = null;
    rlTel.setOnClickListener(null);
    rlTel = null;
    rlMobile.setOnClickListener(null);
    rlMobile = null;
    rlEmail.setOnClickListener(null);
    rlEmail = null;
    rlPassword.setOnClickListener(null);
    rlPassword = null;
    chooseMyPicture.setOnClickListener(null);
    chooseMyPicture = null;
  }
}

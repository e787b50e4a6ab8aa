/*
 * ButterKnife binding for CoolBrandAppActivity. It finds the required list view by id, stores it
 * in the activity's field, and clears that field on unbind.
 */
package kr.pelvomex.k_messenger.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ListView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import kr.pelvomex.k_messenger.R;

public class CoolBrandAppActivity_ViewBinding implements Unbinder {
  private CoolBrandAppActivity target;

  @UiThread
  public CoolBrandAppActivity_ViewBinding(CoolBrandAppActivity target) {
    // The one-argument form searches the activity's decor view, so the content view must already
    // be set.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public CoolBrandAppActivity_ViewBinding(CoolBrandAppActivity target, View source) {
    this.target = target;

    target.lvCoolBrandApp = Utils.findRequiredViewAsType(source, R.id.lv_cool_brand_app, "field 'lvCoolBrandApp'", ListView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    CoolBrandAppActivity target = this.target;
    // A second unbind throws, because the first one cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.lvCoolBrandApp = null;
  }
}

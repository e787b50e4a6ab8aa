/*
 * Binds ConnectionDeviceActivity's two device containers from its layout by id, failing with the
 * field name in the message if either is missing or is not a LinearLayout. unbind clears both
 * fields. It throws if the bindings were already cleared, since target is set to null on the first
 * call.
 */
package kr.pelvomex.k_messenger.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import kr.pelvomex.k_messenger.R;

public class ConnectionDeviceActivity_ViewBinding implements Unbinder {
    private ConnectionDeviceActivity target;

    @UiThread
    public ConnectionDeviceActivity_ViewBinding(ConnectionDeviceActivity target) {
        // The window's decor view serves as the root searched for both containers.
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public ConnectionDeviceActivity_ViewBinding(ConnectionDeviceActivity target, View source) {
        this.target = target;

        target.llMobileContainer = Utils.findRequiredViewAsType(source, R.id.ll_connection_device_mobile_container, "field 'llMobileContainer'", LinearLayout.class);
        target.llPcContainer = Utils.findRequiredViewAsType(source, R.id.ll_connection_device_pc_container, "field 'llPcContainer'", LinearLayout.class);
    }

    @Override @CallSuper
    public void unbind() {
        ConnectionDeviceActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.llMobileContainer = null;
        target.llPcContainer = null;
    }
}

/*
 * Connects ChatRoomSettingActivity to its layout. The constructor looks up each required view by
 * id and assigns it to the matching activity field. Clicks on the name row, alarm toggle, export
 * row and exit button all go to the activity's single onClick through debouncing listeners. The
 * clickable views are also kept here so unbind can detach their listeners and clear the activity's
 * fields; the exit button has a listener but no activity field.
 */
package kr.pelvomex.k_messenger.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import kr.pelvomex.k_messenger.R;

public class ChatRoomSettingActivity_ViewBinding implements Unbinder {
    /**
     * The activity being bound; unbind sets it to null, which is how a second unbind is detected.
     */
    private ChatRoomSettingActivity target;

    /**
     * These views are kept only so unbind can remove the listener installed on each one.
     */
    private View rlChatRoomNameView;
    private View tbAlarmChatView;
    private View rlExportChatView;
    private View btnExitRoomView;

    @UiThread
    public ChatRoomSettingActivity_ViewBinding(ChatRoomSettingActivity target) {
        // Uses the window's decor view as the search root, so views anywhere in the activity's
        // content can be found.
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public ChatRoomSettingActivity_ViewBinding(final ChatRoomSettingActivity target, View source) {
        this.target = target;

        target.tvChatRoomName = Utils.findRequiredViewAsType(source, R.id.tv_chatroom_name, "field 'tvChatRoomName'", TextView.class);
        // A missing view with this id makes the lookup throw, naming the field and method in the
        // message; castView likewise fails if the view is not a RelativeLayout.
        View rlChatRoomButtonView = Utils.findRequiredView(source, R.id.rl_chatroom_name, "field 'rlChatRoomButton' and method '" + "onClick" + "'");
        target.rlChatRoomButton = Utils.castView(rlChatRoomButtonView, R.id.rl_chatroom_name, "field 'rlChatRoomButton'", RelativeLayout.class);
        rlChatRoomNameView = rlChatRoomButtonView;
        // Debouncing drops a click that comes too soon after another, so a double tap does not
        // open the editor twice.
        rlChatRoomButtonView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClick(p0);
            }
        });

        View tbAlarmChatView = Utils.findRequiredView(source, R.id.tb_alarm_chat, "field 'tbAlarmChat' and method '" + "onClick" + "'");
        target.tbAlarmChat = Utils.castView(tbAlarmChatView, R.id.tb_alarm_chat, "field 'tbAlarmChat'", ToggleButton.class);
        this.tbAlarmChatView = tbAlarmChatView;
        tbAlarmChatView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClick(p0);
            }
        });

        View rlExportChatView = Utils.findRequiredView(source, R.id.rl_export_chat, "field 'rlExportChat' and method '" + "onClick" + "'");
        target.rlExportChat = Utils.castView(rlExportChatView, R.id.rl_export_chat, "field 'rlExportChat'", RelativeLayout.class);
        this.rlExportChatView = rlExportChatView;
        rlExportChatView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClick(p0);
            }
        });

        target.llChatroomNameContainer = Utils.findRequiredViewAsType(source, R.id.ll_chatroom_name_container, "field 'llChatroomNameContainer'", LinearLayout.class);
        // The exit button is looked up only for its click handler, and onClick tells it apart by
        // view id.
        View btnExitRoomView = Utils.findRequiredView(source, R.id.btn_exit_room, "method '" + "onClick" + "'");
        this.btnExitRoomView = btnExitRoomView;
        btnExitRoomView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClick(p0);
            }
        });
    }

    @Override @CallSuper
    public void unbind() {
        ChatRoomSettingActivity target = this.target;
        // A second call fails at once instead of clearing already-null fields again.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.tvChatRoomName = null;
        target.rlChatRoomButton = null;
        target.tbAlarmChat = null;
        target.rlExportChat = null;
        target.llChatroomNameContainer = null;

        // Listeners are removed so the views no longer hold a reference back to the activity.
        rlChatRoomNameView.setOnClickListener(null);
        rlChatRoomNameView = null;
        tbAlarmChatView.setOnClickListener(null);
        tbAlarmChatView = null;
        rlExportChatView.setOnClickListener(null);
        rlExportChatView = null;
        btnExitRoomView.setOnClickListener(null);
        btnExitRoomView = null;
    }
}

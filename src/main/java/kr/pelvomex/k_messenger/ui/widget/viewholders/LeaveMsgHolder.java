/*
 * Renders a "left the chat" system line. invalidateView resets the icon and reads only the
 * "sender" column, then formats the leaver's name into msg_leave_format. The name comes from the
 * local member table, else from the map passed in, else from the unknown_user string.
 */
package kr.pelvomex.k_messenger.ui.widget.viewholders;

import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

import kr.pelvomex.k_messenger.R;
import kr.pelvomex.k_messenger.application.GlobalApplication;
import kr.pelvomex.k_messenger.db.helper.DatabaseHelper;
import kr.pelvomex.k_messenger.db.model.Member;
import kr.pelvomex.k_messenger.model.response.Chat.MemberInfo;

public class LeaveMsgHolder implements IMsgHolder {
    private View v;

    private ImageView ivIcon;
    private TextView tvMsg;

    /**
     * Fallback names for members missing from the local table, keyed by member key and held by
     * reference.
     */
    private HashMap<Long, MemberInfo> memberInfoHashMap;

    public LeaveMsgHolder(HashMap<Long, MemberInfo> memberInfoHashMap) {
        this.v = LayoutInflater.from(GlobalApplication.INSTANCE).inflate(R.layout.li_chat_info_message, null);
        this.ivIcon = (ImageView) v.findViewById(R.id.iv_chat_info_img);
        this.tvMsg = (TextView) v.findViewById(R.id.tv_chat_info_msg);

        this.memberInfoHashMap = memberInfoHashMap;
    }


    @Override
    public View getView() {
        return this.v;
    }

    @Override
    public void invalidateView(Cursor cursor) {
        // The leave icon is reapplied on every bind so a reused holder cannot keep another icon.
        this.initView();

        // Only the sender column is read; the msg column plays no part in this row's text.
        long sender = cursor.getLong(cursor.getColumnIndexOrThrow("sender"));

        this.setMsg(sender);
    }

    public void initView() {
        this.ivIcon.setImageResource(R.drawable.ico_out);
    }

    /**
     * The table query runs on each call. For example, a sender with no table row and no map entry
     * is shown with the unknown_user string.
     */
    public void setMsg(long sender) {
        List<Member> memberList = DatabaseHelper.getInstance().getMemberDao().queryForEq("key", sender);
        String senderName;
        if (memberList != null && memberList.size() > 0) {
            senderName = memberList.get(0).getName();
        } else {
            MemberInfo senderInfo = this.memberInfoHashMap.get(sender);
            senderName = senderInfo != null ? senderInfo.getMemberName() : GlobalApplication.INSTANCE.getString(R.string.unknown_user);
        }

        // The format string receives exactly one argument, the resolved name.
        String convertedString = GlobalApplication.INSTANCE.getString(R.string.msg_leave_format, new Object[]{
                senderName,
        });
        this.tvMsg.setText(convertedString);
    }
}

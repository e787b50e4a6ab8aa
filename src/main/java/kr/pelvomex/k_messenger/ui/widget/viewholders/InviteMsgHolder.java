/*
 * Renders an "invited" system line in a chat. invalidateView resets the icon, reads the "msg" and
 * "sender" columns, and builds the text from the sender's name plus the invitee names decoded from
 * msg. Names come from the local member table first and then from the member map given at
 * construction.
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
import kr.pelvomex.k_messenger.util.ChatUtils;

public class InviteMsgHolder implements IMsgHolder {
    private View v;

    private ImageView ivIcon;
    private TextView tvMsg;


    /**
     * Member key to MemberInfo map kept by reference, so entries the caller adds later are seen on
     * the next bind.
     */
    private HashMap<Long, MemberInfo> memberInfoHashMap;

    public InviteMsgHolder(HashMap<Long, MemberInfo> memberInfoHashMap) {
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
        // The icon is set on every bind, so a reused holder always shows the invite icon.
        this.initView();

        // msg carries the invitee tokens, and sender is the member key of whoever sent the
        // invitation.
        String msg = cursor.getString(cursor.getColumnIndexOrThrow("msg"));
        long sender = cursor.getLong(cursor.getColumnIndexOrThrow("sender"));
        this.setMsg(msg, sender);
    }

    public void initView() {
        this.ivIcon.setImageResource(R.drawable.ico_invite);
    }

    /**
     * The sender name is resolved in order: first row of the member table whose "key" equals
     * sender, then the map, then the unknown_user string. For example, sender 42 with no table row
     * but a map entry uses that entry's member name.
     */
    public void setMsg(String msg, long sender) {
        List<Member> memberList = DatabaseHelper.getInstance().getMemberDao().queryForEq("key", sender);
        String senderName;
        if (memberList != null && memberList.size() > 0) {
            senderName = memberList.get(0).getName();
        } else {
            MemberInfo senderInfo = this.memberInfoHashMap.get(sender);
            senderName = senderInfo != null ? senderInfo.getMemberName() : GlobalApplication.INSTANCE.getString(R.string.unknown_user);
        }

        // Invitee names come from ChatUtils.convertTokenToName, which gets the same map used for
        // the sender fallback.
        String inviteeNames = ChatUtils.convertTokenToName(msg, this.memberInfoHashMap);
        // msg_invite_format receives the sender name as its first argument and the invitee names
        // as its second.
        String convertedString = GlobalApplication.INSTANCE.getString(R.string.msg_invite_format, new Object[]{
                senderName,
                inviteeNames
        });
        this.tvMsg.setText(convertedString);
    }
}

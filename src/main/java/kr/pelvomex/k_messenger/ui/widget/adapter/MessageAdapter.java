/*
 * Binds each row of a message-list cursor to a row view showing sender or recipients, title, time,
 * an attachment icon and unread styling. newView inflates the row and caches its widgets in a
 * ViewHolder stored in the view's tag. bindView reads that holder back and fills it from the
 * current cursor row. The static MessageListFragment.MSG_LIST_CUR_TYPE picks the mode: when it is
 * 1, rows show the recipient list and are always drawn as read.
 */
package kr.pelvomex.k_messenger.ui.widget.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import kr.pelvomex.k_messenger.R;
import kr.pelvomex.k_messenger.fragment.MessageListFragment;
import kr.pelvomex.k_messenger.util.ChatUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 메세지 목록 Adapter
 * 받은 쪽지 목록 보낼 쪽지 목록 Adapter
 */
public class MessageAdapter extends CursorAdapter {

    public MessageAdapter(Context context, Cursor c, boolean autoRequery) {
        super(context, c, autoRequery);
    }

    @Override
    public long getItemId(int position) {return super.getItemId(position);}

    /**
     * Inflates with no parent and looks up the widgets once, so bindView never calls findViewById.
     */
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = null;

        view = inflater.inflate(R.layout.fragment_msg_list_item, null);
        ViewHolder viewHolder = new ViewHolder();
        viewHolder.tvMemberName = (TextView)view.findViewById(R.id.tv_msg_list_member_name);
        viewHolder.tvMsgTitle = (TextView)view.findViewById(R.id.tv_msg_list_title);
        viewHolder.tvSendTime = (TextView)view.findViewById(R.id.tv_msg_list_send_time);
        viewHolder.ivAttachedFile = (ImageView)view.findViewById(R.id.iv_msg_list_file);
        viewHolder.ivUnread = (ImageView)view.findViewById(R.id.iv_icon_unread);

        view.setTag(viewHolder);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Relies on newView having stored the holder in the tag.
        ViewHolder viewHolder = (ViewHolder)view.getTag();


        // When the list type is 1, the recipient column is turned into a display string by
        // ChatUtils.getMembersString; otherwise the sender_name column is used.
        String memberName = (MessageListFragment.MSG_LIST_CUR_TYPE == 1) ? ChatUtils.getMembersString(cursor.getString(cursor.getColumnIndexOrThrow("recipient"))) : cursor.getString(cursor.getColumnIndexOrThrow("sender_name"));
        String msgTitle = cursor.getString(cursor.getColumnIndexOrThrow("msg_title"));

        // An empty title falls back to at most the first 15 characters of the text body. For
        // example, a 40-character body shows characters 0 to 14, and a 10-character body shows
        // whole.
        if (StringUtils.isEmpty(msgTitle)) {
            String msgContent = cursor.getString(cursor.getColumnIndexOrThrow("msg_contents_txt"));
            msgTitle = msgContent.substring(0, msgContent.length() > 15 ? 15 : msgContent.length());
        }
        long sendTime = cursor.getLong(cursor.getColumnIndexOrThrow("send_date"));
        int fileSessionId = cursor.getInt(cursor.getColumnIndexOrThrow("file_session_id"));

        viewHolder.setMemberName(memberName);
        viewHolder.setMsgTitle(msgTitle);
        viewHolder.setSendTime(sendTime);
        // A file_session_id above 0 means an attachment, so the file icon is shown; 0 or below
        // hides it.
        viewHolder.setIvAttachedFile(fileSessionId > 0);
        // A row counts as read when is_read is above 0, or when the list type is 1.
        boolean isReadMessage = (cursor.getInt(cursor.getColumnIndexOrThrow("is_read")) > 0) || MessageListFragment.MSG_LIST_CUR_TYPE == 1;
        // Unread rows get a bold title and the unread icon; read rows get a normal title and no
        // icon.
        if(!isReadMessage) { // 읽지 않은 상태 처리
            viewHolder.tvMsgTitle.setTypeface(null, Typeface.BOLD);
            viewHolder.setIvUnread(false);
        } else { // 읽은 상태 처리
            viewHolder.tvMsgTitle.setTypeface(null, Typeface.NORMAL);
            viewHolder.setIvUnread(true);
        }
    }

    /**
     * {@link ViewHolder}의 요소별 수정.
     */
    static class ViewHolder {
        TextView tvMemberName;
        TextView tvMsgTitle;
        TextView tvSendTime;
        ImageView ivAttachedFile;
        ImageView ivUnread;


        public void setMemberName(String memberName) {
            tvMemberName.setText(memberName);
            // Sender names are always bold, whatever the read state.
            tvMemberName.setTypeface(null, Typeface.BOLD);
        }


        public void setMsgTitle(String msgTitle) {
            tvMsgTitle.setText(msgTitle);
        }


        public void setSendTime(long sendTime) {
            // ChatUtils.formatMessageListTime turns the send_date value into the displayed text.
            tvSendTime.setText(ChatUtils.formatMessageListTime(sendTime));
        }


        public void setIvAttachedFile(boolean hasFile) {
            // GONE rather than INVISIBLE, so rows without a file leave no empty gap.
            ivAttachedFile.setVisibility(hasFile ? View.VISIBLE : View.GONE);
        }

        /**
         * The argument works in reverse: true hides the unread icon and false shows it, which is
         * why bindView passes false for unread rows.
         */
        public void setIvUnread(boolean isUnread) {ivUnread.setVisibility(isUnread ? View.GONE : View.VISIBLE);}
    }

}

/*
 * Binds the chat_room cursor into room rows, reading its columns by name. newView inflates a row
 * and keeps its views in a ViewHolder, and bindView fills them on each bind, ending with the room
 * picture. Mode and check changes redraw the whole list, while invalidateSingleRow rebinds one
 * visible row and needs setListView to have been called first. Checked room ids and requested
 * group images live only in this adapter and are not kept with the cursor.
 */
package kr.pelvomex.k_messenger.ui.widget.adapter;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.common.base.Strings;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;

import kr.pelvomex.k_messenger.R;
import kr.pelvomex.k_messenger.activity.ChatRoomSettingActivity;
import kr.pelvomex.k_messenger.fragment.ChatListFragment;
import kr.pelvomex.k_messenger.model.response.Chat.ChatData;
import kr.pelvomex.k_messenger.model.response.Chat.MemberInfo;
import kr.pelvomex.k_messenger.service.GroupImageService;
import kr.pelvomex.k_messenger.storage.GlobalSharedPreference;
import kr.pelvomex.k_messenger.ui.service.ImageLoaderService;
import kr.pelvomex.k_messenger.util.ChatUtils;
import kr.pelvomex.k_messenger.util.CommonUtils;

/**
 * Chat room list over the chat_room table. Item ids are room ids. In ChatListFragment's edit and
 * share modes each row shows a check box; the checked rooms are kept here in the order they were
 * checked. A room's picture is its group image (GroupImageService); a room without one asks the
 * service to make it, and ChatListFragment redraws the row when it is done.
 */
public class ChatListAdapter extends CursorAdapter {

    /**
     * Any value other than TYPE_NORMAL shows the check boxes.
     */
    private int viewType = ChatListFragment.TYPE_NORMAL;
    /**
     * Left null, invalidateSingleRow does nothing.
     */
    private ListView listView;
    /**
     * A LinkedHashSet keeps the rooms in the order they were checked and holds each room once.
     */
    private final LinkedHashSet<Long> checkedRoomSet = new LinkedHashSet<>();
    /** Rooms whose group image was already asked for by this adapter. */
    private final HashSet<Long> requestedGroupImageSet = new HashSet<>();

    public ChatListAdapter(Context context, Cursor c, boolean autoRequery) {
        super(context, c, autoRequery);
    }

    @Override
    public long getItemId(int position) {
        Cursor cursor = (Cursor) getItem(position);
        // The room id of that row; with no cursor the id is 0.
        return cursor == null ? 0 : cursor.getLong(cursor.getColumnIndexOrThrow("roomId"));
    }

    public void setListView(ListView listView) {
        this.listView = listView;
    }

    /**
     * Binds again the visible row of that room, if any.
     */
    public void invalidateSingleRow(long roomId) {
        if (listView == null) {
            return;
        }
        // List positions count header views and adapter positions do not: with 2 headers and first
        // visible position 5, child 0 is adapter position 3.
        int first = listView.getFirstVisiblePosition() - listView.getHeaderViewsCount();
        for (int i = 0; i < listView.getChildCount(); i++) {
            int position = first + i;
            // Children that are headers or footers fall outside 0..getCount()-1 and are skipped.
            if (position >= 0 && position < getCount() && getItemId(position) == roomId) {
                // Passing the row that is on screen as the convertView binds the new data into it
                // in place, without redrawing the other rows.
                getView(position, listView.getChildAt(i), listView);
            }
        }
    }

    public void setViewType(int viewType) {
        this.viewType = viewType;
        // Every row is rebound so its check box is shown or hidden for the new mode.
        notifyDataSetChanged();
    }

    public int getViewType() {
        return viewType;
    }

    /**
     * Toggles the check of a room.
     */
    public void setCheck(long roomId) {
        // remove fails only when the room was not checked, so it is added then. Checked {5, 9}:
        // setCheck(5) gives {9}, and setCheck(5) again gives {9, 5}.
        if (!checkedRoomSet.remove(roomId)) {
            checkedRoomSet.add(roomId);
        }
        notifyDataSetChanged();
    }

    public ArrayList<Long> getCheckedRoomList() {
        // A copy in check order, so the caller cannot change the checked set through it.
        return new ArrayList<>(checkedRoomSet);
    }

    public void resetCheckState() {
        checkedRoomSet.clear();
        notifyDataSetChanged();
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Inflated against the list so its layout params apply, but not attached, as the list
        // attaches it.
        View view = LayoutInflater.from(context).inflate(R.layout.li_chat_room, parent, false);
        ViewHolder holder = new ViewHolder();
        holder.ivImage = (ImageView) view.findViewById(R.id.iv_chat_room_image);
        holder.tvName = (TextView) view.findViewById(R.id.tv_chat_room_name);
        holder.tvTitle = (TextView) view.findViewById(R.id.tv_chat_room_title);
        holder.tvTime = (TextView) view.findViewById(R.id.tv_chat_room_time);
        holder.tvUnread = (TextView) view.findViewById(R.id.tv_chat_room_unread);
        holder.ivNotiOff = (ImageView) view.findViewById(R.id.iv_chat_room_noti_off);
        holder.ivSecret = (ImageView) view.findViewById(R.id.iv_chat_room_secret);
        holder.cbCheck = (CheckBox) view.findViewById(R.id.cb_chat_room_check);
        // The holder rides in the tag so bindView need not look the views up again.
        view.setTag(holder);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder holder = (ViewHolder) view.getTag();
        // getColumnIndexOrThrow throws IllegalArgumentException when the cursor lacks the column.
        long roomId = cursor.getLong(cursor.getColumnIndexOrThrow("roomId"));
        String members = cursor.getString(cursor.getColumnIndexOrThrow("members"));
        long updatedAt = cursor.getLong(cursor.getColumnIndexOrThrow("updatedAt"));
        int unread = cursor.getInt(cursor.getColumnIndexOrThrow("unread"));

        // A user-set name wins; otherwise the member names, as the room settings show them.
        String roomName = cursor.getString(cursor.getColumnIndexOrThrow("usrRoomName"));
        if (Strings.isNullOrEmpty(roomName)) {
            roomName = ChatRoomSettingActivity.makeRoomName(context, members);
        }
        holder.tvName.setText(roomName.isEmpty() ? context.getString(R.string.chat_list_no_member) : roomName);
        // The last chat worded as its notification words it (ChatChannelHandler.notifyTalkMessage); a room without chats has none.
        String title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
        int logType = cursor.getInt(cursor.getColumnIndexOrThrow("logType"));
        // The secret check comes first, so in a secret room even a file or sticker shows only the
        // default text; an empty title stays empty.
        if (ChatUtils.isSecretRoom(cursor.getInt(cursor.getColumnIndexOrThrow("type"))) && !title.isEmpty()) {
            title = context.getString(R.string.push_chat_msg_defalut);
        } else if (logType == ChatData.TYPE_FILE) {
            // A file chat's title holds the file message; the extension of its name picks the
            // word, e.g. "a.mp4" gives the video word.
            title = CommonUtils.getFileTypeName(CommonUtils.getFileType(ChatUtils.parseToFileMsg(title).getName()));
        } else if (logType == ChatData.TYPE_STICKER) {
            title = context.getString(R.string.sticker);
        }
        holder.tvTitle.setText(title);
        // An updatedAt of 0 or less shows no time.
        holder.tvTime.setText(updatedAt > 0 ? ChatUtils.formatChatListTime(updatedAt) : "");
        holder.tvUnread.setText(String.valueOf(unread));
        // The count is hidden at 0.
        holder.tvUnread.setVisibility(unread > 0 ? View.VISIBLE : View.GONE);
        // Only a stored 1 means notifications are on.
        holder.ivNotiOff.setVisibility(cursor.getInt(cursor.getColumnIndexOrThrow("notiAllow")) == 1 ? View.GONE : View.VISIBLE);
        holder.ivSecret.setVisibility(ChatUtils.isSecretRoom(cursor.getInt(cursor.getColumnIndexOrThrow("type"))) ? View.VISIBLE : View.GONE);
        holder.cbCheck.setVisibility(viewType == ChatListFragment.TYPE_NORMAL ? View.GONE : View.VISIBLE);
        // Set on every bind, as rows are reused: a recycled row would otherwise keep the previous
        // room's check.
        holder.cbCheck.setChecked(checkedRoomSet.contains(roomId));
        bindGroupImage(context, holder.ivImage, roomId, members);
    }

    private void bindGroupImage(Context context, ImageView imageView, long roomId, String members) {
        // The path is checked for a file, as a room's image may not have been made yet.
        String filePath = GroupImageService.getGroupImageFilePath(context, GlobalSharedPreference.getEnterpriseCode(context), roomId);
        if (!Strings.isNullOrEmpty(filePath) && new File(filePath).exists()) {
            ImageLoaderService.getInstance().setLocalImage(imageView, null, new File(filePath));
            return;
        }
        // The placeholder is set before any request so a reused row does not show another room's
        // picture.
        imageView.setImageResource(R.drawable.img_profile_company_54);
        // add is true only the first time, so each room is asked for at most once per adapter,
        // however often its row binds; the set is never cleared.
        if (requestedGroupImageSet.add(roomId)) {
            requestGroupImage(context, roomId, members);
        }
    }

    /**
     * The image is made of the other members' pictures, as the service's sync compares them.
     */
    private void requestGroupImage(Context context, long roomId, String members) {
        long myKey = GlobalSharedPreference.getUserKey(context);
        ArrayList<Long> memberKeys = new ArrayList<>();
        for (MemberInfo memberInfo : ChatUtils.getMemberInfoList(members)) {
            // The own user is left out, as the picture is made of the other members.
            if (memberInfo.getMemberKey() != myKey) {
                memberKeys.add(memberInfo.getMemberKey());
            }
        }
        // A room with no other member sends no request and keeps the placeholder.
        if (memberKeys.isEmpty()) {
            return;
        }
        // The service takes the keys as a long array extra, so the list is unboxed.
        long[] memberIds = new long[memberKeys.size()];
        for (int i = 0; i < memberIds.length; i++) {
            memberIds[i] = memberKeys.get(i);
        }
        Intent intent = new Intent(context, GroupImageService.class);
        intent.setAction(GroupImageService.ACTION_GENERATE_GROUP_IMAGE);
        intent.putExtra(GroupImageService.EXTRA_ROOM_ID_LONG, roomId);
        intent.putExtra(GroupImageService.EXTRA_MEMBER_IDS_LONG_ARRAY, memberIds);
        context.startService(intent);
    }

    static class ViewHolder {
        ImageView ivImage;
        TextView tvName;
        TextView tvTitle;
        TextView tvTime;
        TextView tvUnread;
        ImageView ivNotiOff;
        ImageView ivSecret;
        CheckBox cbCheck;
    }
}

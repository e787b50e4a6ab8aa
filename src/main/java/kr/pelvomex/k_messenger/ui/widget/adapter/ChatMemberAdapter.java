/*
 * Member rows for a map of chat members keyed by member key. The map's values are copied into the
 * adapter's list in the map's iteration order, so rows are not sorted. For each row getView looks
 * the member up in the chat database and its presence in LocalDataManager's list, and fills a
 * MemberViewHolder kept in the row's tag. Status, presence and the profile and check box settings
 * are set whichever source gave the name.
 */
package kr.pelvomex.k_messenger.ui.widget.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import kr.pelvomex.k_messenger.R;
import kr.pelvomex.k_messenger.application.LocalDataManager;
import kr.pelvomex.k_messenger.db.Manager.ChatDBManager;
import kr.pelvomex.k_messenger.db.model.Member;
import kr.pelvomex.k_messenger.model.response.GroupMap.Presence;
import kr.pelvomex.k_messenger.model.response.Chat.MemberInfo;
import kr.pelvomex.k_messenger.ui.widget.viewholders.MemberViewHolder;

/**
 * Lists chat members (e.g. who has read a message) in member rows. A member found in the local
 * member table shows its name, title rank, status and profile image; otherwise the name from the
 * chat server and the default image.
 */
public class ChatMemberAdapter extends ArrayAdapter<MemberInfo> {

    private final int resource;
    private final boolean showProfileImage;
    private final boolean showCheckBox;

    public ChatMemberAdapter(Context context, int resource, HashMap<Long, MemberInfo> members, boolean showProfileImage, boolean showCheckBox) {
        // Later changes to the map do not reach the adapter.
        super(context, resource, new ArrayList<>(members.values()));
        this.resource = resource;
        this.showProfileImage = showProfileImage;
        this.showCheckBox = showCheckBox;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            // Inflated without a parent; the holder made here is reused on every later bind of the
            // row.
            view = View.inflate(getContext(), resource, null);
            view.setTag(new MemberViewHolder(view));
        }
        MemberViewHolder holder = (MemberViewHolder) view.getTag();
        MemberInfo memberInfo = getItem(position);
        // Looked up again on every bind, so a row shows the database's data as it is when drawn.
        Member member = ChatDBManager.getInstance().getTitleMemberInfo(memberInfo.getMemberKey());

        if (member != null) {
            holder.setName(member.getName());
            holder.setRank(member.getTitleRankName());
            holder.setProfileImage(member);
        } else {
            holder.setName(memberInfo.getMemberName());
            holder.setRank("");
            holder.setProfileImage(R.drawable.img_profile_company_78);
        }
        holder.setStatus(memberInfo.getMemberKey());
        holder.setPresence(getPresence(memberInfo.getMemberKey()));
        holder.setVisibilityProfileImage(showProfileImage);
        // The check box setting from the constructor holds for every row.
        holder.setAddMember(false, showCheckBox);
        return view;
    }

    /**
     * A member without a known presence shows state 0, as in FavoriteMemberAdapter.
     */
    private int getPresence(long memberKey) {
        // The list is scanned in order and the first entry with the key gives the state; a null
        // list gives 0.
        if (LocalDataManager.getPresenceList() != null) {
            for (Presence presence : LocalDataManager.getPresenceList()) {
                if (presence.getKey() == memberKey) {
                    return presence.getS();
                }
            }
        }
        return 0;
    }
}

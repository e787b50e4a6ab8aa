/*
 * Lists favorite entries, both group headers and members, and keeps member check marks and
 * presence in step with a shared GroupTreeAdapter. getView inflates a group or member row,
 * rebuilding whenever the recycled view's holder kind does not match the item, and takes selection
 * from the tree adapter's selected-member map. Bulk select and unselect write to that same map,
 * notify its count listener and refresh the tree adapter. Presence states arrive through
 * updatePresenceList or updatePresence and are cached by member key. The current user's own state
 * is also stored in LocalDataManager.
 */
package kr.pelvomex.k_messenger.ui.widget.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.HashMap;
import java.util.List;

import kr.pelvomex.k_messenger.R;
import kr.pelvomex.k_messenger.application.LocalDataManager;
import kr.pelvomex.k_messenger.data.GroupMapData;
import kr.pelvomex.k_messenger.data.GroupMapHolder;
import kr.pelvomex.k_messenger.data.GroupTreeData;
import kr.pelvomex.k_messenger.db.model.Group;
import kr.pelvomex.k_messenger.db.model.Member;
import kr.pelvomex.k_messenger.fragment.GroupMapFragment;
import kr.pelvomex.k_messenger.model.response.GroupMap.Presence;
import kr.pelvomex.k_messenger.storage.GlobalSharedPreference;
import kr.pelvomex.k_messenger.ui.widget.viewholders.GroupViewHolder;
import kr.pelvomex.k_messenger.ui.widget.viewholders.MemberViewHolder;

public class FavoriteMemberAdapter extends ArrayAdapter<GroupMapData> {

    /**
     * Maps member key to presence state. It stays null until the first presence update, and until
     * then every member shows state 0.
     */
    private HashMap<Long, Integer> presenceHashMap;

    /**
     * Screen mode from GroupMapFragment, which decides the second argument passed to setAddMember.
     */
    private int viewType;
    private GroupTreeAdapter groupTreeAdapter;

    public FavoriteMemberAdapter(Context context, int resource, List<GroupMapData> objects, int type, GroupTreeAdapter groupTreeAdapter) {
        super(context, resource, objects);
        this.viewType = type;
        this.groupTreeAdapter = groupTreeAdapter;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        GroupMapData item = getItem(position);

        View view;
        // A recycled view is reused only when its tag matches the item. A group item needs a
        // GroupViewHolder, and a member item needs any other holder.
        if (convertView == null || item.isGroup() != (convertView.getTag() instanceof GroupViewHolder)) {
            if (item.isGroup()) {
                view = View.inflate(getContext(), R.layout.li_groupmap_root, null);
                GroupViewHolder groupVh = new GroupViewHolder(view);  //ViewHolder 패턴
                view.setTag(groupVh);
            } else {
                view = View.inflate(getContext(), R.layout.li_groupmap_member, null);
                MemberViewHolder vh = new MemberViewHolder(view);  //ViewHolder 패턴
                view.setTag(vh);
            }
        } else {
            view = convertView;
        }

        if (item.isGroup()) {
            GroupViewHolder holder = (GroupViewHolder) view.getTag();
            setGroupViewHolder(((GroupTreeData) item).group, holder);
        } else {
            Member member = ((Member) item);
            MemberViewHolder holder = (MemberViewHolder) view.getTag();
            holder.setName(member.getName());
            holder.setRank(member.getRankName());
            holder.setStatus(member.getKey());
            holder.setProfileImage(member);

            if(presenceHashMap != null && presenceHashMap.containsKey(member.getKey())) {
                holder.setPresence(presenceHashMap.get(member.getKey()));
            } else {
                holder.setPresence(0);
            }

            // The check state is recomputed from the tree adapter's map on every bind, which
            // overwrites the item's isChecked. With no tree adapter, every member shows unchecked.
            if(groupTreeAdapter != null && groupTreeAdapter.getSelectedMemberMap().containsKey(member.getKey())) {
                member.isChecked = true;
            } else {
                member.isChecked = false;
            }

            // The second argument is true in select modes and in TYPE_SHARE.
            holder.setAddMember(member.isChecked, GroupMapHolder.isSelectMode(viewType) || viewType == GroupMapFragment.TYPE_SHARE);

        }
        return view;
    }

    private void setGroupViewHolder(Group group, GroupViewHolder holder) {
        holder.setTitle(group.getName());
        holder.setPaddingBackgroundColor(getContext().getResources().getColor(android.R.color.transparent));
    }

    public void toggleSelectFavoriteGroup() {
        // If every selectable member is already chosen, the toggle clears them all. Otherwise it
        // selects the rest.
        if(isAllChecked()) {
            unSelectAllFavorites();
        } else {
            selectAllFavorites();
        }
    }

    private boolean isAllChecked() {
        for(int i=0; i<getCount(); i++) {
            if(getItem(i).isGroup()) {
                continue;
            }
            Member member = (Member) getItem(i);
            // Members in the invisible set count as satisfied, and group rows are skipped.
            // Example: with A and B selected and C invisible, the list counts as all checked.
            if(!groupTreeAdapter.getSelectedMemberMap().containsKey(member.getKey()) && !groupTreeAdapter.getShouldInvisibleMemberSet().contains(member.getKey())){
                return false;
            }
        }
        return true;
    }

    private void selectAllFavorites() {
        for(int i=0; i<getCount(); i++) {
            if(getItem(i).isGroup()) {
                continue;
            }
            Member member = (Member) getItem(i);
            // Hidden members are never added to the selection.
            if(!groupTreeAdapter.getShouldInvisibleMemberSet().contains(member.getKey())) {
                member.isChecked = true;
                groupTreeAdapter.getSelectedMemberMap().put(member.getKey(), member);
            }
        }
        // The listener receives the whole selected map, so its count includes selections made
        // outside this list.
        groupTreeAdapter.getOnCountChangeListener().onSelectMember(groupTreeAdapter.getSelectedMemberMap());
        groupTreeAdapter.refresh();
    }

    private void unSelectAllFavorites() {
        for(int i=0; i<getCount(); i++) {
            if(getItem(i).isGroup()) {
                continue;
            }
            Member member = (Member) getItem(i);
            member.isChecked = false;
            // Removes every favorite member's key, including hidden ones. Selections made outside
            // this list stay.
            groupTreeAdapter.getSelectedMemberMap().remove(member.getKey());
        }
        groupTreeAdapter.getOnCountChangeListener().onSelectMember(groupTreeAdapter.getSelectedMemberMap());
        groupTreeAdapter.refresh();
    }

    public void updatePresenceList(List<Presence> presenceArray) {

        // A full list replaces the cache. Clearing drops members missing from the new list, so
        // they fall back to state 0.
        if (presenceHashMap == null) {
            presenceHashMap = new HashMap<>();
        }else{
            presenceHashMap.clear();
        }

        for(Presence p: presenceArray) {
            presenceHashMap.put(p.getKey(), p.getS());

            if(p.getKey() == GlobalSharedPreference.getUserKey(this.getContext())){
                LocalDataManager.setPresence(p.getKey(), p.getS());
            }
        }
        this.notifyDataSetChanged();
    }

    /**
     * A single update merges into the cache without clearing the other members.
     */
    public void updatePresence(Presence p) {
        if(presenceHashMap == null){
            presenceHashMap = new HashMap<>();
        }
        presenceHashMap.put(p.getKey(), p.getS());
        if(p.getKey() == GlobalSharedPreference.getUserKey(this.getContext())){
            LocalDataManager.setPresence(p.getKey(), p.getS());
        }

        this.notifyDataSetChanged();
    }
}

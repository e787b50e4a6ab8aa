/*
 * Shows an organization tree of groups and members as a list, and tracks which members the user
 * has picked. The tree framework builds each row through getNewChildView and refreshes recycled
 * rows through updateView and updateSingleRow. Both read the same shared state: viewType, the
 * hidden-member set, the selected-member map and the presence map. In select or share mode, a
 * click on a member toggles it and a click on a group toggles every visible member below it. The
 * new selection then goes to the registered OnSelectMember listener. In the other modes, a click
 * opens a profile or expands the group, and the expanded state is saved to the database.
 */
package kr.pelvomex.k_messenger.ui.widget.adapter;

import android.app.Activity;
import android.content.res.TypedArray;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import kr.pelvomex.k_messenger.R;
import kr.pelvomex.k_messenger.activity.base.BaseActionBarChattingActivity;
import kr.pelvomex.k_messenger.application.GlobalApplication;
import kr.pelvomex.k_messenger.application.LocalDataManager;
import kr.pelvomex.k_messenger.data.GroupMapData;
import kr.pelvomex.k_messenger.data.GroupMapHolder;
import kr.pelvomex.k_messenger.data.GroupTreeData;
import kr.pelvomex.k_messenger.db.helper.DatabaseHelper;
import kr.pelvomex.k_messenger.db.model.Group;
import kr.pelvomex.k_messenger.db.model.Member;
import kr.pelvomex.k_messenger.fragment.GroupMapFragment;
import kr.pelvomex.k_messenger.model.response.GroupMap.Presence;
import kr.pelvomex.k_messenger.storage.GlobalSharedPreference;
import kr.pelvomex.k_messenger.ui.widget.dialog.DialogManager;
import kr.pelvomex.k_messenger.ui.widget.viewholders.GroupViewHolder;
import kr.pelvomex.k_messenger.ui.widget.viewholders.MemberViewHolder;

import pl.polidea.treeview.AbstractRestorableTreeViewAdapter;
import pl.polidea.treeview.TreeNodeInfo;
import pl.polidea.treeview.TreeStateManager;

/**
 * Adapter class for GroupTreeView.
 */
public class GroupTreeAdapter extends AbstractRestorableTreeViewAdapter<GroupMapData> {

    private static final String TAG = "GroupTreeAdapter";
    /**
     * Chooses the row behaviour: GroupMapHolder.isSelectMode(viewType) or TYPE_SHARE turns on
     * checkboxes and toggling, and TYPE_NORMAL turns on the drop-down arrow.
     */
    private int viewType;
    /**
     * Member keys that are skipped when counting, selecting, unselecting and checking whether a
     * group is fully selected.
     */
    private HashSet<Long> shouldInvisibleMemberSet;
    /**
     * Called after each selection change without a null check, so a listener must be registered
     * before any toggle happens in select or share mode.
     */
    private OnSelectMember onDataChangeListener;

    /* 검색관련 변수 */
    private String searchStr = null;
    /**
     * Current selection keyed by member key; a member's isChecked flag is re-derived from this map
     * every time a row is drawn.
     */
    private HashMap<Long, Member> selectedMemberMap;
    /**
     * Member key to presence status; it stays null until the first presence update, and until then
     * every member is drawn with status 0.
     */
    private HashMap<Long, Integer> presenceHashMap;
    private long myId = -1;

    /**
     * The hidden-member set is kept by reference, not copied. Keys that are already selected are
     * loaded from the database before the first row is drawn.
     */
    public GroupTreeAdapter(Activity activity, TreeStateManager<GroupMapData> manager, int numberOfLevels, int viewType, HashSet<Long> shouldInvisibleMemberSet, List<Long> alreadySelectedMemberKeys) {
        super(activity, manager, numberOfLevels);
        this.viewType = viewType;
        this.selectedMemberMap = new HashMap<Long, Member>();
        this.shouldInvisibleMemberSet = shouldInvisibleMemberSet;
        setAlreadySelectedMembers(alreadySelectedMemberKeys);
    }

    /**
     * A null key list leaves the selection empty.
     */
    private void setAlreadySelectedMembers(List<Long> keys) {
        if (keys == null) return;
        try {
            // Fetches all keys in one IN query, so a key with no stored member is simply left out
            // of the map.
            List<Member> memberList = DatabaseHelper.getInstance().getMemberDao().queryBuilder().where().in("key", keys).query();
            for (Member member : memberList) {
                selectedMemberMap.put(member.getKey(), member);
            }
        } catch (SQLException e) {
            // On a query failure the map keeps whatever was added before the error, and
            // construction still completes.
            e.printStackTrace();
        }
    }

    /**
     * Returns the live map, so changes made by the caller show up on the next redraw.
     */
    public HashMap<Long, Member> getSelectedMemberMap() { return selectedMemberMap; }

    public HashSet<Long> getShouldInvisibleMemberSet() { return shouldInvisibleMemberSet; }

    /**
     * 검색관련 변수 Selector
     *
     * @return
     */
    private boolean isSearchMode() { return searchStr != null && searchStr.length() > 0; }

    /**
     * 검색관련 변수 Mutator
     *
     * @param string
     */
    public void setSearchStr(String string) {
        // A null or empty string turns search mode off, as isSearchMode shows.
        searchStr = string;
        notifyDataSetChanged();
    }

    /**
     * Chooses the root, group or member layout from node type and depth, then fills it in with the
     * same title, colour and checkbox rules that updateSingleRow uses.
     */
    @Override
    public View getNewChildView(TreeNodeInfo<GroupMapData> treeNodeInfo) {
        View view = null;
        GroupTreeData parentInfo = null;

        /** ViewHolder Inflate */
        if (treeNodeInfo.getId().isGroup() && treeNodeInfo.getLevel() == 0) {
            view = View.inflate(getActivity(), R.layout.li_groupmap_root, null);
        } else if (treeNodeInfo.getId().isGroup()) {
            view = View.inflate(getActivity(), R.layout.li_groupmap_group, null);
        } else {
            view = View.inflate(getActivity(), R.layout.li_groupmap_member, null);
        }

        /** 추출된 View에 들어갈 정보 삽입 */
        if (treeNodeInfo.getId().isGroup()) {
            // Title rule: below level one with a known parent the text reads "Parent > Child (n)",
            // for example "Sales > East (12)"; otherwise it reads "East (12)", where n comes from
            // GroupMapHolder.getChildCount with hidden members and the select flag.
            GroupViewHolder groupViewHolder = new GroupViewHolder(view);
            parentInfo = (GroupTreeData) getManager().getParent(treeNodeInfo.getId());

            if (parentInfo != null && treeNodeInfo.getLevel() > 1) {
                int childMemberCount = GroupMapHolder.getChildCount((GroupTreeData) treeNodeInfo.getId(), shouldInvisibleMemberSet, GroupMapHolder.isSelectMode(viewType));
                groupViewHolder.setTitle(parentInfo.group.getName() + " > " + ((GroupTreeData) treeNodeInfo.getId()).group.name + " (" + childMemberCount + ")");

                if (viewType == GroupMapFragment.TYPE_NORMAL) {
                    groupViewHolder.setDropDownImg(treeNodeInfo.isExpanded());
                }
            } else {
                int childMemberCount = GroupMapHolder.getChildCount((GroupTreeData) treeNodeInfo.getId(), shouldInvisibleMemberSet, GroupMapHolder.isSelectMode(viewType));
                groupViewHolder.setTitle(((GroupTreeData) treeNodeInfo.getId()).group.name + " (" + childMemberCount + ")");
            }

            if (viewType == GroupMapFragment.TYPE_NORMAL) {
                groupViewHolder.setDropDownImg(treeNodeInfo.isExpanded());
            }

            /* 그룹목록에 깊이별 색상삽입 */
            TypedArray groupColor = GlobalApplication.INSTANCE.getResources().obtainTypedArray(R.array.group_depth);
            // Depth colour: level 0 has none, levels 1 to 4 use indexes 0 to 3 of group_depth, and
            // any deeper level reuses index 4. For example, level 3 uses index 2 and level 7 uses
            // index 4.
            if (treeNodeInfo.getLevel() > 0) {
                if (treeNodeInfo.getLevel() < 5) {
                    groupViewHolder.setPaddingBackgroundColor(groupColor.getResourceId(treeNodeInfo.getLevel() - 1, -1));
                } else {
                    groupViewHolder.setPaddingBackgroundColor(groupColor.getResourceId(4, -1));
                }
            }
            // Frees the TypedArray, which is obtained again for every row.
            groupColor.recycle();
        } else {
            MemberViewHolder memberViewHolder = new MemberViewHolder(view);

            // Member nodes are the Member rows themselves, so setting isChecked here changes the
            // shared object.
            Member member = (Member) treeNodeInfo.getId();
            long key = member.getKey();

            // Only in select mode is isChecked reset from the map; in the other modes the existing
            // flag is kept.
            if (selectedMemberMap != null && GroupMapHolder.isSelectMode(viewType)) {
                if (selectedMemberMap.get(key) != null) {
                    member.isChecked = true;
                } else {
                    member.isChecked = false;
                }
            }
            setMemberIntoViewHolder(member, memberViewHolder);
        }

        return view;
    }

    /**
     * Row refreshes go to updateSingleRow, which may put a new view in place of the given one.
     */
    @Override
    public void updateView(View view, TreeNodeInfo<GroupMapData> info) {
        updateSingleRow(view, info);
    }

    /**
     * <ul>
     * <li>갱신된 view에 들어갈 새로운 정보를 불러온다.</li>
     * </ul>
     *
     * @param view
     * @param treeNodeInfo
     * @return
     */
    public View updateSingleRow(View view, TreeNodeInfo<GroupMapData> treeNodeInfo) {
        GroupTreeData parentInfo = null;

        /** ViewHolder View 재설정 */
        FrameLayout parent = (FrameLayout)view.getParent();
        // A recycled view may have been inflated for another node type. If the root id for this
        // type is missing, the view is removed from its FrameLayout parent and a matching layout
        // is inflated and added in its place.
        if (treeNodeInfo.getId().isGroup() && treeNodeInfo.getLevel() == 0) {
            if (view.findViewById(R.id.list_item_group_map_root) == null) {
                parent.removeView(view);
                view = View.inflate(getActivity(), R.layout.li_groupmap_root, null);
                parent.addView(view);
            }
        } else if (treeNodeInfo.getId().isGroup()) {
            if (view.findViewById(R.id.list_item_group_map_group_root) == null) {
                parent.removeView(view);
                view = View.inflate(getActivity(), R.layout.li_groupmap_group, null);
                parent.addView(view);
            }
        } else {
            if (view.findViewById(R.id.list_item_group_map_member_root) == null) {
                parent.removeView(view);
                view = View.inflate(getActivity(), R.layout.li_groupmap_member, null);
                parent.addView(view);
            }
        }

        /** 추출된 View에 들어갈 정보 삽입 */
        if (treeNodeInfo.getId().isGroup()) {
            // Same title and depth-colour rules as getNewChildView.
            GroupViewHolder groupViewHolder = new GroupViewHolder(view);
            parentInfo = (GroupTreeData) getManager().getParent(treeNodeInfo.getId());

            if (parentInfo != null && treeNodeInfo.getLevel() > 1) {
                int childMemberCount = GroupMapHolder.getChildCount((GroupTreeData) treeNodeInfo.getId(), shouldInvisibleMemberSet, GroupMapHolder.isSelectMode(viewType));
                groupViewHolder.setTitle(parentInfo.group.getName() + " > " + ((GroupTreeData) treeNodeInfo.getId()).group.name + " (" + childMemberCount + ")");

                if (viewType == GroupMapFragment.TYPE_NORMAL) {
                    groupViewHolder.setDropDownImg(treeNodeInfo.isExpanded());
                }
            } else {
                int childMemberCount = GroupMapHolder.getChildCount((GroupTreeData) treeNodeInfo.getId(), shouldInvisibleMemberSet, GroupMapHolder.isSelectMode(viewType));
                groupViewHolder.setTitle(((GroupTreeData) treeNodeInfo.getId()).group.name + " (" + childMemberCount + ")");
            }

            if (viewType == GroupMapFragment.TYPE_NORMAL) {
                groupViewHolder.setDropDownImg(treeNodeInfo.isExpanded());
            }

            /* 그룹목록에 깊이별 색상삽입 */
            TypedArray groupColor = GlobalApplication.INSTANCE.getResources().obtainTypedArray(R.array.group_depth);
            if (treeNodeInfo.getLevel() > 0) {
                if (treeNodeInfo.getLevel() < 5) {
                    groupViewHolder.setPaddingBackgroundColor(groupColor.getResourceId(treeNodeInfo.getLevel() - 1, -1));
                } else {
                    groupViewHolder.setPaddingBackgroundColor(groupColor.getResourceId(4, -1));
                }
            }
            groupColor.recycle();
        } else {
            MemberViewHolder memberViewHolder = new MemberViewHolder(view);

            Member member = (Member) treeNodeInfo.getId();
            long key = member.getKey();

            // Here isChecked is reset whenever viewType differs from TYPE_NORMAL, which includes
            // the share type as well as the select types.
            if (selectedMemberMap != null && viewType != GroupMapFragment.TYPE_NORMAL) {
                if (selectedMemberMap.get(key) != null) {
                    member.isChecked = true;
                } else {
                    member.isChecked = false;
                }
            }
            Log.v("Debug", "setMemberIntoViewHolder() : member : " + member.getName() + "   |   viewHolder : " + memberViewHolder);
            // The returned view may be the newly inflated one, not the argument.
            setMemberIntoViewHolder(member, memberViewHolder);
        }

        /** 검색실행 */
        handleSearchMode(view, treeNodeInfo);
        return view;
    }

    /**
     * @param member
     * @param viewHolder
     * @return set된 ViewHolder 반환
     */
    private MemberViewHolder setMemberIntoViewHolder(Member member, MemberViewHolder viewHolder) {
        // Reads the member again by its unique id, so name, rank, photo and status reflect the
        // stored row rather than the tree's copy.
        Member newMyMember = DatabaseHelper.getInstance().getMemberDao().queryForId(member.getUniqueId());

        // If no row is found, the text fields are left as they were and only the checkbox is set.
        if (newMyMember != null) {
            viewHolder.setName(newMyMember.name);
            viewHolder.setRank(newMyMember.rankName);
            viewHolder.setStatus(newMyMember.key);
            viewHolder.setProfileImage(newMyMember);
            // Members absent from the presence map, or any member before the first update, show
            // status 0.
            if (presenceHashMap != null && presenceHashMap.containsKey(newMyMember.getKey())) {
                viewHolder.setPresence(presenceHashMap.get(newMyMember.getKey()));
            } else {
                viewHolder.setPresence(0);
            }
        }
        // The checkbox is enabled in select mode or share mode and shows the member's isChecked
        // flag.
        viewHolder.setAddMember(member.isChecked, GroupMapHolder.isSelectMode(viewType) || viewType == GroupMapFragment.TYPE_SHARE);
        return viewHolder;
    }

    @Override
    public long getItemId(int position) {
        // Uses the id of the node's data at that list position as the stable item id.
        return getTreeId(position).getId();
    }

    @Override
    public void handleItemClick(View view, Object id) {
        // Select and share modes both toggle selections. A group click is handled entirely by
        // toggleSelectGroup and returns before the superclass click handling.
        if (GroupMapHolder.isSelectMode(viewType) || viewType == GroupMapFragment.TYPE_SHARE) {
            if (((GroupMapData) id).isGroup()) {
                toggleSelectGroup((GroupTreeData) id);
                return;
            }

            Member member = (Member) id;
            // The member's isChecked flag and the map are kept in step, so the row and the
            // listener see the same selection.
            member.isChecked = !member.isChecked;

            if (member.isChecked) {
                selectedMemberMap.put(member.getKey(), member);
            } else {
                selectedMemberMap.remove(member.getKey());
            }

            // Redraw first so the checkbox shows the change, then pass the whole map to the
            // listener.
            refresh();
            onDataChangeListener.onSelectMember(selectedMemberMap);
        } else {
            if (((GroupMapData) id).isGroup()) {
                GroupTreeData groupData = (GroupTreeData) id;
                // In normal mode, a click on the "my" group or on a group whose parent is the root
                // parent id returns early, so the superclass never gets that click.
                if (groupData.group.id == Group.GROUP_ID_MY || groupData.group.parentId == Group.GROUP_ID_ROOT_PARENT) {return;}
            } else {
                // A member click in normal mode opens a profile dialog and then still reaches the
                // superclass click handling.
                DialogManager.showProfileDialog((BaseActionBarChattingActivity) getActivity(), (Member) id);
            }
        }
        // TreeViewAdapter에 있는 단일 클릭 리스너를 호출
        super.handleItemClick(view, id);
    }

    /**
     * Stores the group's expanded state before the superclass expands or collapses the node, so
     * the state can be restored later.
     */
    @Override
    protected void expandCollapseWithPreviousState(GroupMapData id) {
        if (id.isGroup()) {
            TreeNodeInfo<GroupMapData> nodeInfo = getManager().getNodeInfo(id);
            GroupTreeData groupData = (GroupTreeData) id;
            // The saved flag is the reverse of the current node state, because the superclass call
            // below is about to toggle it.
            if (nodeInfo.isExpanded()) {
                groupData.group.isExpanded = false;
            } else {
                groupData.group.isExpanded = true;
            }

            // Updates only the isExpanded column of the group row that matches its id.
            UpdateBuilder<Group, Long> updateBuilder = DatabaseHelper.getInstance().getGroupDao().updateBuilder();
            try {
                updateBuilder.where().eq("id", groupData.group.id);
                updateBuilder.updateColumnValue("isExpanded", groupData.group.isExpanded);
                updateBuilder.update();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        // Runs even when the database update fails, so the tree still toggles.
        super.expandCollapseWithPreviousState(id);
    }

    @Deprecated
    private void handleSearchMode(View view, final TreeNodeInfo<GroupMapData> treeNodeInfo) {
    }

    /**
     * Registers the single listener that every selection change is reported to.
     */
    public void setOnCountChangeListener(OnSelectMember onSelectMember) { onDataChangeListener = onSelectMember; }

    public OnSelectMember getOnCountChangeListener() { return this.onDataChangeListener; }

    /**
     * 파라미터의 그룹 하위 멤버가 모두 체크되어 있으면 모두 해제하고, 아니면 모두 체크시킨다.
     *
     * @param group
     */
    private void toggleSelectGroup(GroupTreeData group) {
        // A null group is logged and ignored; no refresh or callback happens.
        if (group == null) {
            Log.e("GroupTreeAdapter", "toggleSelectGroup() : nullpointerException");
            return;
        }

        // If every visible member below the group is already selected, the whole subtree is
        // cleared; otherwise it is all selected. An empty subtree counts as all selected, so it
        // goes through the clear path.
        if (isAllChecked(GroupMapHolder.getChildMemberList(group, shouldInvisibleMemberSet, true))) {
            unSelectGroup(group);
        } else {
            selectGroup(group);
        }
        // Redraws and reports once, after the whole subtree has been updated.
        refresh();
        onDataChangeListener.onSelectMember(selectedMemberMap);
    }

    /**
     * 파라미터 리스트가 모두 체크되어있는지 확인한다.
     *
     * @param list
     * @return 리스트가 비어있는 경우도 체크된것으로 판단한다.
     */
    private boolean isAllChecked(List<Member> list) {
        for (Member member : list) {
            // Hidden members count as checked, so a group made only of hidden members is treated
            // as fully selected.
            if (!shouldInvisibleMemberSet.contains(member.getKey()) && !selectedMemberMap.containsKey(member.getKey())) {
                return false;
            }
        }
        return true;
    }

    /**
     * 파라미터의 그룹에 체크
     *
     * @param group
     */
    private void selectGroup(GroupTreeData group) {
        if (group == null) {
            Log.e("GroupTreeAdapter", "selectGroup() : nullpointerException");
            return;
        }

        // Marks the group, selects its own visible members, then walks its child groups
        // depth-first through the list overload.
        group.setSelected(true);
        selectMembers(group.memberList);    // 파라미터로받은 그룹자신의 멤버체크
        selectGroup(group.childGroupList);    // 파라미터로받은 그룹의 하위그룹 체크
    }

    /**
     * 그룹체크 해제
     *
     * @param group
     */
    private void unSelectGroup(GroupTreeData group) {
        if (group == null) {
            Log.e("GroupTreeAdapter", "unSelectGoup");
            return;
        }

        // The mirror of selectGroup: it clears the flag and the selection through the whole
        // subtree.
        group.setSelected(false);
        unSelectMembers(group.memberList);
        unSelectGroup(group.childGroupList);
    }

    /**
     * 멤버들을 선택
     *
     * @param list
     */
    public void selectMembers(List<Member> list) {
        // A null or empty list is logged and skipped, which is normal for groups that hold only
        // subgroups.
        if (list == null || list.size() <= 0) {
            Log.e("GroupTreeAdapter", "selectMembers() : member NOTFOUND");
            return;
        }

        for (Member member : list) {
            // Hidden members are never added, even when their group is selected.
            if (!shouldInvisibleMemberSet.contains(member.getKey())) {
                member.isChecked = true;
                selectedMemberMap.put(member.getKey(), member);
            }
        }
    }

    /**
     * 멤버들 선택 해제
     */
    private void unSelectMembers(List<Member> list) {
        if (list == null || list.size() <= 0) {
            Log.e("GroupTreeAdapter", "unSelectMembers() : member NOTFOUND");
            return;
        }

        for (Member member : list) {
            // Hidden members are left untouched.
            if (!shouldInvisibleMemberSet.contains(member.getKey())) {
                member.isChecked = false;
                selectedMemberMap.remove(member.getKey());
            }
        }
    }

    public void toggleMember(Member member) {
        // Toggles by map membership rather than by the member's flag, then sets the flag to match.
        if (selectedMemberMap.containsKey(member.getKey())) {
            member.isChecked = false;
            selectedMemberMap.remove(member.getKey());
        } else {
            member.isChecked = true;
            selectedMemberMap.put(member.getKey(), member);
        }

        // The listener gets the updated map before the redraw.
        onDataChangeListener.onSelectMember(selectedMemberMap);
        refresh();
    }

    /**
     * 파라미터의 그룹들에 체크.
     *
     * @param childGroupList
     */
    private void selectGroup(List<GroupTreeData> childGroupList) {
        // Null or empty lists end the recursion.
        if (childGroupList == null || childGroupList.size() <= 0) { return; }

        for (GroupTreeData group : childGroupList) {
            group.setSelected(true);
            selectMembers(group.memberList);
            // Recursion depth follows the depth of the group tree.
            selectGroup(group.childGroupList);
        }
    }

    /**
     * 그룹들 선택 해제
     */
    private void unSelectGroup(List<GroupTreeData> childGroupList) {
        if (childGroupList == null || childGroupList.size() <= 0) { return; }

        for (GroupTreeData group : childGroupList) {
            group.setSelected(false);
            unSelectMembers(group.memberList);
            unSelectGroup(group.childGroupList);
        }
    }

    /**
     * Replaces all earlier presence data, so any member missing from the new list falls back to
     * status 0.
     */
    public void updatePresenceList(List<Presence> presences) {
        if (presenceHashMap == null) {
            presenceHashMap = new HashMap<Long, Integer>();
        } else {
            presenceHashMap.clear();
        }

        for (Presence presence : presences) {
            presenceHashMap.put(presence.getKey(), presence.getS());

            // The signed-in user's own status is also stored through LocalDataManager.
            if (presence.getKey() == GlobalSharedPreference.getUserKey(getActivity())) {
                LocalDataManager.setPresence(presence.getKey(), presence.getS());
            }
        }

        refresh();
    }

    public void updatePresence(Presence presence) {
        // Unlike updatePresenceList, this merges a single entry and keeps the others.
        if (presenceHashMap == null) {
            presenceHashMap = new HashMap<Long, Integer>();
        }

        presenceHashMap.put(presence.getKey(), presence.getS());

        if (presence.getKey() == GlobalSharedPreference.getUserKey(getActivity())) {
            LocalDataManager.setPresence(presence.getKey(), presence.getS());
        }

        // Redraws every row so the new status shows.
        refresh();
    }

    private void resetCheckState() {
    }
}

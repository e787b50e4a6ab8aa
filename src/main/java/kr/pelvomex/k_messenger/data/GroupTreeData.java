/*
 * One node of the group tree, holding the group row, that group's members and the child nodes. It
 * carries a UI selection flag that starts out false. As a GroupMapData it takes its id from the
 * group and always reports itself as a group.
 */
package kr.pelvomex.k_messenger.data;

import java.util.List;

import kr.pelvomex.k_messenger.db.model.Group;
import kr.pelvomex.k_messenger.db.model.Member;

public class GroupTreeData implements GroupMapData {
    public Group group;
    public List<Member> memberList;
    public List<GroupTreeData> childGroupList;

    private boolean isSelected = false;

    public GroupTreeData(Group group, List<Member> memberList, List<GroupTreeData> childGroupList) {
        this.group = group;
        this.memberList = memberList;
        this.childGroupList = childGroupList;
    }

    @Override
    public String toString() {
        return "GroupTreeData{" +
                "group=" + group +
                ", memberList=" + memberList +
                ", childGroupList=" + childGroupList +
                '}';
    }

    @Override
    public long getId() {
        // Requires group to be non-null.
        return group.id;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    @Override
    public boolean isGroup() {
        return true;
    }
}

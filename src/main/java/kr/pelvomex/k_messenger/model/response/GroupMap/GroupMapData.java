package kr.pelvomex.k_messenger.model.response.GroupMap;

import java.util.List;

/**
 * The organization as the group server sends it ("org" of /groupmap): the enterprise with its
 * version, the groups, members, ranks and roles, and the relations placing members in groups.
 */
public class GroupMapData {
    private Enterprise enterprise;
    private List<Group> group;
    private List<Member> member;
    private List<Rank> rank;
    private List<Role> role;
    private List<Relation> relation;

    public Enterprise getEnterprise() {
        return enterprise;
    }

    public List<Group> getGroup() {
        return group;
    }

    public List<Member> getMember() {
        return member;
    }

    public List<Rank> getRank() {
        return rank;
    }

    public List<Role> getRole() {
        return role;
    }

    public List<Relation> getRelation() {
        return relation;
    }

    public static class Enterprise {
        private int org_ver;
        private String name;

        public int getOrg_ver() {
            return org_ver;
        }

        public String getName() {
            return name;
        }
    }
}

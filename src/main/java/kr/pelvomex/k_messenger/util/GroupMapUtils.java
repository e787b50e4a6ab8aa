package kr.pelvomex.k_messenger.util;

import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import kr.pelvomex.k_messenger.model.response.GroupMap.Group;
import kr.pelvomex.k_messenger.model.response.GroupMap.GroupNickName;
import kr.pelvomex.k_messenger.model.response.GroupMap.Member;
import kr.pelvomex.k_messenger.model.response.GroupMap.Rank;
import kr.pelvomex.k_messenger.model.response.GroupMap.Relation;
import kr.pelvomex.k_messenger.model.response.GroupMap.Role;

/**
 * Turns the group map the group server sends into the ORMLite rows of the organization tree.
 */
public class GroupMapUtils {

    /** Rank by rank id. */
    public static HashMap<Long, Rank> createRankMap(List<Rank> ranks) {
        HashMap<Long, Rank> rankMap = new HashMap<>();
        if (ranks != null) {
            for (Rank rank : ranks) {
                rankMap.put(rank.getId(), rank);
            }
        }
        return rankMap;
    }

    /** Role by role id. */
    public static HashMap<Long, Role> createRoleMap(List<Role> roles) {
        HashMap<Long, Role> roleMap = new HashMap<>();
        if (roles != null) {
            for (Role role : roles) {
                roleMap.put(role.getId(), role);
            }
        }
        return roleMap;
    }

    /** One Group row per group, all in one transaction. */
    public static void storeGroupMap(final RuntimeExceptionDao<kr.pelvomex.k_messenger.db.model.Group, Long> groupDao,
                                     final List<Group> groups) {
        if (groups == null) {
            return;
        }
        groupDao.callBatchTasks(new Callable<Void>() {
            @Override
            public Void call() {
                for (Group group : groups) {
                    groupDao.createOrUpdate(new kr.pelvomex.k_messenger.db.model.Group(group));
                }
                return null;
            }
        });
    }

    /**
     * One Member row per relation (a member in two groups has two rows): the member's data, the
     * names of its rank and role in that group, the group, its position there and whether that
     * group is its default one. Relations of members that the map does not hold are left out.
     * The rows keep the enterprise id each member carries; enterId is the enterprise of the map.
     */
    public static void storeMemberData(int enterId,
                                       final RuntimeExceptionDao<kr.pelvomex.k_messenger.db.model.Member, Long> memberDao,
                                       List<Member> members, final HashMap<Long, Rank> rankMap,
                                       final HashMap<Long, Role> roleMap, final List<Relation> relations) {
        if (members == null || relations == null) {
            return;
        }
        final HashMap<Long, Member> memberMap = new HashMap<>();
        for (Member member : members) {
            memberMap.put(member.getmKey(), member);
        }
        memberDao.callBatchTasks(new Callable<Void>() {
            @Override
            public Void call() {
                for (Relation relation : relations) {
                    Member member = memberMap.get(relation.getmKey());
                    if (member == null) {
                        continue;
                    }
                    Rank rank = rankMap == null ? null : rankMap.get(relation.getRank());
                    Role role = roleMap == null ? null : roleMap.get(relation.getRole());
                    memberDao.create(new kr.pelvomex.k_messenger.db.model.Member(member,
                            rank == null ? null : rank.getName(), role == null ? null : role.getName(),
                            relation.getG_id(), relation.getPos(), relation.getIsDefault()));
                }
                return null;
            }
        });
    }

    /** Nickname (status message) by member key. */
    public static HashMap<Long, String> createNickNameMap(List<GroupNickName> nickNames) {
        HashMap<Long, String> nickNameMap = new HashMap<>();
        for (GroupNickName nickName : nickNames) {
            nickNameMap.put(nickName.getKey(), nickName.getNickName());
        }
        return nickNameMap;
    }
}

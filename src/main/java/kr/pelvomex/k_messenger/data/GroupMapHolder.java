/*
 * Builds and queries an in-memory tree of organization groups, each node holding its members and
 * child nodes, loaded from the local ORMLite database. The root-level tree is cached in a static
 * field. The first call to getGroupDataParallel builds it in parallel: one task per group, and
 * each task submits tasks for its own children to the same pool and waits for them. Lookup helpers
 * walk either a given tree or the cached one to find members by key, find a group by id, build the
 * name path of a group, and count or collect members with optional exclusion. getMember keeps its
 * results in a second static list that is shared between calls.
 */
package kr.pelvomex.k_messenger.data;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import kr.pelvomex.k_messenger.application.GlobalApplication;
import kr.pelvomex.k_messenger.db.helper.DatabaseHelper;
import kr.pelvomex.k_messenger.db.model.Group;
import kr.pelvomex.k_messenger.db.model.Member;
import kr.pelvomex.k_messenger.fragment.GroupMapFragment;

public class GroupMapHolder {

    private static final String TAG = "GroupMapHolder";

    /**
     * Cached root-level trees. When this is null or empty, getGroupDataParallel rebuilds it.
     */
    private static List<GroupTreeData> groupTreeData;
    /**
     * Result accumulator for getMember. It is reset only when getMember is called with
     * isFirstIndex true; recursive calls append to it.
     */
    private static List<Member> memberList;

    /**
     * 그룹계층 생성 (병렬)
     *
     * @return 생성된 그룹
     */
    public static List<GroupTreeData> getGroupDataParallel(Context context) {
        // If building fails, the cache is never assigned, so a fresh empty list is returned and
        // the next call tries again.
        if (groupTreeData == null || groupTreeData.isEmpty()) {
            try {
                createGroupTreeDataList(context);
            } catch (ExecutionException | InterruptedException e) {
                e.printStackTrace();

                return new ArrayList<>();
            }
        }
        return groupTreeData;
    }

    public static boolean isNull() {
        return groupTreeData == null;
    }

    public static void createGroupTreeDataList(Context context) throws ExecutionException, InterruptedException {
        // A cached pool adds threads on demand. Each task blocks in future.get() on children
        // queued to the same pool, so a bounded pool could end up with every thread waiting and no
        // thread left to run the children.
        ExecutorService executorService = Executors.newCachedThreadPool();

        // Roots are the groups whose parentId equals Group.GROUP_ID_ROOT_PARENT. This call returns
        // only once the whole tree is built, because every level waits on its children.
        groupTreeData = getGroupTreeData(DatabaseHelper.getInstance().getGroupDao().queryForEq("parentId", Group.GROUP_ID_ROOT_PARENT), executorService);
        // All futures have already completed at this point, so shutting down the pool does not cut
        // off any work.
        executorService.shutdownNow();
    }

    /**
     * One task per group. It loads the group's child groups and its members, each ordered by
     * position, then builds the child subtrees with the shared pool.
     */
    static class GroupTreeGenerator implements Callable<GroupTreeData> {
        private Group group;
        private ExecutorService executorService;

        GroupTreeGenerator(Group group, ExecutorService executorService) {
            this.group = group;
            this.executorService = executorService;
        }

        @Override
        public GroupTreeData call() throws Exception {
            List<Group> childGroupList = DatabaseHelper.getInstance().getGroupDao().queryBuilder().orderBy("position", true).where().eq("parentId", group.id).query();
            List<Member> members = DatabaseHelper.getInstance().getMemberDao().queryBuilder().orderBy("position", true).where().eq("groupId", group.id).query();

            // Blocks until every child subtree is complete, so the node returned here is already
            // fully populated.
            List<GroupTreeData> childGroup = getGroupTreeData(childGroupList, executorService);
            return new GroupTreeData(group, members, childGroup);
        }
    }

    /**
     * All siblings are submitted before any is awaited, so they build at the same time while the
     * result keeps the input order. A failure inside a task comes out of get() as an
     * ExecutionException.
     */
    private static List<GroupTreeData> getGroupTreeData(List<Group> groups, ExecutorService executorService) throws InterruptedException, ExecutionException {
        List<GroupTreeData> result = new ArrayList<>();
        List<Future<GroupTreeData>> futures = new ArrayList<>(); // 작업에 대한 Future
        for (Group group : groups) {
            futures.add(executorService.submit(new GroupTreeGenerator(group, executorService)));
        }
        for (Future<GroupTreeData> future : futures) {
            result.add(future.get());
        }

        return result;
    }

    /**
     * @param list         검색할 그룹계층
     * @param isFirstIndex (중요!) 결과 목록을 새로 만들지 여부. 첫 호출은 true여야 한다.
     */
    public static List<Member> getMember(List<GroupTreeData> list, long targetKey, boolean isFirstIndex) {
        // The search is depth-first, and child groups are searched before the group's own members.
        // A match ends the scan of the current list only; enclosing levels keep scanning. So if
        // the same key sits in two branches, both members are added.
        if (isFirstIndex) {
            memberList = new ArrayList<>();
        }

        for (GroupTreeData group : list) {
            if (group.childGroupList.size() > 0) {
                getMember(group.childGroupList, targetKey, false);
            }

            if (group.memberList.size() > 0) {
                for (Member member : group.memberList) {
                    if (member.getKey() == targetKey) {
                        memberList.add(member);
                        return memberList;
                    }
                }
            }
        }

        return memberList;
    }

    public static GroupTreeData getParentGroup(List<GroupTreeData> groupTreeDataList, long targetGroupId) {
        // A negative id returns null without searching.
        if (targetGroupId < 0) {
            return null;
        }

        // A null list means searching the cached whole tree, building it first if needed.
        List<GroupTreeData> target = groupTreeDataList == null ? GroupMapHolder.getGroupDataParallel(GlobalApplication.INSTANCE) : groupTreeDataList;
        // Pre-order search: a node is checked before its descendants, and the first match wins.
        for (GroupTreeData groupTreeData : target) {
            if (groupTreeData.group.id == targetGroupId) {
                return groupTreeData;
            } else {
                if (groupTreeData.childGroupList.size() > 0) {
                    GroupTreeData group = getParentGroup(groupTreeData.childGroupList, targetGroupId);
                    if (group != null) {
                        return group;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Returns names from root to this group. For example, group C at depth 2, whose parent is B,
     * whose parent is A, collects [C, B, A], which is reversed to [A, B, C]. Each ancestor is
     * found by id in the cached tree, and the loop runs depth times.
     */
    public static List<String> getGroupFullName(GroupTreeData groupTreeData) {
        StringBuilder sb = new StringBuilder();

        if (groupTreeData != null) {
            if (groupTreeData.group != null) {
                List<String> groups = new ArrayList<>();
                groups.add(groupTreeData.group.getName());

                long parentId = groupTreeData.group.parentId;
                for (int i = 0; i < groupTreeData.group.depth; i++) {
                    GroupTreeData targetTreeData = getParentGroup(null, parentId);
                    groups.add(targetTreeData.group.getName());

                    parentId = targetTreeData.group.parentId;
                }

                Collections.reverse(groups);

                return groups;
            }
        }

        // A null node or a node without a group logs an error and returns null rather than an
        // empty list.
        Log.e(TAG, "getParentGroupFullName() : nullpointerException, GroupTreeData is null");
        return null;
    }

    /**
     * 그룹과 하위 그룹의 회원 수
     *
     * @param groupTreeData 그룹
     * @param list          목록
     * @param excludeWriter 목록에 있는 회원 제외 여부
     * @return 회원 수
     */
    public static int getChildCount(GroupTreeData groupTreeData, HashSet<Long> list, boolean excludeWriter) {
        // Counts distinct member ids in the group and all its descendants using a HashSet, so a
        // member placed in two subgroups counts once. When excludeWriter is true, ids found in
        // list are skipped. Because of short-circuit evaluation, list is only read when
        // excludeWriter is true.
        int resultCount = 0;
        if (groupTreeData == null) {
            return resultCount;
        }

        HashSet<Long> treeList = new HashSet<>();

        // A null member list returns 0 without visiting child groups.
        if (groupTreeData.memberList == null) {
            return resultCount;
        }

        for (Member member : groupTreeData.memberList) {
            long key = member.getId();

            if (excludeWriter && list.contains(key)) continue;
            treeList.add(key);
        }

        getChildCount(groupTreeData.childGroupList, treeList, list, excludeWriter);

        return treeList.size();
    }

    /**
     * Recursive helper that adds each descendant's member ids to the shared treeList.
     */
    private static void getChildCount(List<GroupTreeData> childGroupList, HashSet<Long> treeList, HashSet<Long> list, boolean excludeWriter) {
        if (childGroupList == null || childGroupList.size() <= 0) {
            return;
        }

        for (GroupTreeData data : childGroupList) {
            for (Member member : data.memberList) {
                long key = member.getId();

                if (excludeWriter && list.contains(key)) continue;
                treeList.add(key);
            }

            if (data.memberList != null) {
                if (data.memberList.size() > 0) {
                    data.memberList.size();
                }
            }

            if (data.childGroupList != null) {
                getChildCount(data.childGroupList, treeList, list, excludeWriter);
            }
        }
    }

    /**
     * Unlike getChildCount, this returns Member objects without removing duplicates: the group's
     * own members first, then each child subtree in order. It requires both lists of every node to
     * be non-null.
     */
    public static ArrayList<Member> getChildMemberList(GroupTreeData groupTreeData, HashSet<Long> list, boolean excludeWriter) {
        ArrayList<Member> memberList = new ArrayList<>();

        if (groupTreeData.memberList.size() > 0) {
            for (Member member : groupTreeData.memberList) {
                if (excludeWriter && list.contains(member.getId())) continue;
                memberList.add(member);
            }
        }

        if (groupTreeData.childGroupList.size() > 0) {
            for (GroupTreeData childGroupTreeData : groupTreeData.childGroupList) {
                memberList.addAll(getChildMemberList(childGroupTreeData, list, excludeWriter));
            }
        }

        return memberList;
    }

    /**
     * 멤버 선택 모드 여부
     */
    public static boolean isSelectMode(int mode) {
        // True only for the three selection modes of GroupMapFragment.
        return mode == GroupMapFragment.TYPE_SELECT_FOR_CHAT || mode == GroupMapFragment.TYPE_SELECT_FOR_MSG || mode == GroupMapFragment.TYPE_SELECT_FOR_CHAT_AND_MSG;
    }
}

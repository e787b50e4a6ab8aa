/*
 * Parses a small group map into GroupMapData with Gson, stores its groups and members through
 * GroupMapUtils, and reads the rows back from the database. Members become one row per relation
 * whose member key is in the member list. Each row takes the relation's group, position and
 * default flag, and the rank and role names looked up by id in maps built from the rank and role
 * lists. The database helper is destroyed after each test.
 */
package kr.pelvomex.k_messenger.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.gson.Gson;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import kr.pelvomex.k_messenger.Host;
import kr.pelvomex.k_messenger.db.helper.DatabaseHelper;
import kr.pelvomex.k_messenger.db.model.Member;
import kr.pelvomex.k_messenger.model.response.GroupMap.GroupMapData;

@RunWith(RobolectricTestRunner.class)
public class GroupMapUtilsTest {

    @After
    public void closeDatabase() {
        Host.resetStatics();
        DatabaseHelper.destroy();
    }

    /** The group map as the group server sends it, stored the way GroupMapDService does. */
    @Test
    public void eachRelationBecomesAMemberRowWithItsRankAndRoleNames() throws Exception {
        GroupMapData map = new Gson().fromJson("{\"enterprise\":{\"org_ver\":1,\"name\":\"P\"},"
                + "\"group\":[{\"id\":1,\"id_p\":0,\"name\":\"P\",\"dep\":0,\"pos\":0},{\"id\":2,\"id_p\":1,\"name\":\"Dev\",\"dep\":1,\"pos\":0}],"
                + "\"member\":[{\"enterId\":1,\"mKey\":101,\"id\":\"alice\",\"name\":\"Alice\",\"gen\":false}],"
                + "\"rank\":[{\"id\":3,\"name\":\"Engineer\",\"pos\":2}],"
                + "\"role\":[{\"id\":2,\"name\":\"Team lead\"}],"
                + "\"relation\":[{\"mKey\":101,\"g_id\":2,\"rank\":3,\"role\":2,\"pos\":4,\"isDefault\":1},"
                + "{\"mKey\":101,\"g_id\":1,\"rank\":3,\"role\":9,\"pos\":0,\"isDefault\":0},"
                + "{\"mKey\":999,\"g_id\":1,\"rank\":3,\"role\":2,\"pos\":1,\"isDefault\":1}]}", GroupMapData.class);

        DatabaseHelper db = DatabaseHelper.getInstance();
        GroupMapUtils.storeGroupMap(db.getGroupDao(), map.getGroup());
        // Enterprise id 1 goes in with the member DAO, the member list, the rank and role maps and
        // every relation.
        GroupMapUtils.storeMemberData(1, db.getMemberDao(), map.getMember(),
                GroupMapUtils.createRankMap(map.getRank()), GroupMapUtils.createRoleMap(map.getRole()), map.getRelation());

        assertEquals(2, db.getGroupDao().countOf());
        // Ordered by group id descending, the Dev row (group 2) comes first and the top group's
        // row second. The relation for key 999 has no member entry and yields no row.
        List<Member> rows = db.getMemberDao().queryBuilder().orderBy(Member.FIELD_GROUP_ID, false).query();
        assertEquals("one row per relation of a known member", 2, rows.size());

        Member inDev = rows.get(0);
        assertEquals(101, inDev.getKey());
        assertEquals("Alice", inDev.getName());
        assertEquals(2, inDev.getGroupId());
        assertEquals(4, inDev.getPosition());
        assertEquals(1, inDev.getIsDefault());
        // The first relation's rank 3 and role 2 resolve to the names in the map's rank and role
        // lists.
        assertEquals("Engineer", inDev.getRankName());
        assertEquals("Team lead", inDev.getRoleName());

        Member inTop = rows.get(1);
        assertEquals(1, inTop.getGroupId());
        assertEquals(0, inTop.getIsDefault());
        // The second relation's role 9 is not in the role list, so its role name stays null while
        // its rank still resolves.
        assertNull("a role the map does not hold", inTop.getRoleName());
    }
}

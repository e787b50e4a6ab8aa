/*
 * Persists one node of a group tree in an ORMLite table, with its id, its parent's id, a depth, a
 * position among siblings and a stored expanded flag. Rows can be built from the server's
 * GroupMap.Group response. Equality and hashing depend on id alone.
 */
package kr.pelvomex.k_messenger.db.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class Group {

    @DatabaseField(id = true)
    public long id;
    @DatabaseField(columnName = FIELD_PARENT_GROUP_ID)
    public long parentId;
    @DatabaseField
    public String name;
    @DatabaseField
    public int depth;
    @DatabaseField(columnName = FIELD_POSITION)
    public int position;
    /**
     * With defaultValue "false", rows inserted without an explicit value for this column start
     * collapsed.
     */
    @DatabaseField(columnName = FIELD_IS_EXPANDED, defaultValue = "false")
    public boolean isExpanded;

    public Group() {

    }

    /**
     * parentId arrives as an int and is widened to the long field.
     */
    public Group(long id, int parentId, String name, int depth, int position) {
        this.id = id;
        this.parentId = parentId;
        this.name = name;
        this.depth = depth;
        this.position = position;
    }

    /**
     * Copies id, parent id, name, depth and position from the response; isExpanded stays false.
     */
    public Group(kr.pelvomex.k_messenger.model.response.GroupMap.Group group) {
        this.id = group.getId();
        this.parentId = group.getId_p();
        this.name = group.getName();
        this.depth = group.getDep();
        this.position = group.getPos();
    }

    public String getName() {
        return name;
    }

    public int getPosition() {
        return position;
    }

    @Override
    public String toString() {
        return "Group{" +
                "id=" + id +
                ", parentId=" + parentId +
                ", name='" + name + '\'' +
                ", depth=" + depth +
                ", position=" + position +
                ", isExpanded=" + isExpanded +
                '}';
    }

    /**
     * Two groups are equal when they share the class and the id, whatever their names or
     * positions; hashCode folds the same id so equal groups hash alike.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        Group group = (Group) o;

        return id == group.id;

    }

    @Override
    public int hashCode() {
        // XORs the high 32 bits into the low ones, the same result Long.hashCode gives; for
        // example, id 1 hashes to 1.
        return (int) (id ^ (id >>> 32));
    }

    public static final String FIELD_PARENT_GROUP_ID = "parentId";
    public static final String FIELD_POSITION = "position";
    public static final String FIELD_IS_EXPANDED = "isExpanded";
    public static final String FIELD_GROUP_VERSION = "g_version";

    //그룹 최상위
    public static final int GROUP_ID_ROOT = 1;
    //그룹 최상위의 부모
    public static final int GROUP_ID_ROOT_PARENT = -1;
    //내회사 상수
    public static final int GROUP_ID_MY = -100;
    public static final int GROUP_ID_FAVORITE = -200;

}

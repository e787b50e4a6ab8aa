/*
 * Contract for entries on the group map, giving each a numeric id and a flag telling groups apart
 * from other entries.
 */
package kr.pelvomex.k_messenger.data;

public interface GroupMapData {
    long getId();
    boolean isGroup();
}

/*
 * Wraps one GroupMapData reference that is set at construction and handed to readers through the
 * getter.
 */
package kr.pelvomex.k_messenger.event.GroupMap;

import kr.pelvomex.k_messenger.model.response.GroupMap.GroupMapData;

/**
 * 조직도 받았을때  Event 전달
 */
public class GroupMapEvent {
  private GroupMapData groupMapData;

  public GroupMapEvent(GroupMapData groupMapData) {
    this.groupMapData = groupMapData;
  }

  public GroupMapData getGroupMapData() {
    return groupMapData;
  }
}

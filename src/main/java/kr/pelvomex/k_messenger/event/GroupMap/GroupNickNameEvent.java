/*
 * Holds a List of GroupNickName by reference, so the getter returns the same list instance and any
 * reader's changes are seen by all others.
 */
package kr.pelvomex.k_messenger.event.GroupMap;

import java.util.List;

import kr.pelvomex.k_messenger.model.response.GroupMap.GroupNickName;

/**
 * 그룹 닉네임 받았을때  Event전달
 */
public class GroupNickNameEvent {
  private List<GroupNickName> groupNickNameList;
  public GroupNickNameEvent(List<GroupNickName> groupNickNameList) {
    this.groupNickNameList = groupNickNameList;
  }

  public List<GroupNickName> getGroupNickName() {
    return groupNickNameList;
  }
}

/*
 * Pairs a UserInfo with an int request type, both fixed at construction and read back through
 * getters.
 */
package kr.pelvomex.k_messenger.event.GroupMap;

import kr.pelvomex.k_messenger.data.UserInfo;

/**
 * 조직도 서버 인증이 성공했을때 Event 전달
 */

public class GroupMapAuthSuccessEvent {

  private UserInfo userInfo;
  private int requestType;
  public GroupMapAuthSuccessEvent(UserInfo userInfo, int requestType) {
    this.userInfo = userInfo;
    this.requestType = requestType;
  }

  public UserInfo getUserInfo() {
    return userInfo;
  }

  public int getRequestType() {
    return requestType;
  }

  /**
   * Falls through to Object's toString, so the text is the class name plus a hash code, not the
   * user info or the request type.
   */
  @Override
  public String toString() {
    return super.toString();

  }
}

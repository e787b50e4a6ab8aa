/*
 * Carries one message string that is set at construction and returned by getMsg.
 */
package kr.pelvomex.k_messenger.event.GroupMap;

public class RequestRefreshGroupMapEvent {
  private String msg;

  public RequestRefreshGroupMapEvent(String msg) {
    this.msg = msg;
  }

  public String getMsg() {
    return msg;
  }
}

/*
 * Holds a server address and a message session id, both set once in the constructor and read back
 * through getters.
 */
package kr.pelvomex.k_messenger.event.File;

public class FileMsgUploadEndEvent {
  private String serverAddress;
  private int msgSessionId;
  public FileMsgUploadEndEvent(String serverAddress, int msgSessionId) {
    this.serverAddress = serverAddress;
    this.msgSessionId = msgSessionId;
  }

  public int getMsgSessionId() {
    return msgSessionId;
  }

  public String getServerAddress() {
    return serverAddress;
  }
}

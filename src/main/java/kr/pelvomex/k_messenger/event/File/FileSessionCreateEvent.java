/*
 * Wraps a single int file session id that is set at construction and read back through a getter.
 */
package kr.pelvomex.k_messenger.event.File;

public class FileSessionCreateEvent {
  int fileSessionId;
  public FileSessionCreateEvent(int fileSessionId) {
    this.fileSessionId = fileSessionId;
  }

  public int getFileSessionId() {
    return fileSessionId;
  }
}

/*
 * Carries one success flag, fixed at construction and exposed read-only.
 */
package kr.pelvomex.k_messenger.event.File;

public class FileAuthEvent {
  private boolean isSuccess;

  public FileAuthEvent(boolean isSuccess) {
    this.isSuccess = isSuccess;
  }

  public boolean isSuccess() {
    return isSuccess;
  }
}

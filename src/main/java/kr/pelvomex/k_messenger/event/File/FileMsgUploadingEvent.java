/*
 * Carries one int percentage, stored exactly as given with no range check.
 */
package kr.pelvomex.k_messenger.event.File;

public class FileMsgUploadingEvent {
  private int percentage;

  public FileMsgUploadingEvent(int percentage) {
    this.percentage = percentage;
  }

  public int getPercentage() {
    return percentage;
  }
}

/*
 * Contract for chat message rows: each holder owns one view and redraws it from the cursor's
 * current row.
 */
package kr.pelvomex.k_messenger.ui.widget.viewholders;

import android.database.Cursor;
import android.view.View;

public interface IMsgHolder {
  public static final int VIEW_STATE_SENDING = 1000;
  public static final int VIEW_STATE_SENT = 2000;
  public static final int VIEW_STATE_FAIL = 3000;

  public View getView();

  public void invalidateView(Cursor cursor);
}

/*
 * Builds one chat row that shows bookmark text. The constructor inflates the layout from the
 * application context once, and each invalidateView call copies the cursor's current "msg" value
 * into that row's text view.
 */
package kr.pelvomex.k_messenger.ui.widget.viewholders;

import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import kr.pelvomex.k_messenger.R;
import kr.pelvomex.k_messenger.application.GlobalApplication;

public class BookMarkHolder implements IMsgHolder {
    private View v;

    private TextView tvMsg;

    public BookMarkHolder() {
        this.v = LayoutInflater.from(GlobalApplication.INSTANCE).inflate(R.layout.li_chat_bookmark, null);
        this.tvMsg = (TextView) v.findViewById(R.id.tv_bookmark);

    }


    @Override
    public View getView() {
        return this.v;
    }

    @Override
    public void invalidateView(Cursor cursor) {
        // getColumnIndexOrThrow throws IllegalArgumentException when the cursor has no "msg"
        // column, so every cursor bound here must carry it.
        String msg = cursor.getString(cursor.getColumnIndexOrThrow("msg"));
        this.setMsg(msg);
    }

    public void setMsg(String msg) {
        this.tvMsg.setText(msg);
    }
}

/*
 * Holds one date-separator row that is inflated from the caller's context, and the caller supplies
 * the shown date text through setMsg.
 */
package kr.pelvomex.k_messenger.ui.widget.viewholders;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import kr.pelvomex.k_messenger.R;

public class DateMsgHolder implements IMsgHolder {
    private View v;

    private TextView tvMsg;

    public DateMsgHolder(Context context) {
        // Inflating with a null parent means the root's layout_ attributes take no effect until
        // the view is attached elsewhere.
        this.v = LayoutInflater.from(context).inflate(R.layout.layout_date_separator, null);
        this.tvMsg = (TextView) v.findViewById(R.id.tv_date);
    }

    @Override
    public View getView() {
        return this.v;
    }

    @Override
    public void invalidateView(Cursor cursor) {
        this.initView();
    }

    private void initView() {

    }

    /**
     * Replaces the separator text in place.
     */
    public void setMsg(String msg) {
        this.tvMsg.setText(msg);
    }
}

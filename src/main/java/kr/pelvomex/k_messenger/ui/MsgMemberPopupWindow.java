/*
 * Shows a drop-down popup that lists chat members under an anchor view. A Builder collects the
 * member keys, the anchor and a width in dp. Its show() inflates the layout, fills the text
 * through ChatUtils, sizes the window and anchors it. It returns the popup so the caller can
 * dismiss it later. setData and setParent have to be called before show().
 */
package kr.pelvomex.k_messenger.ui;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.List;

import kr.pelvomex.k_messenger.R;
import kr.pelvomex.k_messenger.util.ChatUtils;

public class MsgMemberPopupWindow extends PopupWindow {

    public MsgMemberPopupWindow(Context context) {
        super(context);
    }

    public static class Builder {
        private final Context mContext;
        private final MsgMemberPopupWindow mPopupWindow;
        private List<Long> mMemberKeyList;
        private View mParent;
        /**
         * 기본 width (dp)
         * */
        private int mWidth = 280;

        public Builder(Context context) {
            mContext = context;
            mPopupWindow = new MsgMemberPopupWindow(context);
        }

        public Builder setData(List<Long> data) {
            mMemberKeyList = data;
            return this;
        }

        public Builder setParent(View parent) {
            mParent = parent;
            return this;
        }

        public Builder setWidth(int width) {
            mWidth = width;
            return this;
        }

        public MsgMemberPopupWindow show() {
            View view = ((LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.popup_member_list, null, false);

            TextView textView = (TextView)view.findViewById(R.id.popup_tv_member_list);
            // The keys are first turned into a member string, and that string is then turned into
            // styled text for display.
            textView.setText(ChatUtils.getStyledMemberList(ChatUtils.getMembersString(mMemberKeyList)));

            mPopupWindow.setContentView(view);
            // A focusable popup takes key input, so the back key reaches it.
            mPopupWindow.setFocusable(true);
            mPopupWindow.setWindowLayoutMode(0, LinearLayout.LayoutParams.WRAP_CONTENT);
            mPopupWindow.setWidth((int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mWidth, mContext.getResources().getDisplayMetrics())));
            // The height is a fixed 320 dp, converted to pixels the same way as the width.
            mPopupWindow.setHeight((int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 320, mContext.getResources().getDisplayMetrics())));

            mPopupWindow.showAsDropDown(mParent);

            return mPopupWindow;
        }
    }
}

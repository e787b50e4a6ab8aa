/*
 * Wraps a caller-supplied category header view. The constructor looks up its padding strip, title
 * and drop-down icon once, so later setters reuse those references instead of searching the view
 * tree on every bind.
 */
package kr.pelvomex.k_messenger.ui.widget.viewholders;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import kr.pelvomex.k_messenger.R;

public class GroupViewHolder {

    private View view;

    private TextView vPadding;
    private TextView tvTitle;
    private ImageView ivDropDown;


    public GroupViewHolder(View convertView) {
        this.view = convertView;
        this.vPadding = ButterKnife.findById(view, R.id.v_category_padding);
        this.tvTitle = ButterKnife.findById(view, R.id.tv_category_title);
        this.ivDropDown = ButterKnife.findById(view, R.id.iv_dropdown);
    }

    /**
     * colorId goes to setBackgroundResource, so it must be a resource id, such as a color or
     * drawable, and not a raw ARGB value.
     */
    public void setPaddingBackgroundColor(int colorId) {
        this.vPadding.setBackgroundResource(colorId);
    }

    public void setTitle(String title) {
        this.tvTitle.setText(title);
    }

    /**
     * colorId is resolved through Resources.getColor, so passing a raw ARGB int instead of an id
     * throws Resources.NotFoundException.
     */
    public void setTextColor(int colorId) {
        this.tvTitle.setTextColor(this.tvTitle.getResources().getColor(colorId));
    }

    public View getView() {
        return view;
    }

    /**
     * The icon is optional; in a layout without iv_dropdown the lookup gives null and the call
     * changes nothing. isClose true shows the close drawable, false the open one.
     */
    public void setDropDownImg(boolean isClose) {
        if (this.ivDropDown != null) {
            if(isClose) {
                this.ivDropDown.setImageResource(R.drawable.btn_dropdown_close);
            } else {
                this.ivDropDown.setImageResource(R.drawable.btn_dropdown_open);
            }

        }

    }
}

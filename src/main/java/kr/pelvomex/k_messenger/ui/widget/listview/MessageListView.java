/*
 * Inflates a message list layout into itself, then finds the list and its empty view by id. It
 * links the two so the empty view shows while the adapter has no items. The adapter and click
 * listeners are passed through to the inner list, and getListView gives direct access to it.
 */
package kr.pelvomex.k_messenger.ui.widget.listview;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import kr.pelvomex.k_messenger.R;

public class MessageListView extends FrameLayout {

    ListView mListView;
    View mEmptyView;

    public MessageListView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater.from(context).inflate(R.layout.layout_message_list_view, this);

        // The lookups must follow inflation, because both views come from the inflated layout.
        mListView = (ListView) findViewById(R.id.lv_messages);
        mEmptyView = findViewById(R.id.empty_view_message_listview);

        init();
    }

    private void init() {
        initEmptyView();
    }

    private void initEmptyView() {
        // From now on the ListView switches between itself and this view, depending on whether the
        // adapter is empty.
        mListView.setEmptyView(mEmptyView);
    }

    public void setAdapter(ListAdapter adapter) {
        mListView.setAdapter(adapter);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        mListView.setOnItemClickListener(listener);
    }

    public void setOnItemLongClickListener(AdapterView.OnItemLongClickListener listener) {
        mListView.setOnItemLongClickListener(listener);
    }

    public ListView getListView() {
        return mListView;
    }
}

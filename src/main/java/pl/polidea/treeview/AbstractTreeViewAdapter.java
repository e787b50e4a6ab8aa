/*
 * Connects a TreeStateManager to a ListView. A list position maps to a node id through the
 * manager's visible list, and each row's look is worked out from the TreeNodeInfo for that id. The
 * constructor subscribes to the manager, so every manager refresh, whether from an expand, a
 * collapse or an explicit call, reaches the list as notifyDataSetChanged. The look settings are
 * plain fields, normally pushed in by TreeViewList.syncAdapter and read on every getView, so a
 * change shows at the next rebind. A click goes through handleItemClick to expandCollapse, which
 * changes the manager, which in turn notifies this adapter.
 */
package pl.polidea.treeview;

import android.app.Activity;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import kr.pelvomex.tree_view_list.R;

/**
 * Adapter of a TreeViewList: one row per visible node of the state manager. Each row is the
 * tree_list_item_wrapper layout, with the expand indicator indented by the node's level and the
 * subclass's own view in its frame. The row's tag is the node id.
 */
public abstract class AbstractTreeViewAdapter<T> extends BaseAdapter implements ListAdapter {

    private final Activity activity;
    protected final TreeStateManager<T> treeStateManager;
    private final int numberOfLevels;
    private final LayoutInflater layoutInflater;

    private int indentWidth = 0;
    private int indicatorGravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
    private Drawable collapsedDrawable;
    private Drawable expandedDrawable;
    private Drawable indicatorBackgroundDrawable;
    private Drawable rowBackgroundDrawable;
    private boolean collapsible = true;

    public AbstractTreeViewAdapter(final Activity activity, final TreeStateManager<T> treeStateManager,
            final int numberOfLevels) {
        this.activity = activity;
        this.treeStateManager = treeStateManager;
        this.numberOfLevels = numberOfLevels;
        this.layoutInflater = LayoutInflater.from(activity);
        // Subscribing here makes the adapter follow the manager from its first change; the
        // in-memory manager calls onChanged synchronously from refresh.
        treeStateManager.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Makes the view that goes into a new row's frame.
     */
    public abstract View getNewChildView(TreeNodeInfo<T> treeNodeInfo);

    /**
     * Fills a recycled row's view (the one getNewChildView made) for another node.
     */
    public abstract void updateView(View view, TreeNodeInfo<T> treeNodeInfo);

    public Activity getActivity() {
        return activity;
    }

    protected TreeStateManager<T> getManager() {
        return treeStateManager;
    }

    public void refresh() {
        treeStateManager.refresh();
    }

    public T getTreeId(final int position) {
        // A position at or past getVisibleCount fails inside the list's get; ListView only asks
        // for positions below getCount.
        return treeStateManager.getVisibleList().get(position);
    }

    public TreeNodeInfo<T> getTreeNodeInfo(final int position) {
        return treeStateManager.getNodeInfo(getTreeId(position));
    }

    @Override
    public int getCount() {
        return treeStateManager.getVisibleCount();
    }

    @Override
    public Object getItem(final int position) {
        return getTreeId(position);
    }

    @Override
    public int getViewTypeCount() {
        // One view type per level lets ListView recycle a row only for a node at the same level.
        // Math.max keeps at least one type, as ListView requires; numberOfLevels 0 gives 1.
        return Math.max(1, numberOfLevels);
    }

    @Override
    public int getItemViewType(final int position) {
        // Nodes deeper than the last level share the last type, keeping the value inside
        // 0..count-1: with numberOfLevels 3, a node at level 5 gets min(5, 2) = 2.
        return Math.min(getTreeNodeInfo(position).getLevel(), getViewTypeCount() - 1);
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        final TreeNodeInfo<T> nodeInfo = getTreeNodeInfo(position);
        final LinearLayout row;
        // A new row gets the subclass's view added to its frame once; a recycled row reuses the
        // frame's child 0, so the frame must hold exactly the view getNewChildView made.
        if (convertView == null) {
            row = (LinearLayout) layoutInflater.inflate(R.layout.tree_list_item_wrapper, parent, false);
            final FrameLayout frame = (FrameLayout) row.findViewById(R.id.treeview_list_item_frame);
            frame.addView(getNewChildView(nodeInfo));
        } else {
            row = (LinearLayout) convertView;
            final FrameLayout frame = (FrameLayout) row.findViewById(R.id.treeview_list_item_frame);
            updateView(frame.getChildAt(0), nodeInfo);
        }
        // Reset on every bind because rows are recycled; TreeViewList's click listener reads this
        // tag back as the node id.
        row.setTag(nodeInfo.getId());
        // A null drawable leaves whatever background the row already has.
        if (rowBackgroundDrawable != null) {
            row.setBackgroundDrawable(rowBackgroundDrawable);
        }
        final LinearLayout indicatorLayout = (LinearLayout) row.findViewById(R.id.treeview_list_item_image_layout);
        indicatorLayout.setGravity(indicatorGravity);
        // The indent grows by level: with indentWidth 20 px, a level-2 node gets 40 px of left
        // padding and a top node gets none.
        indicatorLayout.setPadding(indentWidth * nodeInfo.getLevel(), 0, 0, 0);
        final ImageView indicator = (ImageView) row.findViewById(R.id.treeview_list_item_image);
        indicator.setImageDrawable(getIndicatorDrawable(nodeInfo));
        indicator.setBackgroundDrawable(indicatorBackgroundDrawable);
        return row;
    }

    private Drawable getIndicatorDrawable(final TreeNodeInfo<T> nodeInfo) {
        // A leaf, or any node when collapsing is off, shows no indicator at all.
        if (!nodeInfo.isWithChildren() || !collapsible) {
            return null;
        }
        return nodeInfo.isExpanded() ? expandedDrawable : collapsedDrawable;
    }

    /**
     * A click on a row: a node with children opens or closes.
     */
    public void handleItemClick(final View view, final Object id) {
        @SuppressWarnings("unchecked")
        final T nodeId = (T) id;
        expandCollapse(nodeId);
    }

    /**
     * A leaf is ignored. A collapsed node shows its direct children, each collapsed; an open node
     * closes only when collapsible, so with collapsing off a click on an open node does nothing.
     */
    protected void expandCollapse(final T id) {
        final TreeNodeInfo<T> info = treeStateManager.getNodeInfo(id);
        if (!info.isWithChildren()) {
            return;
        }
        if (!info.isExpanded()) {
            treeStateManager.expandDirectChildren(id);
        } else if (collapsible) {
            treeStateManager.collapseChildren(id);
        }
    }

    public void setCollapsedDrawable(final Drawable collapsedDrawable) {
        this.collapsedDrawable = collapsedDrawable;
    }

    public void setExpandedDrawable(final Drawable expandedDrawable) {
        this.expandedDrawable = expandedDrawable;
    }

    public void setIndentWidth(final int indentWidth) {
        this.indentWidth = indentWidth;
    }

    public void setIndicatorGravity(final int indicatorGravity) {
        this.indicatorGravity = indicatorGravity;
    }

    public void setIndicatorBackgroundDrawable(final Drawable indicatorBackgroundDrawable) {
        this.indicatorBackgroundDrawable = indicatorBackgroundDrawable;
    }

    public void setRowBackgroundDrawable(final Drawable rowBackgroundDrawable) {
        this.rowBackgroundDrawable = rowBackgroundDrawable;
    }

    public void setCollapsible(final boolean collapsible) {
        this.collapsible = collapsible;
    }
}

/*
 * Tree adapter whose item click toggles a node: an expanded node with children collapses, a
 * collapsed one expands through the state manager's expandChildrenWithPreviousState, and nodes
 * without children are left alone.
 */
package pl.polidea.treeview;

import android.app.Activity;
import android.view.View;
import android.widget.ListAdapter;

public abstract class AbstractRestorableTreeViewAdapter<T> extends AbstractTreeViewAdapter<T> implements ListAdapter {

    public AbstractRestorableTreeViewAdapter(
            final Activity activity,
            final TreeStateManager<T> treeStateManager,
            final int numberOfLevels) {
        super(activity, treeStateManager, numberOfLevels);
    }	
    
	@Override
	public void handleItemClick(final View view, final Object id) {
		// Unchecked cast: the click id must be a node id of type T known to the state manager.
		@SuppressWarnings("unchecked")
        final T n = (T) id;
        expandCollapseWithPreviousState(n);
	}
	
	 protected void expandCollapseWithPreviousState(final T id) {
        final TreeNodeInfo<T> info = treeStateManager.getNodeInfo(id);
        if (!info.isWithChildren()) {
            // ignore - no toggle for nodes without children
            return;
        }
        if (info.isExpanded()) {
            this.treeStateManager.collapseChildren(id);
        } else {
            this.treeStateManager.expandChildrenWithPreviousState(id);
        }
    }

}

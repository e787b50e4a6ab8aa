package pl.polidea.treeview;

import android.database.DataSetObserver;

import java.util.List;

/**
 * Holds the structure of a tree and which of its nodes are expanded. Changes made through it are
 * reported to the registered observers.
 */
public interface TreeStateManager<T> {

    /**
     * Adds a node as the last child of parent; a null parent adds a top-level node.
     */
    void addChild(T parent, T child, String name);

    T getParent(T id);

    int getLevel(T id);

    TreeNodeInfo<T> getNodeInfo(T id);

    /**
     * Ids of the nodes that are shown, in display order.
     */
    List<T> getVisibleList();

    int getVisibleCount();

    /**
     * Shows the direct children of the node, each of them collapsed.
     */
    void expandDirectChildren(T id);

    /**
     * Shows the children of the node, each of them as expanded or collapsed as it was before.
     */
    void expandChildrenWithPreviousState(T id);

    void expandEverythingBelow(T id);

    void collapseChildren(T id);

    /**
     * Tells the observers that the tree changed.
     */
    void refresh();

    void registerDataSetObserver(DataSetObserver observer);

    void unregisterDataSetObserver(DataSetObserver observer);
}

package pl.polidea.treeview;

import java.util.ArrayList;
import java.util.List;

/**
 * One node of InMemoryTreeStateManager. A node shows its children while it is expanded; a
 * collapsed node keeps the expanded flags of the nodes below it, so they come back as they were.
 */
class InMemoryTreeNode<T> {
    final T id;
    final InMemoryTreeNode<T> parent;
    final int level;
    final String name;
    final List<InMemoryTreeNode<T>> children = new ArrayList<InMemoryTreeNode<T>>();
    boolean expanded = true;

    InMemoryTreeNode(final T id, final InMemoryTreeNode<T> parent, final int level, final String name) {
        this.id = id;
        this.parent = parent;
        this.level = level;
        this.name = name;
    }

    /**
     * A node is visible when every node above it is expanded.
     */
    boolean isVisible() {
        for (InMemoryTreeNode<T> node = parent; node != null; node = node.parent) {
            if (!node.expanded) {
                return false;
            }
        }
        return true;
    }

    @Override
    public String toString() {
        return "InMemoryTreeNode[name=" + name + ", level=" + level + ", children=" + children.size()
                + ", expanded=" + expanded + "]";
    }
}

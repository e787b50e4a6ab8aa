package pl.polidea.treeview;

/**
 * Fills a TreeStateManager, either by relations (parent, child) or node after node with levels,
 * as in an outline. The names label the nodes in errors.
 */
public class TreeBuilder<T> {
    private final TreeStateManager<T> manager;
    private T lastAddedId;

    public TreeBuilder(final TreeStateManager<T> manager) {
        this.manager = manager;
    }

    /**
     * Adds child as the last child of parent; a null parent adds a top-level node.
     */
    public void addRelation(final T parent, final T child, final String name) {
        manager.addChild(parent, child, name);
    }

    /**
     * Adds a node after the one added last by this method: level 0 starts a new top-level node, a
     * level one deeper than the last node makes a child of it, and a level at or above the last
     * node's makes a sibling of its ancestor at level - 1.
     */
    public void sequentiallyAddNextNode(final T id, final int level, final String name) {
        T parent = null;
        if (level > 0) {
            if (lastAddedId == null || level > manager.getLevel(lastAddedId) + 1) {
                throw new TreeConfigurationException("No parent at level " + (level - 1) + " for " + name);
            }
            parent = lastAddedId;
            while (manager.getLevel(parent) >= level) {
                parent = manager.getParent(parent);
            }
        }
        manager.addChild(parent, id, name);
        lastAddedId = id;
    }
}

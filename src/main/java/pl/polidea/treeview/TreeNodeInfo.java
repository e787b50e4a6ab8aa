package pl.polidea.treeview;

/**
 * What a row needs to know about its node: the id, how deep it sits, and whether it has children
 * and shows them.
 */
public class TreeNodeInfo<T> {
    private final T id;
    private final int level;
    private final boolean withChildren;
    private final boolean visible;
    private final boolean expanded;

    public TreeNodeInfo(final T id, final int level, final boolean withChildren,
            final boolean visible, final boolean expanded) {
        this.id = id;
        this.level = level;
        this.withChildren = withChildren;
        this.visible = visible;
        this.expanded = expanded;
    }

    public T getId() {
        return id;
    }

    public int getLevel() {
        return level;
    }

    public boolean isWithChildren() {
        return withChildren;
    }

    public boolean isVisible() {
        return visible;
    }

    /**
     * True only for a node that has children and shows them.
     */
    public boolean isExpanded() {
        return expanded;
    }

    @Override
    public String toString() {
        return "TreeNodeInfo[id=" + id + ", level=" + level + ", withChildren=" + withChildren
                + ", visible=" + visible + ", expanded=" + expanded + "]";
    }
}

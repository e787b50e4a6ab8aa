package pl.polidea.treeview;

/**
 * Thrown when the tree is built or asked about in a way that does not fit it: a node added twice,
 * a level that skips a step, or an id that is not in the tree.
 */
public class TreeConfigurationException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public TreeConfigurationException(final String detailMessage) {
        super(detailMessage);
    }
}

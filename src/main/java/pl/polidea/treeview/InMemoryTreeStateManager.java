/*
 * Holds each node twice: an identity map from id to node for lookups, and an ordered tree of top
 * nodes and child lists that gives the display order. The visible list is a depth-first walk that
 * does not descend below collapsed nodes; it is built on demand and cached until any change clears
 * it. Every method that changes the tree clears the cache, and the public expand and collapse
 * methods then call refresh, which runs every observer's onChanged. addChild and the NotNotify
 * variants do not notify, so code that builds a tree with them calls refresh once afterwards.
 */
package pl.polidea.treeview;

import android.database.DataSetObserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Tree state held in memory. Nodes go by the identity of their id objects: the same member can sit
 * under several groups as separate objects that compare equal.
 */
public class InMemoryTreeStateManager<T> implements TreeStateManager<T> {

    /**
     * Lookups compare ids with ==, so passing an equal but distinct object throws "not in the
     * tree".
     */
    private final Map<T, InMemoryTreeNode<T>> allNodes = new IdentityHashMap<T, InMemoryTreeNode<T>>();
    private final List<InMemoryTreeNode<T>> topNodes = new ArrayList<InMemoryTreeNode<T>>();
    private final List<DataSetObserver> observers = new ArrayList<DataSetObserver>();
    /** Ids of the shown nodes; null after a change until asked for again. */
    private List<T> visibleCache;

    private InMemoryTreeNode<T> getNode(final T id) {
        final InMemoryTreeNode<T> node = allNodes.get(id);
        if (node == null) {
            throw new TreeConfigurationException("The node is not in the tree: " + id);
        }
        return node;
    }

    @Override
    public void addChild(final T parent, final T child, final String name) {
        // The duplicate check is by identity too, so an equal but distinct id object is accepted
        // as a new node.
        if (allNodes.containsKey(child)) {
            throw new TreeConfigurationException("The node is already in the tree: " + name);
        }
        final InMemoryTreeNode<T> parentNode = parent == null ? null : getNode(parent);
        // Level is the parent's plus one, 0 at the top; the new node starts with its expanded flag
        // set.
        final InMemoryTreeNode<T> node = new InMemoryTreeNode<T>(child, parentNode,
                parentNode == null ? 0 : parentNode.level + 1, name);
        allNodes.put(child, node);
        (parentNode == null ? topNodes : parentNode.children).add(node);
        visibleCache = null;
    }

    @Override
    public T getParent(final T id) {
        final InMemoryTreeNode<T> parent = getNode(id).parent;
        return parent == null ? null : parent.id;
    }

    @Override
    public int getLevel(final T id) {
        return getNode(id).level;
    }

    @Override
    public TreeNodeInfo<T> getNodeInfo(final T id) {
        final InMemoryTreeNode<T> node = getNode(id);
        final boolean withChildren = !node.children.isEmpty();
        // A leaf always reports not expanded, even though its flag starts true, so rows of leaves
        // never show an expanded indicator.
        return new TreeNodeInfo<T>(id, node.level, withChildren, node.isVisible(), withChildren && node.expanded);
    }

    @Override
    public List<T> getVisibleList() {
        if (visibleCache == null) {
            final List<T> list = new ArrayList<T>();
            addVisible(topNodes, list);
            // The unmodifiable wrapper lets the same cached list be handed out until the next
            // change clears it.
            visibleCache = Collections.unmodifiableList(list);
        }
        return visibleCache;
    }

    /**
     * Each node is listed and its children are walked only if it is expanded: A expanded with
     * children B and D, and B collapsed with child C, gives A, B, D.
     */
    private void addVisible(final List<InMemoryTreeNode<T>> nodes, final List<T> list) {
        for (final InMemoryTreeNode<T> node : nodes) {
            list.add(node.id);
            if (node.expanded) {
                addVisible(node.children, list);
            }
        }
    }

    @Override
    public int getVisibleCount() {
        return getVisibleList().size();
    }

    @Override
    public void expandDirectChildren(final T id) {
        expandDirectChildrenNotNotify(id);
        refresh();
    }

    /**
     * expandDirectChildren without telling the observers, for building a tree.
     */
    public void expandDirectChildrenNotNotify(final T id) {
        final InMemoryTreeNode<T> node = getNode(id);
        // Each direct child is set collapsed, so grandchildren are hidden whatever they showed
        // before; flags below the children are left as they were.
        node.expanded = true;
        for (final InMemoryTreeNode<T> child : node.children) {
            child.expanded = false;
        }
        visibleCache = null;
    }

    @Override
    public void expandChildrenWithPreviousState(final T id) {
        // Only this node's flag changes; its children keep their flags, which is what brings the
        // earlier subtree back.
        getNode(id).expanded = true;
        visibleCache = null;
        refresh();
    }

    @Override
    public void expandEverythingBelow(final T id) {
        expandAll(getNode(id));
        visibleCache = null;
        refresh();
    }

    /**
     * Recursion goes as deep as the subtree.
     */
    private void expandAll(final InMemoryTreeNode<T> node) {
        node.expanded = true;
        for (final InMemoryTreeNode<T> child : node.children) {
            expandAll(child);
        }
    }

    @Override
    public void collapseChildren(final T id) {
        collapseChildrenNotNotify(id);
        refresh();
    }

    /**
     * collapseChildren without telling the observers, for building a tree.
     */
    public void collapseChildrenNotNotify(final T id) {
        // Only this node's flag is cleared; descendants keep theirs for a later
        // expandChildrenWithPreviousState.
        getNode(id).expanded = false;
        visibleCache = null;
    }

    @Override
    public void refresh() {
        // Iterating a copy lets an observer register or unregister during the notification without
        // a ConcurrentModificationException.
        for (final DataSetObserver observer : new ArrayList<DataSetObserver>(observers)) {
            observer.onChanged();
        }
    }

    @Override
    public void registerDataSetObserver(final DataSetObserver observer) {
        observers.add(observer);
    }

    @Override
    public void unregisterDataSetObserver(final DataSetObserver observer) {
        observers.remove(observer);
    }
}

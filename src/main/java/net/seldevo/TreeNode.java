package net.seldevo;

import java.util.Set;

/**
 * Represents a node in a tree. Each node has a value and a set of children
 * (ie. nodes that are further away from the root node). If a node does not
 * have any children, its children set is empty.
 */
public class TreeNode<T> {
    public final T value;
    public final Set<TreeNode<T>> children;
    
    public TreeNode(T value, Set<TreeNode<T>> children) {
        this.value = value;
        this.children = children;
    }

    /**
     * Counts this node plus all its descendants, and a null children set counts as no children. A
     * root with two leaf children gives 3.
     */
    public int size() {
        int size = 1;
        if (children != null) {
            for (TreeNode<T> child : children) {
                size += child.size();
            }
        }

        return size;
    }

    public boolean isLeaf() {
        return children == null || children.size() == 0;
    }

    @Override
    public String toString() {
        return "{value: " + value + "; children: " + children + "}";
    }

    /**
     * hashCode and equals both cover the whole subtree. Changing a child set after the node is
     * placed in a HashSet breaks lookup of that node.
     */
    @Override
    public int hashCode() {
        return value.hashCode() ^ children.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        boolean result = false;
        if (o != null && o.getClass().equals(getClass())) {
            @SuppressWarnings("unchecked")
            TreeNode<T> t = (TreeNode<T>) o;
            if (this.value.equals(t.value)) {
                result = this.children.equals(t.children);
            }
        }


        return result;
    }
}

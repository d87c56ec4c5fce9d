// Stand-in for JGraphT 0.9.2's DefaultDirectedGraph under the obfuscated name the code calls: hands on to it.
package org.e.c;

import java.util.Set;

import org.jgrapht.graph.DefaultDirectedGraph;

public class f<V, E> extends DefaultDirectedGraph<V, E> {
    public f(Class<? extends E> edgeClass) {
        super(edgeClass);
    }

    /** addVertex */
    public boolean b(V v) {
        return addVertex(v);
    }

    /** addEdge */
    public E c(V source, V target) {
        return addEdge(source, target);
    }

    /** containsVertex */
    public boolean d(V v) {
        return containsVertex(v);
    }

    /** outgoingEdgesOf */
    public Set<E> a(V v) {
        return outgoingEdgesOf(v);
    }

    /** getEdgeTarget */
    public V h(E e) {
        return getEdgeTarget(e);
    }
}

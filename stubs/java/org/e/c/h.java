// Stand-in for a JGraphT 0.9.2 directed weighted graph under the obfuscated name the code calls: hands on
// to DirectedWeightedPseudograph, which keeps the loops and parallel paths that RouteFinder.bypassNode makes.
package org.e.c;

import java.util.Set;

import org.e.b_2;
import org.jgrapht.EdgeFactory;
import org.jgrapht.graph.DirectedWeightedPseudograph;

public class h<V, E> extends DirectedWeightedPseudograph<V, E> {
    public h(Class<? extends E> edgeClass) {
        super(edgeClass);
    }

    public h(final b_2<V, E> edgeFactory) {
        super(new EdgeFactory<V, E>() {
            @Override
            public E createEdge(V source, V target) {
                return edgeFactory.b(source, target);
            }
        });
    }

    /** edgeSet */
    public Set<E> a() {
        return edgeSet();
    }

    /** vertexSet */
    public Set<V> b() {
        return vertexSet();
    }

    /** removeAllEdges */
    public boolean a(Set<E> edges) {
        return removeAllEdges(edges);
    }

    /** addVertex */
    public boolean b(V v) {
        return addVertex(v);
    }

    /** addEdge */
    public E c(V source, V target) {
        return addEdge(source, target);
    }

    /** addEdge with a given edge */
    public boolean a(V source, V target, E e) {
        return addEdge(source, target, e);
    }

    /** setEdgeWeight */
    public void a(E e, double weight) {
        setEdgeWeight(e, weight);
    }

    /** containsVertex */
    public boolean d(V v) {
        return containsVertex(v);
    }

    /** removeEdge */
    public E e(V source, V target) {
        return removeEdge(source, target);
    }

    /** getEdgeSource */
    public V g(E e) {
        return getEdgeSource(e);
    }

    /** getEdgeTarget */
    public V h(E e) {
        return getEdgeTarget(e);
    }

    /** getEdgeWeight */
    public double i(E e) {
        return getEdgeWeight(e);
    }

    /** incomingEdgesOf */
    public Set<E> j(V v) {
        return incomingEdgesOf(v);
    }

    /** outgoingEdgesOf */
    public Set<E> a(V v) {
        return outgoingEdgesOf(v);
    }

    /** removeVertex */
    public boolean k(V v) {
        return removeVertex(v);
    }
}

// Stand-in for JGraphT 0.9.2's ClosestFirstIterator under the obfuscated name the code calls: hands on to it.
package org.e.d;

import org.jgrapht.Graph;
import org.jgrapht.traverse.ClosestFirstIterator;

public class b_2<V, E> extends ClosestFirstIterator<V, E> {
    public b_2(Graph<V, E> g, V start) {
        super(g, start);
    }

    /** setCrossComponentTraversal */
    public void a(boolean crossComponents) {
        setCrossComponentTraversal(crossComponents);
    }

    /** getSpanningTreeEdge: null for the start and for vertices not reached */
    public E b(V v) {
        return getSpanningTreeEdge(v);
    }
}

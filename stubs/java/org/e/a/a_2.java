// Stand-in for JGraphT 0.9.2's DijkstraShortestPath under the obfuscated name the code calls: hands on to it.
package org.e.a;

import java.util.List;

import org.jgrapht.Graph;
import org.jgrapht.GraphPath;
import org.jgrapht.alg.DijkstraShortestPath;

public class a_2<V, E> {
    private final DijkstraShortestPath<V, E> path;

    public a_2(Graph<V, E> g, V start, V end) {
        path = new DijkstraShortestPath<V, E>(g, start, end);
    }

    /** getPath: null when end can't be reached */
    public GraphPath<V, E> b() {
        return path.getPath();
    }

    /** getPathEdgeList */
    public List<E> a() {
        return path.getPathEdgeList();
    }

    /** getPathLength */
    public double c() {
        return path.getPathLength();
    }
}

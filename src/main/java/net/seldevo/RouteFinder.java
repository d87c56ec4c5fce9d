package net.seldevo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.e.c.d_2;
import org.e.c.e_2;
import org.e.c.f;
import org.e.c.h;

public class RouteFinder<T> {
    /**
     * Constructs a shortest path spanning tree for <i>g</i> rooted at
     * <i>root</i>. The spanning tree will include only <i>root</i> and the
     * vertices in <i>dests</i>.
     */
    public static <V,E> TreeNode<V> shortestPathTree(h<V,E> g,
            V root, Set<V> dests) {
        // Collapses non-destination vertices into Path edges, keeps only the edges chosen by the
        // search from root, then expands the Paths back into single hops.
        h<V,Path<V>> pathG = buildPathGraph(g, dests);
        
        /* Remove non-shortest-path edges */
        Set<Path<V>> preferred = shortestPathEdges(pathG, root);
        Set<Path<V>> spanningEdges = edgesOutside(pathG, preferred);
        pathG.a(spanningEdges);
        
        f<V,d_2> t = toDigraph(pathG);
        // toTreeNode returns null if root is absent from t.
        return toTreeNode(root, t);
    }
    
    /**
     * Works on a copy, so g's edge set is left as it was. An empty edges set returns every edge.
     */
    static <V,E> Set<E> edgesOutside(h<V,E> g, Set<E> edges) {
        Set<E> outside = new HashSet<E>(g.a());
        outside.removeAll(edges);
        return outside;
    }

    /**
     * Converts a digraph to a tree-like node rooted at <i>root</i>, skipping
     * any vertices not accessible from <i>root</i>. Returns null if
     * <i>root</i> is not in the digraph.
     */
    static <T> TreeNode<T> toTreeNode(T root,
            f<T,d_2> g) {
        Set<TreeNode<T>> children = new HashSet<TreeNode<T>>();
        
        if (!g.d(root))
            return null;
        
        // Recursion follows g.a edges from root with no visited set, so the digraph passed in must
        // be acyclic.
        for (d_2 e : g.a(root)) {
            children.add(toTreeNode(g.h(e), g));
        }
        
        return new TreeNode<T>(root, children);
    }
    
    static <V,E> Set<E> shortestPathEdges(h<V,E> g, V root) {
        org.e.d.b_2<V,E> algo = new org.e.d.b_2<V,E>(g, root);
        algo.a(false);
        
        /* Find the shortest path tree; we do this by resolving each "next edge"
         * for each vertex, which can be done by iterating through the
         * traversed vertices. */
        while (algo.hasNext())
            algo.next();
        
        /* Collect the spanning tree edge of each reached vertex */
        Set<E> edges = new HashSet<E>();
        // A null from algo.b adds no edge, so unreached vertices stay out of the result.
        for (V v : g.b()) {
            E link = algo.b(v);
            if (link != null)
                edges.add(link);
        }
        
        return edges;
    }
    
    /**
     * For every incoming path u->bypassed and outgoing path bypassed->w, adds u->w weighted by the
     * sum of the two costs. For example, costs 2 and 3 give 5. Both edge sets are copied first
     * because edges are added while looping.
     */
    static <T> void bypassNode(h<T, Path<T>> g,
            T bypassed) {
        Set<Path<T>> incomingEdges, outgoingEdges;
        incomingEdges = new HashSet<Path<T>>(g.j(bypassed));
        outgoingEdges = new HashSet<Path<T>>(g.a(bypassed));
        
        /* For each pair of edges that represent paths through bypassed, add
         * a new path. */
        for (Path<T> v1ToBypassed : incomingEdges) {
            for (Path<T> bypassedToV3 : outgoingEdges) {
                List<T> newPathNodes = new ArrayList<T>();
                newPathNodes.addAll(v1ToBypassed.nodes);
                // bypassed sits between the two node lists, so the new Path keeps the intermediate
                // vertex and toDigraph can expand it again.
                newPathNodes.add(bypassed);
                newPathNodes.addAll(bypassedToV3.nodes);
                Path<T> newPath = new Path<T>(newPathNodes);
                
                T v1 = g.g(v1ToBypassed);
                T v3 = g.h(bypassedToV3);
                g.a(v1, v3, newPath);
                
                double v1Cost = g.i(v1ToBypassed);
                double v3Cost = g.i(bypassedToV3);
                g.a(newPath, v1Cost + v3Cost);
            }
        }
        
        g.k(bypassed);
    }
    
    /**
     * Creates a digraph whose edges are paths in the source graph, weighted
     * by the sum of the edge weights along them.
     * 
     * Every vertex that is not in <i>destinations</i> is bypassed by paths
     * through it and then removed from the digraph.
     */
    public static <T,E> h<T,Path<T>> buildPathGraph(
            h<T,E> g, Set<T> destinations) {
        org.e.b_2<T,Path<T>> edgeFactory;
        // Edges created through pathGraph.c carry an empty node list, meaning a direct link with
        // no intermediate vertices.
        edgeFactory = new org.e.b_2<T,Path<T>>() {
            @Override
            public Path<T> b(T from, T to) {
                return emptyPath(from, to);
            }
            
            public Path<T> emptyPath(T from, T to) {
                return new Path<T>(new ArrayList<T>());
            }
        };
        h<T,Path<T>> pathGraph = new h<T,Path<T>>(edgeFactory);
        
        
        for (T v : g.b())
            pathGraph.b(v);
        
        /* Populate graph with base edges, using edge weights as path costs. */
        for (E e : g.a()) {
            T v1 = g.g(e);
            T v2 = g.h(e);
            
            pathGraph.b(v1);
            pathGraph.b(v2);
            
            Path<T> p = pathGraph.c(v1, v2);
            pathGraph.a(p, g.i(e));
        }
        
        /* Compute minimal graph to connect dest  */
        Set<T> nonRequired = new HashSet<T>(g.b());
        // Bypass order follows HashSet iteration. Each bypass sees shortcuts made by earlier ones,
        // so one Path can span several removed vertices.
        nonRequired.removeAll(destinations);
        
        /* Bypass non-destination vertices to create shortcuts */
        for (T v : nonRequired)
            bypassNode(pathGraph, v);
        
        return pathGraph;
    }
    
    public static <T> f<T,d_2> toDigraph(h<T,Path<T>> g) {
        f<T,d_2> resultGraph =
                new f<T,d_2>(d_2.class);
        
        // Each Path expands into the chain v1 -> nodes... -> v2.
        for (Path<T> p : g.a()) {
            T v1 = g.g(p);
            T v2 = g.h(p);
            
            T lastNode = v1;
            resultGraph.b(lastNode);
            resultGraph.b(v2);
            
            for (T curNode : p.nodes) {
                if (resultGraph.b(curNode))
                    resultGraph.c(lastNode, curNode);
                lastNode = curNode;
            }
            
            resultGraph.c(lastNode, v2);
        }
        
        return resultGraph;
    }
    
    /**
     * nodes holds only intermediate vertices; both endpoints are excluded.
     */
    static class Path<T> extends e_2 {
        public final List<T> nodes;
        
        public Path(List<T> nodes) {
            this.nodes = nodes;
        }
        
        @Override
        public String toString() {
            return nodes.toString() + " // " + a();
        }
    }
}

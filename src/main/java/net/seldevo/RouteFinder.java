package net.seldevo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jgrapht.EdgeFactory;
import org.jgrapht.graph.DefaultDirectedGraph;
import org.jgrapht.graph.DefaultEdge;
import org.jgrapht.graph.DefaultWeightedEdge;
import org.jgrapht.graph.DirectedWeightedPseudograph;
import org.jgrapht.traverse.ClosestFirstIterator;

public class RouteFinder<T> {
    /**
     * Constructs a shortest path spanning tree for <i>g</i> rooted at
     * <i>root</i>. The spanning tree will include only <i>root</i> and the
     * vertices in <i>dests</i>.
     */
    public static <V,E> TreeNode<V> shortestPathTree(DirectedWeightedPseudograph<V,E> g,
            V root, Set<V> dests) {
        // Collapses non-destination vertices into Path edges, keeps only the edges chosen by the
        // search from root, then expands the Paths back into single hops.
        DirectedWeightedPseudograph<V,Path<V>> pathG = buildPathGraph(g, dests);
        
        /* Remove non-shortest-path edges */
        Set<Path<V>> preferred = shortestPathEdges(pathG, root);
        Set<Path<V>> spanningEdges = edgesOutside(pathG, preferred);
        pathG.removeAllEdges(spanningEdges);
        
        DefaultDirectedGraph<V,DefaultEdge> t = toDigraph(pathG);
        // toTreeNode returns null if root is absent from t.
        return toTreeNode(root, t);
    }
    
    /**
     * Works on a copy, so g's edge set is left as it was. An empty edges set returns every edge.
     */
    static <V,E> Set<E> edgesOutside(DirectedWeightedPseudograph<V,E> g, Set<E> edges) {
        Set<E> outside = new HashSet<E>(g.edgeSet());
        outside.removeAll(edges);
        return outside;
    }

    /**
     * Converts a digraph to a tree-like node rooted at <i>root</i>, skipping
     * any vertices not accessible from <i>root</i>. Returns null if
     * <i>root</i> is not in the digraph.
     */
    static <T> TreeNode<T> toTreeNode(T root,
            DefaultDirectedGraph<T,DefaultEdge> g) {
        Set<TreeNode<T>> children = new HashSet<TreeNode<T>>();
        
        if (!g.containsVertex(root))
            return null;
        
        // Recursion follows g.a edges from root with no visited set, so the digraph passed in must
        // be acyclic.
        for (DefaultEdge e : g.outgoingEdgesOf(root)) {
            children.add(toTreeNode(g.getEdgeTarget(e), g));
        }
        
        return new TreeNode<T>(root, children);
    }
    
    static <V,E> Set<E> shortestPathEdges(DirectedWeightedPseudograph<V,E> g, V root) {
        ClosestFirstIterator<V,E> algo = new ClosestFirstIterator<V,E>(g, root);
        algo.setCrossComponentTraversal(false);
        
        /* Find the shortest path tree; we do this by resolving each "next edge"
         * for each vertex, which can be done by iterating through the
         * traversed vertices. */
        while (algo.hasNext())
            algo.next();
        
        /* Collect the spanning tree edge of each reached vertex */
        Set<E> edges = new HashSet<E>();
        // A null from algo.getSpanningTreeEdge adds no edge, so unreached vertices stay out of the result.
        for (V v : g.vertexSet()) {
            E link = algo.getSpanningTreeEdge(v);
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
    static <T> void bypassNode(DirectedWeightedPseudograph<T, Path<T>> g,
            T bypassed) {
        Set<Path<T>> incomingEdges, outgoingEdges;
        incomingEdges = new HashSet<Path<T>>(g.incomingEdgesOf(bypassed));
        outgoingEdges = new HashSet<Path<T>>(g.outgoingEdgesOf(bypassed));
        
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
                
                T v1 = g.getEdgeSource(v1ToBypassed);
                T v3 = g.getEdgeTarget(bypassedToV3);
                g.addEdge(v1, v3, newPath);
                
                double v1Cost = g.getEdgeWeight(v1ToBypassed);
                double v3Cost = g.getEdgeWeight(bypassedToV3);
                g.setEdgeWeight(newPath, v1Cost + v3Cost);
            }
        }
        
        g.removeVertex(bypassed);
    }
    
    /**
     * Creates a digraph whose edges are paths in the source graph, weighted
     * by the sum of the edge weights along them.
     * 
     * Every vertex that is not in <i>destinations</i> is bypassed by paths
     * through it and then removed from the digraph.
     */
    public static <T,E> DirectedWeightedPseudograph<T,Path<T>> buildPathGraph(
            DirectedWeightedPseudograph<T,E> g, Set<T> destinations) {
        EdgeFactory<T,Path<T>> edgeFactory;
        // Edges created through pathGraph.addEdge carry an empty node list, meaning a direct link with
        // no intermediate vertices.
        edgeFactory = new EdgeFactory<T,Path<T>>() {
            @Override
            public Path<T> createEdge(T from, T to) {
                return emptyPath(from, to);
            }
            
            public Path<T> emptyPath(T from, T to) {
                return new Path<T>(new ArrayList<T>());
            }
        };
        DirectedWeightedPseudograph<T,Path<T>> pathGraph = new DirectedWeightedPseudograph<T,Path<T>>(edgeFactory);
        
        
        for (T v : g.vertexSet())
            pathGraph.addVertex(v);
        
        /* Populate graph with base edges, using edge weights as path costs. */
        for (E e : g.edgeSet()) {
            T v1 = g.getEdgeSource(e);
            T v2 = g.getEdgeTarget(e);
            
            pathGraph.addVertex(v1);
            pathGraph.addVertex(v2);
            
            Path<T> p = pathGraph.addEdge(v1, v2);
            pathGraph.setEdgeWeight(p, g.getEdgeWeight(e));
        }
        
        /* Compute minimal graph to connect dest  */
        Set<T> nonRequired = new HashSet<T>(g.vertexSet());
        // Bypass order follows HashSet iteration. Each bypass sees shortcuts made by earlier ones,
        // so one Path can span several removed vertices.
        nonRequired.removeAll(destinations);
        
        /* Bypass non-destination vertices to create shortcuts */
        for (T v : nonRequired)
            bypassNode(pathGraph, v);
        
        return pathGraph;
    }
    
    public static <T> DefaultDirectedGraph<T,DefaultEdge> toDigraph(DirectedWeightedPseudograph<T,Path<T>> g) {
        DefaultDirectedGraph<T,DefaultEdge> resultGraph =
                new DefaultDirectedGraph<T,DefaultEdge>(DefaultEdge.class);
        
        // Each Path expands into the chain v1 -> nodes... -> v2.
        for (Path<T> p : g.edgeSet()) {
            T v1 = g.getEdgeSource(p);
            T v2 = g.getEdgeTarget(p);
            
            T lastNode = v1;
            resultGraph.addVertex(lastNode);
            resultGraph.addVertex(v2);
            
            for (T curNode : p.nodes) {
                if (resultGraph.addVertex(curNode))
                    resultGraph.addEdge(lastNode, curNode);
                lastNode = curNode;
            }
            
            resultGraph.addEdge(lastNode, v2);
        }
        
        return resultGraph;
    }
    
    /**
     * nodes holds only intermediate vertices; both endpoints are excluded.
     */
    static class Path<T> extends DefaultWeightedEdge {
        public final List<T> nodes;
        
        public Path(List<T> nodes) {
            this.nodes = nodes;
        }
        
        @Override
        public String toString() {
            return nodes.toString() + " // " + getWeight();
        }
    }
}

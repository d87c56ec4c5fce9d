/*
 * Keeps a weighted directed graph of the network as seen from root and reports how each edit
 * changes reachability from it. connect and disconnect set root's direct links, while replaceLinks
 * sets the outgoing links of any node. Each edit runs inside computeChanges, which takes Dijkstra
 * shortest paths from root to every vertex before and after the edit and diffs them into a
 * TopologyChange. buildTree passes the same graph to RouteFinder to get a shortest path tree over
 * chosen destinations.
 */
package net.seldevo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jgrapht.alg.DijkstraShortestPath;
import org.jgrapht.graph.DefaultWeightedEdge;
import org.jgrapht.graph.DirectedWeightedPseudograph;

/**
 * TopologyManager represents the subjective view of the network topology from
 * the current node. Supports for adding/removing/modifying nodes, constructing
 * the routing tree, and detecting topology changes.
 */
public class TopologyManager<T> {
    /**
     * A pseudograph, so parallel edges between the same pair are allowed. This class never removes
     * vertices, only edges.
     */
    private final DirectedWeightedPseudograph<T,DefaultWeightedEdge> graph;
    private final T root;
    
    public TopologyManager(T root) {
        graph = new DirectedWeightedPseudograph<T,DefaultWeightedEdge>(DefaultWeightedEdge.class);
        this.root = root;
        // Root is the source of every path computed here, so it is present from the start.
        graph.addVertex(root);
    }
    
    public TopologyChange<T> connect(final T node, final double weight) {
        return computeChanges(new Runnable() {
            @Override
            public void run() {
                linkNode(node, weight);
            }
        });
    }
    
    public TopologyChange<T> disconnect(final T node) {
        return computeChanges(new Runnable() {
            @Override
            public void run() {
                unlinkNode(node);
            }
        });
    }
    
    public TopologyChange<T> replaceLinks(final T node,
            final List<WeightedNode<T>> links) {
        return computeChanges(new Runnable() {
            @Override
            public void run() {
                relinkNode(node, links);
            }
        });
    }
    
    /**
     * Lists only root's direct links, each with its edge weight; links set for other nodes through
     * replaceLinks are not included.
     */
    public List<WeightedNode<T>> getNeighbors() {
        List<WeightedNode<T>> neighbors = new ArrayList<WeightedNode<T>>();
        for (DefaultWeightedEdge e : graph.outgoingEdgesOf(root))
            neighbors.add(new WeightedNode<T>(graph.getEdgeTarget(e),graph.getEdgeWeight(e)));
        return neighbors;
    }
    
    public TreeNode<T> buildTree(Set<T> destinations) {
        for (T v : destinations) {
            if (!graph.containsVertex(v)) {
                System.err.println(
                        "You have attempted to connect to a destination that "
                        + "has not yet been added to the routing table. Most "
                        + "likely, it will be discovered soon.");
                return null;
            }
        }
        
        // Copied so the caller's set is left unchanged. Root must be a destination because
        // buildPathGraph bypasses and removes every vertex outside the set.
        Set<T> dests = new HashSet<T>(destinations);
        dests.add(root); // needed for tree-building algorithm
        return RouteFinder.shortestPathTree(graph, root, dests);
    }
    
    private void linkNode(T node, double weight) {
        // Removes an existing root→node edge so that a repeated connect replaces the weight
        // instead of adding a parallel edge; e.g. connect(A, 2) then connect(A, 5) leaves one edge
        // of weight 5.
        if (graph.vertexSet().contains(node))
            graph.removeEdge(root, node);
        graph.addVertex(node);
        DefaultWeightedEdge e = graph.addEdge(root, node);
        graph.setEdgeWeight(e, weight);
    }
    
    /**
     * A node that still has another route stays reachable. For example, with root→A and A→B,
     * dropping root→B puts B in changed or in no list, never in removed.
     */
    private void unlinkNode(T node) {
        /* We keep node v connected to its neighbors; this will simplify the
         * process of computing changes in computeChanges(). */
        graph.removeEdge(root, node);
    }
    
    private void relinkNode(T node, List<WeightedNode<T>> links) {
        // Only the node's outgoing edges are dropped. Edges into it stay, so its own shortest path
        // is unaffected, but paths through it to other nodes can change.
        if (graph.vertexSet().contains(node)) {
            /* Drop the node's current outgoing links; they are replaced by
             * the given ones. */
            Set<DefaultWeightedEdge> nodeEdges = new HashSet<DefaultWeightedEdge>(graph.outgoingEdgesOf(node));
            graph.removeAllEdges(nodeEdges);
        } else {
            graph.addVertex(node);
        }
        // Targets not yet known become vertices; a target listed twice gets two parallel edges.
        for (WeightedNode<T> link : links) {
            graph.addVertex(link.node);
            DefaultWeightedEdge e = graph.addEdge(node, link.node);
            graph.setEdgeWeight(e, link.weight);
        }
    }
    
    /**
     * Diffs reachability before and after the action. A vertex counts as reachable when its DijkstraShortestPath
     * from root has a non-null getPath(). Vertices present only after the action are additions, and
     * those present only before are removals. Vertices present in both become changes when getPathLength() or
     * the first hop differs. If the action throws, no change is returned.
     */
    private TopologyChange<T> computeChanges(Runnable action) {
        /* Snapshot existing paths */
        Map<T,DijkstraShortestPath<T,DefaultWeightedEdge>> pathsBefore;
        pathsBefore = new HashMap<T,DijkstraShortestPath<T,DefaultWeightedEdge>>();
        for (T v : graph.vertexSet()) {
            DijkstraShortestPath<T,DefaultWeightedEdge> vPath;
            // Each vertex gets its own Dijkstra run from root, so one snapshot costs one search
            // per vertex.
            vPath = new DijkstraShortestPath<T,DefaultWeightedEdge>(graph, root, v);
            if (vPath.getPath() != null)
                pathsBefore.put(v, vPath);
        }
        
        /* Perform modification */
        action.run();
        
        /* Snapshot new paths */
        Map<T,DijkstraShortestPath<T,DefaultWeightedEdge>> pathsAfter;
        pathsAfter = new HashMap<T,DijkstraShortestPath<T,DefaultWeightedEdge>>();
        for (T v : graph.vertexSet()) {
            DijkstraShortestPath<T,DefaultWeightedEdge> vPath;
            vPath = new DijkstraShortestPath<T,DefaultWeightedEdge>(graph, root, v);
            if (vPath.getPath() != null)
                pathsAfter.put(v, vPath);
        }
        
        /* Compute additions */
        List<TopologyChange.Addition<T>> added;
        added = new ArrayList<TopologyChange.Addition<T>>();
        Set<T> addedNodes = new HashSet<T>(pathsAfter.keySet());
        addedNodes.removeAll(pathsBefore.keySet());
        for (T v : addedNodes) {
            DijkstraShortestPath<T,DefaultWeightedEdge> path = pathsAfter.get(v);
            // The target of the path's first edge is the neighbour of root the node is reached
            // through; e.g. the path root→A→B gives parent A.
            DefaultWeightedEdge firstEdge = path.getPathEdgeList().get(0);
            T firstNode = graph.getEdgeTarget(firstEdge);
            added.add(new TopologyChange.Addition<T>(v, firstNode, path.getPathLength()));
        }
        
        /* Compute disconnections */
        List<T> removed;
        Set<T> removedTemp = new HashSet<T>(pathsBefore.keySet());
        removedTemp.removeAll(pathsAfter.keySet());
        removed = new ArrayList<T>(removedTemp);
        
        /* Compute modifications */
        List<TopologyChange.CostChange<T>> changed;
        changed = new ArrayList<TopologyChange.CostChange<T>>();
        Set<T> sharedNodes = new HashSet<T>(pathsBefore.keySet());
        sharedNodes.retainAll(pathsAfter.keySet());
        for (T v : sharedNodes) {
            // Root is the start of every path, so it has no first hop to compare.
            if (v == root) continue;
            DijkstraShortestPath<T,DefaultWeightedEdge> before = pathsBefore.get(v);
            DijkstraShortestPath<T,DefaultWeightedEdge> after = pathsAfter.get(v);
            
            DefaultWeightedEdge beforeP1E = before.getPathEdgeList().get(0);
            T beforeP1 = graph.getEdgeTarget(beforeP1E);
            DefaultWeightedEdge afterP1E = after.getPathEdgeList().get(0);
            T afterP1 = graph.getEdgeTarget(afterP1E);
            
            // Example: with root→A (1) and A→B (2), connect(B, 1) drops B's cost from 3 to 1 and
            // moves its first hop from A to B, which gives CostChange(B, B, 3, 1).
            boolean costChanged = before.getPathLength() != after.getPathLength();
            boolean parentChanged = beforeP1 != afterP1;
            
            if (costChanged || parentChanged) {
                T parent = graph.getEdgeTarget(after.getPathEdgeList().get(0));
                changed.add(new TopologyChange.CostChange<T>(v, parent,
                        before.getPathLength(), after.getPathLength()));
            }
        }
        
        return new TopologyChange<T>(added, removed, changed);
    }
    
    /**
     * A node paired with a link weight; used both for root's neighbours and for the links passed
     * to replaceLinks.
     */
    public static class WeightedNode<T> {
        public final T node;
        public final double weight;
        
        public WeightedNode(T node, double weight) {
            this.node = node;
            this.weight = weight;
        }
    }
    
    /**
     * Result of one edit: nodes reachable only after it, nodes reachable only before it, and nodes
     * reachable in both whose cost or first hop differs.
     */
    public static class TopologyChange<T> {
        public final List<Addition<T>> added;
        public final List<T> removed;
        public final List<CostChange<T>> changed;
        
        public TopologyChange(List<Addition<T>> added,
                List<T> removed,
                List<CostChange<T>> changed) {
            this.added = added;
            this.removed = removed;
            this.changed = changed;
        }
        
        /**
         * True when the same nodes are reachable and none has a new cost or first hop.
         */
        public boolean isUnchanged() {
            return added.isEmpty() && removed.isEmpty() && changed.isEmpty();
        }
        
        /**
         * newParent is the first hop from root on the new path; oldCost and newCost are the path
         * lengths before and after the edit.
         */
        public static class CostChange<T> {
            public final T node;
            public final T newParent;
            public final double oldCost;
            public final double newCost;
            
            public CostChange(T node, T newParent, double oldCost, double newCost) {
                this.node = node;
                this.newParent = newParent;
                this.oldCost = oldCost;
                this.newCost = newCost;
            }
        }
        
        /**
         * parent is the first hop from root on the new path, and cost is that path's getPathLength().
         */
        public static class Addition<T> {
            public final T node;
            public final T parent;
            public final double cost;
            
            public Addition(T node, T parent, double cost) {
                this.node = node;
                this.parent = parent;
                this.cost = cost;
            }
        }
    }
}

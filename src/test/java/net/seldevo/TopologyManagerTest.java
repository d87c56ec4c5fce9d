package net.seldevo;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import org.junit.Test;

/** The routing tree of a small weighted topology, built as the node itself builds it. */
public class TopologyManagerTest {

    private static TreeNode<String> node(String value, TreeNode<String>... children) {
        return new TreeNode<String>(value, new HashSet<TreeNode<String>>(Arrays.asList(children)));
    }

    @Test
    public void routingTreeFollowsTheCheapestPathsThroughBypassedNodes() {
        TopologyManager<String> topology = new TopologyManager<String>("me");
        topology.connect("A", 1);
        topology.connect("B", 5);
        topology.replaceLinks("A", Arrays.asList(
                new TopologyManager.WeightedNode<String>("B", 1),
                new TopologyManager.WeightedNode<String>("C", 4)));
        topology.replaceLinks("B", Collections.singletonList(
                new TopologyManager.WeightedNode<String>("C", 1)));

        Set<String> destinations = new HashSet<String>(Arrays.asList("B", "C"));
        // me->A->B costs 2 (not the direct 5), and me->A->B->C costs 3 (not me->A->C at 5).
        assertEquals(node("me", node("A", node("B", node("C")))), topology.buildTree(destinations));
        assertEquals(new HashSet<String>(Arrays.asList("B", "C")), destinations);
    }

    @Test
    public void routingTreeOverACycleFollowsTheCheapestPaths() {
        TopologyManager<String> topology = new TopologyManager<String>("me");
        topology.connect("A", 1);
        topology.connect("B", 4);
        topology.replaceLinks("A", Arrays.asList(
                new TopologyManager.WeightedNode<String>("B", 1),
                new TopologyManager.WeightedNode<String>("C", 5)));
        topology.replaceLinks("B", Arrays.asList(
                new TopologyManager.WeightedNode<String>("C", 1),
                new TopologyManager.WeightedNode<String>("D", 1)));
        topology.replaceLinks("C", Collections.singletonList(
                new TopologyManager.WeightedNode<String>("D", 3)));
        // The back-link closes the cycle A->B->D->A: bypassing A and B makes a loop at D.
        topology.replaceLinks("D", Collections.singletonList(
                new TopologyManager.WeightedNode<String>("A", 1)));

        // me->A->B costs 2 (not the direct 4); from B, C and D cost 3 each (not me->A->C at 6,
        // nor me->A->B->C->D at 6).
        assertEquals(node("me", node("A", node("B", node("C"), node("D")))),
                topology.buildTree(new HashSet<String>(Arrays.asList("C", "D"))));
    }
}

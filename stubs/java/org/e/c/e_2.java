// Stand-in for JGraphT 0.9.2's DefaultWeightedEdge under the obfuscated name the code calls: hands on to it.
package org.e.c;

import org.jgrapht.graph.DefaultWeightedEdge;

public class e_2 extends DefaultWeightedEdge {
    /** getWeight */
    protected double a() {
        return getWeight();
    }
}

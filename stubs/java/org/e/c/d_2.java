// Stand-in for JGraphT 0.9.2's DefaultEdge under the obfuscated name the code calls: hands on to it.
package org.e.c;

import org.jgrapht.graph.DefaultEdge;

public class d_2 extends DefaultEdge {
}

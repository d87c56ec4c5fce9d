// Stand-in for JGraphT's EdgeFactory (org.jgrapht.EdgeFactory) under the obfuscated name the code calls.
package org.e;

public interface b_2<V, E> {
    /** createEdge */
    E b(V source, V target);
}

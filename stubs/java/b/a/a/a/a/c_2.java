// Stand-in for an unidentified Wi-Fi P2P transport SDK (not served), under the obfuscated name the code calls:
// a peer (none is ever found here).
package b.a.a.a.a;

public interface c_2 {
    /** The peer's id. */
    String a();

    /** The link to the peer. */
    a_2 b();
}

// Stand-in for an unidentified Wi-Fi P2P transport SDK (not served), under the obfuscated name the code calls:
// a link to a peer.
package b.a.a.a.a;

import b.a.a.a.a.a.c_2;
import b.a.a.a.a.a.g;

import java.nio.ByteBuffer;

public interface a_2 {
    void a(f listener);

    /** Sends the data. */
    g a(ByteBuffer data);

    /** The link's state, for the log. */
    Object a();

    interface f {
        void a(a_2 link, c_2 channel);
    }
}

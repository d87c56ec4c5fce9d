// Stand-in for an unidentified Wi-Fi P2P transport SDK (not served), under the obfuscated name the code calls:
// an incoming channel of a link.
package b.a.a.a.a.a;

import java.nio.ByteBuffer;

public interface c_2 {
    void a(a_2 listener);

    interface a_2 {
        void a(c_2 source, ByteBuffer data);
    }
}

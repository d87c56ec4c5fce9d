// Stand-in for an unidentified Wi-Fi P2P transport SDK (not served), under the obfuscated name the code calls:
// a send in progress.
package b.a.a.a.a.a;

public interface g {
    /** The listener hears when the send completes. */
    void a(b_2 listener);

    interface b_2 {
        void a(g frame);
    }
}

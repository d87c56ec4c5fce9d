// Stand-in for an unidentified Wi-Fi P2P transport SDK (not served), under the obfuscated name the code calls:
// the WLAN module that the service runs on.
package b.a.a.a.a.b.c;

public class e_2 {
    private final String name;

    public e_2(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}

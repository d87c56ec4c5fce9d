// Stand-in for an unidentified Wi-Fi P2P transport SDK (not served), under the obfuscated name the code calls:
// the service. A radio with no peers on this machine: started, it finds none until it is stopped. A
// device nearby that links to it is handed in by link() (a test's own call), as the radio would.
package b.a.a.a.a;

import b.a.a.a.a.b.c.e_2;

import java.util.List;
import java.util.concurrent.ExecutorService;

public class b_2 {
    private static volatile b_2 latest;
    private final List<e_2> modules;
    private final ExecutorService executor;
    private boolean running;
    private a_2 onLinkOpened;

    public b_2(List<e_2> modules, ExecutorService executor) {
        this.modules = modules;
        this.executor = executor;
        latest = this;
    }

    /** Runs the service until c() is called; blocks the calling thread. */
    public synchronized void a(b_3 onPeerFound, c_2 onPeerLost, a_2 onLinkOpened) throws InterruptedException {
        this.onLinkOpened = onLinkOpened;
        running = true;
        notifyAll();
        while (running)
            wait();
    }

    /** A peer's link reaching the service created last, once it runs. */
    public static void link(b.a.a.a.a.c_2 peer, b.a.a.a.a.a_2 link) throws InterruptedException {
        b_2 service = latest;
        synchronized (service) {
            while (!service.running)
                service.wait();
        }
        service.onLinkOpened.a(peer, link);
    }

    /** Stops the service. */
    public synchronized void c() {
        running = false;
        executor.shutdown();
        notifyAll();
    }

    /** The service's state, for the log. */
    public synchronized Object a() {
        return "P2P service on " + modules + (running ? ": running" : ": stopped");
    }

    public interface b_3 {
        void a(b.a.a.a.a.c_2 peer);
    }

    public interface c_2 {
        void a(b.a.a.a.a.c_2 peer);
    }

    public interface a_2 {
        void a(b.a.a.a.a.c_2 peer, b.a.a.a.a.a_2 link);
    }
}

// Stand-in for an unidentified Wi-Fi P2P transport SDK (not served), under the obfuscated name the code calls:
// the service. A radio with no peers on this machine: started, it finds none until it is stopped.
package b.a.a.a.a;

import b.a.a.a.a.b.c.e_2;

import java.util.List;
import java.util.concurrent.ExecutorService;

public class b_2 {
    private final List<e_2> modules;
    private final ExecutorService executor;
    private boolean running;

    public b_2(List<e_2> modules, ExecutorService executor) {
        this.modules = modules;
        this.executor = executor;
    }

    /** Runs the service until c() is called; blocks the calling thread. */
    public synchronized void a(b_3 onPeerFound, c_2 onPeerLost, a_2 onLinkOpened) throws InterruptedException {
        running = true;
        while (running)
            wait();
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

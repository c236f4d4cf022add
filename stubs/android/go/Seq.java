package go;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for gomobile's runtime bridge (go.Seq), which is not served as a package: it keeps the
 * table of Java proxies for native objects that the tun2socks binding in {@code engine} registers.
 * The engine's natives themselves are turned into no-ops by the Robolectric host
 * (instrumentedPackages=engine), since its native library cannot load here.
 */
public abstract class Seq {
    /** A Java object that stands for a native one, known by its reference number. */
    public interface Proxy {
        int incRefnum();
    }

    private static final Map<Integer, Proxy> proxies = new HashMap<>();
    private static final Map<Integer, Integer> goRefs = new HashMap<>();

    private Seq() {
    }

    /** Loading this class is the setup: it only has to run before the engine's own. */
    public static void touch() {
    }

    /** Ties a native object's lifetime to its proxy. */
    public static synchronized void trackGoRef(int refnum, Proxy proxy) {
        proxies.put(refnum, proxy);
    }

    /** Counts one more native reference handed out for a proxy. */
    public static synchronized void incGoRef(int refnum, Proxy proxy) {
        proxies.put(refnum, proxy);
        goRefs.merge(refnum, 1, Integer::sum);
    }
}

// Stand-in for the tunnel engine's Java binding (go.Seq), which can't be had here: it keeps the
// references that bound objects such as cymetix.Vmess register, with no native side behind them.
package go;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Seq {
    private static final Map<Integer, Object> refs = new ConcurrentHashMap<>();

    private Seq() {}

    /** An object that lives on the engine's side and is named there by a reference number. */
    public interface Proxy {
        int incRefnum();
    }

    public static void incGoRef(int refnum, Proxy obj) { refs.put(refnum, obj); }

    public static void trackGoRef(int refnum, Proxy obj) { refs.put(refnum, obj); }
}

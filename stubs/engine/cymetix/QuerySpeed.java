// Stand-in for the tunnel engine's Java binding (cymetix), which can't be had here.
package cymetix;

public interface QuerySpeed {
    void updateTraffic(long up, long down);
}

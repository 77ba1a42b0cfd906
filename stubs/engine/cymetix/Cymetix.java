// Stand-in for the tunnel engine's Java binding (cymetix.Cymetix), which can't be had here. It keeps
// the callbacks that startV2Ray is given and takes the packets that VpnCore reads from the TUN
// device; it does no routing.
package cymetix;

public final class Cymetix {
    private static PacketFlow packetFlow;
    private static LogService logService;
    private static volatile boolean running;

    private Cymetix() {}

    /** Loads the engine; the stand-in has nothing to load. */
    public static void touch() {}

    public static synchronized void startV2Ray(PacketFlow flow, VpnService vpnService, LogService log,
                                               QuerySpeed speed, byte[] config, String assetDir) throws Exception {
        if (running) throw new Exception("engine already running");
        packetFlow = flow;
        logService = log;
        running = true;
        log.writeLog("engine started with " + config.length + " bytes of config");
    }

    public static void inputPacket(byte[] packet) {
        if (!running) return;
        // No routing: the packet is taken and dropped.
    }

    public static synchronized void stopV2Ray() {
        if (!running) return;
        running = false;
        if (logService != null) logService.writeLog("engine stopped");
        packetFlow = null;
        logService = null;
    }
}

/*
 * Wraps a Vmess record held in the Go runtime, reached through the go.Seq bridge: the Java object
 * holds only an integer reference, and every field read or write is a native call into Go. The
 * public constructor hands its arguments to a native factory and registers the returned reference.
 * equals, hashCode and toString each rebuild their result by fetching all fourteen fields through
 * the native getters, so they reflect the Go-side values at the moment of the call.
 */
package cymetix;

import go.Seq;

import java.util.Arrays;

public final class Vmess implements Seq.Proxy {
    static {
        // Runs the Cymetix class initialiser before any native method here can be called.
        Cymetix.touch();
    }

    /**
     * Handle for the Go-side object; it is fixed for the proxy's lifetime, and every native
     * accessor acts on the object it names.
     */
    private final int refnum;

    /**
     * Adds a Go-side reference for this handle via Seq and returns the same handle, so the Go
     * object stays alive while Go code holds it.
     */
    @Override
    public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    /**
     * The json bytes go only to the native factory; no getter exposes them, so they take no part
     * in equals, hashCode or toString.
     */
    public Vmess(java.lang.String add, java.lang.String id, java.lang.String security, java.lang.String net, long port, long aid, java.lang.String host, java.lang.String path, java.lang.String tls, java.lang.String type, byte[] json) {
        this.refnum = __NewVmess(add, id, security, net, port, aid, host, path, tls, type, json);
        // Registers this proxy with Seq under the new handle so the Go object's lifetime is tied
        // to this Java object.
        Seq.trackGoRef(refnum, this);
    }

    /**
     * Wraps an existing Go object by its handle instead of creating a new one, and registers it
     * with Seq in the same way.
     */
    Vmess(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof Vmess)) {
            return false;
        }
        // Fields are compared one at a time, and the method returns at the first mismatch. Each
        // getter is a native call, so a mismatch on Host costs two calls, and equal objects cost
        // twenty-eight. Strings compare by value, and two null strings count as equal.
        Vmess that = (Vmess)o;
        boolean eq;
        java.lang.String thisHost = this.getHost();
        java.lang.String thatHost = that.getHost();
        eq = thisHost == null ? thatHost == null : thisHost.equals(thatHost);
        if (!eq) {
            return false;
        }
        java.lang.String thisPath = this.getPath();
        java.lang.String thatPath = that.getPath();
        eq = thisPath == null ? thatPath == null : thisPath.equals(thatPath);
        if (!eq) {
            return false;
        }
        java.lang.String thisTLS = this.getTLS();
        java.lang.String thatTLS = that.getTLS();
        eq = thisTLS == null ? thatTLS == null : thisTLS.equals(thatTLS);
        if (!eq) {
            return false;
        }
        java.lang.String thisAdd = this.getAdd();
        java.lang.String thatAdd = that.getAdd();
        eq = thisAdd == null ? thatAdd == null : thisAdd.equals(thatAdd);
        if (!eq) {
            return false;
        }
        // Port and Aid are primitive longs, so they are compared with ==, with no null case.
        long thisPort = this.getPort();
        long thatPort = that.getPort();
        eq = thisPort == thatPort;
        if (!eq) {
            return false;
        }
        long thisAid = this.getAid();
        long thatAid = that.getAid();
        eq = thisAid == thatAid;
        if (!eq) {
            return false;
        }
        java.lang.String thisNet = this.getNet();
        java.lang.String thatNet = that.getNet();
        eq = thisNet == null ? thatNet == null : thisNet.equals(thatNet);
        if (!eq) {
            return false;
        }
        java.lang.String thisID = this.getID();
        java.lang.String thatID = that.getID();
        eq = thisID == null ? thatID == null : thisID.equals(thatID);
        if (!eq) {
            return false;
        }
        java.lang.String thisType = this.getType();
        java.lang.String thatType = that.getType();
        eq = thisType == null ? thatType == null : thisType.equals(thatType);
        if (!eq) {
            return false;
        }
        java.lang.String thisSecurity = this.getSecurity();
        java.lang.String thatSecurity = that.getSecurity();
        eq = thisSecurity == null ? thatSecurity == null : thisSecurity.equals(thatSecurity);
        if (!eq) {
            return false;
        }
        java.lang.String thisEncryption = this.getEncryption();
        java.lang.String thatEncryption = that.getEncryption();
        eq = thisEncryption == null ? thatEncryption == null : thisEncryption.equals(thatEncryption);
        if (!eq) {
            return false;
        }
        java.lang.String thisFlow = this.getFlow();
        java.lang.String thatFlow = that.getFlow();
        eq = thisFlow == null ? thatFlow == null : thisFlow.equals(thatFlow);
        if (!eq) {
            return false;
        }
        java.lang.String thisSNI = this.getSNI();
        java.lang.String thatSNI = that.getSNI();
        eq = thisSNI == null ? thatSNI == null : thisSNI.equals(thatSNI);
        if (!eq) {
            return false;
        }
        java.lang.String thisProtocol = this.getProtocol();
        java.lang.String thatProtocol = that.getProtocol();
        eq = thisProtocol == null ? thatProtocol == null : thisProtocol.equals(thatProtocol);
        if (!eq) {
            return false;
        }
        return true;
    }

    /**
     * Hashes the same fourteen fields that equals compares, so equal objects give equal hashes.
     * Port and Aid are boxed to Long, and a null string adds 0 to the hash. Because the setters
     * change the Go-side values, changing a field changes the hash, so an object should not be
     * modified while it is a key in a hash-based collection.
     */
    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[] {getHost(), getPath(), getTLS(), getAdd(), getPort(), getAid(), getNet(), getID(), getType(), getSecurity(), getEncryption(), getFlow(), getSNI(), getProtocol()});
    }

    /**
     * Field order matches equals. Every field, the last included, is followed by a comma, and null
     * strings print as "null", giving for example "Vmess{Host:null,...,Protocol:x,}".
     */
    @Override
    public java.lang.String toString() {
        StringBuilder b = new StringBuilder();
        b.append("Vmess").append("{");
        b.append("Host:").append(getHost()).append(",");
        b.append("Path:").append(getPath()).append(",");
        b.append("TLS:").append(getTLS()).append(",");
        b.append("Add:").append(getAdd()).append(",");
        b.append("Port:").append(getPort()).append(",");
        b.append("Aid:").append(getAid()).append(",");
        b.append("Net:").append(getNet()).append(",");
        b.append("ID:").append(getID()).append(",");
        b.append("Type:").append(getType()).append(",");
        b.append("Security:").append(getSecurity()).append(",");
        b.append("Encryption:").append(getEncryption()).append(",");
        b.append("Flow:").append(getFlow()).append(",");
        b.append("SNI:").append(getSNI()).append(",");
        b.append("Protocol:").append(getProtocol()).append(",");
        b.append("}");
        return b.toString();
    }

    /**
     * Creates the Go object from the given values and returns its handle; the constructor must
     * register that handle before the object is used.
     */
    private static native int __NewVmess(java.lang.String add, java.lang.String id, java.lang.String security, java.lang.String net, long port, long aid, java.lang.String host, java.lang.String path, java.lang.String tls, java.lang.String type, byte[] json);

    /**
     * Each getter and setter pair reads or writes one field of the Go object named by refnum. No
     * value is cached on the Java side, so a set is visible at once to every proxy that shares the
     * same handle.
     */
    public final native java.lang.String getAdd();
    public final native void setAdd(java.lang.String v);

    public final native long getAid();
    public final native void setAid(long v);

    public final native java.lang.String getEncryption();
    public final native void setEncryption(java.lang.String v);

    public final native java.lang.String getFlow();
    public final native void setFlow(java.lang.String v);

    public final native java.lang.String getHost();
    public final native void setHost(java.lang.String v);

    public final native java.lang.String getID();
    public final native void setID(java.lang.String v);

    public final native java.lang.String getNet();
    public final native void setNet(java.lang.String v);

    public final native java.lang.String getPath();
    public final native void setPath(java.lang.String v);

    public final native long getPort();
    public final native void setPort(long v);

    public final native java.lang.String getProtocol();
    public final native void setProtocol(java.lang.String v);

    public final native java.lang.String getSNI();
    public final native void setSNI(java.lang.String v);

    public final native java.lang.String getSecurity();
    public final native void setSecurity(java.lang.String v);

    public final native java.lang.String getTLS();
    public final native void setTLS(java.lang.String v);

    public final native java.lang.String getType();
    public final native void setType(java.lang.String v);

}

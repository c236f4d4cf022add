package engine;

import go.Seq;

import java.util.Arrays;

/**
 * Java proxy for a native Key object, identified only by refnum; every getter and setter reads or
 * writes the native side.
 */
public final class Key implements Seq.Proxy {
    private final int refnum;

    private static native int __New();

    @Override // go.Seq.Proxy
    public final int incRefnum() {
        // Registers one more native reference to this proxy before the refnum is handed out.
        Seq.incGoRef(this.refnum, this);
        return this.refnum;
    }

    /**
     * Wraps an existing native object; registering it ties the native object's lifetime to this
     * proxy.
     */
    Key(int refnum) {
        this.refnum = refnum;
        Seq.trackGoRef(refnum, this);
    }

    /**
     * Creates a fresh native Key and registers it the same way as a wrapped one.
     */
    public Key() {
        this.refnum = __New();
        Seq.trackGoRef(this.refnum, this);
    }

    public final native String getDevice();

    public final native String getInterface();

    public final native String getLogLevel();

    public final native long getMTU();

    public final native long getMark();

    public final native String getProxy();

    public final native String getRestAPI();

    public final native boolean getTCPModerateReceiveBuffer();

    public final native String getTCPReceiveBufferSize();

    public final native String getTCPSendBufferSize();

    public final native String getTUNPostUp();

    public final native String getTUNPreUp();

    public final native void setDevice(String s);

    public final native void setInterface(String s);

    public final native void setLogLevel(String s);

    public final native void setMTU(long j);

    public final native void setMark(long j);

    public final native void setProxy(String s);

    public final native void setRestAPI(String s);

    public final native void setTCPModerateReceiveBuffer(boolean z);

    public final native void setTCPReceiveBufferSize(String s);

    public final native void setTCPSendBufferSize(String s);

    public final native void setTUNPostUp(String s);

    public final native void setTUNPreUp(String s);

    static {
        // Forces Engine's static setup, so native methods work even when Key is the first class
        // used.
        Engine.touch();
    }

    /**
     * Equality compares field values read from native code, not refnums, so two separate native
     * objects with the same settings are equal.
     */
    @Override // java.lang.Object
    public boolean equals(Object o) {
        if (o == null || !(o instanceof Key)) {
            return false;
        }
        Key that = (Key) o;
        if (getMTU() != that.getMTU()) {
            return false;
        }
        if (getMark() != that.getMark()) {
            return false;
        }
        String pthis = getProxy();
        String pthat = that.getProxy();
        // A null on one side only counts as unequal; null on both sides counts as equal. The same
        // rule holds for every string field below.
        if (pthis == null) {
            if (pthat != null) {
                return false;
            }
        } else if (!pthis.equals(pthat)) {
            return false;
        }
        String rthis = getRestAPI();
        String rthat = that.getRestAPI();
        if (rthis == null) {
            if (rthat != null) {
                return false;
            }
        } else if (!rthis.equals(rthat)) {
            return false;
        }
        String dthis = getDevice();
        String dthat = that.getDevice();
        if (dthis == null) {
            if (dthat != null) {
                return false;
            }
        } else if (!dthis.equals(dthat)) {
            return false;
        }
        String lthis = getLogLevel();
        String lthat = that.getLogLevel();
        if (lthis == null) {
            if (lthat != null) {
                return false;
            }
        } else if (!lthis.equals(lthat)) {
            return false;
        }
        String ithis = getInterface();
        String ithat = that.getInterface();
        if (ithis == null) {
            if (ithat != null) {
                return false;
            }
        } else if (!ithis.equals(ithat)) {
            return false;
        }
        // Compared before the buffer size strings, though the order has no effect on the result.
        if (getTCPModerateReceiveBuffer() != that.getTCPModerateReceiveBuffer()) {
            return false;
        }
        String sthis = getTCPSendBufferSize();
        String sthat = that.getTCPSendBufferSize();
        if (sthis == null) {
            if (sthat != null) {
                return false;
            }
        } else if (!sthis.equals(sthat)) {
            return false;
        }
        String rthis2 = getTCPReceiveBufferSize();
        String rthat2 = that.getTCPReceiveBufferSize();
        if (rthis2 == null) {
            if (rthat2 != null) {
                return false;
            }
        } else if (!rthis2.equals(rthat2)) {
            return false;
        }
        String pthis2 = getTUNPreUp();
        String pthat2 = that.getTUNPreUp();
        if (pthis2 == null) {
            if (pthat2 != null) {
                return false;
            }
        } else if (!pthis2.equals(pthat2)) {
            return false;
        }
        String pthis3 = getTUNPostUp();
        String pthat3 = that.getTUNPostUp();
        if (pthis3 == null) {
            if (pthat3 != null) {
                return false;
            }
        } else if (!pthis3.equals(pthat3)) {
            return false;
        }
        return true;
    }

    @Override // java.lang.Object
    public int hashCode() {
        // Hashes the same twelve fields that equals compares, so equal Keys get equal hashes. Each
        // call makes twelve native reads.
        return Arrays.hashCode(new Object[]{Long.valueOf(getMTU()), Long.valueOf(getMark()), getProxy(), getRestAPI(), getDevice(), getLogLevel(), getInterface(), Boolean.valueOf(getTCPModerateReceiveBuffer()), getTCPSendBufferSize(), getTCPReceiveBufferSize(), getTUNPreUp(), getTUNPostUp()});
    }

    @Override // java.lang.Object
    public String toString() {
        StringBuilder b = new StringBuilder();
        // The output ends with ",}" because every field, including the last, appends a trailing
        // comma.
        b.append("Key").append("{");
        b.append("MTU:").append(getMTU()).append(",");
        b.append("Mark:").append(getMark()).append(",");
        // A null string field prints as "null".
        b.append("Proxy:").append(getProxy()).append(",");
        b.append("RestAPI:").append(getRestAPI()).append(",");
        b.append("Device:").append(getDevice()).append(",");
        b.append("LogLevel:").append(getLogLevel()).append(",");
        b.append("Interface:").append(getInterface()).append(",");
        b.append("TCPModerateReceiveBuffer:").append(getTCPModerateReceiveBuffer()).append(",");
        b.append("TCPSendBufferSize:").append(getTCPSendBufferSize()).append(",");
        b.append("TCPReceiveBufferSize:").append(getTCPReceiveBufferSize()).append(",");
        b.append("TUNPreUp:").append(getTUNPreUp()).append(",");
        b.append("TUNPostUp:").append(getTUNPostUp()).append(",");
        b.append("}");
        return b.toString();
    }
}

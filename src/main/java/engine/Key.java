/*
 * Key is a Java proxy for a native object identified by an integer refnum, and every setting lives
 * on the native side. Getters and setters cross into native code on each call. Both constructors
 * register the proxy with Seq.trackGoRef. The static block initializes Engine before any Key is
 * used. equals, hashCode and toString all read the same twelve settings through the getters, so
 * each of them makes a dozen native calls.
 */
package engine;

import go.Seq;

import java.util.Arrays;

public final class Key implements Seq.Proxy {
    /**
     * The native handle for this proxy; it is fixed for the proxy's lifetime and passed to every
     * Seq reference call.
     */
    private final int refnum;

    /**
     * Creates a fresh native object and returns its handle.
     */
    private static native int __New();

    @Override // go.Seq.Proxy
    public final int incRefnum() {
        Seq.incGoRef(this.refnum, this);
        return this.refnum;
    }

    /**
     * Wraps a handle that already exists instead of allocating one; it is still tracked exactly
     * like a newly created key.
     */
    Key(int refnum) {
        this.refnum = refnum;
        Seq.trackGoRef(refnum, this);
    }

    /**
     * Allocates a new native object first, then tracks the handle it returns.
     */
    public Key() {
        this.refnum = __New();
        Seq.trackGoRef(this.refnum, this);
    }

    /**
     * Nothing is cached in Java: each getter fetches the current native value, so two calls can
     * differ if a setter ran in between.
     */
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

    /**
     * Setters write straight through to the native object; later getters, equals and hashCode see
     * the new value.
     */
    public final native void setDevice(String device);

    public final native void setInterface(String interfaceName);

    public final native void setLogLevel(String logLevel);

    public final native void setMTU(long mtu);

    public final native void setMark(long mark);

    public final native void setProxy(String proxy);

    public final native void setRestAPI(String restAPI);

    public final native void setTCPModerateReceiveBuffer(boolean moderateReceiveBuffer);

    public final native void setTCPReceiveBufferSize(String receiveBufferSize);

    public final native void setTCPSendBufferSize(String sendBufferSize);

    public final native void setTUNPostUp(String postUp);

    public final native void setTUNPreUp(String preUp);

    static {
        // Touching Engine forces its static block, which runs Seq.touch and _init, to finish
        // before any native method of Key can run.
        Engine.touch();
    }

    @Override // java.lang.Object
    public boolean equals(Object o) {
        // Equality compares setting values, not refnums, so two distinct native objects with
        // identical settings are equal.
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
        // Null-safe comparison: both null counts as a match, while exactly one null means the keys
        // differ.
        String thisProxy = getProxy();
        String thatProxy = that.getProxy();
        if (thisProxy == null) {
            if (thatProxy != null) {
                return false;
            }
        } else if (!thisProxy.equals(thatProxy)) {
            return false;
        }
        String thisRestAPI = getRestAPI();
        String thatRestAPI = that.getRestAPI();
        if (thisRestAPI == null) {
            if (thatRestAPI != null) {
                return false;
            }
        } else if (!thisRestAPI.equals(thatRestAPI)) {
            return false;
        }
        String thisDevice = getDevice();
        String thatDevice = that.getDevice();
        if (thisDevice == null) {
            if (thatDevice != null) {
                return false;
            }
        } else if (!thisDevice.equals(thatDevice)) {
            return false;
        }
        String thisLogLevel = getLogLevel();
        String thatLogLevel = that.getLogLevel();
        if (thisLogLevel == null) {
            if (thatLogLevel != null) {
                return false;
            }
        } else if (!thisLogLevel.equals(thatLogLevel)) {
            return false;
        }
        String thisInterface = getInterface();
        String thatInterface = that.getInterface();
        if (thisInterface == null) {
            if (thatInterface != null) {
                return false;
            }
        } else if (!thisInterface.equals(thatInterface)) {
            return false;
        }
        if (getTCPModerateReceiveBuffer() != that.getTCPModerateReceiveBuffer()) {
            return false;
        }
        String thisTCPSendBufferSize = getTCPSendBufferSize();
        String thatTCPSendBufferSize = that.getTCPSendBufferSize();
        if (thisTCPSendBufferSize == null) {
            if (thatTCPSendBufferSize != null) {
                return false;
            }
        } else if (!thisTCPSendBufferSize.equals(thatTCPSendBufferSize)) {
            return false;
        }
        String thisTCPReceiveBufferSize = getTCPReceiveBufferSize();
        String thatTCPReceiveBufferSize = that.getTCPReceiveBufferSize();
        if (thisTCPReceiveBufferSize == null) {
            if (thatTCPReceiveBufferSize != null) {
                return false;
            }
        } else if (!thisTCPReceiveBufferSize.equals(thatTCPReceiveBufferSize)) {
            return false;
        }
        String thisTUNPreUp = getTUNPreUp();
        String thatTUNPreUp = that.getTUNPreUp();
        if (thisTUNPreUp == null) {
            if (thatTUNPreUp != null) {
                return false;
            }
        } else if (!thisTUNPreUp.equals(thatTUNPreUp)) {
            return false;
        }
        String thisTUNPostUp = getTUNPostUp();
        String thatTUNPostUp = that.getTUNPostUp();
        if (thisTUNPostUp == null) {
            if (thatTUNPostUp != null) {
                return false;
            }
        } else if (!thisTUNPostUp.equals(thatTUNPostUp)) {
            return false;
        }
        return true;
    }

    @Override // java.lang.Object
    public int hashCode() {
        // Hashes the same twelve values that equals compares, so equal keys hash alike, and a null
        // string contributes 0. A key changed through a setter after it has been stored in a hash
        // collection hashes differently.
        return Arrays.hashCode(new Object[]{Long.valueOf(getMTU()), Long.valueOf(getMark()), getProxy(), getRestAPI(), getDevice(), getLogLevel(), getInterface(), Boolean.valueOf(getTCPModerateReceiveBuffer()), getTCPSendBufferSize(), getTCPReceiveBufferSize(), getTUNPreUp(), getTUNPostUp()});
    }

    @Override // java.lang.Object
    public String toString() {
        // Produces for example Key{MTU:1500,Mark:0,Proxy:null,...,TUNPostUp:null,}, and a null
        // string prints as null.
        StringBuilder b = new StringBuilder();
        b.append("Key").append("{");
        b.append("MTU:").append(getMTU()).append(",");
        b.append("Mark:").append(getMark()).append(",");
        b.append("Proxy:").append(getProxy()).append(",");
        b.append("RestAPI:").append(getRestAPI()).append(",");
        b.append("Device:").append(getDevice()).append(",");
        b.append("LogLevel:").append(getLogLevel()).append(",");
        b.append("Interface:").append(getInterface()).append(",");
        b.append("TCPModerateReceiveBuffer:").append(getTCPModerateReceiveBuffer()).append(",");
        b.append("TCPSendBufferSize:").append(getTCPSendBufferSize()).append(",");
        b.append("TCPReceiveBufferSize:").append(getTCPReceiveBufferSize()).append(",");
        b.append("TUNPreUp:").append(getTUNPreUp()).append(",");
        // Every entry, including the last one, is followed by a comma, so the text ends with ",}".
        b.append("TUNPostUp:").append(getTUNPostUp()).append(",");
        b.append("}");
        return b.toString();
    }
}

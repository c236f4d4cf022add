/*
 * Static native bridge: loading the class touches go.Seq and then calls _init, so insert, start
 * and stop run only after setup.
 */
package engine;

import go.Seq;

public abstract class Engine {
    private static native void _init();

    public static native void insert(Key key);

    public static native void start();

    public static native void stop();

    private Engine() {
    }

    public static void touch() {
    }

    static {
        Seq.touch();
        _init();
    }
}

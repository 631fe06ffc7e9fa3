/*
 * Java handle for the native tunnel engine's package-level functions. Every call goes to a native
 * method that takes and returns strings or numbers and reports failure by exception. The static
 * block touches Seq before any call, and touch() lets other classes load this one first.
 */
package mobile;

import go.Seq;

public abstract class Mobile {
    static { Seq.touch(); }

    private Mobile() {}

    /**
     * Does nothing itself: calling it runs the static block above.
     */
    public static void touch() {}

    public static native void rebind() throws Exception;
    public static native void start(long fd, String config, SocketProtector protector) throws Exception;
    public static native String status() throws Exception;
    public static native void stop();
    public static native void validateProfile(String profile) throws Exception;
}

/*
 * Java handle for a native account object. Each instance holds only a reference number, which it
 * registers with Seq when built, and every operation goes to a native method that takes and
 * returns strings and reports failure by exception. The static block calls Mobile.touch() before
 * any instance exists.
 */
package mobile;

import go.Seq;

import java.util.Arrays;

public final class Account implements Seq.Proxy {
    private final int refnum;

    static { Mobile.touch(); }

    /**
     * Registers one more reference to refnum with Seq, tied to this object, before returning the
     * number to the caller.
     */
    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    /**
     * Creates the native object first, then tracks the returned number so Seq ties it to this
     * Java object.
     */
    public Account(String session) {
        this.refnum = __NewAccount(session);
        Seq.trackGoRef(refnum, this);
    }

    /**
     * Wraps an existing reference number without creating a new native object.
     */
    Account(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

    private static native int __NewAccount(String session);

    public native void activateCode(String code) throws Exception;
    public native String addDevice(String p0, String p1) throws Exception;
    public native String connection(String device) throws Exception;
    public native void consumeLink(String link) throws Exception;
    public native String devices() throws Exception;
    public native void login(String p0) throws Exception;
    public native String me() throws Exception;
    public native void register(String p0, String p1) throws Exception;
    public native void revoke(String p0) throws Exception;
    public native String session();

    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof Account)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[] {});
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("Account").append("{");
        return b.append("}").toString();
    }
}

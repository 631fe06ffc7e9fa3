/*
 * Stand-in for the gomobile runtime (go.Seq), which comes with the native library and can't be had
 * here: it keeps the bindings' reference table, each number with the Java objects holding it and
 * their counts, and loads no native library.
 */
package go;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

public final class Seq {
    private static final Map<Integer, Map<Object, Integer>> refs = new HashMap<>();

    /** A Java object that stands for a native one. */
    public interface Proxy { int incRefnum(); }

    private Seq() {}

    /** The real runtime loads the native library here. */
    public static void touch() {}

    /** Ties refnum to a new Java object with one reference. */
    public static synchronized void trackGoRef(int refnum, Proxy owner) {
        refs.computeIfAbsent(refnum, k -> new IdentityHashMap<>()).put(owner, 1);
    }

    /** Counts one more reference to refnum held by owner. */
    public static synchronized void incGoRef(int refnum, Proxy owner) {
        refs.computeIfAbsent(refnum, k -> new IdentityHashMap<>()).merge(owner, 1, Integer::sum);
    }
}

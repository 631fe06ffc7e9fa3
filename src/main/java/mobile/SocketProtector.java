/*
 * Callback contract that keeps one engine socket, given by its descriptor, out of the tunnel.
 */
package mobile;

public interface SocketProtector {
    boolean protect(long socket);
}

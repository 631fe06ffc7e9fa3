/*
 * Callback contract that accepts one packet as a byte array.
 */
package mobile;

public interface PacketWriter  {
    void writePacket(byte[] p0) throws Exception;
}

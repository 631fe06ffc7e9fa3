/*
 * Callback contract that accepts one packet as a byte array.
 */
package mobile;

public interface PacketWriter {
    void writePacket(byte[] packet) throws Exception;
}

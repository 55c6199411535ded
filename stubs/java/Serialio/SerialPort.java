/*
 * Stand-in for the commercial Serialio library: the port type that flashFirmware writes to and reads from.
 */
package Serialio;

import java.io.IOException;

public interface SerialPort {

    void putData(byte[] data) throws IOException;

    int getData(byte[] buffer) throws IOException;
}

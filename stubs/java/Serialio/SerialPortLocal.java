/*
 * Stand-in for the commercial Serialio library: a local serial port, handing the real I/O on to jSerialComm.
 * The port list is the names given in the system property "serialio.ports" (comma separated, for example
 * a pseudo-terminal such as /tmp/ttyLD5) followed by the ports of the operating system.
 * With a receive timeout set, getData waits until the buffer can be filled and copies it,
 * or returns 0 and leaves the buffer untouched.
 */
package Serialio;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SerialPortLocal implements SerialPort {

    public static final String PORTS_PROPERTY = "serialio.ports";

    private final SerialConfig config;
    private final com.fazecast.jSerialComm.SerialPort port;
    private String name = "";
    private int timeoutRx = 0;

    public SerialPortLocal(SerialConfig config) throws IOException {
        this.config = config;
        try {
            this.port = com.fazecast.jSerialComm.SerialPort.getCommPort(config.getDevName());
        } catch (com.fazecast.jSerialComm.SerialPortInvalidPortException ex) {
            throw new IOException("Could not find " + config.getDevName(), ex);
        }
        port.setComPortParameters(config.baudRate(), config.numberOfDataBits(), config.numberOfStopBits(), config.parity());
        port.setFlowControl(config.handshake());
        if (!port.openPort()) {
            throw new IOException("Could not open " + config.getDevName());
        }
    }

    public static String[] getPortList() {
        List<String> names = new ArrayList<>();
        for (String name : System.getProperty(PORTS_PROPERTY, "").split(",")) {
            if (!name.isBlank()) {
                names.add(name.trim());
            }
        }
        for (com.fazecast.jSerialComm.SerialPort systemPort : com.fazecast.jSerialComm.SerialPort.getCommPorts()) {
            if (!names.contains(systemPort.getSystemPortPath())) {
                names.add(systemPort.getSystemPortPath());
            }
        }
        return names.toArray(new String[0]);
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getDevName() {
        return config.getDevName();
    }

    /**
     * The number at the end of the device name (3 for COM3 or ttyUSB3), -1 where there is none.
     */
    public int getPortNum() {
        String digits = config.getDevName().replaceAll("^.*?(\\d*)$", "$1");
        return digits.isEmpty() ? -1 : Integer.parseInt(digits);
    }

    public boolean isOpen() {
        return port.isOpen();
    }

    public void close() throws IOException {
        if (!port.closePort()) {
            throw new IOException("Could not close " + config.getDevName());
        }
    }

    public void setTimeoutRx(int milliseconds) {
        timeoutRx = milliseconds;
    }

    public int rxReadyCount() {
        return Math.max(0, port.bytesAvailable());
    }

    public void rxFlush() throws IOException {
        byte[] discarded = new byte[256];
        while (rxReadyCount() > 0) {
            port.readBytes(discarded, Math.min(discarded.length, rxReadyCount()));
        }
    }

    public void txFlush() throws IOException {
        port.flushIOBuffers();
    }

    @Override
    public void putData(byte[] data) throws IOException {
        if (port.writeBytes(data, data.length) != data.length) {
            throw new IOException("Could not write to " + config.getDevName());
        }
    }

    public void putByte(byte data) throws IOException {
        putData(new byte[] {data});
    }

    @Override
    public int getData(byte[] buffer) throws IOException {
        return getData(buffer, 0, buffer.length);
    }

    public int getData(byte[] buffer, int offset, int length) throws IOException {
        long deadline = System.currentTimeMillis() + timeoutRx;
        while (rxReadyCount() < length) {
            if (!port.isOpen() || System.currentTimeMillis() >= deadline) {
                return 0;
            }
            try {
                Thread.sleep(1);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                throw new IOException("Interrupted while reading " + config.getDevName(), ex);
            }
        }
        return port.readBytes(buffer, length, offset);
    }
}

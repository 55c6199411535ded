/*
 * Stand-in for the commercial Serialio library (not served by any registry): the serial port
 * configuration that SerialCommManager sets. The real serial I/O is done by jSerialComm, see SerialPortLocal.
 */
package Serialio;

public class SerialConfig {

    // configuration codes, in the order of the usual rates and line settings
    private static final int[] BIT_RATES = {110, 150, 300, 600, 1200, 2400, 4800, 9600, 19200, 38400, 57600, 115200, 230400};
    private static final int[] STOP_BITS = {com.fazecast.jSerialComm.SerialPort.ONE_STOP_BIT, com.fazecast.jSerialComm.SerialPort.TWO_STOP_BITS};

    private final String devName;
    private int bitRate = 7;
    private int dataBits = 3;
    private int stopBits = 0;
    private int parity = 0;
    private int handshake = 0;

    public SerialConfig(String devName) {
        this.devName = devName;
    }

    public String getDevName() {
        return devName;
    }

    public void setBitRate(int code) {
        bitRate = code;
    }

    public void setDataBits(int code) {
        dataBits = code;
    }

    public void setStopBits(int code) {
        stopBits = code;
    }

    public void setParity(int code) {
        parity = code;
    }

    public void setHandshake(int code) {
        handshake = code;
    }

    int baudRate() {
        return BIT_RATES[bitRate];
    }

    // codes 0..3 stand for 5..8 data bits
    int numberOfDataBits() {
        return dataBits + 5;
    }

    int numberOfStopBits() {
        return STOP_BITS[stopBits];
    }

    // 0 none, 1 odd, 2 even: the same numbering as jSerialComm's parity constants
    int parity() {
        return parity;
    }

    int handshake() {
        return handshake;
    }
}

/*
 * Holds one command together with the parameters that go with it, built by one of seven
 * constructors that each fill a different subset of fields. Fields that the chosen constructor
 * does not set keep their declared defaults, so a reader must know which constructor built the
 * task before trusting a getter's value. There are no setters, so every field keeps the value it
 * had when construction ended. The getters return the stored values and arrays directly.
 */
package ch.dalravio.lightcockpit.com;

public class SerialCommTask {

    // Task Scheduler class used for passing commands to the SerialCommManager

    private SerialCommManager.LD5Command command = null;
    /**
     * Stays null unless the constructor taking data, aMean, state and phaseIndex was used.
     */
    private byte[] data = null;
    private int aMean = 0;
    private int phaseIndex = 0;
    /**
     * Defaults to 1. Only the (command, int) constructor and the data constructor change it.
     */
    private int state = 1;
    /**
     * Defaults to 32. Only the four-int constructor that also sets plugAndPlay, mlt and
     * manualAMean replaces it.
     */
    private int dimmLevel = 32;
    private int plugAndPlay = 0;
    private int mlt = 0;
    /**
     * Defaults to 4 for the same reason: only the four-int constructor replaces it.
     */
    private int manualAMean = 4;
    private int dimmPrev = 0;
    private int controlMode = 0;
    private int uvaEnabled = 0;
    /**
     * uvaLevel defaults to 50 and uvaChannel to 1. Only the seven-int settings constructor
     * overrides them.
     */
    private int uvaLevel = 50;
    private int uvaChannel = 1;
    private int standbyTimeout = 0;
    private int standbyTimeoutEnabled = 0;
    private String name = "";
    /**
     * Starts as a one-element array rather than null, so getFirmwareData is non-null unless the
     * firmware constructor was handed null.
     */
    private byte[] firmwareData = new byte[1];

    /**
     * Different constructors for different settings of the Light Manipulator.
     */

    public SerialCommTask(SerialCommManager.LD5Command command, byte[] firmwareData) {
        this.command = command;
        this.firmwareData = firmwareData;
    }

    /**
     * A call with a command and a single int lands here and sets state only. For example, new
     * SerialCommTask(cmd, 0) leaves dimmLevel at 32.
     */
    public SerialCommTask(SerialCommManager.LD5Command command, int state) {
        this.command = command;
        this.state = state;
    }

    public SerialCommTask(SerialCommManager.LD5Command command, String name) {
        this.command = command;
        this.name = name;
    }


    public SerialCommTask(SerialCommManager.LD5Command command) {
        this.command = command;
    }

    /**
     * The dimmPreview argument is stored in dimmPrev and read back through getDimmPrev.
     */
    public SerialCommTask(SerialCommManager.LD5Command command, int controlMode, int uvaEnabled, int uvaLevel, int uvaChannel, int dimmPreview, int standbyTimeout, int standbyTimeoutEnabled) {
        this.command = command;
        this.controlMode = controlMode;
        this.uvaEnabled = uvaEnabled;
        this.uvaLevel = uvaLevel;
        this.uvaChannel = uvaChannel;
        this.dimmPrev = dimmPreview;
        this.standbyTimeout = standbyTimeout;
        this.standbyTimeoutEnabled = standbyTimeoutEnabled;
    }

    public SerialCommTask(SerialCommManager.LD5Command command, byte[] data, int aMean, int state, int phaseIndex) {
        this.command = command;
        this.data = data;
        this.aMean = aMean;
        this.state = state;
        this.phaseIndex = phaseIndex;
    }

    /**
     * The four ints map in order to dimmLevel, plugAndPlay, mlt and manualAMean. Every other field
     * keeps its default, including state at 1.
     */
    public SerialCommTask(SerialCommManager.LD5Command command, int dimmLevel, int plugAndPlay, int mlt, int manualAMean) {
        this.command = command;
        this.dimmLevel = dimmLevel;
        this.plugAndPlay = plugAndPlay;
        this.mlt = mlt;
        this.manualAMean = manualAMean;
    }

    public SerialCommManager.LD5Command getCommand() {
        return command;
    }

    public byte[] getData() {
        return data;
    }

    public int getaMean() {
        return aMean;
    }

    public int getState() {
        return state;
    }

    public int getDimmLevel() {
        return dimmLevel;
    }

    public int getPlugAndPlay() {
        return plugAndPlay;
    }

    public int getMlt() {
        return mlt;
    }

    public int getManualAMean() {
        return manualAMean;
    }

    public int getDimmPrev() {
        return dimmPrev;
    }

    public int getControlMode() {
        return controlMode;
    }

    public int getUvaEnabled() {
        return uvaEnabled;
    }

    public int getUvaLevel() {
        return uvaLevel;
    }

    public int getUvaChannel() {
        return uvaChannel;
    }


    public String getName() {
        return name;
    }

    public int getPhaseIndex() {
        return phaseIndex;
    }

    public byte[] getFirmwareData() {
        return firmwareData;
    }

    public int getStandbyTimeout() {
        return standbyTimeout;
    }

    public int getStandbyTimeoutEnabled() {
        return standbyTimeoutEnabled;
    }

    @Override
    public String toString() {
        // Concatenating the byte arrays prints their type and identity hash, not their bytes, so
        // this output cannot show payload contents.
        return "SerialCommTask{" + "command=" + command + ", data=" + data + ", aMean=" + aMean + ", phaseIndex=" + phaseIndex + ", state=" + state + ", dimmLevel=" + dimmLevel + ", plugAndPlay=" + plugAndPlay + ", mlt=" + mlt + ", manualAMean=" + manualAMean + ", dimmPrev=" + dimmPrev + ", controlMode=" + controlMode + ", uvaEnabled=" + uvaEnabled + ", uvaLevel=" + uvaLevel + ", uvaChannel=" + uvaChannel + ", standbyTimeout=" + standbyTimeout + ", standbyTimeoutEnabled=" + standbyTimeoutEnabled + ", name=" + name + ", firmwareData=" + firmwareData + '}';
    }



}

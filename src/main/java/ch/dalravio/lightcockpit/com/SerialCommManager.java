/*
 * Runs one worker thread that owns a single serial connection to an LD5 unit and carries out
 * queued SerialCommTask jobs one at a time. Other threads hand in work through addTaskToJobQueue
 * and the hidDeviceConnected property. The worker takes each job in processNextJob, builds a
 * framed request (0xAA, total length, command byte, payload, trailing 0x00), writes it and reads a
 * reply of fixed size; the read methods check the reply's 0xAD header before decoding. Decoded
 * results reach subscribers through the mvvmFX NotificationCenter, mostly via Platform.runLater,
 * and several read methods also return them. openComPort must find the port before other commands
 * do any work, and flashFirmware moves the same port into a bootloader exchange, tracked by
 * bootloaderActive, then closes it and drops it.
 */
package ch.dalravio.lightcockpit.com;

import Serialio.SerialConfig;
import Serialio.SerialPort;
import Serialio.SerialPortLocal;

import ch.dalravio.lightcockpit.LightCockpitApp;
import ch.dalravio.lightcockpit.db.SLCPreset;
import ch.dalravio.lightcockpit.io.dto.GeneralSettingsDTO;
import ch.dalravio.lightcockpit.io.dto.SLCSettingsDTO;

import de.saxsys.mvvmfx.MvvmFX;
import de.saxsys.mvvmfx.utils.notifications.NotificationCenter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ObservableValue;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Extends Thread, so start() runs run() as the worker loop. The constructor only names the thread.
 */
public class SerialCommManager extends Thread {

	/**
	 * Set to the worker thread at the top of run() so that stopRequest can interrupt a blocking
	 * take() or wait(). It stays null until run() starts, and until then stopRequest only sets the
	 * flag.
	 */
	private volatile Thread runThread = null;
	/**
	 * Loop condition for run(). It is volatile so that a write from stopRequest on another thread
	 * is seen by the worker.
	 */
	private volatile boolean isStoped = false;
	/**
	 * Unbounded FIFO of pending jobs. put never waits for space, and take in processNextJob blocks
	 * the worker while the queue is empty. It is cleared on a CLOSE_COM_PORT after a disconnect
	 * and after a successful flash.
	 */
	private final BlockingQueue<SerialCommTask> jobs = new LinkedBlockingQueue<SerialCommTask>();
	/**
	 * Set from outside. A listener added in run() turns each change into queued open-and-read jobs
	 * or a close job.
	 */
	private final BooleanProperty hidDeviceConnected = new SimpleBooleanProperty();
	/**
	 * Becomes true only after openComPort gets a valid ping reply from the unit. closeComPort, the
	 * end of run() and the start of a flash transfer clear it. readDataFromLightDriver does
	 * nothing while it is false.
	 */
	private final BooleanProperty comPortOpen = new SimpleBooleanProperty(false);
	/**
	 * True while the port is talking to the bootloader instead of the unit's normal command set.
	 * Callers outside see it only through the read-only view, so only this class changes it.
	 */
	private final ReadOnlyBooleanWrapper bootloaderActive = new ReadOnlyBooleanWrapper(false);
	/**
	 * The current port. It is null before the first search and after closeComPort or a flash. Most
	 * request builders call comPort.isOpen() without a null check, so they rely on processNextJob
	 * having checked for null first.
	 */
	private SerialPortLocal comPort;
	/**
	 * Shared mvvmFX hub through which decoded results and status strings reach subscribers.
	 */
	private NotificationCenter notificationCenter = MvvmFX.getNotificationCenter();

	// Notification names published to the NotificationCenter
	public static final String GET_UNIT_NAME = "getUnitName";
	public static final String GET_SLC1_PATTERN = "getSLC1Pattern";
	public static final String GET_SLC2_PATTERN = "getSLC2Pattern";
	public static final String GET_SLC3_PATTERN = "getSLC3Pattern";
	public static final String GET_SLC4_PATTERN = "getSLC4Pattern";
	public static final String GET_SLC5_PATTERN = "getSLC5Pattern";
	public static final String GET_SLC1_SETTINGS = "getSLC1Settings";
	public static final String GET_SLC2_SETTINGS = "getSLC2Settings";
	public static final String GET_SLC3_SETTINGS = "getSLC3Settings";
	public static final String GET_SLC4_SETTINGS = "getSLC4Settings";
	public static final String GET_SLC5_SETTINGS = "getSLC5Settings";
	public static final String GET_GENERAL_SETTINGS = "getGeneralSettings";
	public static final String GET_FIRMWARE_VERSION = "getFirmwareVersion";
	public static final String FIRMWARE_UPDATE_PROGRESS = "firmwareUpdateProgress";
	public static final String FIRMWARE_UPDATE_STATUS = "firmwareUpdateStatus";
	public static final String TEST_DEVICE = "testDevice";
	private static final Logger logger = LogManager.getLogger(SerialCommManager.class);

	public SerialCommManager() {
		super("SerialCommManager");
	}

	public boolean isHidDeviceConnected() {
		return hidDeviceConnected.get();
	}

	/**
	 * Setting a different value fires the listener registered in run() synchronously on the
	 * caller's thread. The listener only enqueues jobs, so no serial I/O runs there. Setting the
	 * same value again fires nothing.
	 */
	public void setHidDeviceConnected(boolean value) {
		hidDeviceConnected.set(value);
	}

	public BooleanProperty hidDeviceConnectedProperty() {
		return hidDeviceConnected;
	}

	public boolean isComPortOpen() {
		return comPortOpen.get();
	}

	public void setComPortOpen(boolean value) {
		comPortOpen.set(value);
	}

	public BooleanProperty comPortOpenProperty() {
		return comPortOpen;
	}

	public boolean isBootloaderActive() {
		return bootloaderActive.get();
	}

	/**
	 * Read-only view of the wrapper. Only this class changes the value.
	 */
	public ReadOnlyBooleanProperty bootloaderActiveProperty() {
		return bootloaderActive.getReadOnlyProperty();
	}

	@Override
	public synchronized void run() {
		runThread = Thread.currentThread();
		// Each connect queues OPEN_COM_PORT and then READ_ALL_DATA. The order matters:
		// READ_ALL_DATA does nothing unless the open has already set comPortOpen. A disconnect
		// queues CLOSE_COM_PORT, which processNextJob uses to discard older pending jobs.
		hidDeviceConnected.addListener((ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) -> {
                        if (newValue) {
                                addTaskToJobQueue(new SerialCommTask(LD5Command.OPEN_COM_PORT));
                                addTaskToJobQueue(new SerialCommTask(LD5Command.READ_ALL_DATA));
                            } else {
                            addTaskToJobQueue(new SerialCommTask(LD5Command.CLOSE_COM_PORT));
                        }
                });
		// Handles a device that was already connected before the listener existed, because the
		// listener reports only later changes.
		if (hidDeviceConnected.get()) {
			addTaskToJobQueue(new SerialCommTask(LD5Command.OPEN_COM_PORT));
			addTaskToJobQueue(new SerialCommTask(LD5Command.READ_ALL_DATA));
		}
		// Handles one job per pass. take() blocks until work arrives, then a 10 ms wait paces the
		// next pass. An interrupt from stopRequest lands in either the take or the wait and is
		// logged, and the loop then sees isStoped and exits.
		while (!isStoped()) {
			try {
				try {
					processNextJob();
				} catch (IOException ex) {
					// I/O failures inside a job are logged, and the loop moves on to the next job.
					logger.warn(ex.getMessage());
				}
				wait(10);
			} catch (InterruptedException ex) {
				logger.warn(ex.getMessage());
			}
		}
		// Releases the port on shutdown. comPort can be null here if no port was ever found or it
		// was dropped by closeComPort or a flash.
		if (comPort != null) {
			try {
				comPort.close();
			} catch (IOException ex) {
				logger.warn(ex.getMessage());
			}
		}
		setComPortOpen(false);
		logger.info("SerialCommManager has stopped");
	}

	/**
	 * May be called from any thread. The flag is set before the interrupt, so when the interrupted
	 * take or wait returns, the loop check already sees true.
	 */
	public void stopRequest() {
		isStoped = true;
		if (runThread != null) {
			runThread.interrupt();
		}
	}

	public boolean isStoped() {
		return isStoped;
	}

	/**
	 * Appends to the tail, so jobs run in the order they were added. If the calling thread is
	 * interrupted, put throws, and the task is dropped with only a warning.
	 */
	public void addTaskToJobQueue(SerialCommTask task) {
		try {
			jobs.put(task);
		} catch (InterruptedException ex) {
			logger.warn(ex.getMessage());
		}
	}

	/**
	 * Builds the 8-byte request that writes one channel's settings, sends it and returns the raw
	 * 5-byte reply unchecked; writeSLCSettings does the check. Byte 1 carries the total length
	 * 0x08, and the channel name selects the command byte, so "SLC3" gives 0x47. Each int is cast
	 * to byte, so only its low 8 bits are sent. Returns null when the port is not open or I/O
	 * fails.
	 */
	private byte[] setSLCSettings(String name, int dimmLevel, int plugAndPlay, int mlt, int aMean) {
		byte[] message = new byte[8];
		switch (name) {
		case ("SLC1"): {
			message[2] = 0x45;
			break;
		}
		case ("SLC2"): {
			message[2] = 0x46;
			break;
			}
		case ("SLC3"): {
			message[2] = 0x47;
			break;
			}
		case "SLC4": {
			message[2] = 0x48;
			break;
			}
		case "SLC5": {
			message[2] = 0x49;
			break;
			}
		}
		message[0] = (byte) 0xAA;
		message[1] = (byte) 0x08;
		message[3] = (byte) dimmLevel;
		message[4] = (byte) plugAndPlay;
		message[5] = (byte) mlt;
		message[6] = (byte) aMean;
		message[7] = (byte) 0x00;
		logger.debug("+ ------------------------------ +");
		logger.debug("SET_" + name + "_SETTINGS Message");
		printHEXArray(message);
		if (comPort.isOpen()) {
			try {
				logger.debug("Opening COM port successful");
				// Emptying the receive buffer first keeps bytes left over from an earlier exchange
				// out of this reply. getData then fills the 5-byte array.
				comPort.rxFlush();
				comPort.putData(message);
				byte[] readBytes = new byte[5];
				comPort.getData(readBytes);
				logger.debug("ANSWER FROM LD");
				printHEXArray(readBytes);
				logger.debug("+ ------------------------------ +");
				return readBytes;
			} catch (IOException ex) {
				logger.warn(ex.getMessage());
				return null;
			}
		} else {
			logger.warn("Could not open COM port!");
			return null;
		}
	}

	/**
	 * Frames 20 pattern bytes into the 27-byte request (length byte 0x1B = 27): the payload goes
	 * at indexes 3..22, then aMean, state and phaseIndex at 23..25. Any other data length logs a
	 * warning and returns null without sending. Like setSLCSettings, it returns the unchecked
	 * 5-byte reply or null.
	 */
	private byte[] setSLCPattern(String name, byte[] data, int aMean, int state, int phaseIndex) {
		if (data.length == 20) {
			logger.debug("Size of data matches for command " + name);
			byte[] message = new byte[27];
			message[0] = (byte) 0xAA;
			message[1] = (byte) 0x1B;
			switch (name) {
			case ("SLC1"): {
				message[2] = 0x40;
				break;
			}
			case ("SLC2"): {
				message[2] = 0x41;
				break;
				}
			case ("SLC3"): {
				message[2] = 0x42;
				break;
				}
			case "SLC4": {
				message[2] = 0x43;
				break;
				}
			case "SLC5": {
				message[2] = 0x44;
				break;
				}
			}
			// Copies exactly 20 bytes into indexes 3 through 22. The length check above guarantees
			// the copy ends before index 23, where aMean goes.
			System.arraycopy(data, 0, message, 3, data.length);
			message[23] = (byte) aMean;
			message[24] = (byte) state;
			message[25] = (byte) phaseIndex;
			message[26] = (byte) 0x00;
			logger.debug("+ ------------------------------ +");
			logger.debug("SET_" + name + "_PATTERN Message");
			printHEXArray(message);
			if (comPort.isOpen()) {
				try {
					logger.debug("Opening COM port successful");
					comPort.rxFlush();
					comPort.putData(message);
					byte[] readBytes = new byte[5];
					comPort.getData(readBytes);
					logger.debug("ANSWER FROM LD");
					printHEXArray(readBytes);
					logger.debug("+ ------------------------------ +");
					return readBytes;
				} catch (IOException ex) {
					logger.warn(ex.getMessage());
					return null;
				}
			} else {
				logger.warn("Could not open COM port!");
			}
		} else {
			logger.warn("Wrong size of data for command " + name);
		}
		return null;
	}

	/**
	 * Sends the 4-byte 0x50 request and returns the raw 5-byte reply, which writeStoreAllSettings
	 * validates.
	 */
	private byte[] storeAllSettings() {
		byte[] message = new byte[4];
		message[0] = (byte) 0xAA;
		message[1] = (byte) 0x04;
		message[2] = (byte) 0x50;
		message[3] = (byte) 0x00;
		logger.debug("+ ------------------------------ +");
		logger.debug("STORE_ALL_SETTINGS Message");
		printHEXArray(message);
		if (comPort.isOpen()) {
			try {
				logger.debug("Opening COM port successful");
				comPort.putData(message);
				byte[] readBytes = new byte[5];
				comPort.getData(readBytes);
				logger.debug("ANSWER FROM LD");
				printHEXArray(readBytes);
				logger.debug("+ ------------------------------ +");
				return readBytes;
			} catch (IOException ex) {
				logger.warn(ex.getMessage());
				return null;
			}
		} else {
			logger.warn("Could not open COM port!");
			return null;
		}
	}

	/**
	 * Takes one job, blocking while the queue is empty, and routes it by port state. With no port
	 * object yet, only OPEN_COM_PORT does anything. With a port object that is not open, any job
	 * triggers openComPort and the job's own command is dropped. With an open port, the job is
	 * dispatched on its command. The set* calls here ignore their replies, unlike the write*
	 * wrappers further down.
	 */
	private void processNextJob() throws InterruptedException, IOException {
		final SerialCommTask currentJob = jobs.take();
		// After a disconnect, all pending jobs for the device are discarded. The CLOSE job already
		// taken still runs below.
		if (currentJob.getCommand() == LD5Command.CLOSE_COM_PORT && !isHidDeviceConnected()) {
			jobs.clear();
		}
		final long startTime = System.nanoTime();
		logger.debug("Processing Job: " + currentJob);
		// While the bootloader is active, only FLASH_FIRMWARE is handled in this block. Every job
		// still continues to the port-state switch below.
		if (isBootloaderActive()) {
			if (currentJob.getCommand().equals(LD5Command.FLASH_FIRMWARE)) {
				flashFirmware(currentJob.getFirmwareData());
			}
		}
		if (comPort != null) {
			if (comPort.isOpen()) {
				switch (currentJob.getCommand()) {
				case SET_SLC1_PATTERN:
					setSLCPattern("SLC1", currentJob.getData(), currentJob.getaMean(), currentJob.getState(), currentJob.getPhaseIndex());
					break;

				case SET_SLC2_PATTERN:
					setSLCPattern("SLC2", currentJob.getData(), currentJob.getaMean(), currentJob.getState(), currentJob.getPhaseIndex());
					break;

				case SET_SLC3_PATTERN:
					setSLCPattern("SLC3", currentJob.getData(), currentJob.getaMean(), currentJob.getState(), currentJob.getPhaseIndex());
					break;

				case SET_SLC4_PATTERN:
					setSLCPattern("SLC4", currentJob.getData(), currentJob.getaMean(), currentJob.getState(), currentJob.getPhaseIndex());
					break;

				case SET_SLC5_PATTERN:
					setSLCPattern("SLC5", currentJob.getData(), currentJob.getaMean(), currentJob.getState(), currentJob.getPhaseIndex());
					break;

				case SET_SLC1_SETTINGS:
					setSLCSettings("SLC1", currentJob.getDimmLevel(), currentJob.getPlugAndPlay(), currentJob.getMlt(), currentJob.getManualAMean());
					break;

				case SET_SLC2_SETTINGS:
					setSLCSettings("SLC2", currentJob.getDimmLevel(), currentJob.getPlugAndPlay(), currentJob.getMlt(), currentJob.getManualAMean());
					break;

				case SET_SLC3_SETTINGS:
					setSLCSettings("SLC3", currentJob.getDimmLevel(), currentJob.getPlugAndPlay(), currentJob.getMlt(), currentJob.getManualAMean());
					break;

				case SET_SLC4_SETTINGS:
					setSLCSettings("SLC4", currentJob.getDimmLevel(), currentJob.getPlugAndPlay(), currentJob.getMlt(), currentJob.getManualAMean());
					break;

				case SET_SLC5_SETTINGS:
					setSLCSettings("SLC5", currentJob.getDimmLevel(), currentJob.getPlugAndPlay(), currentJob.getMlt(), currentJob.getManualAMean());
					break;

				case STORE_ALL_SETTINGS:
					storeAllSettings();
					break;

				case SET_GENERAL_SETTINGS:
					setGeneralSettings(currentJob.getControlMode(), currentJob.getUvaEnabled(), currentJob.getUvaLevel(), currentJob.getUvaChannel(),
							currentJob.getDimmPrev(), currentJob.getStandbyTimeoutEnabled(), currentJob.getStandbyTimeout());
					break;

				case SET_UNIT_NAME:
					setUnitName(currentJob.getName());
					break;

				case PING_UNIT:
					writePingUnit();
					break;
				case GET_SLC1_PATTERN:
					readSLC1Pattern(currentJob.getState());
					break;
				case GET_SLC2_PATTERN:
					readSLC2Pattern(currentJob.getState());
					break;
				case GET_SLC3_PATTERN:
					readSLC3Pattern(currentJob.getState());
					break;
				case GET_SLC4_PATTERN:
					readSLC4Pattern(currentJob.getState());
					break;
				case GET_SLC5_PATTERN:
					readSLC5Pattern(currentJob.getState());
					break;
				case GET_UNIT_NAME:
					readUnitName();
					break;
				case GET_SLC1_SETTINGS:
					readSLC1Settings();
					break;
				case GET_SLC2_SETTINGS:
					readSLC2Settings();
					break;
				case GET_SLC3_SETTINGS:
					readSLC3Settings();
					break;
				case GET_SLC4_SETTINGS:
					readSLC4Settings();
					break;
				case GET_SLC5_SETTINGS:
					readSLC5Settings();
					break;
				case GET_GENERAL_SETTINGS:
					readGeneralSettings();
					break;
				case GET_FIRMWARE_VERSION:
					readFirmwareVersion();
					break;
				case CLOSE_COM_PORT:
					closeComPort();
					break;
				case FLASH_FIRMWARE:
					flashFirmware(currentJob.getFirmwareData());
					break;
				case TEST_DEVICE:
					readTestDevice();
					break;
				case READ_ALL_DATA:
					readDataFromLightDriver();
					break;
				// A constant added to LD5Command needs a case here. Without one, this throws
				// AssertionError, which run() does not catch, so the worker thread ends.
				default:
					throw new AssertionError(currentJob.getCommand().name());
				}
			} else {
				openComPort();
			}
		} else {
			switch (currentJob.getCommand()) {
			case OPEN_COM_PORT:
				openComPort();
				break;
			default:
				logger.debug("Com port not initialized. Could not open COM port");
			}
		}
		final long difference = System.nanoTime() - startTime;
		logger.debug("Total execution time: " + String.format("%d mili", TimeUnit.NANOSECONDS.toMillis(difference)));
	}

	/**
	 * Closes the port if it is open, always nulls the reference, clears both status flags and
	 * publishes "ComPort closed" directly on the calling thread rather than via runLater. It can
	 * be called repeatedly. Because the reference is null afterwards, the next OPEN_COM_PORT takes
	 * the comPort == null branch in processNextJob and searches for the unit again.
	 */
	void closeComPort() {
		if (comPort != null && comPort.isOpen()) {
			try {
				comPort.close();
			} catch (IOException ex) {
				logger.warn(ex.getMessage());
			}
			comPort = null;
		} else {
			comPort = null;
		}
		setComPortOpen(false);
		bootloaderActive.set(false);
		notificationCenter.publish("ComPort closed");
	}

	/**
	 * Sends the 4-byte 0x12 ping and reads 5 bytes with a 1000 ms receive timeout. It has no
	 * isOpen check; openComPort reaches it through writePingUnit for each newly created candidate,
	 * and writePingUnit judges the reply.
	 */
	private byte[] pingUnit() {
		byte[] message = new byte[4];
		message[0] = (byte) 0xAA;
		message[1] = (byte) 0x04;
		message[2] = (byte) 0x12;
		message[3] = (byte) 0x00;
		logger.debug("+ ------------------------------ +");
		logger.debug("PING_UNIT Message");
		printHEXArray(message);
		try {
			logger.debug("Opening COM port successful");
			comPort.rxFlush();
			comPort.rxFlush();
			comPort.putData(message);
			comPort.setTimeoutRx(1000);
			byte[] readBytes = new byte[5];
			comPort.getData(readBytes, 0, 5);
			logger.debug("ANSWER FROM LD");
			printHEXArray(readBytes);
			logger.debug("+ ------------------------------ +");
			return readBytes;
		} catch (IOException ex) {
			logger.warn(ex.getMessage());
			return null;
		}
	}

	/**
	 * Builds the same 4-byte 0x91 request that flashFirmware sends before syncing with the
	 * bootloader. Returns the raw 5-byte reply for writeResetDevice to check, or null on I/O
	 * failure.
	 */
	private byte[] resetDevice() {
		byte[] message = new byte[4];
		message[0] = (byte) 0xAA;
		message[1] = (byte) 0x04;
		message[2] = (byte) 0x91;
		message[3] = (byte) 0x00;
		logger.debug("+ ------------------------------ +");
		logger.debug("RESET_DEVICE Message");
		printHEXArray(message);
		try {
			logger.debug("Opening COM port successful");
			comPort.rxFlush();
			comPort.putData(message);
			comPort.setTimeoutRx(1000);
			byte[] readBytes = new byte[5];
			comPort.getData(readBytes, 0, 5);
			logger.debug("ANSWER FROM LD");
			printHEXArray(readBytes);
			logger.debug("+ ------------------------------ +");
			return readBytes;
		} catch (IOException ex) {
			logger.warn(ex.getMessage());
			return null;
		}
	}

	/**
	 * Packs the name into the fixed 20-byte field at indexes 3..22 using the platform default
	 * charset. Unused bytes are padded with 0xFF, and anything past 20 encoded bytes is cut off.
	 * Example: "Lamp" encodes to 4 bytes, so indexes 3..6 hold them and 7..22 are 0xFF. Returns
	 * the raw 5-byte reply, or null if the port is closed or I/O fails.
	 */
	byte[] setUnitName(String name) {
		byte[] message = new byte[24];
		message[0] = (byte) 0xAA;
		message[1] = (byte) 0x18;
		message[2] = (byte) 0x11;
		byte[] charBytes = name.getBytes();
		int character = 0xFF;
		for (int i = 3; i < 23; i++) {
			// Each slot starts as the pad byte; only positions still inside the encoded name are
			// overwritten.
			character = (byte) 0xFF;
			if (i < (charBytes.length + 3)) {
				character = charBytes[i - 3];
			}
			message[i] = (byte) character;
		}
		message[23] = (byte) 0x00;
		logger.debug("+ ------------------------------ +");
		logger.debug("SET_UNIT_NAME Message");
		printHEXArray(message);
		if (comPort.isOpen()) {
			try {
				logger.debug("Opening COM port successful");
				comPort.rxFlush();
				comPort.putData(message);
				logger.debug(Arrays.toString(message));
				byte[] readBytes = new byte[5];
				comPort.getData(readBytes);
				logger.debug("ANSWER FROM LD");
				printHEXArray(readBytes);
				logger.debug("+ ------------------------------ +");
				return readBytes;
			} catch (IOException ex) {
				logger.warn(ex.getMessage());
				return null;
			}
		} else {
			logger.warn("Could not open COM port!");
			return null;
		}
	}

	/**
	 * Requests the 10-byte general settings reply and accepts it only with header 0xAD, length
	 * 0x0A, command 0x52 and a trailing 0x00. Bytes 3..8 are then read as unsigned values 0..255.
	 * The DTO gets strings and booleans, where a flag is true only for exactly 1, while
	 * subscribers get the six raw ints. Returns null on a missing reply or any mismatch.
	 */
	public GeneralSettingsDTO readGeneralSettings() {
		byte[] generalSettings = getGeneralSettings();
		boolean answerCorrect = false;
		if (generalSettings != null) {
			if ((0xAD == (generalSettings[0] & 0xFF)) && (0x0A == (generalSettings[1] & 0xFF)) && (0x52 == (generalSettings[2] & 0xFF))
					&& (0x00 == (generalSettings[9] & 0xFF))) {
				answerCorrect = true;
			}
		}
		if (!answerCorrect) {
			logger.warn("Answer of GET_GENERAL_SETTINGS command did not match");
			return null;
		}
		final int controlMode = (generalSettings[3] & 0xFF);
		final int uvaEnabled = (generalSettings[4] & 0xFF);
		final int uvaLevel = (generalSettings[5] & 0xFF);
		final int uvaChannel = (generalSettings[6] & 0xFF);
		final int stbEnabled = (generalSettings[7] & 0xFF);
		final int stbDelay = (generalSettings[8] & 0xFF);
		GeneralSettingsDTO generalSettingsDTO = new GeneralSettingsDTO();
		generalSettingsDTO.controlMode = String.valueOf(controlMode);
		// These two fields are not part of this reply, so they get fixed values; readUnitName
		// reads the unit name separately.
		generalSettingsDTO.deviceName = "NOT READ BY THIS COMMAND";
		generalSettingsDTO.nightOperationEnabled = false;
		generalSettingsDTO.standbyTimeout = String.valueOf(stbDelay);
		generalSettingsDTO.standbyTimeoutEnabled = stbEnabled == 1;
		generalSettingsDTO.uvaChannel = String.valueOf(uvaChannel);
		generalSettingsDTO.uvaEnabled = uvaEnabled == 1;
		generalSettingsDTO.uvaLevel = String.valueOf(uvaLevel);
		// Publishes on the JavaFX Application Thread so that UI subscribers can update controls.
		// The values are the same ones that went into the DTO, before conversion.
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				notificationCenter.publish(GET_GENERAL_SETTINGS, controlMode, uvaEnabled, uvaLevel, uvaChannel, stbEnabled, stbDelay);
			}
		});
		return generalSettingsDTO;
	}

	/**
	 * Builds the 11-byte 0x51 request with the seven values at indexes 3..9. Each is cast to a
	 * single byte, so only 0..255 arrive unchanged; a stbDelay of 300 is sent as 44. Returns the
	 * raw 5-byte reply for writeGeneralSettings to check, or null.
	 */
	byte[] setGeneralSettings(int controlMode, int uvaEnabled, int uvaLevel, int uvaChannel, int dimmPreview, int stbEnabled, int stbDelay) {
		byte[] message = new byte[11];
		message[0] = (byte) 0xAA;
		message[1] = (byte) 0x0B;
		message[2] = (byte) 0x51;
		message[3] = (byte) controlMode;
		message[4] = (byte) uvaEnabled;
		message[5] = (byte) uvaLevel;
		message[6] = (byte) uvaChannel;
		message[7] = (byte) dimmPreview;
		message[8] = (byte) stbEnabled;
		message[9] = (byte) (0xff & stbDelay);
		message[10] = (byte) 0x00;
		logger.debug("+ ------------------------------ +");
		logger.debug("SET_GENERAL_SETTINGS Message");
		printHEXArray(message);
		if (comPort.isOpen()) {
			try {
				logger.debug("Opening COM port successful");
				comPort.rxFlush();
				comPort.putData(message);
				byte[] readBytes = new byte[5];
				comPort.getData(readBytes);
				logger.debug("ANSWER FROM LD");
				printHEXArray(readBytes);
				logger.debug("+ ------------------------------ +");
				return readBytes;
			} catch (IOException ex) {
				logger.warn(ex.getMessage());
				return null;
			}
		} else {
			logger.warn("Could not open COM port!");
			return null;
		}
	}

	/**
	 * Treats the bootloader as present when the first reply byte is 0x55. A null reply from
	 * pingBootloader, because the port was closed or never synchronized, returns false.
	 */
	protected boolean pingBootloaderHandler() {
		logger.debug("Sending PING to bootloader");
		byte[] pingBootloaderAnswer = pingBootloader();
		boolean answerCorrect = false;
		if (pingBootloaderAnswer != null) {
			if (0x55 == (pingBootloaderAnswer[0] & 0xFF)) {
				answerCorrect = true;
			}
			if (!answerCorrect) {
				logger.warn("Answer of PING bootloader command did not match");
			}
			logger.debug("Answer of PING bootloader command was correct");
			return answerCorrect;
		}
		return false;
	}

	/**
	 * Accepts only the exact reply AD 05 12 00 00. openComPort uses this result to decide which
	 * candidate port is the unit. A null reply, any other length or any other byte gives false.
	 */
	boolean writePingUnit() {
		logger.debug("Sending PING to device");
		byte[] pingUnitAnswer = pingUnit();
		boolean answerCorrect = false;
		if (pingUnitAnswer != null) {

			if (pingUnitAnswer.length == 5) {
				if ((0xAD == (pingUnitAnswer[0] & 0xFF)) && (0x05 == (pingUnitAnswer[1] & 0xFF)) && (0x12 == (pingUnitAnswer[2] & 0xFF))
						&& (0x00 == (pingUnitAnswer[3] & 0xFF)) && (0x00 == (pingUnitAnswer[4] & 0xFF))) {
					answerCorrect = true;
				}
			}
			if (!answerCorrect) {
				logger.warn("Answer of PING command did not match");
			} else {
				logger.debug("Answer of PING command was correct");
			}
			return answerCorrect;
		}
		return false;
	}

	/**
	 * Has three outcomes: null when no reply was read, "READ_ERROR" when a reply fails the check
	 * (24 bytes, AD 18 10, trailing 00), otherwise the decoded name. The decoded name is also
	 * published as GET_UNIT_NAME on the FX thread.
	 */
	String readUnitName() {
		byte[] unitNameMessage = getUnitName();
		boolean answerCorrect = false;
		if (unitNameMessage != null) {
			if (unitNameMessage.length == 24) {
				if ((0xAD == (unitNameMessage[0] & 0xFF)) && (0x18 == (unitNameMessage[1] & 0xFF)) && (0x10 == (unitNameMessage[2] & 0xFF))
						&& (0x00 == (unitNameMessage[23] & 0xFF))) {
					answerCorrect = true;
				}
			}
			if (!answerCorrect) {
				logger.warn("Answer of GET_UNIT_NAME command did not match");
				return "READ_ERROR";
			}
			int size = 20;
			byte[] part = new byte[size];
			System.arraycopy(unitNameMessage, 3, part, 0, size);
			// Decodes with the platform default charset, so the 0xFF padding appears either as
			// U+00FF or as the replacement character U+FFFD, depending on that charset. Both forms
			// are handled below.
			String unitName = new String(part);
			// Cuts at the first pad character, so "Lamp" followed by sixteen pad bytes becomes
			// "Lamp". A name that fills all 20 bytes has no pad and stays whole.
			if (unitName.contains("\u00FF")) {
				unitName = removeEmptyString(unitName, "\u00FF");
			}
			if (unitName.contains("\uFFFD")) {
				unitName = removeEmptyString(unitName, "\uFFFD");
			}
			logger.debug("Answer of GET_UNIT_NAME command was correct");
			logger.debug("Unit Name: " + unitName);
			final String newUnitName = unitName;
			Platform.runLater(new Runnable() {
				@Override
				public void run() {
					notificationCenter.publish(GET_UNIT_NAME, newUnitName);
				}
			});
			return newUnitName;
		}
		return null;
	}

	/**
	 * Returns the text before the first occurrence of character. Callers check contains first, so
	 * indexOf never returns -1 here. If the pad starts at index 0, the result is an empty string.
	 */
	private String removeEmptyString(String unitName, String character) {
		int indexOfFirstEmptyElement = unitName.indexOf(character);
		String newUnitName = unitName.substring(0, indexOfFirstEmptyElement);
		return newUnitName;
	}

	/**
	 * Sends the 4-byte 0x10 request and reads a 24-byte reply, which readUnitName validates and
	 * decodes.
	 */
	private byte[] getUnitName() {
		byte[] message = new byte[4];
		message[0] = (byte) 0xAA;
		message[1] = (byte) 0x04;
		message[2] = (byte) 0x10;
		message[3] = (byte) 0x00;
		logger.debug("+ ------------------------------ +");
		logger.debug("GET_UNIT_NAME Message");
		printHEXArray(message);
		if (comPort.isOpen()) {
			try {
				logger.debug("Opening COM port successful");
				comPort.rxFlush();
				comPort.putData(message);
				byte[] readBytes = new byte[24];
				comPort.getData(readBytes);
				logger.debug("ANSWER FROM LD");
				printHEXArray(readBytes);
				logger.debug("+ ------------------------------ +");
				return readBytes;
			} catch (IOException ex) {
				logger.warn(ex.getMessage());
				return null;
			}
		} else {
			logger.warn("Could not open COM port!");
			return null;
		}
	}

	/**
	 * Reads one stored pattern for channel 1 in the given state and turns it into an SLCPreset.
	 * The 27-byte reply has the same layout as the setSLCPattern request: 20 amplitude slots at
	 * 3..22 and the phase index at 25. Bytes 23 and 24 are not read. Returns null unless header
	 * 0xAD, length 0x1B, command 0x13 and the trailing 0x00 all match.
	 */
	public SLCPreset readSLC1Pattern(int state) {
		byte[] slc1PatternOnLD = getSLC1Pattern(state);
		boolean answerCorrect = false;
		if (slc1PatternOnLD != null) {
			if ((0xAD == (slc1PatternOnLD[0] & 0xFF)) && (0x1B == (slc1PatternOnLD[1] & 0xFF)) && (0x13 == (slc1PatternOnLD[2] & 0xFF))
					&& (0x00 == (slc1PatternOnLD[26] & 0xFF))) {
				answerCorrect = true;
			}
		}

		if (!answerCorrect) {
			logger.warn("Answer of GET_SLC1_PATTERN command did not match");
			return null;
		}

		List<Double> amplitudeDateOnLD = new ArrayList<Double>();
		// Each slot byte is signed and divided by 32, so 0x40 (64) gives 2.0 and 0xE0 (-32) gives
		// -1.0.
		for (int i = 3; i < 23; i++) {
			byte value = slc1PatternOnLD[i];
			Double d = new Double(value);
			d = (d / 32);
			amplitudeDateOnLD.add(d);
		}
		// The phase index is used twice. The preset angle is 18 degrees per slot (20 slots make
		// 360), and the list is rotated so that the slot at phaseIndex comes first. Example:
		// phaseIndex 5 gives an angle of 90.0, and rotating by 15 moves element 5 to index 0.
		int phaseIndex = slc1PatternOnLD[25];
		final double degreesPerSlot = 18d;
		final double rotation = (phaseIndex * degreesPerSlot);
		final int numberOfSlots = 20;
		Collections.rotate(amplitudeDateOnLD, (numberOfSlots - phaseIndex));

		final SLCPreset preset = new SLCPreset("", "", "", amplitudeDateOnLD, rotation);
		// state is passed along so subscribers know which state this preset was read for.
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				notificationCenter.publish(GET_SLC1_PATTERN, preset, state);
			}
		});
		return preset;
	}

	/**
	 * Sends the 5-byte 0x13 request with the state number at index 3 and reads the 27-byte reply.
	 * The other four channel getters have the same shape, with command bytes 0x14 through 0x17.
	 */
	private byte[] getSLC1Pattern(int state) {
		byte[] message = new byte[5];
		message[0] = (byte) 0xAA;
		message[1] = (byte) 0x05;
		message[2] = (byte) 0x13;
		message[3] = (byte) state;
		message[4] = (byte) 0x00;
		logger.debug("+ ------------------------------ +");
		logger.debug("GET_SLC1_PATTERN Message");
		printHEXArray(message);
		if (comPort.isOpen()) {
			try {
				logger.debug("COM PORT IS OPEN, WRITING DATA");
				comPort.rxFlush();
				comPort.putData(message);
				byte[] readBytes = new byte[27];
				comPort.getData(readBytes);
				logger.debug("ANSWER FROM LD");
				printHEXArray(readBytes);
				logger.debug("+ ------------------------------ +");
				return readBytes;
			} catch (IOException ex) {
				logger.warn(ex.getMessage());
				return null;
			}
		} else {
			logger.warn("Could not open COM port!");
			return null;
		}
	}

	/**
	 * Same decoding and rotation as readSLC1Pattern, but it checks command byte 0x14 and publishes
	 * GET_SLC2_PATTERN.
	 */
	public SLCPreset readSLC2Pattern(int state) {
		byte[] slc2PatternOnLD = getSLC2Pattern(state);
		boolean answerCorrect = false;
		if (slc2PatternOnLD != null) {
			if ((0xAD == (slc2PatternOnLD[0] & 0xFF)) && (0x1B == (slc2PatternOnLD[1] & 0xFF)) && (0x14 == (slc2PatternOnLD[2] & 0xFF))
					&& (0x00 == (slc2PatternOnLD[26] & 0xFF))) {
				answerCorrect = true;
			}
		}

		if (!answerCorrect) {
			logger.warn("Answer of GET_SLC2_PATTERN command did not match");
			return null;
		}

		List<Double> amplitudeDateOnLD = new ArrayList<Double>();
		for (int i = 3; i < 23; i++) {
			byte value = slc2PatternOnLD[i];
			Double d = new Double(value);
			d = (d / 32);
			amplitudeDateOnLD.add(d);
		}
		int phaseIndex = slc2PatternOnLD[25];
		final double degreesPerSlot = 18d;
		final double rotation = (phaseIndex * degreesPerSlot);
		final int numberOfSlots = 20;
		Collections.rotate(amplitudeDateOnLD, (numberOfSlots - phaseIndex));

		final SLCPreset preset = new SLCPreset("", "", "", amplitudeDateOnLD, rotation);

		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				notificationCenter.publish(GET_SLC2_PATTERN, preset, state);
			}
		});
		return preset;
	}

	private byte[] getSLC2Pattern(int state) {
		byte[] message = new byte[5];
		message[0] = (byte) 0xAA;
		message[1] = (byte) 0x05;
		message[2] = (byte) 0x14;
		message[3] = (byte) state;
		message[4] = (byte) 0x00;
		logger.debug("+ ------------------------------ +");
		logger.debug("GET_SLC2_PATTERN Message");
		printHEXArray(message);
		if (comPort.isOpen()) {
			try {
				logger.debug("COM PORT IS OPEN, WRITING DATA");
				comPort.rxFlush();
				comPort.putData(message);
				byte[] readBytes = new byte[27];
				comPort.getData(readBytes);
				logger.debug("ANSWER FROM LD");
				printHEXArray(readBytes);
				logger.debug("+ ------------------------------ +");
				return readBytes;
			} catch (IOException ex) {
				logger.warn(ex.getMessage());
				return null;
			}
		} else {
			logger.warn("Could not open COM port!");
			return null;
		}
	}

	/**
	 * Same decoding and rotation as readSLC1Pattern, but it checks command byte 0x15 and publishes
	 * GET_SLC3_PATTERN.
	 */
	public SLCPreset readSLC3Pattern(int state) {
		byte[] slc3PatternOnLD = getSLC3Pattern(state);
		boolean answerCorrect = false;
		if (slc3PatternOnLD != null) {
			if ((0xAD == (slc3PatternOnLD[0] & 0xFF)) && (0x1B == (slc3PatternOnLD[1] & 0xFF)) && (0x15 == (slc3PatternOnLD[2] & 0xFF))
					&& (0x00 == (slc3PatternOnLD[26] & 0xFF))) {
				answerCorrect = true;
			}
		}

		if (!answerCorrect) {
			logger.warn("Answer of GET_SLC3_PATTERN command did not match");
			return null;
		}

		List<Double> amplitudeDateOnLD = new ArrayList<Double>();
		for (int i = 3; i < 23; i++) {
			byte value = slc3PatternOnLD[i];
			Double d = new Double(value);
			d = (d / 32);
			amplitudeDateOnLD.add(d);
		}
		int phaseIndex = slc3PatternOnLD[25];
		final double degreesPerSlot = 18d;
		final double rotation = (phaseIndex * degreesPerSlot);
		final int numberOfSlots = 20;
		Collections.rotate(amplitudeDateOnLD, (numberOfSlots - phaseIndex));

		final SLCPreset preset = new SLCPreset("", "", "", amplitudeDateOnLD, rotation);
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				notificationCenter.publish(GET_SLC3_PATTERN, preset, state);
			}
		});
		return preset;
	}

	private byte[] getSLC3Pattern(int state) {
		byte[] message = new byte[5];
		message[0] = (byte) 0xAA;
		message[1] = (byte) 0x05;
		message[2] = (byte) 0x15;
		message[3] = (byte) state;
		message[4] = (byte) 0x00;
		logger.debug("+ ------------------------------ +");
		logger.debug("GET_SLC3_PATTERN Message");
		printHEXArray(message);
		if (comPort.isOpen()) {
			try {
				logger.debug("COM PORT IS OPEN, WRITING DATA");
				comPort.rxFlush();
				comPort.putData(message);
				byte[] readBytes = new byte[27];
				comPort.getData(readBytes);
				logger.debug("ANSWER FROM LD");
				printHEXArray(readBytes);
				logger.debug("+ ------------------------------ +");
				return readBytes;
			} catch (IOException ex) {
				logger.warn(ex.getMessage());
				return null;
			}
		} else {
			logger.warn("Could not open COM port!");
			return null;
		}
	}

	/**
	 * Same decoding and rotation as readSLC1Pattern, but it checks command byte 0x16 and publishes
	 * GET_SLC4_PATTERN.
	 */
	public SLCPreset readSLC4Pattern(int state) {
		byte[] slc4PatternOnLD = getSLC4Pattern(state);
		boolean answerCorrect = false;
		if (slc4PatternOnLD != null) {
			if ((0xAD == (slc4PatternOnLD[0] & 0xFF)) && (0x1B == (slc4PatternOnLD[1] & 0xFF)) && (0x16 == (slc4PatternOnLD[2] & 0xFF))
					&& (0x00 == (slc4PatternOnLD[26] & 0xFF))) {
				answerCorrect = true;
			}
		}

		if (!answerCorrect) {
			logger.warn("Answer of GET_SLC4_PATTERN command did not match");
			return null;
		}

		List<Double> amplitudeDateOnLD = new ArrayList<Double>();
		for (int i = 3; i < 23; i++) {
			byte value = slc4PatternOnLD[i];
			Double d = new Double(value);
			d = (d / 32);
			amplitudeDateOnLD.add(d);
		}
		int phaseIndex = slc4PatternOnLD[25];
		final double degreesPerSlot = 18d;
		final double rotation = (phaseIndex * degreesPerSlot);
		final int numberOfSlots = 20;
		Collections.rotate(amplitudeDateOnLD, (numberOfSlots - phaseIndex));

		final SLCPreset preset = new SLCPreset("", "", "", amplitudeDateOnLD, rotation);
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				notificationCenter.publish(GET_SLC4_PATTERN, preset, state);
			}
		});
		return preset;
	}

	private byte[] getSLC4Pattern(int state) {
		byte[] message = new byte[5];
		message[0] = (byte) 0xAA;
		message[1] = (byte) 0x05;
		message[2] = (byte) 0x16;
		message[3] = (byte) state;
		message[4] = (byte) 0x00;
		logger.debug("+ ------------------------------ +");
		logger.debug("GET_SLC4_PATTERN Message");
		printHEXArray(message);
		if (comPort.isOpen()) {
			try {
				logger.debug("COM PORT IS OPEN, WRITING DATA");
				comPort.rxFlush();
				comPort.putData(message);
				byte[] readBytes = new byte[27];
				comPort.getData(readBytes);
				logger.debug("ANSWER FROM LD");
				printHEXArray(readBytes);
				logger.debug("+ ------------------------------ +");
				return readBytes;
			} catch (IOException ex) {
				logger.warn(ex.getMessage());
				return null;
			}
		} else {
			logger.warn("Could not open COM port!");
			return null;
		}
	}

	/**
	 * Same decoding and rotation as readSLC1Pattern, but it checks command byte 0x17 and publishes
	 * GET_SLC5_PATTERN.
	 */
	public SLCPreset readSLC5Pattern(int state) {
		byte[] slc5PatternOnLD = getSLC5Pattern(state);
		boolean answerCorrect = false;
		if (slc5PatternOnLD != null) {
			if ((0xAD == (slc5PatternOnLD[0] & 0xFF)) && (0x1B == (slc5PatternOnLD[1] & 0xFF)) && (0x17 == (slc5PatternOnLD[2] & 0xFF))
					&& (0x00 == (slc5PatternOnLD[26] & 0xFF))) {
				answerCorrect = true;
			}
		}

		if (!answerCorrect) {
			logger.warn("Answer of GET_SLC5_PATTERN command did not match");
			return null;
		}

		List<Double> amplitudeDateOnLD = new ArrayList<Double>();
		for (int i = 3; i < 23; i++) {
			byte value = slc5PatternOnLD[i];
			Double d = new Double(value);
			d = (d / 32);
			amplitudeDateOnLD.add(d);
		}
		int phaseIndex = slc5PatternOnLD[25];
		final double degreesPerSlot = 18d;
		final double rotation = (phaseIndex * degreesPerSlot);
		final int numberOfSlots = 20;
		Collections.rotate(amplitudeDateOnLD, (numberOfSlots - phaseIndex));

		final SLCPreset preset = new SLCPreset("", "", "", amplitudeDateOnLD, rotation);
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				notificationCenter.publish(GET_SLC5_PATTERN, preset, state);
			}
		});
		return preset;
	}

	private byte[] getSLC5Pattern(int state) {
		byte[] message = new byte[5];
		message[0] = (byte) 0xAA;
		message[1] = (byte) 0x05;
		message[2] = (byte) 0x17;
		message[3] = (byte) state;
		message[4] = (byte) 0x00;
		logger.debug("+ ------------------------------ +");
		logger.debug("GET_SLC5_PATTERN Message");
		printHEXArray(message);
		if (comPort.isOpen()) {
			try {
				logger.debug("COM PORT IS OPEN, WRITING DATA");
				comPort.rxFlush();
				comPort.putData(message);
				byte[] readBytes = new byte[27];
				comPort.getData(readBytes);
				logger.debug("ANSWER FROM LD");
				printHEXArray(readBytes);
				logger.debug("+ ------------------------------ +");
				return readBytes;
			} catch (IOException ex) {
				logger.warn(ex.getMessage());
				return null;
			}
		} else {
			logger.warn("Could not open COM port!");
			return null;
		}
	}

	/**
	 * Fetches channel 1's 8-byte settings reply through getSLCSettings and accepts it only with AD
	 * 08 53 and a trailing 00. Bytes 3..6 are read as signed values, so a byte above 0x7F comes
	 * out negative (0xC8 reads as -56). Flags become true only for exactly 1, and meanValue holds
	 * the number as text. Publishes the four ints on the FX thread and returns the DTO, or null on
	 * a mismatch.
	 */
	SLCSettingsDTO readSLC1Settings() {
		byte[] slc1SettingsOnLD = getSLCSettings("SLC1");
		boolean answerCorrect = false;
		if (slc1SettingsOnLD != null && slc1SettingsOnLD.length == 8) {
			if ((0xAD == (slc1SettingsOnLD[0] & 0xFF)) && (0x08 == (slc1SettingsOnLD[1] & 0xFF)) && (0x53 == (slc1SettingsOnLD[2] & 0xFF))
					&& (0x00 == (slc1SettingsOnLD[7] & 0xFF))) {
				answerCorrect = true;
			}
		}
		if (!answerCorrect) {
			logger.warn("Answer of GET_SLC1_SETTINGS command did not match");
			return null;
		}
		final int dimmLevel = slc1SettingsOnLD[3];
		final int pNp = slc1SettingsOnLD[4];
		final int mlt = slc1SettingsOnLD[5];
		final int manualAmean = slc1SettingsOnLD[6];
		SLCSettingsDTO settings = new SLCSettingsDTO();
		settings.dimmLevel = new Double(dimmLevel);
		settings.plugAndPlay = pNp == 1;
		settings.maximumLightTracking = mlt == 1;
		settings.meanValue = String.valueOf(manualAmean);
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				notificationCenter.publish(GET_SLC1_SETTINGS, dimmLevel, pNp, mlt, manualAmean);
			}
		});
		return settings;

	}

	/**
	 * Same as readSLC1Settings for channel 2, expecting command byte 0x54 and publishing
	 * GET_SLC2_SETTINGS.
	 */
	public SLCSettingsDTO readSLC2Settings() {
		byte[] slc2SettingsOnLD = getSLCSettings("SLC2");
		boolean answerCorrect = false;
		if (slc2SettingsOnLD != null && slc2SettingsOnLD.length == 8) {
			if ((0xAD == (slc2SettingsOnLD[0] & 0xFF)) && (0x08 == (slc2SettingsOnLD[1] & 0xFF)) && (0x54 == (slc2SettingsOnLD[2] & 0xFF))
					&& (0x00 == (slc2SettingsOnLD[7] & 0xFF))) {
				answerCorrect = true;
			}
		}
		if (!answerCorrect) {
			logger.warn("Answer of GET_SLC2_SETTINGS command did not match");
			return null;
		}
		final int dimmLevel = slc2SettingsOnLD[3];
		final int pNp = slc2SettingsOnLD[4];
		final int mlt = slc2SettingsOnLD[5];
		final int manualAmean = slc2SettingsOnLD[6];
		SLCSettingsDTO settings = new SLCSettingsDTO();
		settings.dimmLevel = new Double(dimmLevel);
		settings.plugAndPlay = pNp == 1;
		settings.maximumLightTracking = mlt == 1;
		settings.meanValue = String.valueOf(manualAmean);
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				notificationCenter.publish(GET_SLC2_SETTINGS, dimmLevel, pNp, mlt, manualAmean);
			}
		});
		return settings;
	}

	/**
	 * Same as readSLC1Settings for channel 3, expecting command byte 0x55 and publishing
	 * GET_SLC3_SETTINGS.
	 */
	public SLCSettingsDTO readSLC3Settings() {
		byte[] slc3SettingsOnLD = getSLCSettings("SLC3");
		boolean answerCorrect = false;
		if (slc3SettingsOnLD != null && slc3SettingsOnLD.length == 8) {
			if ((0xAD == (slc3SettingsOnLD[0] & 0xFF)) && (0x08 == (slc3SettingsOnLD[1] & 0xFF)) && (0x55 == (slc3SettingsOnLD[2] & 0xFF))
					&& (0x00 == (slc3SettingsOnLD[7] & 0xFF))) {
				answerCorrect = true;
			}
		}
		if (!answerCorrect) {
			logger.warn("Answer of GET_SLC3_SETTINGS command did not match");
			return null;
		}
		final int dimmLevel = slc3SettingsOnLD[3];
		final int pNp = slc3SettingsOnLD[4];
		final int mlt = slc3SettingsOnLD[5];
		final int manualAmean = slc3SettingsOnLD[6];
		SLCSettingsDTO settings = new SLCSettingsDTO();
		settings.dimmLevel = new Double(dimmLevel);
		settings.plugAndPlay = pNp == 1;
		settings.maximumLightTracking = mlt == 1;
		settings.meanValue = String.valueOf(manualAmean);
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				notificationCenter.publish(GET_SLC3_SETTINGS, dimmLevel, pNp, mlt, manualAmean);
			}
		});
		return settings;
	}

	/**
	 * Same as readSLC1Settings for channel 4, expecting command byte 0x56 and publishing
	 * GET_SLC4_SETTINGS.
	 */
	public SLCSettingsDTO readSLC4Settings() {
		byte[] slc4SettingsOnLD = getSLCSettings("SLC4");
		boolean answerCorrect = false;
		if (slc4SettingsOnLD != null && slc4SettingsOnLD.length == 8) {
			if ((0xAD == (slc4SettingsOnLD[0] & 0xFF)) && (0x08 == (slc4SettingsOnLD[1] & 0xFF)) && (0x56 == (slc4SettingsOnLD[2] & 0xFF))
					&& (0x00 == (slc4SettingsOnLD[7] & 0xFF))) {
				answerCorrect = true;
			}
		}
		if (!answerCorrect) {
			logger.warn("Answer of GET_SLC4_SETTINGS command did not match");
			return null;
		}
		final int dimmLevel = slc4SettingsOnLD[3];
		final int pNp = slc4SettingsOnLD[4];
		final int mlt = slc4SettingsOnLD[5];
		final int manualAmean = slc4SettingsOnLD[6];
		SLCSettingsDTO settings = new SLCSettingsDTO();
		settings.dimmLevel = new Double(dimmLevel);
		settings.plugAndPlay = pNp == 1;
		settings.maximumLightTracking = mlt == 1;
		settings.meanValue = String.valueOf(manualAmean);
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				notificationCenter.publish(GET_SLC4_SETTINGS, dimmLevel, pNp, mlt, manualAmean);
			}
		});
		return settings;
	}

	/**
	 * Same as readSLC1Settings for channel 5, expecting command byte 0x57 and publishing
	 * GET_SLC5_SETTINGS.
	 */
	public SLCSettingsDTO readSLC5Settings() {
		byte[] slc5SettingsOnLD = getSLCSettings("SLC5");
		boolean answerCorrect = false;
		if (slc5SettingsOnLD != null && slc5SettingsOnLD.length == 8) {
			if ((0xAD == (slc5SettingsOnLD[0] & 0xFF)) && (0x08 == (slc5SettingsOnLD[1] & 0xFF)) && (0x57 == (slc5SettingsOnLD[2] & 0xFF))
					&& (0x00 == (slc5SettingsOnLD[7] & 0xFF))) {
				answerCorrect = true;
			}
		}
		if (!answerCorrect) {
			logger.warn("Answer of GET_SLC5_SETTINGS command did not match");
			return null;
		}
		final int dimmLevel = slc5SettingsOnLD[3];
		final int pNp = slc5SettingsOnLD[4];
		final int mlt = slc5SettingsOnLD[5];
		final int manualAmean = slc5SettingsOnLD[6];
		SLCSettingsDTO settings = new SLCSettingsDTO();
		settings.dimmLevel = new Double(dimmLevel);
		settings.plugAndPlay = pNp == 1;
		settings.maximumLightTracking = mlt == 1;
		settings.meanValue = String.valueOf(manualAmean);
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				notificationCenter.publish(GET_SLC5_SETTINGS, dimmLevel, pNp, mlt, manualAmean);
			}
		});
		return settings;
	}

	/**
	 * Maps the channel name to command bytes 83..87 (0x53..0x57), so "SLC3" gives 85, and reads an
	 * 8-byte reply. The readSLC*Settings methods above pass one of those five names each.
	 */
	private byte[] getSLCSettings(String slc) {
		byte[] message = new byte[4];
		message[0] = (byte) 0xAA;
		message[1] = (byte) 0x04;
		switch (slc) {
		case "SLC1": {
			message[2] = (byte) 83;
			break;
		}
		case "SLC2": {
			message[2] = (byte) 84;
			break;
			}
		case "SLC3": {
			message[2] = (byte) 85;
			break;
			}
		case "SLC4": {
			message[2] = (byte) 86;
			break;
			}
		case "SLC5": {
			message[2] = (byte) 87;
			break;
			}
		}
		message[3] = (byte) 0x00;
		logger.debug("+ ------------------------------ +");
		logger.debug("GET_" + slc + "_SETTINGS Message");
		printHEXArray(message);
		if (comPort.isOpen()) {
			try {
				logger.debug("COM PORT IS OPEN, WRITING DATA");
				comPort.rxFlush();
				comPort.putData(message);
				byte[] readBytes = new byte[8];
				comPort.getData(readBytes);
				logger.debug("ANSWER FROM LD");
				printHEXArray(readBytes);
				logger.debug("+ ------------------------------ +");
				return readBytes;
			} catch (IOException ex) {
				logger.warn(ex.getMessage());
				return null;
			}
		} else {
			logger.warn("Could not open COM port!");
			return null;
		}
	}

	/**
	 * Sends the 4-byte 0x52 request and reads the 10 bytes that readGeneralSettings decodes.
	 */
	private byte[] getGeneralSettings() {
		byte[] message = new byte[4];
		message[0] = (byte) 0xAA;
		message[1] = (byte) 0x04;
		message[2] = (byte) 0x52;
		message[3] = (byte) 0x00;
		logger.debug("+ ------------------------------ +");
		logger.debug("GET_GENERAL_SETTINGS Message");
		printHEXArray(message);
		if (comPort.isOpen()) {
			try {
				logger.debug("COM PORT IS OPEN, WRITING DATA");
				comPort.rxFlush();
				comPort.putData(message);
				byte[] readBytes = new byte[10];
				comPort.getData(readBytes);
				logger.debug("ANSWER FROM LD");
				printHEXArray(readBytes);
				logger.debug("+ ------------------------------ +");
				return readBytes;
			} catch (IOException ex) {
				logger.warn(ex.getMessage());
				return null;
			}
		} else {
			logger.warn("Could not open COM port!");
			return null;
		}
	}

	/**
	 * Drives a whole firmware update on the current port. It sends the 0x91 request, synchronizes
	 * with the bootloader by echo, hands over to flashFirmware(SerialPort, byte[]) for the
	 * transfer, and then closes and nulls the port whatever the result. On success (error code 00
	 * 00 01 00) it clears the queue. An error code queues OPEN_COM_PORT, and lost sync queues
	 * OPEN_COM_PORT plus READ_ALL_DATA, so the port is searched for again. Status text reaches
	 * subscribers as FIRMWARE_UPDATE_STATUS.
	 */
	private void flashFirmware(byte[] firmwareData) throws InterruptedException {
		try {
			comPort.rxFlush();
			byte[] command = new byte[4];
			command[0] = (byte) 0xAA;
			command[1] = 0x04;
			command[2] = (byte) 0x91;
			command[3] = 0x00;

			comPort.putData(command);

			// The 5-byte answer to the 0x91 request is read only to drain it, with a 1000 ms
			// limit; its content is not checked.
			byte[] resetAnswer = new byte[5];
			comPort.setTimeoutRx(1000);
			comPort.getData(resetAnswer);

                        byte[] readBytes = new byte[1];
                        // Synchronize bootloader
                        comPort.setTimeoutRx(20);
                        // Sync runs up to 50 rounds. Each round sends 0x55 and reads one byte with
                        // a 20 ms timeout, then pauses 50 ms if the read returned. An echoed 0x55
                        // ends the loop early. An I/O error in a round is logged and the next
                        // round runs.
                        boolean bootloaderIsInSync = false;
			int maxAttempts = 50;
                        for (int i = 0; i < maxAttempts; i++) {
                                try {
                                        comPort.putByte((byte) 0x55);
                                        comPort.getData(readBytes);
                                        logger.debug("G");
                                        Thread.sleep(50);
                                        if (readBytes == null) {
                                                readBytes = new byte[1];
                                            } else {
                                                for (byte b : readBytes) {
                                                        logger.debug(String.format("%02x", b));
                                                }
                                        }
                                        if (readBytes[0] == (byte) 0x55) {
                                                bootloaderIsInSync = true;
                                                break;
                                        }
					} catch (IOException ex) {
					logger.warn(ex.getMessage());
				}
			}

			// From here on the port talks to the bootloader: comPortOpen is cleared,
			// bootloaderActive is set, and input is flushed so the transfer starts with an empty
			// receive buffer.
			if (bootloaderIsInSync) {
				setComPortOpen(false);
				bootloaderActive.set(true);
				comPort.rxFlush();

				// The transfer uses the same port object. Its four-byte result, also turned into
				// hex text for the error message, decides which cleanup branch runs.
				byte[] errorCode = flashFirmware(comPort, firmwareData);
				final String errorString = toHEXString(errorCode);
				boolean isFlashSuccesfull = false;
				// Success is exactly the bytes 00 00 01 00 from the transfer; any other content
				// counts as an error.
				if (errorCode[0] == 0x00 && errorCode[1] == 0x00 && errorCode[2] == 0x01 && errorCode[3] == 0x00) {
					isFlashSuccesfull = true;
				}
				// On success nothing is queued to reopen the port. With comPort null and the queue
				// cleared, the next OPEN_COM_PORT, for example from the hidDeviceConnected
				// listener, searches for the unit again.
				if (isFlashSuccesfull) {
					bootloaderActive.set(false);
					comPort.close();
					comPort = null;
					Thread.sleep(100);
					jobs.clear();
					Platform.runLater(new Runnable() {
						@Override
						public void run() {
							notificationCenter.publish(FIRMWARE_UPDATE_STATUS, "Firmware update successful");
						}
					});
				} else {
					Platform.runLater(new Runnable() {
						@Override
						public void run() {
							notificationCenter.publish(FIRMWARE_UPDATE_STATUS, "An error occurred during firmware update: " + errorString);
						}
					});
					bootloaderActive.set(false);
					comPort.close();
					comPort = null;
					Thread.sleep(100);
					// Only OPEN_COM_PORT is queued here, while the lost-sync branch below also
					// queues READ_ALL_DATA.
					addTaskToJobQueue(new SerialCommTask(LD5Command.OPEN_COM_PORT));
				}
			} else {
				Platform.runLater(new Runnable() {
					@Override
					public void run() {
						notificationCenter.publish(FIRMWARE_UPDATE_STATUS, "An error occurred during firmware update: Bootloader not in sync");
					}
				});
				bootloaderActive.set(false);
				comPort.close();
				comPort = null;
				Thread.sleep(100);
				addTaskToJobQueue(new SerialCommTask(LD5Command.OPEN_COM_PORT));
				addTaskToJobQueue(new SerialCommTask(LD5Command.READ_ALL_DATA));
			}
		} catch (IOException ex) {
			// On an I/O failure before or after the transfer, this uses closeComPort, which also
			// clears both flags and publishes "ComPort closed", and then queues a new search.
			logger.warn(ex.getMessage());
			Platform.runLater(() -> notificationCenter.publish(FIRMWARE_UPDATE_STATUS, "An error occurred during firmware update: " + ex.getMessage()));
			closeComPort();
			addTaskToJobQueue(new SerialCommTask(LD5Command.OPEN_COM_PORT));
		}
	}

	/**
	 * Sends the 4-byte 0x90 request and reads a 6-byte reply with a 1000 ms receive timeout.
	 */
	private byte[] getFirmwareVersion() {
		byte[] message = new byte[4];
		message[0] = (byte) 0xAA;
		message[1] = (byte) 0x04;
		message[2] = (byte) 0x90;
		message[3] = (byte) 0x00;
		logger.debug("+ ------------------------------ +");
		logger.debug("GET_FIRMWARE_VERSION Message");
		printHEXArray(message);
		if (comPort.isOpen()) {
			try {
				logger.debug("COM PORT IS OPEN, WRITING DATA");
				comPort.rxFlush();
				comPort.putData(message);
				byte[] readBytes = new byte[6];
                comPort.setTimeoutRx(1000);
                comPort.getData(readBytes);
				logger.debug("ANSWER FROM LD");
				printHEXArray(readBytes);
				logger.debug("+ ------------------------------ +");
				return readBytes;
			} catch (IOException ex) {
				logger.warn(ex.getMessage());
				return null;
			}
		} else {
			logger.warn("Could not open COM port!");
			return null;
		}
	}

	/**
	 * Accepts the reply only as AD 06 90 xx yy 00 and returns {major, minor} from bytes 3 and 4 as
	 * unsigned 0..255. The notification carries the same two bytes as raw Java bytes, so values
	 * above 0x7F arrive there as negative numbers. Returns null when the reply is missing or
	 * malformed, and readDataFromLightDriver stops on null.
	 */
	int[] readFirmwareVersion() {
		byte[] firmwateOnLD = getFirmwareVersion();
		boolean answerCorrect = false;
		if (firmwateOnLD != null) {
			if ((firmwateOnLD.length == 6) && (0xAD == (firmwateOnLD[0] & 0xFF)) && (0x06 == (firmwateOnLD[1] & 0xFF))
					&& (0x90 == (firmwateOnLD[2] & 0xFF)) && (0x00 == (firmwateOnLD[5] & 0xFF))) {
				answerCorrect = true;
			}
		}

		if (!answerCorrect) {
			logger.warn("Answer of GET_FIRMWARE:VERSION command did not match");
			return null;
		}
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				notificationCenter.publish(GET_FIRMWARE_VERSION, firmwateOnLD[3], firmwateOnLD[4]);
			}
		});
		// [0] major revision, [1] minor revision
		final int firmwareRevision[] = new int[2];
		firmwareRevision[0] = (firmwateOnLD[3] & 0xFF);
		firmwareRevision[1] = (firmwateOnLD[4] & 0xFF);
		return firmwareRevision;
	}

	/**
	 * Runs five rounds. Each round flushes input and tries up to ten times to get a 0x55 echo for
	 * a sent 0x55, with a 100 ms read timeout. If an echo arrives, it sends the one-byte 0x55 ping
	 * and reads a one-byte reply. Returns the reply from the last round that synchronized, or null
	 * if none did. An I/O error ends only its own round.
	 */
	private byte[] pingBootloader() {
		byte[] message = new byte[1];
		message[0] = (byte) 0x55;
		byte[] readBytes = null;
		if (comPort.isOpen()) {
			logger.debug("Com port is open for reading... Sending PING message");

			for (int i = 0; i < 5; i++) {
				try {

					comPort.rxFlush();

					byte[] readBytesForSync;
					// Synchronize bootloader
					boolean isBootloaderSynchronized = false;
					for (int j = 0; j < 10; j++) {
						comPort.putByte((byte) 0x55);
						readBytesForSync = new byte[1];
						comPort.setTimeoutRx(100);
						comPort.getData(readBytesForSync);
						if (readBytesForSync[0] == (byte) 0x55) {
							isBootloaderSynchronized = true;
							break;
						}
					}

					if (isBootloaderSynchronized) {
						comPort.putData(message);
						printHEXArray(message);
						comPort.setTimeoutRx(100);
						readBytes = new byte[1];
						comPort.getData(readBytes);
						printHEXArray(readBytes);
					} else {
						logger.warn("Could not synchronize with bootloader");
					}
				} catch (IOException ex) {
					logger.warn(ex.getMessage());
				}
			}
			return readBytes;
		} else {
			logger.warn("Could not open COM port!");
			return null;
		}
	}

	/**
	 * Validates the 23-byte reply (AD 17 92 ... 00). It then decodes three 4-byte little-endian
	 * floats from indexes 3..6, 7..10 and 11..14, and seven unsigned bytes from 15..21, and
	 * publishes all ten values as TEST_DEVICE on the FX thread. Returns true only when the reply
	 * passed the check; nothing is published otherwise.
	 */
	boolean readTestDevice() {
		byte[] answerOfTestDevice = testDevice();
		boolean answerCorrect = false;
		if (answerOfTestDevice != null && answerOfTestDevice.length == 23) {
			if ((0xAD == (answerOfTestDevice[0] & 0xFF)) && (0x17 == (answerOfTestDevice[1] & 0xFF)) && (0x92 == (answerOfTestDevice[2] & 0xFF))
					&& (0x00 == (answerOfTestDevice[22] & 0xFF))) {
				answerCorrect = true;
			}
		}
		if (!answerCorrect) {
			logger.warn("Answer of TEST_DEVICE command did not match");
			return false;
		}
		final byte uBuck0 = answerOfTestDevice[3];
		final byte uBuck1 = answerOfTestDevice[4];
		final byte uBuck2 = answerOfTestDevice[5];
		final byte uBuck3 = answerOfTestDevice[6];
		final byte uIn0 = answerOfTestDevice[7];
		final byte uIn1 = answerOfTestDevice[8];
		final byte uIn2 = answerOfTestDevice[9];
		final byte uIn3 = answerOfTestDevice[10];
		final byte tPCB0 = answerOfTestDevice[11];
		final byte tPCB1 = answerOfTestDevice[12];
		final byte tPCB2 = answerOfTestDevice[13];
		final byte tPCB3 = answerOfTestDevice[14];

		final int rcPWM = (answerOfTestDevice[15] & 0xff);
		final int slc1 = (answerOfTestDevice[16] & 0xff);
		final int slc2 = (answerOfTestDevice[17] & 0xff);
		final int slc3 = (answerOfTestDevice[18] & 0xff);
		final int slc4 = (answerOfTestDevice[19] & 0xff);
		final int slc5 = (answerOfTestDevice[20] & 0xff);
		final int testPassed = (answerOfTestDevice[21] & 0xff);

		final float uBuck = convertToIEEE754(uBuck0, uBuck1, uBuck2, uBuck3);
		final float uIn = convertToIEEE754(uIn0, uIn1, uIn2, uIn3);
		final float tPSB = convertToIEEE754(tPCB0, tPCB1, tPCB2, tPCB3);

		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				notificationCenter.publish(TEST_DEVICE, uBuck, uIn, tPSB, rcPWM, slc1, slc2, slc3, slc4, slc5, testPassed);
			}
		});
		return true;
	}

	/**
	 * Sends the 4-byte 0x92 request and reads the 23-byte reply that readTestDevice decodes.
	 */
	byte[] testDevice() {
		byte[] message = new byte[4];
		message[0] = (byte) 0xAA;
		message[1] = 0x04;
		message[2] = (byte) 0x92;
		message[3] = 0x00;
		logger.debug("+ ------------------------------ +");
		logger.debug("TEST_DEVICE Message");
		printHEXArray(message);
		if (comPort.isOpen()) {
			try {
				logger.debug("COM PORT IS OPEN, WRITING DATA");
				comPort.rxFlush();
				comPort.putData(message);
				byte[] readBytes = new byte[23];
				comPort.getData(readBytes);
				logger.debug("ANSWER FROM LD");
				printHEXArray(readBytes);
				logger.debug("+ ------------------------------ +");
				return readBytes;
			} catch (IOException ex) {
				logger.warn(ex.getMessage());
				return null;
			}
		} else {
			logger.warn("Could not open COM port!");
			return null;
		}
	}

	/**
	 * Assembles four bytes, least significant first, into a 32-bit pattern and reinterprets those
	 * bits as an IEEE 754 float; it is not a numeric conversion. Example: 00 00 80 3F gives
	 * 0x3F800000, which is 1.0f. Each byte is masked with 0xFF first so a negative byte does not
	 * spread sign bits into the higher bytes.
	 */
	strictfp float convertToIEEE754(byte byte0, byte byte1, byte byte2, byte byte3) {
		int fractionLSB = byte0 & 0XFF;
		int fractionLSB1 = byte1 & 0XFF;
		int fractionLSB2 = byte2 & 0XFF;
		int fractionLSB3 = byte3 & 0XFF;
		fractionLSB1 = fractionLSB1 << 8;
		fractionLSB2 = fractionLSB2 << 16;
		fractionLSB3 = fractionLSB3 << 24;
		final int value = fractionLSB + fractionLSB1 + fractionLSB2 + fractionLSB3;
		return Float.intBitsToFloat(value);
	}

	/**
	 * Compares only the major digits: returns 1 when the app's digit is higher, -1 when the unit's
	 * digit is higher, and 0 when they are equal. Example: app 2 and unit 3 give -1.
	 */
	int verifyFirmwareCompatibility(int majorRevisionDigitOfLightCockpit, int majorRevisionDigitOfLightDriver) {
		if (majorRevisionDigitOfLightCockpit > majorRevisionDigitOfLightDriver) {
			return 1;
		} else if (majorRevisionDigitOfLightCockpit < majorRevisionDigitOfLightDriver) {
			return -1;
		}
		return 0;
	}

	/**
	 * Job types carried by SerialCommTask; processNextJob dispatches on them.
	 */
	public enum LD5Command {
		PING_UNIT, SET_SLC1_PATTERN,
		SET_SLC2_PATTERN,
		SET_SLC3_PATTERN,
		SET_SLC4_PATTERN,
		SET_SLC5_PATTERN,
		SET_SLC1_SETTINGS,
		SET_SLC2_SETTINGS,
		SET_SLC3_SETTINGS,
		SET_SLC4_SETTINGS,
		SET_SLC5_SETTINGS,
		SET_GENERAL_SETTINGS,
		SET_UNIT_NAME,
		STORE_ALL_SETTINGS,
		GET_SLC1_PATTERN,
		GET_SLC2_PATTERN,
		GET_SLC3_PATTERN,
		GET_SLC4_PATTERN,
		GET_SLC5_PATTERN,
		GET_SLC1_SETTINGS,
		GET_SLC2_SETTINGS,
		GET_SLC3_SETTINGS,
		GET_SLC4_SETTINGS,
		GET_SLC5_SETTINGS,
		GET_GENERAL_SETTINGS,
		GET_UNIT_NAME,
		OPEN_COM_PORT,
		CLOSE_COM_PORT,
		GET_FIRMWARE_VERSION,
		FLASH_FIRMWARE,
		TEST_DEVICE,
		READ_ALL_DATA,
		RESET_DEVICE
	}

	/**
	 * Renders each byte as an uppercase "[0xFF] " group, and the result is used in the flash error
	 * notification. A null array gives "[NULL]". %02x formats a Byte as unsigned, so -1 prints as
	 * FF.
	 */
	private String toHEXString(byte[] array) {
		if (array != null) {
			StringBuilder sb = new StringBuilder();
			for (byte b : array) {
				final String byteString = String.format("%02x", b);
				sb.append("[0x" + byteString.toUpperCase() + "] ");
			}
			return sb.toString();
		} else {
			return "[NULL]";
		}
	}

	/**
	 * Same formatting as toHEXString, but it writes one debug log line per array.
	 */
	private void printHEXArray(byte[] array) {
		if (array != null) {
			StringBuilder sb = new StringBuilder();
			for (byte b : array) {
				final String byteString = String.format("%02x", b);
				sb.append("[0x" + byteString.toUpperCase() + "] ");
			}
                        logger.debug(sb.toString());
		} else {
			logger.debug("[NULL]");
		}
	}
	
	
	 /**
	  * Runs the bootloader transfer loop. After a fixed five-byte start sequence it waits for a
	  * 0x2B acknowledge, then a second 0x2B, then reads how many bytes the bootloader wants and
	  * sends that slice of blob. It repeats until the request is 0 or the reply is not two bytes
	  * long. A reply that is not two bytes becomes the returned error code, and the caller treats
	  * 00 00 01 00 as success. Any exception is logged and the current errorCode is returned.
	  */
	 public byte[] flashFirmware(SerialPort port, byte[] blobb) {
        byte[] errorCode = new byte[4];
        try {
            // The caller passes comPort itself as port, so flushes and timeouts set through the
            // field apply to reads made through port.
            comPort.txFlush();
            comPort.rxFlush();
            byte[] initalSequence = new byte[]{(byte) 0x4D, (byte) 0x43, (byte) 0x48, (byte) 0x50, (byte) 0x62};
            port.putData(initalSequence);
            comPort.setTimeoutRx(100);
            Thread.sleep(20);
            byte[] readCommandAcknowledge = new byte[1];
            // Reads one byte at a time and discards everything that is not 0x2B.
            do {
                port.getData(readCommandAcknowledge);
                logger.debug("Ack: 0x" + String.format("%02x", readCommandAcknowledge[0]));
            } while (readCommandAcknowledge[0] != (byte) 0x2B);
            byte[] readByte = new byte[1];
            // A second 0x2B is awaited the same way; the debug log shows each byte read as text.
            do {
                port.getData(readByte);
                logger.debug("Page erase: " + new String(readByte));
            } while (readByte[0] != (byte) 0x2B);
            // After a 50 ms pause, whatever has arrived is taken as the first size request. Two
            // bytes are expected, and any other count is treated below as the error code.
            Thread.sleep(50);
            int rxReadyCount = comPort.rxReadyCount();
            logger.debug("RXReadyCount: " + rxReadyCount);
            byte[] numberOfBytesToTransmitt = new byte[rxReadyCount];
            port.getData(numberOfBytesToTransmitt);
            // The request size is the first byte plus the second byte shifted left by 4. Example:
            // bytes 0x10 and 0x01 give 16 + 16 = 32, so the first chunk is blob[0..32).
            int firstByte = numberOfBytesToTransmitt[0];
            int secondByte = numberOfBytesToTransmitt[1] << 4;
            int numberOfBytesRequested = firstByte + secondByte;
            logger.debug("Number of bytes requested: " + numberOfBytesRequested);
            int from = 0;
            int to = from + numberOfBytesRequested;
            logger.debug("FROM: " + from);
            logger.debug("TO: " + to);
            byte[] blobbChunk;
            do {
                // A first reply that is not two bytes long is returned as the error code, and
                // nothing is sent. Later passes only get here with exactly two bytes.
                if (numberOfBytesToTransmitt.length != 2) {
                    errorCode = numberOfBytesToTransmitt;
                    printHEXArray(errorCode);
                    break;
                }
                // Sends the half-open range from..to. copyOfRange pads with zeros when to runs
                // past the end of blob.
                blobbChunk = Arrays.copyOfRange(blobb, from, to);
                port.putData(blobbChunk);
                Thread.sleep(10);
                // 10 ms after each chunk, the receive count decides the next step. Exactly two
                // bytes are the next size request; any other count ends the loop, and four bytes
                // are read as the error code.
                rxReadyCount = comPort.rxReadyCount();
                numberOfBytesToTransmitt = new byte[rxReadyCount];
                if (rxReadyCount != 2) {
                    comPort.getData(errorCode);
                    break;
                }
                port.getData(numberOfBytesToTransmitt);
                firstByte = numberOfBytesToTransmitt[0];
                secondByte = numberOfBytesToTransmitt[1] << 4;
                numberOfBytesRequested = firstByte + secondByte;
                // Chunks are contiguous, because each new from is the previous to. Example:
                // requests of 32 and then 32 send blob[0..32) and then blob[32..64).
                from = to;
                to = from + numberOfBytesRequested;
                logger.debug("Number of bytes requested: " + numberOfBytesRequested);
                logger.debug("FROM: " + from);
                logger.debug("TO: " + to);
                
                // Progress is the fraction of blob already sent, so 32 of 128 bytes gives 0.25; it
                // is published on the FX thread.
                final double progress = (double) from / (double) blobb.length;
                Platform.runLater(() -> {
                    notificationCenter.publish(FIRMWARE_UPDATE_PROGRESS, progress);
                });
	        } while (numberOfBytesRequested != 0);
            // After the loop a value of 2 is published, outside the 0..1 range of the per-chunk
            // fractions.
            final double progress = 2;
            Platform.runLater(() -> {
            	notificationCenter.publish(FIRMWARE_UPDATE_PROGRESS, progress);
	        });
            printHEXArray(errorCode);
	        printHEXArray(numberOfBytesToTransmitt);
	        logger.debug("FIN");
	    }catch(
	    IOException ex)
	    {
	        logger.warn(ex.getMessage());
	    }catch(
	    InterruptedException ex)
	    {
	        logger.warn(ex.getMessage());
	    }catch(
	    Exception ex)
	    {
	        logger.warn(ex.getMessage());
	    }
	    return errorCode;
	}

	/**
	 * Builds one SerialPortLocal per listed name with the same fixed configuration codes. A name
	 * whose construction throws IOException is logged and left out, so the result can be shorter
	 * than the input or empty.
	 */
	List<SerialPortLocal> retrieveSerialPortCandidates(String[] comPorts) {
		List<SerialPortLocal> serialPortCandidates = new ArrayList<>();
		for (String comPort : comPorts) {
			SerialPortLocal p = null;
			SerialConfig serCfg = new SerialConfig(comPort);
			// Serialio configuration codes
			serCfg.setBitRate(11);
			serCfg.setDataBits(3);
			serCfg.setStopBits(0);
			serCfg.setParity(0);
			serCfg.setHandshake(0);
			try {
				p = new SerialPortLocal(serCfg);
				p.setName(comPort);
			} catch (IOException e) {
				logger.warn("Failed to init " + comPort + " --> " + e.toString());
			}
			if (p != null) {
				serialPortCandidates.add(p);
			}
		}
		return serialPortCandidates;
	}

	/**
	 * Searches the listed ports in two passes. The first pass looks for a unit answering the
	 * normal ping. If none does, the second looks for a bootloader answering 0x55. The first match
	 * becomes comPort and sets comPortOpen or bootloaderActive, and the other candidates are
	 * closed. If nothing answers, comPortOpen stays false and comPort is left on the last
	 * candidate tried, if there was one.
	 */
	void openComPort() throws InterruptedException {
		try {
                        // The fixed 1001 ms pause runs before every search, so each call takes at
                        // least that long.
                        Thread.sleep(1001);
                        String[] comPortStrings = SerialPortLocal.getPortList();
			logger.info("Available comm ports: " + Arrays.toString(comPortStrings));
			List<SerialPortLocal> comPorts = retrieveSerialPortCandidates(comPortStrings);
			for (SerialPortLocal comPort : comPorts) {
				// comPort must point at the candidate before pinging, because writePingUnit and
				// pingUnit use the field, not a parameter.
				this.comPort = comPort;
				boolean pingUnitHandler = writePingUnit();
				if (pingUnitHandler) {
					logger.info("LD5 found on COM: " + comPort.getName() + " " + comPort.getDevName());
					setComPortOpen(true);
					// The removal inside the for-each is followed directly by break, so the list's
					// iterator is never used after the change. Keep that order if this loop is
					// edited.
					comPorts.remove(comPort);
					comPorts.forEach((port) -> {
						try {
							port.close();
						} catch (IOException ex) {
							logger.warn(ex.getMessage());
						}
					});
					break;
				} else {
					// Candidates that fail here are not closed, because the bootloader pass below
					// probes the same objects and closes those that fail there.
					logger.info("LD5 could not be reached over: " + comPort.getName() + " " + comPort.getDevName());
				}
			}
			if (!isComPortOpen()) {
				for (SerialPortLocal comPort : comPorts) {
					this.comPort = comPort;
					boolean pingUnitHandler = pingBootloaderHandler();
					if (pingUnitHandler) {
						logger.info("Bootloader of LD5 found on " + comPort.getName() + " " + comPort.getPortNum());
						bootloaderActive.set(true);
						comPorts.remove(comPort);
						comPorts.forEach((port) -> {
							try {
								port.close();
							} catch (IOException ex) {
								logger.warn(ex.getMessage());
							}
						});
						break;
					} else {
						logger.info("Bootloader LD5 could not be reached over: " + comPort.getName() + " " + comPort.getPortNum());
						comPort.close();
					}
				}
			}

		} catch (IOException ex) {
			logger.warn(ex.getMessage());
		}
	}

        /**
         * Does nothing unless the unit answered the ping. It reads the firmware version, compares
         * its major digit with LightCockpitApp.majorRevisionDigit, and publishes a compatibility
         * message directly on the worker thread. Only an equal digit queues the full read: the
         * unit name, all five channels' patterns for states 1 to 5 (25 jobs, grouped by state),
         * the five channel settings, the general settings and the firmware version, 33 jobs in
         * all.
         */
        private void readDataFromLightDriver() {
                if (isComPortOpen()) {
                        int majorRevisionDigitOfLightCockpit = LightCockpitApp.majorRevisionDigit;
                        int firmwareRevisionOnLD[] = readFirmwareVersion();
                        if (firmwareRevisionOnLD == null) {
                                return;
                        }
                        int majorRevisionDigitOfLightDriver = firmwareRevisionOnLD[0];
                        int compatibilityValue = verifyFirmwareCompatibility(majorRevisionDigitOfLightCockpit, majorRevisionDigitOfLightDriver);
                        if (compatibilityValue != 0) {
                                // -1 means the unit's major digit is higher than the app's, so the
                                // text asks for a newer app. 1 asks for newer unit firmware
                                // instead, and neither case queues any reads.
                                if (compatibilityValue == -1) {
                                        notificationCenter.publish("Firmware not compatible!", "Please download new version of LightCockpit."
                                                + "\n" + "Firmware is not compatible with this version.");
                                    } else {
                                        notificationCenter.publish("Firmware not compatible!", "Please download new firmware for your LightDriver."
                                                + "\n" + "LightCockpit it not compatible with this version of" + "\n" + "your firmware.");
                                }
                            } else {
                                notificationCenter.publish("Firmware compatible!", "Firmware is compatible with this version of LightCockpit");
                                addTaskToJobQueue(new SerialCommTask(LD5Command.GET_UNIT_NAME));
                                addTaskToJobQueue(new SerialCommTask(LD5Command.GET_SLC1_PATTERN, 1));
                                addTaskToJobQueue(new SerialCommTask(LD5Command.GET_SLC2_PATTERN, 1));
                                addTaskToJobQueue(new SerialCommTask(LD5Command.GET_SLC3_PATTERN, 1));
                                addTaskToJobQueue(new SerialCommTask(LD5Command.GET_SLC4_PATTERN, 1));
                                addTaskToJobQueue(new SerialCommTask(LD5Command.GET_SLC5_PATTERN, 1));
                                addTaskToJobQueue(new SerialCommTask(LD5Command.GET_SLC1_PATTERN, 2));
                                addTaskToJobQueue(new SerialCommTask(LD5Command.GET_SLC2_PATTERN, 2));
                                addTaskToJobQueue(new SerialCommTask(LD5Command.GET_SLC3_PATTERN, 2));
                                addTaskToJobQueue(new SerialCommTask(LD5Command.GET_SLC4_PATTERN, 2));
                                addTaskToJobQueue(new SerialCommTask(LD5Command.GET_SLC5_PATTERN, 2));
                                addTaskToJobQueue(new SerialCommTask(LD5Command.GET_SLC1_PATTERN, 3));
                                addTaskToJobQueue(new SerialCommTask(LD5Command.GET_SLC2_PATTERN, 3));
                                addTaskToJobQueue(new SerialCommTask(LD5Command.GET_SLC3_PATTERN, 3));
                                addTaskToJobQueue(new SerialCommTask(LD5Command.GET_SLC4_PATTERN, 3));
                                addTaskToJobQueue(new SerialCommTask(LD5Command.GET_SLC5_PATTERN, 3));
                                addTaskToJobQueue(new SerialCommTask(LD5Command.GET_SLC1_PATTERN, 4));
                                addTaskToJobQueue(new SerialCommTask(LD5Command.GET_SLC2_PATTERN, 4));
                                addTaskToJobQueue(new SerialCommTask(LD5Command.GET_SLC3_PATTERN, 4));
                                addTaskToJobQueue(new SerialCommTask(LD5Command.GET_SLC4_PATTERN, 4));
                                addTaskToJobQueue(new SerialCommTask(LD5Command.GET_SLC5_PATTERN, 4));
                                addTaskToJobQueue(new SerialCommTask(LD5Command.GET_SLC1_PATTERN, 5));
                                addTaskToJobQueue(new SerialCommTask(LD5Command.GET_SLC2_PATTERN, 5));
                                addTaskToJobQueue(new SerialCommTask(LD5Command.GET_SLC3_PATTERN, 5));
                                addTaskToJobQueue(new SerialCommTask(LD5Command.GET_SLC4_PATTERN, 5));
                                addTaskToJobQueue(new SerialCommTask(LD5Command.GET_SLC5_PATTERN, 5));
                                addTaskToJobQueue(new SerialCommTask(LD5Command.GET_SLC1_SETTINGS));
                                addTaskToJobQueue(new SerialCommTask(LD5Command.GET_SLC2_SETTINGS));
                                addTaskToJobQueue(new SerialCommTask(LD5Command.GET_SLC3_SETTINGS));
                                addTaskToJobQueue(new SerialCommTask(LD5Command.GET_SLC4_SETTINGS));
                                addTaskToJobQueue(new SerialCommTask(LD5Command.GET_SLC5_SETTINGS));
                                addTaskToJobQueue(new SerialCommTask(LD5Command.GET_GENERAL_SETTINGS));
                                addTaskToJobQueue(new SerialCommTask(LD5Command.GET_FIRMWARE_VERSION));
                                // Published once the jobs are queued, before any of them has run.
                                notificationCenter.publish("LD5 connected OK!");
                        }
		}
	}

	/**
	 * Sends the general settings and checks the 5-byte reply for AD 05 51 00; byte 4 is not
	 * examined. Returns false on a missing reply or any mismatch.
	 */
	boolean writeGeneralSettings(int controlMode, int uvaEnabled, int uvaLevel, int uvaChannel, int dimmPreview, int stbEnabled, int stbDelay) {
		byte[] answerFromLightDriver = setGeneralSettings(controlMode, uvaEnabled, uvaLevel, uvaChannel, dimmPreview, stbEnabled, stbDelay);
		boolean answerCorrect = false;
		if (answerFromLightDriver != null && answerFromLightDriver.length == 5) {
			if ((0xAD == (answerFromLightDriver[0] & 0xFF)) && (0x05 == (answerFromLightDriver[1] & 0xFF))
					&& (0x51 == (answerFromLightDriver[2] & 0xFF)) && (0x00 == (answerFromLightDriver[3] & 0xFF))) {
				answerCorrect = true;
			}
		}
		if (!answerCorrect) {
			logger.warn("Answer of SET_GENERAL_SETTINGS command did not match");
			return false;
		}
		return true;
	}

	/**
	 * Checks the reply header, length 0x05 and status byte 3 = 00. It accepts any of the five
	 * pattern command bytes 0x40..0x44, not only the one matching name.
	 */
	boolean writeSLCPattern(String name, byte[] data, int aMean, int state, int phaseIndex) {
		byte[] answerFromLightDriver = setSLCPattern(name, data, aMean, state, phaseIndex);
		boolean answerCorrect = false;
		if (answerFromLightDriver != null && answerFromLightDriver.length == 5) {
			if ((0xAD == (answerFromLightDriver[0] & 0xFF)) && (0x05 == (answerFromLightDriver[1] & 0xFF))
					&& ((0x40 == (answerFromLightDriver[2] & 0xFF)) || (0x41 == (answerFromLightDriver[2] & 0xFF))
							|| (0x42 == (answerFromLightDriver[2] & 0xFF)) || (0x43 == (answerFromLightDriver[2] & 0xFF))
							|| (0x44 == (answerFromLightDriver[2] & 0xFF)))
					&& (0x00 == (answerFromLightDriver[3] & 0xFF))) {
				answerCorrect = true;
			}
		}
		if (!answerCorrect) {
			logger.warn("Answer of SET " + name + "_PATTERN command did not match");
			return false;
		}
		return true;
	}

	/**
	 * Checks the reply header, length 0x05 and status byte 3 = 00. It accepts any of the five
	 * settings command bytes 0x45..0x49, not only the one matching name.
	 */
	boolean writeSLCSettings(String name, int dimmLevel, int plugAndPlay, int mlt, int aMean) {
		byte[] answerFromLightDriver = setSLCSettings(name, dimmLevel, plugAndPlay, mlt, aMean);
		boolean answerCorrect = false;
		if (answerFromLightDriver != null && answerFromLightDriver.length == 5) {
			if ((0xAD == (answerFromLightDriver[0] & 0xFF)) && (0x05 == (answerFromLightDriver[1] & 0xFF))
					&& ((0x45 == (answerFromLightDriver[2] & 0xFF)) || (0x46 == (answerFromLightDriver[2] & 0xFF))
							|| (0x47 == (answerFromLightDriver[2] & 0xFF)) || (0x48 == (answerFromLightDriver[2] & 0xFF))
							|| (0x49 == (answerFromLightDriver[2] & 0xFF)))
					&& (0x00 == (answerFromLightDriver[3] & 0xFF))) {
				answerCorrect = true;
			}
		}
		if (!answerCorrect) {
			logger.warn("Answer of SET" + name + "_SETTINGS command did not match");
			return false;
		}
		return true;
	}

	/**
	 * Sends the name through setUnitName and accepts a 5-byte reply with header 0xAD, length 0x05,
	 * a command byte from the listed set and status 00.
	 */
	boolean writeUniteName(String name) {
		byte[] answerFromLightDriver = setUnitName(name);
		boolean answerCorrect = false;
		if (answerFromLightDriver != null && answerFromLightDriver.length == 5) {
			if ((0xAD == (answerFromLightDriver[0] & 0xFF)) && (0x05 == (answerFromLightDriver[1] & 0xFF))
					&& ((0x11 == (answerFromLightDriver[2] & 0xFF)) || (0x46 == (answerFromLightDriver[2] & 0xFF))
							|| (0x47 == (answerFromLightDriver[2] & 0xFF)) || (0x48 == (answerFromLightDriver[2] & 0xFF))
							|| (0x49 == (answerFromLightDriver[2] & 0xFF)))
					&& (0x00 == (answerFromLightDriver[3] & 0xFF))) {
				answerCorrect = true;
			}
		}
		if (!answerCorrect) {
			logger.warn("Answer of SET_UNIT_NAME command did not match");
			return false;
		}
		return true;
	}

	/**
	 * Sends the 0x50 request through storeAllSettings and accepts a 5-byte reply with header 0xAD,
	 * length 0x05, a command byte from the listed set and status 00.
	 */
	boolean writeStoreAllSettings() {
		byte[] answerFromLightDriver = storeAllSettings();
		boolean answerCorrect = false;
		if (answerFromLightDriver != null && answerFromLightDriver.length == 5) {
			if ((0xAD == (answerFromLightDriver[0] & 0xFF)) && (0x05 == (answerFromLightDriver[1] & 0xFF))
					&& ((0x50 == (answerFromLightDriver[2] & 0xFF)) || (0x46 == (answerFromLightDriver[2] & 0xFF))
							|| (0x47 == (answerFromLightDriver[2] & 0xFF)) || (0x48 == (answerFromLightDriver[2] & 0xFF))
							|| (0x49 == (answerFromLightDriver[2] & 0xFF)))
					&& (0x00 == (answerFromLightDriver[3] & 0xFF))) {
				answerCorrect = true;
			}
		}
		if (!answerCorrect) {
			logger.warn("Answer of STORE_ALL_SETTINGS command did not match");
			return false;
		}
		return true;
	}

	/**
	 * Expects exactly AD 05 91 00 in the first four reply bytes; anything else, or no reply,
	 * returns false.
	 */
	boolean writeResetDevice() {
		byte[] answerFromLightDriver = resetDevice();
		boolean answerCorrect = false;
		if (answerFromLightDriver != null && answerFromLightDriver.length == 5) {
			if ((0xAD == (answerFromLightDriver[0] & 0xFF)) && (0x05 == (answerFromLightDriver[1] & 0xFF))
					&& ((0x91 == (answerFromLightDriver[2] & 0xFF))) && (0x00 == (answerFromLightDriver[3] & 0xFF))) {
				answerCorrect = true;
			}
		}
		if (!answerCorrect) {
			logger.warn("Answer of RESET_DEVICE command did not match");
			return false;
		}
		return true;
	}

}

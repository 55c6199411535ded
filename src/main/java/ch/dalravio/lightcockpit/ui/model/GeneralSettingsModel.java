/*
 * Mirrors the general settings of a connected LD device as JavaFX properties and keeps in dataOnLD
 * a copy of the values held to be stored on the device. Change listeners on the editable
 * properties compare every property with that copy to set or clear the unsaved-modification flag.
 * They also queue serial commands: a unit-name command for the device name, and one combined
 * general-settings command for each other field. setDataOnLD and setDeviceNameFromLD load device
 * values with the listeners detached so nothing is echoed back, while the two subscribed
 * notifications adopt the current property values as the device state.
 */
package ch.dalravio.lightcockpit.ui.model;

import ch.dalravio.lightcockpit.com.SerialCommManager;
import ch.dalravio.lightcockpit.com.SerialCommTask;
import ch.dalravio.lightcockpit.io.dto.GeneralSettingsDTO;

import de.saxsys.mvvmfx.MvvmFX;
import de.saxsys.mvvmfx.utils.notifications.NotificationCenter;
import de.saxsys.mvvmfx.utils.notifications.NotificationObserver;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GeneralSettingsModel {

	private final StringProperty deviceName = new SimpleStringProperty("");
	/**
	 * The property defaults here match the values the constructor writes into dataOnLD, so a later
	 * edit is compared against the same starting point the UI shows.
	 */
	private final StringProperty controllMode = new SimpleStringProperty("Static");
	private final StringProperty uvaLevel = new SimpleStringProperty("5.0 V");
	private final StringProperty uvaChannel = new SimpleStringProperty("SLC1");
	private final StringProperty standbyTimeout = new SimpleStringProperty("0 sec");
	private final BooleanProperty uvaToggleEnabled = new SimpleBooleanProperty(false);
	// this value is only sent to LightDesk
	private final BooleanProperty nightOperationEnabled = new SimpleBooleanProperty(false);
	private final BooleanProperty standbyTimeoutEnabled = new SimpleBooleanProperty(false);
	// Show build version
	private final StringProperty buildVersion = new SimpleStringProperty("");

	/**
	 * Set from LightCockpitModel on firmware and port notifications; nothing in this class reads
	 * it, so it does not stop the listeners from sending.
	 */
	private final BooleanProperty generalSettingsLocked = new SimpleBooleanProperty(false);

	/**
	 * Snapshot of the settings held to be on the device; validateState calls equals on its string
	 * fields, so those must never be null.
	 */
	private GeneralSettingsDTO dataOnLD = new GeneralSettingsDTO();
	/**
	 * Exposed to callers only as a read-only property; it becomes true whenever any property
	 * differs from dataOnLD.
	 */
	private final ReadOnlyBooleanWrapper unsavedModification = new ReadOnlyBooleanWrapper();
	private SerialCommManager comManager = null;
	private NotificationCenter notificationCenter = MvvmFX.getNotificationCenter();
	/**
	 * Kept as fields because removeListener needs the same instances that were added; the name
	 * gets its own listener since it is sent with a separate command.
	 */
	private ChangeListener deviceNameChangeListener = new GeneralSettingsNameChangeListener();
	private ChangeListener stringChangeListener = new GeneralSettingsStringChangeListener();
	private ChangeListener booleanChangeListener = new GeneralSettingsBooleanChangeListener();

	private static final Logger logger = LogManager.getLogger(GeneralSettingsModel.class);

	// we need the serialCommManager to be able to send commands to LD
	public GeneralSettingsModel(SerialCommManager comManager, String buildVersion) {
		this.comManager = comManager;
		this.buildVersion.setValue("LightCockpit v" + buildVersion);

		// These mirror the property defaults above so the model starts with both sides equal for
		// these fields.
		dataOnLD.deviceName = "";
		dataOnLD.controlMode = "Static";
		dataOnLD.uvaLevel = "5.0 V";
		dataOnLD.uvaChannel = "SLC1";
		dataOnLD.uvaEnabled = false;
		dataOnLD.nightOperationEnabled = false;
		dataOnLD.standbyTimeout = "0 sec";

		// we need to add the validate listeners
		deviceName.addListener(deviceNameChangeListener);
		// One shared string listener serves four properties, since each change resends the whole
		// settings block regardless of which field moved.
		uvaLevel.addListener(stringChangeListener);
		uvaChannel.addListener(stringChangeListener);
		controllMode.addListener(stringChangeListener);
		standbyTimeout.addListener(stringChangeListener);
		uvaToggleEnabled.addListener(booleanChangeListener);
		nightOperationEnabled.addListener(booleanChangeListener);
		standbyTimeoutEnabled.addListener(booleanChangeListener);

		// after writing to flash, the current values are the ones stored on LD
		notificationCenter.subscribe("Write Modifications To Flash", new NotificationObserver() {
			@Override
			public void receivedNotification(String key, Object... payload) {
				unsavedModification.set(false);
				dataOnLD.deviceName = getDeviceName();
				dataOnLD.controlMode = getControllMode();
				dataOnLD.uvaLevel = getUvaLevel();
				dataOnLD.uvaChannel = getUvaChannel();
				dataOnLD.standbyTimeout = getStandbyTimeout();
				dataOnLD.uvaEnabled = isUvaToggleEnabled();
				dataOnLD.nightOperationEnabled = isNightOperationEnabled();
				dataOnLD.standbyTimeoutEnabled = isStandbyTimeoutEnabled();
				
			}
		});

		// if we connect a new LD, the current values are taken as the ones on LD
		notificationCenter.subscribe("LD5 connected OK!", new NotificationObserver() {
			@Override
			public void receivedNotification(String key, Object... payload) {
				unsavedModification.set(false);
				dataOnLD.deviceName = getDeviceName();
				dataOnLD.controlMode = getControllMode();
				dataOnLD.uvaLevel = getUvaLevel();
				dataOnLD.uvaChannel = getUvaChannel();
				dataOnLD.standbyTimeout = getStandbyTimeout();
				dataOnLD.uvaEnabled = isUvaToggleEnabled();
				dataOnLD.nightOperationEnabled = isNightOperationEnabled();
				dataOnLD.standbyTimeoutEnabled = isStandbyTimeoutEnabled();
			}
		});
	}

	public boolean isGeneralSettingsLocked() {
		return generalSettingsLocked.get();
	}

	public void setGeneralSettingsLocked(boolean value) {
		this.generalSettingsLocked.set(value);
	}

	public BooleanProperty generalSettingsLockedProperty() {
		return this.generalSettingsLocked;
	}

	public String getStandbyTimeout() {
		return standbyTimeout.get();
	}

	public void setStandbyTimeout(String standbyTimeout) {
		this.standbyTimeout.set(standbyTimeout);
	}

	public StringProperty standbyTimeoutProperty() {
		return this.standbyTimeout;
	}

	public boolean isNightOperationEnabled() {
		return this.nightOperationEnabled.get();
	}

	public void setNightOperationEnabled(boolean value) {
		this.nightOperationEnabled.set(value);
	}

	public BooleanProperty nightOperationEnabledProperty() {
		return this.nightOperationEnabled;
	}

	public boolean isUvaToggleEnabled() {
		return this.uvaToggleEnabled.get();
	}

	public void setUvaToggleEnabled(boolean value) {
		this.uvaToggleEnabled.set(value);
	}

	public BooleanProperty uvaToggleEnabledProperty() {
		return this.uvaToggleEnabled;
	}

	public String getDeviceName() {
		return this.deviceName.get();
	}

	public void setDeviceName(String value) {
		this.deviceName.set(value);
	}

	public StringProperty deviceNameProperty() {
		return this.deviceName;
	}

	public String getUvaChannel() {
		return this.uvaChannel.get();
	}

	public void setUvaChannel(String value) {
		this.uvaChannel.set(value);
	}

	public StringProperty uvaChannelProperty() {
		return this.uvaChannel;
	}

	public String getUvaLevel() {
		return this.uvaLevel.get();
	}

	public void setUvaLevel(String value) {
		this.uvaLevel.set(value);
	}

	public StringProperty uvaLevelProperty() {
		return this.uvaLevel;
	}

	public String getControllMode() {
		return this.controllMode.get();
	}

	public void setControllMode(String value) {
		this.controllMode.set(value);
	}

	public StringProperty controllModeProperty() {
		return this.controllMode;
	}

	public boolean isStandbyTimeoutEnabled() {
		return this.standbyTimeoutEnabled.get();
	}

	public void setStandbyTimeoutEnabled(boolean value) {
		this.standbyTimeoutEnabled.set(value);
	}

	public BooleanProperty standbyTimeoutEnabledProperty() {
		return this.standbyTimeoutEnabled;
	}

	public String getBuildVersion() {
		return this.buildVersion.get();
	}

	public void setBuildVersion(String value) {
		this.buildVersion.set(value);
	}

	public StringProperty buildVersionProperty() {
		return this.buildVersion;
	}

	/**
	 * Converts each display string into the integer code of SET_GENERAL_SETTINGS and queues a
	 * single task holding all seven values; a string matching no case keeps the default set before
	 * its switch.
	 */
	private void sendGeneralSettings() {
		int controlModeValue = 0;
		// A switch on a null String throws NullPointerException, hence the check; with null or an
		// unknown mode the code stays 0, the same as "Dynamic".
		if (controllMode.getValue() != null) { // initial call
			switch (controllMode.getValue()) {
			case "Static":
				controlModeValue = 1;
				break;
			case "Dynamic":
				controlModeValue = 0;
				break;
			}
		}

		// while the uvaToggle is enabled
		int uvaEnabledValue = 0;
		if (uvaToggleEnabled.getValue() == true) {
			uvaEnabledValue = 1;
		} else {
			uvaEnabledValue = 0;
		}

		// Uva level value is 10x coma-value cause we are sending integer values
		// only to lightDesk
		int uvaLevelValue = 50;
		// The level string must hold a space after the number, otherwise indexOf gives -1 and
		// substring throws; the cast truncates toward zero.
		String currentUvaLevel = uvaLevel.get();
		if (currentUvaLevel != null) {
			// 2.5 V --> 25
			int indexOfBlank = currentUvaLevel.indexOf(" ");
			String subString = currentUvaLevel.substring(0, indexOfBlank);
			// Example: "2.5 V" gives "2.5", 2.5 * 10 = 25.0, sent as 25; the default 50 matches
			// "5.0 V".
			uvaLevelValue = (int) (Double.valueOf(subString) * 10);
		}

		// SLC1 --> 1
		int uvaChannelValue = 1;
		if (uvaChannel.get() != null) { // initial call
			switch (uvaChannel.get()) {
			case "SLC1":
				uvaChannelValue = 1;
				break;
			case "SLC2":
				uvaChannelValue = 2;
				break;
			case "SLC3":
				uvaChannelValue = 3;
				break;
			case "SLC4":
				uvaChannelValue = 4;
				break;
			case "SLC5":
				uvaChannelValue = 5;
				break;
			}
		}

		// send whether night operation is enabled or not to lightDesk
		int dimmPreview = 0;
		if (nightOperationEnabled.get()) {
			dimmPreview = 1;
		}

		// send if we have enabled standBy Timeout ?
		int standbyTimeOutEnabled = 0;
		if (standbyTimeoutEnabledProperty().get()) {
			standbyTimeOutEnabled = 1;
		}

		// which timeout do we have enabled ?
		int standbyTimeOutValue = 0;
		// Each code is the duration in ten-second steps: "30 sec" = 30 / 10 = 3, "2 min" = 120 /
		// 10 = 12, "15 min" = 900 / 10 = 90; null or an unknown label sends 0.
		if (standbyTimeout.getValue() != null) {
			switch (standbyTimeout.getValue()) {
			case "0 sec":
				standbyTimeOutValue = 0;
				break;
			case "30 sec":
				standbyTimeOutValue = 3;
				break;
			case "2 min":
				standbyTimeOutValue = 12;
				break;
			case "5 min":
				standbyTimeOutValue = 30;
				break;
			case "15 min":
				standbyTimeOutValue = 90;
				break;
			}
		}

		// Argument order is the wire order: mode, UVA enabled, level, channel, night flag, then
		// the timeout value before its enabled flag, which is the reverse of how they are computed
		// above.
		SerialCommTask task = new SerialCommTask(SerialCommManager.LD5Command.SET_GENERAL_SETTINGS, controlModeValue,
				uvaEnabledValue, uvaLevelValue, uvaChannelValue, dimmPreview, standbyTimeOutValue,
				standbyTimeOutEnabled);
		comManager.addTaskToJobQueue(task);
	}

	/**
	 * Returns the current general settings
	 */
	public GeneralSettingsDTO getGeneralSettingsDTO() {
		// Built from the live properties, not from dataOnLD, so the result includes edits not yet
		// written to flash.
		GeneralSettingsDTO gsDTO = new GeneralSettingsDTO();
		gsDTO.controlMode = this.getControllMode();
		gsDTO.deviceName = this.getDeviceName();
		gsDTO.nightOperationEnabled = this.isNightOperationEnabled();
		gsDTO.uvaChannel = this.getUvaChannel();
		gsDTO.uvaEnabled = this.isUvaToggleEnabled();
		gsDTO.uvaLevel = this.getUvaLevel();
		gsDTO.standbyTimeout = this.getStandbyTimeout();
		gsDTO.standbyTimeoutEnabled = this.isStandbyTimeoutEnabled();
		return gsDTO;
	}

	/**
	 * Applies the given general settings and sends them to LD
	 */
	public void applyGeneralSettingsDTO(GeneralSettingsDTO generalSettingsDTO) {
		// Each setter whose value actually changes fires its listener, which may queue several
		// sends; the explicit validateState and send below make sure one send happens even when
		// nothing changed.
		this.setControllMode(generalSettingsDTO.controlMode);
		// The device name is sent only through its listener, so an unchanged name queues no
		// SET_UNIT_NAME command.
		this.setDeviceName(generalSettingsDTO.deviceName);
		this.setNightOperationEnabled(generalSettingsDTO.nightOperationEnabled);
		this.setUvaChannel(generalSettingsDTO.uvaChannel);
		this.setUvaToggleEnabled(generalSettingsDTO.uvaEnabled);
		this.setUvaLevel(generalSettingsDTO.uvaLevel);
		this.setStandbyTimeout(generalSettingsDTO.standbyTimeout);
		this.setStandbyTimeoutEnabled(generalSettingsDTO.standbyTimeoutEnabled);
		validateState();
		sendGeneralSettings();
	}

	/******************************************** Flag for unsaved modification ********************************************/
	public boolean isUnsavedModification() {
		return this.unsavedModification.get();
	}

	public ReadOnlyBooleanProperty unsavedModificationProperty() {
		return this.unsavedModification.getReadOnlyProperty();
	}

	/******************************************** EXTERNAL SETTERS ********************************************/
	/**
	 * Sets the device name known to be on LD without triggering the change
	 * listeners
	 */
	public void setDeviceNameFromLD(String name) {
		// we need to remove the change listeners
		removePropertyChangeListeners();

		// With the listeners detached, neither validateState nor the name command runs; the
		// unsaved flag keeps its previous value.
		setDeviceName(name);
		dataOnLD.deviceName = name;

		// and re-add them
		addPropertyChangeListeners();
	}

	/**
	 * Sets the settings known to be on LD without triggering the change
	 * listeners
	 */
	public void setDataOnLD(GeneralSettingsDTO dataOnLD) {
		// we need to remove the change listeners
		removePropertyChangeListeners();

		// The device name is left out here and is loaded through setDeviceNameFromLD instead.
		setControllMode(dataOnLD.controlMode);
		setUvaLevel(dataOnLD.uvaLevel);
		setUvaChannel(dataOnLD.uvaChannel);
		setStandbyTimeout(dataOnLD.standbyTimeout);
		setUvaToggleEnabled(dataOnLD.uvaEnabled);
		setNightOperationEnabled(dataOnLD.nightOperationEnabled);
		setStandbyTimeoutEnabled(dataOnLD.standbyTimeoutEnabled);

		// Fields are copied into the existing dataOnLD rather than replacing the reference, so the
		// stored device name survives.
		this.dataOnLD.controlMode = dataOnLD.controlMode;
		this.dataOnLD.uvaLevel = dataOnLD.uvaLevel;
		this.dataOnLD.uvaChannel = dataOnLD.uvaChannel;
		this.dataOnLD.standbyTimeout = dataOnLD.standbyTimeout;
		this.dataOnLD.uvaEnabled = dataOnLD.uvaEnabled;
		this.dataOnLD.nightOperationEnabled = dataOnLD.nightOperationEnabled;
		this.dataOnLD.standbyTimeoutEnabled = dataOnLD.standbyTimeoutEnabled;

		// and re-add them
		addPropertyChangeListeners();
	}

	/******************************************** INTERNAL HELPERS ********************************************/

	/**
	 * We check if all currently active settings are in line with settings on
	 * lightDesk
	 */
	private void validateState() {
		// A null property value makes equals return false and counts as out of sync. Example:
		// uvaLevel edited from "5.0 V" to "2.5 V" while dataOnLD holds "5.0 V" gives false, so the
		// flag becomes true.
		boolean deviceNameEquals = dataOnLD.deviceName.equals(getDeviceName());
		boolean controlModeEquals = dataOnLD.controlMode.equals(getControllMode());
		boolean uvaLevelEquals = dataOnLD.uvaLevel.equals(getUvaLevel());
		boolean uvaChannelEquals = dataOnLD.uvaChannel.equals(getUvaChannel());
		boolean uvaEnabledEquals = dataOnLD.uvaEnabled == isUvaToggleEnabled();
		boolean nightOperationEnabledEquals = dataOnLD.nightOperationEnabled == isNightOperationEnabled();
		boolean standbyTimeoutDelayEquals = dataOnLD.standbyTimeout.equals(getStandbyTimeout());
		boolean stadbytTimeoutEnabledEquals = dataOnLD.standbyTimeoutEnabled == isStandbyTimeoutEnabled();

		/**
		 * If all 8 equal, we do have an IN SYNC state else OUT OF SYNC.
		 */
		if (deviceNameEquals && controlModeEquals && uvaLevelEquals && uvaChannelEquals && uvaEnabledEquals
				&& nightOperationEnabledEquals && standbyTimeoutDelayEquals && stadbytTimeoutEnabledEquals) {
			logger.debug("GeneralSettingsModel: validationg state --> IN SYNC");
			unsavedModification.set(false);
		} else {
			logger.debug("GeneralSettingsModel: validationg state --> OUT OF SYNC");
			unsavedModification.set(true);
		}
	}

	/**
	 * Ignores the old and new values and re-reads every property, because validation and the send
	 * both cover all fields.
	 */
	class GeneralSettingsStringChangeListener implements ChangeListener<String> {
		@Override
		public void changed(final ObservableValue<? extends String> observable, final String oldValue,
				final String newValue) {
			validateState();
			sendGeneralSettings();
		}

	}

	class GeneralSettingsBooleanChangeListener implements ChangeListener<Boolean> {
		@Override
		public void changed(final ObservableValue<? extends Boolean> observable, final Boolean oldValue,
				final Boolean newValue) {
			validateState();
			sendGeneralSettings();
		}
	}

	/**
	 * Sends only the new name, but validation still compares all eight fields, so a name edit can
	 * leave the state out of sync because of other fields.
	 */
	class GeneralSettingsNameChangeListener implements ChangeListener<String> {
		@Override
		public void changed(final ObservableValue<? extends String> observable, final String oldValue,
				final String newValue) {
			validateState();

			// delegate task to SerialCom thread
			SerialCommTask task = new SerialCommTask(SerialCommManager.LD5Command.SET_UNIT_NAME, newValue);
			comManager.addTaskToJobQueue(task);
		}
	}

	/**
	 * Must detach exactly the pairs that addPropertyChangeListeners attaches; a pair missing here
	 * would fire and send during a device load.
	 */
	private void removePropertyChangeListeners() {
		// remove the change listeners temporarily
		deviceNameProperty().removeListener(deviceNameChangeListener);
		controllModeProperty().removeListener(stringChangeListener);
		uvaChannelProperty().removeListener(stringChangeListener);
		uvaLevelProperty().removeListener(stringChangeListener);
		standbyTimeoutProperty().removeListener(stringChangeListener);

		uvaToggleEnabledProperty().removeListener(booleanChangeListener);
		nightOperationEnabledProperty().removeListener(booleanChangeListener);
		standbyTimeoutEnabledProperty().removeListener(booleanChangeListener);
	}

	/**
	 * JavaFX keeps duplicate registrations, so each call here must follow a matching removal, or
	 * every change would validate and send twice.
	 */
	private void addPropertyChangeListeners() {
		// add them again
		deviceNameProperty().addListener(deviceNameChangeListener);
		controllModeProperty().addListener(stringChangeListener);
		uvaChannelProperty().addListener(stringChangeListener);
		uvaLevelProperty().addListener(stringChangeListener);
		standbyTimeoutProperty().addListener(stringChangeListener);

		uvaToggleEnabledProperty().addListener(booleanChangeListener);
		nightOperationEnabledProperty().addListener(booleanChangeListener);
		standbyTimeoutEnabledProperty().addListener(booleanChangeListener);
	}
}

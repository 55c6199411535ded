/*
 * Keeps one SLC channel's name and settings for the UI and turns setting changes and amplitude
 * patterns into serial tasks queued on the SerialCommManager. Four change listeners watch the dimm
 * level, plug and play, maximum light tracking and mean value of the held SLCSettingsModel, and
 * each change resends the whole settings block. The unsaved-modification and unsaved-data flags of
 * the settings are copied into this model's own properties. Values that come back from the device
 * are applied with the listeners detached, so they are not sent straight back.
 */
package ch.dalravio.lightcockpit.ui.model;

import ch.dalravio.lightcockpit.com.SerialCommManager;
import ch.dalravio.lightcockpit.com.SerialCommManager.LD5Command;
import ch.dalravio.lightcockpit.com.SerialCommTask;
import ch.dalravio.lightcockpit.io.dto.SLCSettingsDTO;

import java.util.List;
import java.util.OptionalDouble;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SLCModel {
	private final StringProperty name = new SimpleStringProperty();
	private final ObjectProperty<SLCSettingsModel> settings = new SimpleObjectProperty<>();
	private final BooleanProperty unsavedData = new SimpleBooleanProperty();
	/**
	 * Read-only copy of the settings' unsavedModification flag, kept current by the listener added
	 * in the constructor; callers can observe it but only the settings model drives it.
	 */
	private final ReadOnlyBooleanWrapper unsavedModification = new ReadOnlyBooleanWrapper();

	/**
	 * Receives every task built here; a send with a matched name dereferences it, so it must not
	 * be null by then.
	 */
	private SerialCommManager comManager = null;

	private ChangeListener<Number> dimmLevelChangeListener = null;
	private ChangeListener<Boolean> maximumLightTrackingEnabledChangeListener = null;
	private ChangeListener<String> meanValueChangeListener = null;
	private ChangeListener<Boolean> plugAndPlayEnabledChangeListener = null;

	private static final Logger logger = LogManager.getLogger(SLCModel.class);

	public SLCModel(String name, SerialCommManager comManager) {
		this.name.setValue(name);
		this.settings.setValue(new SLCSettingsModel());
		this.comManager = comManager;

		// The listener instances are kept in fields so that removeSettingsChangeListeners can
		// detach exactly the objects that addSettingsChangeListeners attached.
		this.dimmLevelChangeListener = new DimmLevelChangeListener();
		this.maximumLightTrackingEnabledChangeListener = new MaximumLightTrackingEnabledChangeListener();
		this.meanValueChangeListener = new MeanValueChangeListener();
		this.plugAndPlayEnabledChangeListener = new PlugAndPlayEnabledChangeListener();

		this.addSettingsChangeListeners();

		// Both copies are attached to the settings instance that exists at this point, so they
		// follow that object's flags.
		this.settings.getValue().unsavedModificationProperty()
				.addListener(new ChangeListener<Boolean>() {
					@Override
					public void changed(final ObservableValue<? extends Boolean> observable, final Boolean oldValue, final Boolean newValue) {
						unsavedModification.set(newValue);
					}
				});

		this.settings.getValue().unsavedDataProperty().addListener(new ChangeListener<Boolean>() {
			@Override
			public void changed(final ObservableValue<? extends Boolean> observable, final Boolean oldValue, final Boolean newValue) {
				logger.debug(("SLCModel: TRUE"));
				unsavedData.set(newValue);
			}
		});

	}

	public boolean isUnsavedModification() {
		return unsavedModification.get();
	}

	public ReadOnlyBooleanProperty unsavedModificationProperty() {
		return unsavedModification.getReadOnlyProperty();
	}

	public SLCSettingsModel getSettings() {
		return settings.get();
	}

	public void setSettings(final SLCSettingsModel value) {
		settings.set(value);
	}

	public ObjectProperty settingsProperty() {
		return settings;
	}

	public String getName() {
		return name.get();
	}

	public void setName(final String value) {
		name.set(value);
	}

	public StringProperty nameProperty() {
		return name;
	}

	public boolean isUnsavedData() {
		return unsavedData.get();
	}

	public void setUnsavedData(final boolean value) {
		unsavedData.set(value);
	}

	public BooleanProperty unsavedDataProperty() {
		return unsavedData;
	}

	/**
	 * Scales the amplitudes into a byte pattern plus a scaled mean and queues both with state and
	 * phaseIndex under the pattern command for this channel; an empty list throws from
	 * calculateMeanValue before anything is queued.
	 */
	public void sendDataPatternToLD(final List<Double> amplitudeData, final int state, final int phaseIndex) {

		logger.debug("Transmitting data to LD5");

		final Integer meanValue = calculateMeanValue(amplitudeData);
		final byte[] byteArray = convertToByteArray(amplitudeData);

		SerialCommTask task = null;

		// Only the exact names SLC1 to SLC5 pick a command; any other name leaves task null and
		// nothing is sent, while a null name makes the String switch throw NullPointerException.
		switch (name.getValue()) {
			case "SLC1":
				task = new SerialCommTask(LD5Command.SET_SLC1_PATTERN, byteArray, meanValue,
						state, phaseIndex);
				break;
			case "SLC2":
				task = new SerialCommTask(LD5Command.SET_SLC2_PATTERN, byteArray, meanValue,
						state, phaseIndex);
				break;
			case "SLC3":
				task = new SerialCommTask(LD5Command.SET_SLC3_PATTERN, byteArray, meanValue,
						state, phaseIndex);
				break;
			case "SLC4":
				task = new SerialCommTask(LD5Command.SET_SLC4_PATTERN, byteArray, meanValue,
						state, phaseIndex);
				break;
			case "SLC5":
				task = new SerialCommTask(LD5Command.SET_SLC5_PATTERN, byteArray, meanValue,
						state, phaseIndex);
				break;
		}


		if (task != null) {
			comManager.addTaskToJobQueue(task);
		}
	}

	/**
	 * Mean of the data, scaled by 32 and truncated to an integer.
	 */
	protected Integer calculateMeanValue(final List<Double> data) {
		// An empty list gives an empty OptionalDouble, and getAsDouble then throws
		// NoSuchElementException.
		final OptionalDouble averageValue = data.stream().mapToDouble(a -> a).average();
		// Example: values 1.0, 2.0 and 2.5 average 1.8333, times 32 gives 58.67, and the int cast
		// truncates it to 58.
		final int average = (int) (averageValue.getAsDouble() * 32);
		return average;
	}

	/***
	 * Convert data to byte array without framing: each value is scaled by 32 and rounded.
	 */
	private byte[] convertToByteArray(final List<Double> data) {

		final byte[] dataArray = new byte[data.size()];

		for (int i = 0; i < data.size(); i++) {
			final double scaledValue = data.get(i) * 32;
			// Math.round goes to the nearest whole number with halves upward, e.g. 0.51 * 32 =
			// 16.32 becomes 16 and 0.5 * 32 = 16.0 stays 16.
			final int roundValue = (int) (Math.round(scaledValue));
			// The byte cast keeps only the low 8 bits, so results above 127 come out negative: 4.5
			// * 32 = 144 is stored as -112.
			final byte dataByte = (byte) roundValue;
			dataArray[i] = dataByte;
		}
		return dataArray;

	}

	/**
	 * Attaches the four listeners to whatever settings instance the property holds now; it must be
	 * paired with removeSettingsChangeListeners so that no property ends up with the same listener
	 * twice and sends twice.
	 */
	private void addSettingsChangeListeners() {
		this.settings
				.getValue()
				.dimmLevelProperty()
				.addListener(dimmLevelChangeListener);

		this.settings
				.getValue()
				.plugAndPlayProperty()
				.addListener(plugAndPlayEnabledChangeListener);

		this.settings
				.getValue()
				.maximumLighTrackingProperty()
				.addListener(maximumLightTrackingEnabledChangeListener);

		this.settings
				.getValue()
				.meanValueProperty()
				.addListener(meanValueChangeListener);
	}


	private void removeSettingsChangeListeners() {
		this.settings
				.getValue()
				.dimmLevelProperty()
				.removeListener(dimmLevelChangeListener);

		this.settings.getValue()
				.plugAndPlayProperty()
				.removeListener(plugAndPlayEnabledChangeListener);

		this.settings.getValue()
				.maximumLighTrackingProperty()
				.removeListener(maximumLightTrackingEnabledChangeListener);

		this.settings.getValue()
				.meanValueProperty()
				.removeListener(meanValueChangeListener);
	}


	public void sendSettingsToLD() {

		logger.debug("Transmitting SETTINGS to LD5");

		// The dimm level is truncated toward zero (32.9 becomes 32), and the two flags become 1
		// for true and 0 for false.
		final int dimmLevel = (int) settings.getValue().getDimmLevel();
		final int plugAndPlayValue = settings.getValue().isPlugAndPlay() ? 1 : 0;
		final int mltValue = settings.getValue().isMaximumLighTracking() ? 1 : 0;
		final String meanValueString = settings.getValue().getMeanValue();

		int manualAMeanValue = 0;

		// Only the text before the first space is parsed: "70 mA" gives 70.0, and 70 / 17.5 = 4. A
		// null mean value sends 0, and a first token that is not a number makes Double.valueOf
		// throw NumberFormatException.
		if (meanValueString != null) {
			final String[] split = meanValueString.split(" ");
			final Double mAValue = Double.valueOf(split[0]);
			manualAMeanValue = (int) (mAValue / 17.5);
		}

		SerialCommTask task = null;

		// The name-to-command rule matches sendDataPatternToLD: an unknown name sends nothing.
		switch (name.getValue()) {
			case "SLC1":
				task = new SerialCommTask(LD5Command.SET_SLC1_SETTINGS, dimmLevel, plugAndPlayValue,
						mltValue, manualAMeanValue);
				break;
			case "SLC2":
				task = new SerialCommTask(LD5Command.SET_SLC2_SETTINGS, dimmLevel, plugAndPlayValue,
						mltValue, manualAMeanValue);
				break;
			case "SLC3":
				task = new SerialCommTask(LD5Command.SET_SLC3_SETTINGS, dimmLevel, plugAndPlayValue,
						mltValue, manualAMeanValue);
				break;
			case "SLC4":
				task = new SerialCommTask(LD5Command.SET_SLC4_SETTINGS, dimmLevel, plugAndPlayValue,
						mltValue, manualAMeanValue);
				break;
			case "SLC5":
				task = new SerialCommTask(LD5Command.SET_SLC5_SETTINGS, dimmLevel, plugAndPlayValue,
						mltValue, manualAMeanValue);
				break;
		}

		if (task != null) {
			comManager.addTaskToJobQueue(task);
		}
	}


	/**
	 * Reset the unsaved data flag of this model and of its settings
	 */
	public void resetUnsavedDataFlag(){
		// Clears this model's flag and then the settings' own flag; the settings-to-model listener
		// would also copy that false back here.
		unsavedData.setValue(false);
		settings.getValue().resetUnsavedDataFlag();
	}


	/***
	 * Dimm level change
	 */

	private class DimmLevelChangeListener implements ChangeListener<Number> {
		/**
		 * Each change to one setting resends all four values, so changing several settings one
		 * after another queues one task per change.
		 */
		@Override
		public void changed(
				final ObservableValue<? extends Number> observable,
				final Number oldValue,
				final Number newValue) {
			logger.debug("DimmLevel Settings modified in SLC: " + name.getValue() + " from " + oldValue + " to " + newValue);
			sendSettingsToLD();
		}
	}

	/***
	 * Plug and play change
	 */
	private class PlugAndPlayEnabledChangeListener implements ChangeListener<Boolean> {
		@Override
		public void changed(
				final ObservableValue<? extends Boolean> observable,
				final Boolean oldValue,
				final Boolean newValue) {
			logger.debug("P&P Settings modified in SLC: " + name.getValue() + " from " + oldValue + " to " + newValue);
			sendSettingsToLD();
		}
	}

	/****
	 * MAX LIGHT TRACKING
	 */
	private class MaximumLightTrackingEnabledChangeListener implements ChangeListener<Boolean> {
		@Override
		public void changed(
				final ObservableValue<? extends Boolean> observable,
				final Boolean oldValue,
				final Boolean newValue) {
			logger.debug("MLT Settings modified in SLC: " + name.getValue() + " from " + oldValue + " to " + newValue);
			sendSettingsToLD();
		}
	}

	private class MeanValueChangeListener implements ChangeListener<String> {
		@Override
		public void changed(
				final ObservableValue<? extends String> observable,
				final String oldValue,
				final String newValue) {
			logger.debug("Mean Settings modified in SLC: " + name.getValue() + " from " + oldValue + " to " + newValue);
			sendSettingsToLD();
		}

	}

	/**
	 * The listeners are detached first so that these setters do not queue settings tasks back to
	 * the device. The snapshot is installed before the values are set, so the settings model's own
	 * revalidation compares against the received data and normally ends IN SYNC.
	 */
	public void setSettingsReceivedFromLD(final SLCSettingsDTO data) {
		this.removeSettingsChangeListeners();
		this.settings.getValue().setDataOnLD(data);
		this.settings.getValue().setDimmLevel(data.dimmLevel);
		this.settings.getValue().setMaximumLighTracking(data.maximumLightTracking);
		this.settings.getValue().setMeanValue(data.meanValue);
		this.settings.getValue().setPlugAndPlay(data.plugAndPlay);
		this.addSettingsChangeListeners();
	}

	/**
	 * The listeners are detached so that the four setters do not queue up to four tasks; then
	 * exactly one settings task is queued explicitly. The device snapshot is not updated, so the
	 * settings can show as unsaved afterwards.
	 */
	public void setSettings(final SLCSettingsDTO data){
		this.removeSettingsChangeListeners();
		this.settings.getValue().setDimmLevel(data.dimmLevel);
		this.settings.getValue().setMaximumLighTracking(data.maximumLightTracking);
		this.settings.getValue().setMeanValue(data.meanValue);
		this.settings.getValue().setPlugAndPlay(data.plugAndPlay);
		this.addSettingsChangeListeners();
		this.sendSettingsToLD();
	}

}

/*
 * Holds the editable LD5 settings of one SLC channel as JavaFX properties, together with a
 * snapshot of the values believed to be on the device. Any change to one of the four settings
 * re-runs validateState, which sets unsavedModification when the live values and the snapshot
 * differ. Two NotificationCenter messages copy the live values into the snapshot and clear the
 * flag, and setDataOnLD swaps the snapshot for values received from the device.
 */
package ch.dalravio.lightcockpit.ui.model;

import ch.dalravio.lightcockpit.io.dto.SLCSettingsDTO;

import de.saxsys.mvvmfx.MvvmFX;
import de.saxsys.mvvmfx.utils.notifications.NotificationCenter;
import de.saxsys.mvvmfx.utils.notifications.NotificationObserver;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SLCSettingsModel {
	/**
	 * These defaults match the snapshot filled in the constructor, so a new instance starts in
	 * sync with unsavedModification false.
	 */
	private final DoubleProperty dimmLevel = new SimpleDoubleProperty(32);
	private final StringProperty meanValue = new SimpleStringProperty("70 mA");
	private final BooleanProperty plugAndPlay = new SimpleBooleanProperty(true);
	private final BooleanProperty maximumLighTracking = new SimpleBooleanProperty(true);
	private final BooleanProperty unsavedData = new SimpleBooleanProperty();
	/**
	 * Snapshot of the last known device values; the observers below change this object in place,
	 * including a DTO handed in through setDataOnLD.
	 */
	private SLCSettingsDTO dataOnLD = new SLCSettingsDTO();
	private final ReadOnlyBooleanWrapper unsavedModification = new ReadOnlyBooleanWrapper();
	private final NotificationCenter notificationCenter = MvvmFX.getNotificationCenter();
	private static final Logger logger = LogManager.getLogger(SLCSettingsModel.class);


	public SLCSettingsModel() {
		dataOnLD.dimmLevel = 32.0;
		dataOnLD.meanValue = "70 mA";
		dataOnLD.plugAndPlay = true;
		dataOnLD.maximumLightTracking = true;


		// These are invalidation listeners; reading the value makes the property valid again, so
		// the next change fires another invalidation.
		this.plugAndPlay.addListener(observable -> {
			this.plugAndPlay.get();
			validateState();
		});
		this.dimmLevel.addListener(observable -> {
			this.dimmLevel.get();
			validateState();
		});
		this.meanValue.addListener(observable -> {
			this.meanValue.get();
			validateState();
		});
		this.maximumLighTracking.addListener(observable -> {
			this.maximumLighTracking.get();
			validateState();
		});
		// Each instance subscribes to the application-wide NotificationCenter, so one message
		// updates the snapshot of every SLCSettingsModel created so far.
		this.notificationCenter.subscribe("Write Modifications To Flash", new NotificationObserver() {
			public void receivedNotification(final String key, final Object... payload) {
				unsavedModification.set(false);
				dataOnLD.dimmLevel = getDimmLevel();
				dataOnLD.meanValue = getMeanValue();
				dataOnLD.plugAndPlay = isPlugAndPlay();
				dataOnLD.maximumLightTracking = isMaximumLighTracking();
			}
		});
		this.notificationCenter.subscribe("LD5 connected OK!", new NotificationObserver() {
			public void receivedNotification(final String key, final Object... payload) {
				unsavedModification.set(false);
				dataOnLD.dimmLevel = getDimmLevel();
				dataOnLD.meanValue = getMeanValue();
				dataOnLD.plugAndPlay = isPlugAndPlay();
				dataOnLD.maximumLightTracking = isMaximumLighTracking();
			}
		});
	}

	public double getDimmLevel() {
		return dimmLevel.get();
	}

	public void setDimmLevel(final double value) {
		dimmLevel.set(value);
	}

	public DoubleProperty dimmLevelProperty() {
		return dimmLevel;
	}

	public boolean isMaximumLighTracking() {
		return maximumLighTracking.get();
	}

	public void setMaximumLighTracking(final boolean value) {
		maximumLighTracking.set(value);
	}

	public BooleanProperty maximumLighTrackingProperty() {
		return maximumLighTracking;
	}

	public boolean isPlugAndPlay() {
		return plugAndPlay.get();
	}

	public void setPlugAndPlay(final boolean value) {
		plugAndPlay.set(value);
	}

	public BooleanProperty plugAndPlayProperty() {
		return plugAndPlay;
	}

	public String getMeanValue() {
		return meanValue.get();
	}

	public void setMeanValue(final String value) {
		meanValue.set(value);
	}

	public StringProperty meanValueProperty() {
		return meanValue;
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

	public void resetUnsavedDataFlag() {
		unsavedData.setValue(false);
	}


	/**
	 * Builds a new DTO on each call from the live property values, not from the device snapshot.
	 */
	public SLCSettingsDTO getSLCSettingsDTO() {
		final SLCSettingsDTO dto = new SLCSettingsDTO();
		dto.maximumLightTracking = isMaximumLighTracking();
		dto.plugAndPlay = isPlugAndPlay();
		dto.meanValue = getMeanValue();
		dto.dimmLevel = getDimmLevel();
		return dto;
	}

	public boolean isUnsavedModification() {
		return this.unsavedModification.get();
	}

	public ReadOnlyBooleanProperty unsavedModificationProperty() {
		return this.unsavedModification.getReadOnlyProperty();
	}

	private void validateState() {
		// Exact equality: the snapshot dimm level must be non-null and equal as a Double, so 32.0
		// against 32.000001 counts as out of sync; a null snapshot mean value throws
		// NullPointerException here.
		boolean dimmLevelEquals = dataOnLD.dimmLevel.equals(this.getDimmLevel());
		boolean meanValueEquals = this.dataOnLD.meanValue.equals(this.getMeanValue());
		boolean plugAndPlayEquals = this.dataOnLD.plugAndPlay == this.isPlugAndPlay();
		boolean maximumLightTrackingEquals = this.dataOnLD.maximumLightTracking == this.isMaximumLighTracking();


		if (dimmLevelEquals && meanValueEquals && plugAndPlayEquals && maximumLightTrackingEquals) {
			logger.debug("SLCSettingsModel: NAME : validationg state --> IN SYNC");
			this.unsavedModification.set(false);
		} else {
			logger.debug("SLCSettingsModel: NAME : validationg state --> OUT OF SYNC");
			this.unsavedModification.set(true);
		}

	}

	/**
	 * Only replaces the reference and does not revalidate; unsavedModification is recomputed on
	 * the next property change.
	 */
	public void setDataOnLD(SLCSettingsDTO dataOnLD) {
		this.dataOnLD = dataOnLD;
	}


}

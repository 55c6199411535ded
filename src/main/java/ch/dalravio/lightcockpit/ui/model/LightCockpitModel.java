/*
 * Locks or unlocks the composer, file handler, general settings and toolbar models together, and
 * drives an alert dialog, in answer to firmware-check and port notifications. Incompatible
 * firmware locks all four and shows the text carried in the notification; a closed port or
 * compatible firmware unlocks them and hides the dialog. Every update is posted with
 * Platform.runLater, so it runs on the JavaFX application thread whichever thread publishes the
 * notification.
 */
package ch.dalravio.lightcockpit.ui.model;

import ch.dalravio.lightcockpit.io.LightProjectFileHandlerModel;

import de.saxsys.mvvmfx.MvvmFX;
import de.saxsys.mvvmfx.utils.notifications.NotificationCenter;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class LightCockpitModel {

	private final StringProperty alertDialogText = new SimpleStringProperty();
	private final BooleanProperty showAlertDialog = new SimpleBooleanProperty();

	private ComposerModel composerModel = null;
	private FirmwareUploaderModel firmwareUploaderModel = null;
	private GeneralSettingsModel generalSettingsModel = null;
	private LightProjectFileHandlerModel fileHandlerModel = null;
	private ConnectionToolBarModel connectionToolBarModel = null;
	private LightConditionManager lightConditionManager = null;

	private final NotificationCenter notificationCenter = MvvmFX.getNotificationCenter();

	/**
	 * Subscribes to nothing, so with this constructor the dialog properties change only through
	 * their setters.
	 */
	public LightCockpitModel() {
	}

	/**
	 * The subscription lambdas use the constructor parameters, so the four locked models must be
	 * non-null.
	 */
	public LightCockpitModel(ComposerModel composerModel, FirmwareUploaderModel firmwareUploaderModel,
			GeneralSettingsModel generalSettingsModel, LightProjectFileHandlerModel fileHandlerModel,
			ConnectionToolBarModel connectionToolBarModel, LightConditionManager lightConditionManager) {
		super();
		this.composerModel = composerModel;
		this.firmwareUploaderModel = firmwareUploaderModel;
		this.generalSettingsModel = generalSettingsModel;
		this.fileHandlerModel = fileHandlerModel;
		this.connectionToolBarModel = connectionToolBarModel;
		this.lightConditionManager = lightConditionManager;

		// triggered when the connected device has an incompatible firmware

		notificationCenter.subscribe("Firmware not compatible!", (key, payload) -> {
			Platform.runLater(() -> {
				// first we lock all components
				composerModel.setComposerLocked(true);
				fileHandlerModel.setFileHandlerLocked(true);
				generalSettingsModel.setGeneralSettingsLocked(true);
				connectionToolBarModel.setToolbarLocked(true);
				
				// now we show the alert dialog
				String text = (String) payload[0];
				alertDialogText.setValue(text);
				showAlertDialog.setValue(true);
			});
		});

		// triggered when the com port is closed

		notificationCenter.subscribe("ComPort closed", (key, payload) -> {
			Platform.runLater(() -> {
				// we unlock the components
				composerModel.setComposerLocked(false);
				fileHandlerModel.setFileHandlerLocked(false);
				generalSettingsModel.setGeneralSettingsLocked(false);
				connectionToolBarModel.setToolbarLocked(false);
				// and disable the alert dialog
				showAlertDialog.setValue(false);
			});
		});

		// triggered when the connected device has a compatible firmware
		notificationCenter.subscribe("Firmware compatible!", (key, payload) -> {
			Platform.runLater(() -> {
				composerModel.setComposerLocked(false);
				fileHandlerModel.setFileHandlerLocked(false);
				generalSettingsModel.setGeneralSettingsLocked(false);
				connectionToolBarModel.setToolbarLocked(false);
				// and disable the alert dialog
				showAlertDialog.setValue(false);
			});
		});

	}

	public boolean isShowAlertDialog() {
		return this.showAlertDialog.get();
	}

	public void setShowAlertDialog(boolean value) {
		this.showAlertDialog.set(value);
	}

	public BooleanProperty showAlertDialogProperty() {
		return this.showAlertDialog;
	}

	public String getAlertDialogText() {
		return this.alertDialogText.get();
	}

	public void setAlertDialogText(String value) {
		this.alertDialogText.set(value);
	}

	public StringProperty alertDialogTextProperty() {
		return this.alertDialogText;
	}

}

/*
 * Drives the firmware update screen: it validates a chosen firmware file, shows the file's
 * revision and the connected device's revision, lets the model judge compatibility, and then asks
 * the model to flash. State lives in JavaFX properties for the view to bind to; messages, flash
 * progress and device revision are one-way mirrors of the model. Two listeners enable the update
 * button when a compatible file is loaded and a USB device is connected, and disable it when
 * either goes away. The only path shown that gives the model a file with setFirmware is loadFile
 * with a compatible result, and updateFirmware then calls flashFirmware on the model.
 */
package ch.dalravio.lightcockpit.ui.viewmodel;

import ch.dalravio.lightcockpit.ui.model.FirmwareUploaderModel;

import de.saxsys.mvvmfx.ViewModel;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ListProperty;
import javafx.beans.property.ReadOnlyDoubleProperty;
import javafx.beans.property.ReadOnlyDoubleWrapper;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;

public class FirmwareUpdaterViewModel implements ViewModel {

	private final StringProperty fileName = new SimpleStringProperty("");
	private final StringProperty fileVersion = new SimpleStringProperty("");
	private final StringProperty deviceVersion = new SimpleStringProperty("");
	private final BooleanProperty updateButtonEnabled = new SimpleBooleanProperty(false);
	private final BooleanProperty showFlashWarning = new SimpleBooleanProperty(false);
	private final BooleanProperty showAlertDialog = new SimpleBooleanProperty(false);
	private final BooleanProperty showFlashDialog = new SimpleBooleanProperty(false);
	/**
	 * True after loadFile accepts a file as compatible, and set false again by updateFirmware
	 * after a successful flash. Its listener, together with the USB listener, drives
	 * updateButtonEnabled.
	 */
	private final BooleanProperty firmwareLoaded = new SimpleBooleanProperty(false);

	/**
	 * Bound one-way to the model's message list, so it shows whatever list the model currently
	 * holds.
	 */
	private final ListProperty<String> messages = new SimpleListProperty<>();
	/**
	 * Writable only inside this class; the view gets the read-only side, which follows the model's
	 * flash progress.
	 */
	private final ReadOnlyDoubleWrapper flashProgress = new ReadOnlyDoubleWrapper();
	/**
	 * Alert text is always set before showAlertDialog is raised, so anything observing the flag
	 * reads the new message.
	 */
	private final ReadOnlyStringWrapper alertDialogMessage = new ReadOnlyStringWrapper();

	private FirmwareUploaderModel model = null;

	public FirmwareUpdaterViewModel(FirmwareUploaderModel model){
		this.model = model;

		messages.bind(model.messagesProperty());
		flashProgress.bind(model.flashProgressProperty());
		// Joins the device's two revision numbers into one string, e.g. major 2 and minor 5 give
		// "v2.5", and recomputes when either number changes.
		deviceVersion.bind(Bindings.concat("v", model.majorRevisionNumberOnLDProperty(),".", model.minorRevisionNumberOnLDProperty()));

		// A new connection enables the button only if a compatible file is already loaded; a
		// disconnect always disables it.
		model.usbDeviceConnectedProperty().addListener(new ChangeListener<Boolean>() {
			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
				if(newValue){
					if(firmwareLoaded.getValue())
						setUpdateButtonEnabled(true);
				}else{
					setUpdateButtonEnabled(false);

				}
			}

		});

		// Mirror of the USB listener: loading enables the button only if a device is connected,
		// and unloading disables it. Together the two listeners enable the button just when both
		// conditions hold.
		firmwareLoaded.addListener(new ChangeListener<Boolean>() {
			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
				if(newValue){
					if(model.isUsbDeviceConnected())
						setUpdateButtonEnabled(true);
				}else{
					setUpdateButtonEnabled(false);

				}
			}

		});
	}

	public boolean isShowFlashDialog() {
		return showFlashDialog.get();
	}

	public BooleanProperty showFlashDialogProperty() {
		return showFlashDialog;
	}

	public void setShowFlashDialog(boolean showFlashDialog) {
		this.showFlashDialog.set(showFlashDialog);
	}

	public boolean isShowAlertDialog() {
		return showAlertDialog.get();
	}

	public void setShowAlertDialog(boolean value) {
		showAlertDialog.set(value);
	}

	public BooleanProperty showAlertDialogProperty() {
		return showAlertDialog;
	}

	public String getAlertDialogMessage() {
		return alertDialogMessage.get();
	}

	public ReadOnlyStringProperty alertDialogMessageProperty() {
		return alertDialogMessage.getReadOnlyProperty();
	}

	public boolean isUpdateButtonEnabled() {
		return updateButtonEnabled.get();
	}

	public void setUpdateButtonEnabled(boolean value) {
		updateButtonEnabled.set(value);
	}

	public BooleanProperty updateButtonEnabledProperty() {
		return updateButtonEnabled;
	}

	public String getDeviceVersion() {
		return deviceVersion.get();
	}

	public void setDeviceVersion(String value) {
		deviceVersion.set(value);
	}

	public StringProperty deviceVersionProperty() {
		return deviceVersion;
	}

	public String getFileVersion() {
		return fileVersion.get();
	}

	public void setFileVersion(String value) {
		fileVersion.set(value);
	}

	public StringProperty fileVersionProperty() {
		return fileVersion;
	}

	public String getFileName() {
		return fileName.get();
	}

	public void setFileName(String value) {
		fileName.set(value);
	}

	public StringProperty fileNameProperty() {
		return fileName;
	}

	public ObservableList<String> getMassages() {
		return messages.get();
	}

	public void setMassages(ObservableList<String> value) {
		messages.set(value);
	}

	public ListProperty<String> messagesProperty() {
		return messages;
	}

	public double getFlashProgress() {
		return flashProgress.get();
	}

	public ReadOnlyDoubleProperty flashProgressProperty() {
		return flashProgress.getReadOnlyProperty();
	}

	public boolean isShowFlashWarning() {
		return showFlashWarning.get();
	}

	public void setShowFlashWarning(boolean value) {
		showFlashWarning.set(value);
	}

	public BooleanProperty showFlashWarningProperty() {
		return showFlashWarning;
	}

	/**
	 * Validates the file, shows its name and revision, then lets the model compare the file's
	 * major revision with the application's. Only result 0 loads the firmware; the other results
	 * raise the alert dialog. An IOException from any model read is logged and also shown as an
	 * alert.
	 */
	public void loadFile(File file) {
		try {

			boolean isBlobFileValid = model.validateBlobFile(file);
			
			if(isBlobFileValid){
				// An invalid file returns before this line, so the shown name and version keep
				// their previous values. A valid name is shown before the revision check, so it
				// stays visible even if the file proves incompatible.
				setFileName(file.getName());
			} else {
				setUpdateButtonEnabled(false);
				alertDialogMessage.setValue("This file is not a firmware image.");
				showAlertDialog.setValue(true);
				return;
			}
			

			
			int majorRevisionByteFromFile = model.readMajorRevisionByteFromFile(file);
			int minorRevisionByteFromFile = model.readMinorRevisionByteFromFile(file);
			
			// Same format as the device version, e.g. bytes 3 and 1 give "v3.1", so the view can
			// show both versions side by side.
			String firmwareRevision = "v"+majorRevisionByteFromFile+"." +
									minorRevisionByteFromFile;
			
			this.setFileVersion(firmwareRevision);
			
			
			int majorRevisionDigitOfLightCockpit = model.getMajorRevisionDigitFromLightCockpit();
			int majorRevisionDigitOfFile = majorRevisionByteFromFile;
			
			// Only the major revision is passed to the check; the minor byte is used for display
			// only.
			int firmwareCompatibilityValue = model.verifyFirmwareCompatibility(majorRevisionDigitOfLightCockpit,majorRevisionDigitOfFile);
		
			

			
			switch(firmwareCompatibilityValue){
				//lightcockpit firmware is not compatible with this version of lc
				case -1: 	setUpdateButtonEnabled(false);
							alertDialogMessage.setValue("Firmware is not compatible with this version of LightCockpit.\nPlease download new version of LightCockpit.");
							showAlertDialog.setValue(true);
							break;
						 
				
				//firmware version is on the same level as lightcockpit
				case 0:		setShowFlashWarning(true);
							// The model keeps the file for the later flashFirmware call. Setting
							// firmwareLoaded lets its listener enable the button if a device is
							// connected.
							model.setFirmware(file);
							firmwareLoaded.setValue(true);
							break;
				//firmware version is older than the level of lightcockpit
				case 1: 	setUpdateButtonEnabled(false);
							alertDialogMessage.setValue("Firmware is too old, please download new firmware.");
							showAlertDialog.setValue(true);
							break;
				// Any result other than -1, 0 or 1 gets a generic incompatibility message.
				default:
							alertDialogMessage.setValue("Firmware is not compatible with this version of LightCockpit");
							showAlertDialog.setValue(true);
			}
			
			
		} catch (IOException ex) {
			Logger.getLogger(FirmwareUpdaterViewModel.class.getName()).log(Level.SEVERE, null, ex);
			alertDialogMessage.setValue("Firmware file could not be read: " + ex.getMessage());
			showAlertDialog.setValue(true);
		}
	}



	
	/**
	 * Opens the flash dialog before calling the model, so it is already showing while the flash
	 * runs. On failure the dialog is closed, the error is shown and the loaded state is kept. On
	 * success all file state is cleared and the button is disabled, so a new file must be loaded
	 * first.
	 */
	public void updateFirmware(){
		setShowFlashDialog(true);

		
		try {
				model.flashFirmware();
			
		} catch (IOException ex) {
			Logger.getLogger(FirmwareUpdaterViewModel.class.getName()).log(Level.SEVERE, null, ex);
			setShowFlashDialog(false);
			alertDialogMessage.setValue("An error occurred during firmware update: " + ex.getMessage());
			showAlertDialog.setValue(true);
			return;
		}
		// Clearing firmwareLoaded disables the button through its listener. The explicit call
		// below also covers the case where the flag was already false and no change event fires.
		firmwareLoaded.setValue(false);
		setFileVersion("");
		setFileName("");
		setUpdateButtonEnabled(false);
		setShowFlashWarning(false);
		
	}
	
	
}

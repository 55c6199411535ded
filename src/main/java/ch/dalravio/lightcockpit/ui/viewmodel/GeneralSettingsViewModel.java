/*
 * Backs the general settings screen by mirroring the settings model in JavaFX properties. Control
 * mode, UVA settings, night operation, standby timeout, device name and build version are bound
 * both ways, so edits in the view reach the model and model updates reach the view. The locked
 * flag and the two UVA combo-box flags are one-way mirrors. Listeners keep the device and about
 * tabs from both being enabled, and reject device names longer than 20 characters by restoring the
 * previous name.
 */
package ch.dalravio.lightcockpit.ui.viewmodel;

import ch.dalravio.lightcockpit.ui.model.GeneralSettingsModel;

import de.saxsys.mvvmfx.ViewModel;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

public class GeneralSettingsViewModel implements ViewModel {

	private final StringProperty controllMode = new SimpleStringProperty();
	private final StringProperty uvaLevel = new SimpleStringProperty();
	private final StringProperty uvaChannel = new SimpleStringProperty();
	private final StringProperty standbyTimeout = new SimpleStringProperty();

	private final BooleanProperty uvaToggleEnabled = new SimpleBooleanProperty();
	private final BooleanProperty nightOperationToggleEnabled = new SimpleBooleanProperty();
	private final BooleanProperty standbyTimeoutEnabled= new SimpleBooleanProperty();

	/**
	 * Read-only to the view: both UVA combo boxes follow uvaToggleEnabled, so they are enabled
	 * only while the UVA toggle is on.
	 */
	private final ReadOnlyBooleanWrapper uvaLevelComboBoxEnabled = new ReadOnlyBooleanWrapper();
	private final ReadOnlyBooleanWrapper uvaChannelComboBoxEnabled = new ReadOnlyBooleanWrapper();
	/**
	 * Unlike the UVA flags, this one is writable and bound both ways to standbyTimeoutEnabled.
	 * Changing either one changes the other and, through that flag, the model.
	 */
	private final BooleanProperty standbyTimeoutComboBoxEnabled = new SimpleBooleanProperty();

	/**
	 * The device tab starts enabled, and the listeners below keep at most one of the two tab flags
	 * true.
	 */
	private final BooleanProperty deviceTabEnabled = new SimpleBooleanProperty(true);
	private final BooleanProperty aboutTabEnabled = new SimpleBooleanProperty(false);

	private final StringProperty deviceName = new SimpleStringProperty();
	private final StringProperty buildVersion = new SimpleStringProperty();

	/**
	 * Mirrors the model's lock; it is read-only here, so the view can observe it but not change
	 * it.
	 */
	private final ReadOnlyBooleanWrapper generalSettingsLocked = new ReadOnlyBooleanWrapper();


	private GeneralSettingsModel model = null;

	public GeneralSettingsViewModel(GeneralSettingsModel model){
		this.model = model;


		// bindBidirectional first copies the model's value into this property, so the model's
		// current settings win at construction; after that, writes on either side reach the other.
		controllMode.bindBidirectional(model.controllModeProperty());
		uvaLevel.bindBidirectional(model.uvaLevelProperty());
		uvaChannel.bindBidirectional(model.uvaChannelProperty());
		uvaToggleEnabled.bindBidirectional(model.uvaToggleEnabledProperty());

		nightOperationToggleEnabled.bindBidirectional(model.nightOperationEnabledProperty());
		standbyTimeoutEnabled.bindBidirectional(model.standbyTimeoutEnabledProperty());
		standbyTimeout.bindBidirectional(model.standbyTimeoutProperty());


		uvaLevelComboBoxEnabled.bind(uvaToggleEnabled);
		uvaChannelComboBoxEnabled.bind(uvaToggleEnabled);
		standbyTimeoutComboBoxEnabled.bindBidirectional(standbyTimeoutEnabled);

		deviceName.bindBidirectional(model.deviceNameProperty());
		buildVersion.bindBidirectional(model.buildVersionProperty());

		generalSettingsLocked.bind(model.generalSettingsLockedProperty());


		

		// Turning the device tab on turns the about tab off. Turning it off does not turn the
		// other tab on, so both flags can be false.
		deviceTabEnabled.addListener(new ChangeListener<Boolean>(){
			@Override
			public void changed(ObservableValue<? extends Boolean> observable,
					Boolean oldValue, Boolean newValue) {
				if(newValue){
					aboutTabEnabled.set(false);
				}

			}
		});

		// Same rule the other way. The nested set fires the device listener with false, which does
		// nothing, so the two listeners do not loop.
		aboutTabEnabled.addListener(new ChangeListener<Boolean>(){
			@Override
			public void changed(ObservableValue<? extends Boolean> observable,
					Boolean oldValue, Boolean newValue) {
				if(newValue){
					deviceTabEnabled.set(false);
				}

			}
		});
		

		//reject device names longer than 20 characters by restoring the old name
		deviceName.addListener(new ChangeListener<String>(){
				@Override
				public void changed(ObservableValue<? extends String> observable,
						String oldValue, String newValue) {
						// Writing the old value to the model, not to this property, lets the
						// bidirectional binding carry it back here. The listener then runs again
						// with the old name, which passes. Example: a 21-character name is
						// replaced by the previous one, while exactly 20 characters are accepted.
						if(newValue.length() > 20){
							model.setDeviceName(oldValue);
						}

					}
		});


	}

	public boolean isGeneralSettingsLocked() {
		return generalSettingsLocked.get();
	}

	public ReadOnlyBooleanProperty generalSettingsLockedProperty() {
		return generalSettingsLocked.getReadOnlyProperty();
	}

	public boolean isNightOperationToggleEnabled() {
		return nightOperationToggleEnabled.get();
	}

	public void setNightOperationToggleEnabled(boolean value) {
		nightOperationToggleEnabled.set(value);
	}

	public BooleanProperty nightOperationToggleEnabledProperty() {
		return nightOperationToggleEnabled;
	}

	public String getDeviceName() {
		return deviceName.get();
	}

	public void setDeviceName(String value) {
		deviceName.set(value);
	}

	public StringProperty deviceNameProperty() {
		return deviceName;
	}

	public boolean isAboutTabEnabled() {
		return aboutTabEnabled.get();
	}

	public void setAboutTabEnabled(boolean value) {
		aboutTabEnabled.set(value);
	}

	public BooleanProperty aboutTabEnabledProperty() {
		return aboutTabEnabled;
	}

	public boolean isDeviceTabEnabled() {
		return deviceTabEnabled.get();
	}

	public void setDeviceTabEnabled(boolean value) {
		deviceTabEnabled.set(value);
	}

	public BooleanProperty deviceTabEnabledProperty() {
		return deviceTabEnabled;
	}

	public boolean isUvaChannelComboBoxEnabled() {
		return uvaChannelComboBoxEnabled.get();
	}

	public ReadOnlyBooleanProperty uvaChannelComboBoxEnabledProperty() {
		return uvaChannelComboBoxEnabled.getReadOnlyProperty();
	}

	public boolean isUvaLevelComboBoxEnabled() {
		return uvaLevelComboBoxEnabled.get();
	}

	public ReadOnlyBooleanProperty uvaLevelComboBoxEnabledProperty() {
		return uvaLevelComboBoxEnabled.getReadOnlyProperty();
	}

	public boolean isUvaToggleEnabled() {
		return uvaToggleEnabled.get();
	}

	public void setUvaToggleEnabled(boolean value) {
		uvaToggleEnabled.set(value);
	}

	public BooleanProperty uvaToggleEnabledProperty() {
		return uvaToggleEnabled;
	}

	public String getUvaChannel() {
		return uvaChannel.get();
	}

	public void setUvaChannel(String value) {
		uvaChannel.set(value);
	}

	public StringProperty uvaChannelProperty() {
		return uvaChannel;
	}

	public String getUvaLevel() {
		return uvaLevel.get();
	}

	public void setUvaLevel(String value) {
		uvaLevel.set(value);
	}

	public StringProperty uvaLevelProperty() {
		return uvaLevel;
	}

	public String getControllMode() {
		return controllMode.get();
	}

	public void setControllMode(String value) {
		controllMode.set(value);
	}

	public StringProperty controllModeProperty() {
		return controllMode;
	}
	
	/**
	 * Only sets this tab's own flag; the listener clears the other tab.
	 */
	public void enableDeviceTab(){
		deviceTabEnabled.set(true);
	}
	
	public void enableAboutTab(){
		aboutTabEnabled.set(true);
	}

	public String getStandbyTimeout() {
		return standbyTimeout.get();
	}

	public void setStandbyTimeout(String value) {
		standbyTimeout.set(value);
	}

	public StringProperty standbyTimeoutProperty() {
		return standbyTimeout;
	}

	public boolean isStandbyTimeoutEnabled() {
		return standbyTimeoutEnabled.get();
	}

	public void setStandbyTimeoutEnabled(boolean value) {
		standbyTimeoutEnabled.set(value);
	}

	public BooleanProperty standbyTimoeoutEnabledProperty() {
		return standbyTimeoutEnabled;
	}

	public boolean isStandbyTimeoutComboBoxEnabled() {
		return standbyTimeoutComboBoxEnabled.get();
	}

	public void setStandbyTimeoutComboBoxEnabled(boolean value) {
		standbyTimeoutComboBoxEnabled.set(value);
	}

	public BooleanProperty standbyTimeoutComboBoxEnabledProperty() {
		return standbyTimeoutComboBoxEnabled;
	}

	public String getBuildVersion() {
		return buildVersion.get();
	}

	public void setBuildVersion(String value) {
		buildVersion.set(value);
	}

	public StringProperty buildVersionProperty() {
		return buildVersion;
	}

}

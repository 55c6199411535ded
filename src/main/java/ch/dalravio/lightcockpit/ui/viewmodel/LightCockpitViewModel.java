/*
 * Holds the main window's state: which of four tools (composer, firmware, file, general settings)
 * is active, plus an alert dialog driven by the model. Listeners make the four tool flags act as a
 * radio group, so setting one true sets the other three false. The alert text is a read-only
 * mirror of the model. The show flag is bound both ways, so hiding the dialog in the view also
 * resets the model's flag.
 */
package ch.dalravio.lightcockpit.ui.viewmodel;

import ch.dalravio.lightcockpit.ui.model.LightCockpitModel;

import de.saxsys.mvvmfx.ViewModel;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

public class LightCockpitViewModel implements ViewModel {

	/**
	 * Composer is active at start and the others start off. Exactly one tool stays active unless
	 * some caller sets the active flag false directly.
	 */
	private final BooleanProperty composerToolEnabled = new SimpleBooleanProperty(true);
	private final BooleanProperty firmwareToolEnabled = new SimpleBooleanProperty(false);
	private final BooleanProperty fileToolEnabled = new SimpleBooleanProperty(false);
	private final BooleanProperty generalSettingsToolEnabled = new SimpleBooleanProperty(false);

	private final BooleanProperty showAlertDialog = new SimpleBooleanProperty(false);
	private final ReadOnlyStringWrapper alertDialogText = new ReadOnlyStringWrapper();

	private LightCockpitModel model = null;


	public LightCockpitViewModel(LightCockpitModel model){
		this.model = model;

		alertDialogText.bind(model.alertDialogTextProperty());
		// bindBidirectional copies the model's current flag here first; after that, writes from
		// either side reach the other.
		showAlertDialog.bindBidirectional(model.showAlertDialogProperty());

		// Only a change to true acts. The cleared flags fire their own listeners with false, which
		// do nothing, so the cascade stops after one level. Setting a flag false leaves no tool
		// active.
		composerToolEnabled.addListener(new ChangeListener<Boolean>(){
			@Override
			public void changed(ObservableValue<? extends Boolean> observable,
					Boolean oldValue, Boolean newValue) {
						if(newValue){
							firmwareToolEnabled.set(false);
							fileToolEnabled.set(false);
							generalSettingsToolEnabled.set(false);
						}
						
				
			}
		});


		firmwareToolEnabled.addListener(new ChangeListener<Boolean>(){
			@Override
			public void changed(ObservableValue<? extends Boolean> observable,
					Boolean oldValue, Boolean newValue) {
						if(newValue){
							composerToolEnabled.set(false);
							fileToolEnabled.set(false);
							generalSettingsToolEnabled.set(false);
						}
				
			}
		});

		fileToolEnabled.addListener(new ChangeListener<Boolean>(){
			@Override
			public void changed(ObservableValue<? extends Boolean> observable,
					Boolean oldValue, Boolean newValue) {
						if(newValue){
							composerToolEnabled.set(false);
							firmwareToolEnabled.set(false);
							generalSettingsToolEnabled.set(false);
						}
				
			}
		});

		generalSettingsToolEnabled.addListener(new ChangeListener<Boolean>(){
			@Override
			public void changed(ObservableValue<? extends Boolean> observable,
					Boolean oldValue, Boolean newValue) {
						if(newValue){
							composerToolEnabled.set(false);
							fileToolEnabled.set(false);
							firmwareToolEnabled.set(false);
						}
				
			}
		});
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

	public String getAlertDialogText() {
		return alertDialogText.get();
	}

	public ReadOnlyStringProperty alertDialogTextProperty() {
		return alertDialogText.getReadOnlyProperty();
	}

	public boolean isGeneralSettingsToolEnabled() {
		return generalSettingsToolEnabled.get();
	}

	public void setGeneralSettingsToolEnabled(boolean value) {
		generalSettingsToolEnabled.set(value);
	}

	public BooleanProperty generalSettingsToolEnabledProperty() {
		return generalSettingsToolEnabled;
	}

	public boolean isFileToolEnabled() {
		return fileToolEnabled.get();
	}

	public void setFileToolEnabled(boolean value) {
		fileToolEnabled.set(value);
	}

	public BooleanProperty fileToolEnabledProperty() {
		return fileToolEnabled;
	}

	public boolean isFirmwareToolEnabled() {
		return firmwareToolEnabled.get();
	}

	public void setFirmwareToolEnabled(boolean value) {
		firmwareToolEnabled.set(value);
	}

	public BooleanProperty firmwareToolEnabledProperty() {
		return firmwareToolEnabled;
	}

	public boolean isComposerToolEnabled() {
		return composerToolEnabled.get();
	}

	public void setComposerToolEnabled(boolean value) {
		composerToolEnabled.set(value);
	}

	public BooleanProperty composerToolEnabledProperty() {
		return composerToolEnabled;
	}

}

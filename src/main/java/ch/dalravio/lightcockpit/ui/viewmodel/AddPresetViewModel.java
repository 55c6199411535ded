/*
 * Backs the add-preset dialog. Name and description are read and written through the PresetModel
 * into its SLCPreset. Two flags record which button was pressed, for whoever observes them.
 */
package ch.dalravio.lightcockpit.ui.viewmodel;

import ch.dalravio.lightcockpit.ui.model.PresetModel;

import de.saxsys.mvvmfx.ViewModel;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

public class AddPresetViewModel implements ViewModel {

    private final BooleanProperty savePressed = new SimpleBooleanProperty(false);
    private final BooleanProperty cancelPressed = new SimpleBooleanProperty(false);

    /**
     * Every getter and setter dereferences this field, so the constructor must receive a non-null
     * model.
     */
    private PresetModel model = null;

    public AddPresetViewModel(PresetModel model) {
        this.model = model;
    }

    public String getName() {
        return model.getName();
    }

    public void setName(String value) {
        model.setName(value);
    }

    public String getDescription() {
        return model.getDescription();
    }

    public void setDescription(String value) {
        model.setDescription(value);
    }

    /**
     * A listener on savePressedProperty sees a change only when the value changes, so the flag has
     * to be false again before a second press is noticed.
     */
    public void setSavePressed(boolean value) {
        savePressed.set(value);
    }

    public BooleanProperty savePressedProperty() {
        return savePressed;
    }

    public void setCancelPressed(boolean value) {
        cancelPressed.set(value);
    }

    public BooleanProperty cancelPressedProperty() {
        return cancelPressed;
    }
}

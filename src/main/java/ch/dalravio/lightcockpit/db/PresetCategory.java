/*
 * A named group of PresetModel entries, held in JavaFX properties so the UI can bind to both the
 * name and the list. The constructor installs an empty observable list so that presets can be
 * added immediately.
 */
package ch.dalravio.lightcockpit.db;

import ch.dalravio.lightcockpit.ui.model.PresetModel;

import javafx.beans.property.ListProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class PresetCategory {

    private final StringProperty name = new SimpleStringProperty();
    private final ListProperty<PresetModel> presets = new SimpleListProperty<>();

    public PresetCategory() {
        
        // Without this the list property would hold null, and addPresetModelToCategory would fail
        // on its first call.
        this.presets.set(FXCollections.observableArrayList());
        
    }
    
    public ObservableList<PresetModel> getPresets() {
        return presets.get();
    }

    /**
     * Replaces the whole list. Later adds go to the new list, so it must be non-null.
     */
    public void setPresets(ObservableList value) {
        presets.set(value);
    }

    public ListProperty presetsProperty() {
        return presets;
    }

    
    public String getName() {
        return name.get();
    }

    public void setName(String value) {
        name.set(value);
    }

    public StringProperty nameProperty() {
        return name;
    }
    
    public void addPresetModelToCategory(PresetModel model) {
        // Adds to whichever list is current, so observers of that ObservableList see the change.
        presets.get().add(model);
    }
    
}

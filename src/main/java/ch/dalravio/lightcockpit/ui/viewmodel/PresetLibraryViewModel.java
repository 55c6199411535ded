/*
 * Presents the preset library to a view and forwards the user's actions to a PresetLibraryModel.
 * Visibility, active category and selected preset are bidirectionally bound to the model, so a
 * change on either side shows on the other at once. The three addedPreset strings are held only
 * here as form input until addPreset reads them. Every action method delegates to the model
 * without arguments except addPreset.
 */
package ch.dalravio.lightcockpit.ui.viewmodel;

import ch.dalravio.lightcockpit.db.PresetCategory;
import ch.dalravio.lightcockpit.ui.model.PresetLibraryModel;
import ch.dalravio.lightcockpit.ui.model.PresetModel;

import de.saxsys.mvvmfx.ViewModel;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class PresetLibraryViewModel implements ViewModel
{

    /**
     * Only activeCategory, selectedPreset and showPresetLibrary are mirrored with the model, set
     * up in the constructor.
     */
    private final ObjectProperty<PresetCategory> activeCategory = new SimpleObjectProperty<>();
    private final ObjectProperty<PresetModel> selectedPreset = new SimpleObjectProperty<>();
    private final BooleanProperty showPresetLibrary = new SimpleBooleanProperty();
    /**
     * These three strings are never bound to the model; they start as null and keep whatever the
     * view last wrote until addPreset reads them.
     */
    private final StringProperty addedPresetName = new SimpleStringProperty();
    private final StringProperty addedPresetCategory = new SimpleStringProperty();
    private final StringProperty addedPresetDescription = new SimpleStringProperty();

    /**
     * Assigned once by the constructor and used by every action method, so a null model fails
     * there and at the bindings.
     */
    private PresetLibraryModel model = null;

    public PresetLibraryViewModel(PresetLibraryModel model)
    {
        this.model = model;
        // bindBidirectional first copies the model property's current value into this property and
        // then syncs both ways, so the view model starts from the model's state, not from its own
        // defaults.
        showPresetLibrary.bindBidirectional(model.showPresetLibraryProperty());
        activeCategory.bindBidirectional(model.activeCategorieProperty());
        selectedPreset.bindBidirectional(model.selectedPresetProperty());
    }

    public boolean isShowPresetLibrary()
    {
        return showPresetLibrary.get();
    }

    public void setShowPresetLibrary(boolean value)
    {
        showPresetLibrary.set(value);
    }

    public BooleanProperty showPresetLibraryProperty()
    {
        return showPresetLibrary;
    }

    public PresetModel getSelectedPreset()
    {
        return selectedPreset.get();
    }

    public void setSelectedPreset(PresetModel value)
    {
        selectedPreset.set(value);
    }

    /**
     * Returned as a raw ObjectProperty, so callers get no element type and must cast what they
     * read.
     */
    public ObjectProperty selectedPresetProperty()
    {
        return selectedPreset;
    }

    public PresetCategory getActiveCategorie()
    {
        return activeCategory.get();
    }

    public void setActiveCategory(PresetCategory value)
    {
        activeCategory.set(value);
    }

    /**
     * Same raw-type return as selectedPresetProperty; values read from it are untyped
     * PresetCategory objects.
     */
    public ObjectProperty activeCategorieProperty()
    {
        return activeCategory;
    }

    public String getAddedPresetDescription()
    {
        return addedPresetDescription.get();
    }

    public void setAddedPresetDescription(String value)
    {
        addedPresetDescription.set(value);
    }

    public StringProperty addedPresetDescriptionProperty()
    {
        return addedPresetDescription;
    }

    public String getAddedPresetCategory()
    {
        return addedPresetCategory.get();
    }

    public void setAddedPresetCategory(String value)
    {
        addedPresetCategory.set(value);
    }

    public StringProperty addedPresetCategoryProperty()
    {
        return addedPresetCategory;
    }

    public String getAddedPresetName()
    {
        return addedPresetName.get();
    }

    public void setAddedPresetName(String value)
    {
        addedPresetName.set(value);
    }

    public StringProperty addedPresetNameProperty()
    {
        return addedPresetName;
    }

    /**
     * No preset is passed; whatever the model acts on must come from state it already holds, such
     * as the selection mirrored through selectedPreset.
     */
    public void deletePreset()
    {
        model.deletePreset();
    }

    public void updatePreset()
    {
        model.updatePreset();
    }

    public void closeLibrary()
    {
        model.closeLibrary();
    }

    public void changeCategory()
    {
        model.changeCategory();
    }

    public void applyPreset()
    {
        model.apllyPreset();
    }

    public void addPreset()
    {
        // Reads the form fields at call time and passes them in the order name, description,
        // category; fields never filled in arrive as null.
        model.createNewPreset(model.getActiveDoughnutModel(), getAddedPresetName(), getAddedPresetDescription(), getAddedPresetCategory());
    }

}

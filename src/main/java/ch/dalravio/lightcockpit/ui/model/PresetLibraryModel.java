/*
 * Backs the preset library with JavaFX properties for its categories, the active category, the
 * selected preset, its visibility and the doughnut model that presets are applied to. The
 * no-argument constructor opens two object databases, one of bundled presets and one of user
 * presets, in a directory that depends on the OS. It then builds two categories, "Presets" at
 * index 0 and "User" at index 1; changeCategory, refreshUI and searchLibraryForName all depend on
 * these positions. Save, update and delete all write only to the user database, then rebuild the
 * categories and call refreshUI, which re-selects the active category and clears the selection.
 * The single-category constructor opens no database, so the database methods work only on an
 * instance built with the no-argument constructor.
 */
package ch.dalravio.lightcockpit.ui.model;

import ch.dalravio.lightcockpit.db.PresetCategory;
import ch.dalravio.lightcockpit.db.SLCPreset;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ListProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;
import javax.persistence.TypedQuery;

public class PresetLibraryModel {

    private final ListProperty<PresetCategory> categories = new SimpleListProperty<>();
    private final ObjectProperty<PresetCategory> activeCategory = new SimpleObjectProperty<>();
    private final ObjectProperty<PresetModel> selectedPreset = new SimpleObjectProperty<>();
    private final BooleanProperty showPresetLibrary = new SimpleBooleanProperty();
    private final ObjectProperty<DoughnutModel> activeDoughnutModel = new SimpleObjectProperty<>();


    private EntityManagerFactory emfPresets = null;
    private EntityManagerFactory emfUserPresets = null;
    private EntityManager emPresets = null;
    private EntityManager emUserPresets = null;


    public PresetLibraryModel() {

        categories.set(FXCollections.observableArrayList());

        String dbLocationOnDisk = getWorkingDirectory();
        // Set before either factory below is created, so that both databases are placed under this
        // directory.
        System.setProperty("objectdb.home", dbLocationOnDisk);


        String persistenceUnitNameSLCPresets = dbLocationOnDisk + "slcpresets.odb";
        // The full path of the database file is passed as the persistence unit name.
        emfPresets = Persistence.createEntityManagerFactory(persistenceUnitNameSLCPresets);
        emPresets = emfPresets.createEntityManager();


        String persistenceUnitNameUserSLCPresets = dbLocationOnDisk + "userslcpresets.odb";
        emfUserPresets = Persistence.createEntityManagerFactory(persistenceUnitNameUserSLCPresets);
        emUserPresets = emfUserPresets.createEntityManager();


        // Must run before the next line, which reads index 0 and would throw if the list were
        // empty.
        createCategoriesFromDB();

        activeCategory.set(categories.get(0));
        showPresetLibrary.set(false);


        selectedPreset.addListener(new ChangeListener<PresetModel>() {
            @Override
            public void changed(ObservableValue<? extends PresetModel> observable, PresetModel oldValue, PresetModel newValue) {


            }
        });
    }

    /**
     * Shows a fixed single category at once, with no database behind it.
     */
    public PresetLibraryModel(PresetCategory category) {

        categories.set(FXCollections.observableArrayList());
        categories.add(category);

        activeCategory.set(category);

        showPresetLibrary.set(true);

    }

    public boolean isShowPresetLibrary() {
        return showPresetLibrary.get();
    }

    public void setShowPresetLibrary(boolean value) {
        showPresetLibrary.set(value);
    }

    public BooleanProperty showPresetLibraryProperty() {
        return showPresetLibrary;
    }

    public PresetModel getSelectedPreset() {
        return selectedPreset.get();
    }

    public void setSelectedPreset(PresetModel value) {
        selectedPreset.set(value);
    }

    public ObjectProperty selectedPresetProperty() {
        return selectedPreset;
    }

    public PresetCategory getActiveCategorie() {
        return activeCategory.get();
    }

    public void setActiveCategory(PresetCategory value) {
        activeCategory.set(value);
    }

    public ObjectProperty activeCategorieProperty() {
        return activeCategory;
    }

    public ObservableList getCategories() {
        return categories.get();
    }

    public void setCategories(ObservableList value) {
        categories.set(value);
    }

    public ListProperty categoriesProperty() {
        return categories;
    }

    public void addPresetCategory(PresetCategory category) {
        categories.add(category);
    }

    public DoughnutModel getActiveDoughnutModel() {
        return activeDoughnutModel.get();
    }

    public void setActiveDoughnutModel(DoughnutModel value) {
        activeDoughnutModel.set(value);
    }

    public ObjectProperty activeDoughnutModelProperty() {
        return activeDoughnutModel;
    }

    //////////////////////////////////////////
    /// Other methods:


    //DB Handling
    public void deletePreset() {

        // Returns without doing anything if nothing is selected or the selected preset is in the
        // "Presets" category, so only presets outside that category can be deleted.
        if (selectedPreset.get() == null || selectedPreset.get().getCategory().equals("Presets")) {
            return;
        }

        SLCPreset preset = selectedPreset.get().getPreset();

        deleteUserPresetFromDB(preset);

        createCategoriesFromDB();
        refreshUI();

    }

    public void updatePreset() {

        if (selectedPreset.get() == null || selectedPreset.get().getCategory().equals("Presets")) {
            return;
        }

        updateUserPresetOnDB(selectedPreset.getValue().getPreset());


        createCategoriesFromDB();
        refreshUI();

    }

    public void closeLibrary() {
        showPresetLibrary.set(false);
    }

    /**
     * Toggles between the two category slots: from "Presets" to index 1, and from anything else to
     * index 0.
     */
    public void changeCategory() {

        if (activeCategory.get().getName().equals("Presets")) {
            activeCategory.set(categories.get(1));
        } else {
            activeCategory.set(categories.get(0));
        }

    }

    /**
     * Changes to a managed entity are written when the transaction commits, so the preset must
     * belong to emUserPresets.
     */
    public void updateUserPresetOnDB(SLCPreset preset) {
        emUserPresets.getTransaction().begin();

        preset.setName(preset.getName());
        preset.setDescription(preset.getDescription());
        preset.setCategory(preset.getCategory());

        emUserPresets.getTransaction().commit();
    }

    public void deleteUserPresetFromDB(SLCPreset preset) {
        emUserPresets.getTransaction().begin();

        // JPA remove accepts only an entity managed by this EntityManager.
        emUserPresets.remove(preset);

        emUserPresets.getTransaction().commit();

    }

    public void saveUserPresetInDB(SLCPreset preset) {

        emUserPresets.getTransaction().begin();

        emUserPresets.persist(preset);

        emUserPresets.getTransaction().commit();

    }

    public List<SLCPreset> getDalravioPresetsFromDB() {

        TypedQuery<SLCPreset> query =
                emPresets.createQuery("SELECT preset FROM SLCPreset preset", SLCPreset.class);
        List<SLCPreset> resultList = query.getResultList();


        return resultList;

    }

    public List<SLCPreset> getUserPresetsFromDB() {

        TypedQuery<SLCPreset> query =
                emUserPresets.createQuery("SELECT preset FROM SLCPreset preset", SLCPreset.class);
        List<SLCPreset> resultList = query.getResultList();


        return resultList;

    }

    /**
     * Each preset is sorted by its own category string, whatever database it came from: "Presets"
     * goes to the first category and any other value to "User". Clearing first and then adding in
     * this order keeps "Presets" at index 0 and "User" at index 1.
     */
    private void createCategoriesFromDB() {

        //first clear the categories
        categories.clear();

        //get presets from database
        List<SLCPreset> userPresetsFromDB = getUserPresetsFromDB();
        List<SLCPreset> dalravioPresetsFromDB = getDalravioPresetsFromDB();


        PresetCategory presetCategory = new PresetCategory();
        presetCategory.setName("Presets");

        PresetCategory userCategory = new PresetCategory();
        userCategory.setName("User");


        // User presets are added first, so in each category they come before bundled ones.
        userPresetsFromDB.forEach(preset -> {

            PresetModel model = new PresetModel(preset);

            if (preset.getCategory().equals("Presets")) {
                presetCategory.addPresetModelToCategory(model);
            } else {
                userCategory.addPresetModelToCategory(model);
            }

        });


        dalravioPresetsFromDB.forEach(preset -> {

            PresetModel model = new PresetModel(preset);

            if (preset.getCategory().equals("Presets")) {
                presetCategory.addPresetModelToCategory(model);
            } else {
                userCategory.addPresetModelToCategory(model);
            }

        });

        addPresetCategory(presetCategory);
        addPresetCategory(userCategory);

    }

    public void createNewPreset(DoughnutModel doughnutModel, String name, String description, String category) {

        // Copies the amplitude list of activeDoughnutModel, which must be set, so later edits to
        // the model do not change the saved preset.
        List<Double> amplitudeData = new ArrayList<>(activeDoughnutModel.getValue().getAmplitudeDataList());

        SLCPreset newPreset = new SLCPreset(name, category, description, amplitudeData, activeDoughnutModel.getValue().getRotation());

        saveUserPresetInDB(newPreset);

        createCategoriesFromDB();
        refreshUI();

    }

    /**
     * Looks up the category again by name, because the rebuild replaced the category objects and
     * the old active one would otherwise still show its old contents.
     */
    private void refreshUI() {

        String categoryName = activeCategory.get().getName();

        if (categoryName.equals("Presets")) {
            activeCategory.set(categories.get(0));
        } else {
            activeCategory.set(categories.get(1));
        }

        selectedPreset.set(null);

    }

    public void apllyPreset() {

        if (selectedPreset.getValue() == null) return;

        SLCPreset preset = selectedPreset.getValue().getPreset();
        // Hands the model a new SLCPreset built from the selected one's fields, not the instance
        // loaded from the database.
        SLCPreset presetToApplay = new SLCPreset(preset.getName(), preset.getCategory(), preset.getDescription(), preset.getAmplitudeData(), preset.getRotation());

        activeDoughnutModel.getValue().setSlcPreset(presetToApplay);

    }

    //noinspection SpellCheckingInspection
    String getWorkingDirectory() {

        String OS = (System.getProperty("os.name")).toUpperCase();
        String workingDirectory;
        // On Windows the AppData environment variable is used; otherwise, for example with
        // user.home "/Users/me", the result is "/Users/me/Library/Application
        // Support/Dalravio/Light Cockpit/db/".
        if (OS.contains("WIN"))
            workingDirectory = System.getenv("AppData");
        else {
            workingDirectory = System.getProperty("user.home");
            workingDirectory += "/Library/Application Support";
        }

        // The trailing slash lets the database file names be appended directly in the constructor.
        workingDirectory += "/Dalravio/Light Cockpit/db/";


        return workingDirectory;

    }

    /**
     * Searches "User" first, then "Presets", matching on equal hashCode values. Returns the name
     * of the first match, or "Custom" if nothing matches.
     */
    public String searchLibraryForName(SLCPreset preset) {

        ObservableList<PresetCategory> presetCategories = categories.get();

        PresetCategory userPresetCategory = presetCategories.get(1);
        ObservableList<PresetModel> userPresets = userPresetCategory.getPresets();

        List<PresetModel> collectedUserPresets = userPresets.stream().filter(model -> model.getPreset().hashCode() == preset.hashCode()).collect(Collectors.toList());

        if(!collectedUserPresets.isEmpty()){
            return (collectedUserPresets.get(0).getName());
        }

        PresetCategory presetsCategory = presetCategories.get(0);
        ObservableList<PresetModel> presets = presetsCategory.getPresets();

        List<PresetModel> collectedPresets = presets.stream().filter(model -> model.getPreset().hashCode() == preset.hashCode()).collect(Collectors.toList());

        if (!collectedPresets.isEmpty()) {
            return collectedPresets.get(0).getName();
        }

        return "Custom";
    }


}

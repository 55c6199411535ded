/*
 * Holds the doughnut models that make up one light condition and keeps them in step with it.
 * Setting the condition's active flag pushes the same flag to every model it holds. Each model's
 * unsaved-modification flag feeds a single condition-level flag, which is true while any model has
 * unsaved changes. Doughnut data and SLC settings are read out and written back as DTO lists,
 * matched to models by list position, so the order in which models are added fixes which DTO each
 * model receives.
 */
package ch.dalravio.lightcockpit.ui.model;

import ch.dalravio.lightcockpit.io.dto.DoughnutDTO;
import ch.dalravio.lightcockpit.io.dto.SLCSettingsDTO;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class LightCondition {

    /**
     * Insertion order is the index used by getDoughnutModel, by both apply methods and by
     * activateLivePreview, which always uses index 0.
     */
    private final ObservableList<DoughnutModel> doughnutModels = FXCollections.observableArrayList();

    private final BooleanProperty active = new SimpleBooleanProperty();

    /**
     * Protected so that LightConditionManager can listen to the writable wrapper directly; its
     * value is only ever set by validateUnsavedModificationState.
     */
    protected final ReadOnlyBooleanWrapper unsavedModification = new ReadOnlyBooleanWrapper();

    private Integer number = null;

    public LightCondition(Integer number) {

        this.number = number;

        // JavaFX change listeners fire only when the value actually changes, so setting the same
        // value twice does nothing, and a model added while the condition is already active keeps
        // its own flag until the next toggle.
        active.addListener((observable, oldValue, newValue) -> {

            if (newValue) {
                activateModels();
            } else {
                deactivateModels();
            }

        });

    }

    public boolean isUnsavedModification() {
        return unsavedModification.get();
    }

    public ReadOnlyBooleanProperty unsavedModificationProperty() {
        return unsavedModification.getReadOnlyProperty();
    }


    public void addDoughnutModel(DoughnutModel model) {

        doughnutModels.add(model);

        // Every change in one model triggers a recount over all models. For example, if A and B
        // are both unsaved and A is saved, the result stays true until B is saved as well.
        model.unsavedModificationProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {

                validateUnsavedModificationState();

            }
        });

    }

    public DoughnutModel getDoughnutModel(int index) {
        return doughnutModels.get(index);
    }

    public boolean isActive() {
        return active.get();
    }

    public void setActive(boolean value) {
        active.set(value);
    }

    public BooleanProperty activeProperty() {
        return active;
    }

    private void activateModels() {
        doughnutModels.forEach(model -> {
            model.activeProperty().setValue(Boolean.TRUE);
        });
    }

    private void deactivateModels() {
        doughnutModels.forEach(model -> {
            model.activeProperty().setValue(Boolean.FALSE);
        });
    }


    protected ObservableList<DoughnutModel> getDoughnutModels() {
        return doughnutModels;
    }


    /**
     * Works out the OR of all model flags, so with no models the result is false.
     */
    private void validateUnsavedModificationState() {

        AtomicBoolean hasAtLeastOneModelUnsavedModifications = new AtomicBoolean(false);
        doughnutModels.forEach(model -> {
            if(model.isUnsavedModification()) {
                hasAtLeastOneModelUnsavedModifications.set(true);
            }
        });

        if(hasAtLeastOneModelUnsavedModifications.get()) {
            unsavedModification.set(true);
        } else {
            unsavedModification.set(false);
        }

    }

    /**
     * Gives one DTO per model, in model order, each taken from the model's current state.
     */
    List<DoughnutDTO> getDoughnutDTOs() {


        List<DoughnutDTO> doughnutDTOs = new ArrayList<>();

        for(DoughnutModel doughnutModel : doughnutModels){

            DoughnutDTO dataOnLD = doughnutModel.getCurrentDoughnutDTO();
            doughnutDTOs.add(dataOnLD);

        }

        return doughnutDTOs;

    }

    List<SLCSettingsDTO> getListOfSLCSettingDTOs() {

        List<SLCSettingsDTO> slcSettingsDTOs = new ArrayList<>();

        for(DoughnutModel doughnutModel : doughnutModels){

            SLCSettingsDTO slcSettingsDTO = doughnutModel.getSlcModel().getSettings().getSLCSettingsDTO();
            slcSettingsDTOs.add(slcSettingsDTO);

        }

        return slcSettingsDTOs;

    }

    /**
     * Pairs DTO i with model i. Extra DTOs cause an IndexOutOfBoundsException, and models beyond
     * the list's size are left unchanged.
     */
    void applyDoughnutDTOs(List<DoughnutDTO> subList) {
        for (int i = 0; i < subList.size(); i++) {

            DoughnutModel currentModel = doughnutModels.get(i);
            DoughnutDTO currentDTO = subList.get(i);

            // Fills in a missing name in the caller's DTO object itself. The DTO at index 2, for
            // example, becomes "SLC3".
            if(currentDTO.name == null){
                currentDTO.name = "SLC" + (i + 1);
            }
            currentModel.applyDoughnutDTO(currentDTO);

        }

    }

    /**
     * Uses the same positional pairing as applyDoughnutDTOs, handing each model's SLC model the
     * settings DTO at its index.
     */
    void applySLCSettingsDTOs(List<SLCSettingsDTO> slcSettingsDTOs) {
        for (int i = 0; i < slcSettingsDTOs.size(); i++) {

            DoughnutModel currentModel = doughnutModels.get(i);
            SLCSettingsDTO currentDTO = slcSettingsDTOs.get(i);
            currentModel.getSlcModel().setSettings(currentDTO);

        }
    }

    public void activateLivePreview() {
        // Only the first model is sent; an empty condition throws here.
        doughnutModels.get(0).sendData();

    }


}

/*
 * Keeps the ordered list of light conditions, tracks which one is active, and combines their
 * unsaved-modification flags into a single flag that is true while any condition has unsaved
 * changes. For saving, doughnut DTOs from all conditions are joined into one flat list. For
 * loading, a flat list is split back into five blocks of five, one block per condition. SLC
 * settings are read from and written to the first condition only. Propagation copies the doughnut
 * data of one condition, chosen by LightConditionIndex, onto others, with ONE to FIVE mapped to
 * list positions 0 to 4.
 */
package ch.dalravio.lightcockpit.ui.model;

import ch.dalravio.lightcockpit.io.dto.DoughnutDTO;
import ch.dalravio.lightcockpit.io.dto.SLCSettingsDTO;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.beans.property.SimpleObjectProperty;

@SuppressWarnings("Duplicates")
public class LightConditionManager {

    /**
     * The order of addLightCondition calls fixes the positions that the index-based methods below
     * rely on.
     */
    private List<LightCondition> lightConditions = null;

    private final ReadOnlyBooleanWrapper unsavedModification = new ReadOnlyBooleanWrapper();

    private final ObjectProperty<LightCondition> activeLightCondition = new SimpleObjectProperty<>();

    public LightConditionManager() {

        lightConditions = new ArrayList<>();

    }

    public LightCondition getActiveLightCondition() {
        return activeLightCondition.get();
    }

    public void setActiveLightCondition(LightCondition value) {
        activeLightCondition.set(value);
    }

    public ObjectProperty activeLightConditionProperty() {
        return activeLightCondition;
    }

    public boolean isUnsavedModification() {
        return unsavedModification.get();
    }

    public ReadOnlyBooleanProperty unsavedModificationProperty() {
        return unsavedModification.getReadOnlyProperty();
    }

    public void addLightCondition(LightCondition lightCondition) {

        lightConditions.add(lightCondition);

        // Listens to the condition's writable wrapper, which is visible here because both classes
        // share a package.
        lightCondition.unsavedModification.addListener((observable, oldValue, newValue) -> {

            validateUnsavedModificationState();

        });

    }

    protected List<LightCondition> getLightConditions() {
        return lightConditions;
    }

    /**
     * Works out the OR of all condition flags; with no conditions it stays false.
     */
    private void validateUnsavedModificationState() {

        AtomicBoolean hasAtLeastOneModelUnsavedModifications = new AtomicBoolean(false);
        lightConditions.forEach(condition -> {
            if(condition.isUnsavedModification()) {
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
     * Conditions are joined in list order. With five doughnuts per condition, the third doughnut
     * of the condition at index 2 lands at position 12.
     */
    public List<DoughnutDTO> getListOfDoughnutDTOs() {

        List<DoughnutDTO> doughnutDTOs = new ArrayList<>();

        for(LightCondition lightCondition : lightConditions){

            List<DoughnutDTO> localDoughnutDTOs = lightCondition.getDoughnutDTOs();
            doughnutDTOs.addAll(localDoughnutDTOs);

        }

        return doughnutDTOs;
    }

    public List<SLCSettingsDTO> getListOfSLCSettingDTOs() {

        // The settings are taken from the first light condition only.
        LightCondition lightCondition = lightConditions.get(0);
        List<SLCSettingsDTO> slcSettingTOs = lightCondition.getListOfSLCSettingDTOs();

        return slcSettingTOs;
    }

    /**
     * @param source The source LightCondition.
     * @param targets The targeted Light conditions. The doughnut data of the source will be applied to those target conditions.
     */
    public void propagateLightCondition(LightConditionIndex source, List<LightConditionIndex> targets) {

        // A NONE source, or a source with no doughnuts, yields an empty list, so no target is
        // touched.
        List<DoughnutDTO> listOfDTOs = getDTOsFromLightCondition(source);
        if(listOfDTOs.isEmpty()){
            return;
        }

        // The same DTO instances go to every target, so a default name filled in for the first
        // target is already set for the later ones.
        targets.forEach(target -> {

            applyDTOsToLightCondition(listOfDTOs, target);

        });

    }

    /**
     * NONE and any other value fall through without changing anything.
     */
    private void applyDTOsToLightCondition(List<DoughnutDTO> listOfDTOs, LightConditionIndex target) {

        switch (target){
            case ONE:
                lightConditions.get(0).applyDoughnutDTOs(listOfDTOs);
                break;
            case TWO:
                lightConditions.get(1).applyDoughnutDTOs(listOfDTOs);
                break;
            case THREE:
                lightConditions.get(2).applyDoughnutDTOs(listOfDTOs);
                break;
            case FOUR:
                lightConditions.get(3).applyDoughnutDTOs(listOfDTOs);
                break;
            case FIVE:
                lightConditions.get(4).applyDoughnutDTOs(listOfDTOs);
                break;
            case NONE:
            default:
                break;
        }

    }

    private List<DoughnutDTO> getDTOsFromLightCondition(LightConditionIndex source) {

        switch (source){
            case ONE:
                return lightConditions.get(0).getDoughnutDTOs();
            case TWO:
                return lightConditions.get(1).getDoughnutDTOs();
            case THREE:
                return lightConditions.get(2).getDoughnutDTOs();
            case FOUR:
                return lightConditions.get(3).getDoughnutDTOs();
            case FIVE:
                return lightConditions.get(4).getDoughnutDTOs();
            case NONE:
                return new ArrayList<>();
            default:
                return new ArrayList<>();
        }

    }


    /**
     * Needs at least 25 DTOs and five conditions, otherwise subList or get throws. Each block is a
     * view of the caller's list, so, for example, position 7 goes to the model at index 2 of the
     * second condition.
     */
    public void applyListOfDoughnutDTOs(List<DoughnutDTO> doughnutDTOs) {

        LightCondition lc1 = lightConditions.get(0);
        lc1.applyDoughnutDTOs(doughnutDTOs.subList(0,5));

        LightCondition lc2 = lightConditions.get(1);
        lc2.applyDoughnutDTOs(doughnutDTOs.subList(5, 10));

        LightCondition lc3 = lightConditions.get(2);
        lc3.applyDoughnutDTOs(doughnutDTOs.subList(10, 15));

        LightCondition lc4 = lightConditions.get(3);
        lc4.applyDoughnutDTOs(doughnutDTOs.subList(15, 20));

        LightCondition lc5 = lightConditions.get(4);
        lc5.applyDoughnutDTOs(doughnutDTOs.subList(20, 25));

    }

    public void applyListOfSLCSettingDTOs(List<SLCSettingsDTO> slcSettingsDTOs) {

        LightCondition lc1 = lightConditions.get(0);
        lc1.applySLCSettingsDTOs(slcSettingsDTOs);

    }

    /**
     * The index is 0-based, so passing 0 selects the condition that LightConditionIndex.ONE refers
     * to.
     */
    public void setActiveLightCondition(int index){

        LightCondition lightCondition = lightConditions.get(index);
        setActiveLightCondition(lightCondition);


    }

}

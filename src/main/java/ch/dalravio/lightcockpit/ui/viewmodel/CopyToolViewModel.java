/*
 * Holds the selection and selector colours for a copy tool that propagates light-condition
 * settings from one source index to a set of target indexes through a ComposerModel. Clicks update
 * an Optional source selection and a toggled list of targets, and propagate hands both to the
 * composer model. Separately, ten Paint properties carry fill colours, one for each index ONE to
 * FIVE on each side. The mouse and selection handlers set these colours, and the view reads them
 * through read-only accessors. Colour state and selection state are kept apart: no method derives
 * a colour from a selection or a selection from a colour.
 */
package ch.dalravio.lightcockpit.ui.viewmodel;

import ch.dalravio.lightcockpit.ui.model.ComposerModel;
import ch.dalravio.lightcockpit.ui.model.LightConditionIndex;

import de.saxsys.mvvmfx.ViewModel;

import java.util.Optional;

import javafx.beans.property.ReadOnlyListProperty;
import javafx.beans.property.ReadOnlyListWrapper;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;

public class CopyToolViewModel implements ViewModel {

    /**
     * These are the fill colours for the selector states; each handler below assigns one of them
     * to the Paint property of the index it receives.
     */
    private static final Color MOUSE_OVER_FILL_COLOR = Color.web("#2e2e2e");
    private static final Color MOUSE_PRESSED_FILL_COLOR = Color.web("#454545");
    private static final Color SELECTOR_DESELECTED = Color.web("#171717");
    private static final Color SELECTOR_SELECTED = Color.web("#00457c");

    /**
     * Set once by the constructor and read only by propagate.
     */
    private ComposerModel composerModel;

    public CopyToolViewModel(ComposerModel composerModel){
        this.composerModel = composerModel;
    }

    /**
     * Field initialisers run before the constructor body, even though these fields are declared
     * after it. The source starts as Optional.of(NONE), not Optional.empty(), so
     * getSelectedSourceLightCondition returns a present value before any click.
     */
    private ReadOnlyObjectWrapper<Optional<LightConditionIndex>> selectedSourceLightCondition = new ReadOnlyObjectWrapper<>(Optional.of(LightConditionIndex.NONE));
    /**
     * Target selections, kept in click order; targetLightConditionClicked keeps each index in the
     * list at most once.
     */
    private ReadOnlyListWrapper<LightConditionIndex> selectedTargetLightConditions = new ReadOnlyListWrapper<>(FXCollections.observableArrayList());

    /**
     * One fill property per source selector; all start with the deselected colour.
     */
    private ReadOnlyObjectWrapper<Paint> sourceLightConditionOneColor = new ReadOnlyObjectWrapper<>(SELECTOR_DESELECTED);
    private ReadOnlyObjectWrapper<Paint> sourceLightConditionTwoColor = new ReadOnlyObjectWrapper<>(SELECTOR_DESELECTED);
    private ReadOnlyObjectWrapper<Paint> sourceLightConditionThreeColor = new ReadOnlyObjectWrapper<>(SELECTOR_DESELECTED);
    private ReadOnlyObjectWrapper<Paint> sourceLightConditionFourColor = new ReadOnlyObjectWrapper<>(SELECTOR_DESELECTED);
    private ReadOnlyObjectWrapper<Paint> sourceLightConditionFiveColor = new ReadOnlyObjectWrapper<>(SELECTOR_DESELECTED);

    /**
     * Target counterparts of the source fill properties; these also start deselected.
     */
    private ReadOnlyObjectWrapper<Paint> targetLightConditionOneColor = new ReadOnlyObjectWrapper<>(SELECTOR_DESELECTED);
    private ReadOnlyObjectWrapper<Paint> targetLightConditionTwoColor = new ReadOnlyObjectWrapper<>(SELECTOR_DESELECTED);
    private ReadOnlyObjectWrapper<Paint> targetLightConditionThreeColor = new ReadOnlyObjectWrapper<>(SELECTOR_DESELECTED);
    private ReadOnlyObjectWrapper<Paint> targetLightConditionFourColor = new ReadOnlyObjectWrapper<>(SELECTOR_DESELECTED);
    private ReadOnlyObjectWrapper<Paint> targetLightConditionFiveColor = new ReadOnlyObjectWrapper<>(SELECTOR_DESELECTED);

    /**
     * Passes the current source Optional and the live target list, not a snapshot, to the composer
     * model. If no target has been clicked, the list is empty, and the source may still be NONE.
     */
    public void propagate() {
        composerModel.propagateLightConditions(getSelectedSourceLightCondition(), getSelectedTargetLightConditions());
    }

    /**
     * Toggles membership: an absent index is appended and a present one is removed, so the list
     * never holds duplicates. Example: clicking TWO, then FOUR, then TWO again yields [TWO], then
     * [TWO, FOUR], then [FOUR]. No fill colour is changed here; colours change only through the
     * handle and mouse methods.
     */
    public void targetLightConditionClicked(LightConditionIndex index){
        if(getSelectedTargetLightConditions().contains(index)){
            getSelectedTargetLightConditions().remove(index);
        }else {
            getSelectedTargetLightConditions().add(index);
        }
    }

    /**
     * Resets the fill to the deselected colour without consulting selectedTargetLightConditions.
     * In this and every other colour handler, an index outside ONE to FIVE, such as NONE, matches
     * no case and changes nothing. A null index throws NullPointerException from the switch.
     */
    public void mouseExitedOnTargetSelector(LightConditionIndex index){
        switch (index){
            case ONE -> targetLightConditionOneColor.set(SELECTOR_DESELECTED);
            case TWO -> targetLightConditionTwoColor.set(SELECTOR_DESELECTED);
            case THREE -> targetLightConditionThreeColor.set(SELECTOR_DESELECTED);
            case FOUR -> targetLightConditionFourColor.set(SELECTOR_DESELECTED);
            case FIVE -> targetLightConditionFiveColor.set(SELECTOR_DESELECTED);
        }
    }

    /**
     * Uses the same index-to-property mapping as the other target handlers; only the colour
     * written differs.
     */
    public void mousePressedOnTargetSelector(LightConditionIndex index){
        switch (index){
            case ONE -> targetLightConditionOneColor.set(MOUSE_PRESSED_FILL_COLOR);
            case TWO -> targetLightConditionTwoColor.set(MOUSE_PRESSED_FILL_COLOR);
            case THREE -> targetLightConditionThreeColor.set(MOUSE_PRESSED_FILL_COLOR);
            case FOUR -> targetLightConditionFourColor.set(MOUSE_PRESSED_FILL_COLOR);
            case FIVE -> targetLightConditionFiveColor.set(MOUSE_PRESSED_FILL_COLOR);
        }
    }

    /**
     * Sets the hover fill. A later pressed, exited or handle call for the same index overwrites
     * it, since each handler writes the property directly, with no state check.
     */
    public void mouseEnteredOnTargetSelector(LightConditionIndex index){
        switch (index){
            case ONE -> targetLightConditionOneColor.set(MOUSE_OVER_FILL_COLOR);
            case TWO -> targetLightConditionTwoColor.set(MOUSE_OVER_FILL_COLOR);
            case THREE -> targetLightConditionThreeColor.set(MOUSE_OVER_FILL_COLOR);
            case FOUR -> targetLightConditionFourColor.set(MOUSE_OVER_FILL_COLOR);
            case FIVE -> targetLightConditionFiveColor.set(MOUSE_OVER_FILL_COLOR);
        }
    }

    /**
     * Source-side counterpart of mouseExitedOnTargetSelector; it likewise ignores
     * selectedSourceLightCondition.
     */
    public void mouseExitedOnSourceSelector(LightConditionIndex index){
        switch (index){
            case ONE -> sourceLightConditionOneColor.set(SELECTOR_DESELECTED);
            case TWO -> sourceLightConditionTwoColor.set(SELECTOR_DESELECTED);
            case THREE -> sourceLightConditionThreeColor.set(SELECTOR_DESELECTED);
            case FOUR -> sourceLightConditionFourColor.set(SELECTOR_DESELECTED);
            case FIVE -> sourceLightConditionFiveColor.set(SELECTOR_DESELECTED);
        }
    }

    /**
     * Sets the pressed fill on the source selector for the given index; the source selection
     * itself is left unchanged.
     */
    public void mousePressedOnSourceSelector(LightConditionIndex index){
        switch (index){
            case ONE -> sourceLightConditionOneColor.set(MOUSE_PRESSED_FILL_COLOR);
            case TWO -> sourceLightConditionTwoColor.set(MOUSE_PRESSED_FILL_COLOR);
            case THREE -> sourceLightConditionThreeColor.set(MOUSE_PRESSED_FILL_COLOR);
            case FOUR -> sourceLightConditionFourColor.set(MOUSE_PRESSED_FILL_COLOR);
            case FIVE -> sourceLightConditionFiveColor.set(MOUSE_PRESSED_FILL_COLOR);
        }
    }

    public void mouseEnteredOnSourceSelector(LightConditionIndex index){
        switch (index){
            case ONE -> sourceLightConditionOneColor.set(MOUSE_OVER_FILL_COLOR);
            case TWO -> sourceLightConditionTwoColor.set(MOUSE_OVER_FILL_COLOR);
            case THREE -> sourceLightConditionThreeColor.set(MOUSE_OVER_FILL_COLOR);
            case FOUR -> sourceLightConditionFourColor.set(MOUSE_OVER_FILL_COLOR);
            case FIVE -> sourceLightConditionFiveColor.set(MOUSE_OVER_FILL_COLOR);
        }
    }

    /**
     * Has the same effect as mouseExitedOnSourceSelector, since both write SELECTOR_DESELECTED to
     * the same property.
     */
    public void handleSourceSelectorDeselected(LightConditionIndex index){
        switch (index){
            case ONE -> sourceLightConditionOneColor.set(SELECTOR_DESELECTED);
            case TWO -> sourceLightConditionTwoColor.set(SELECTOR_DESELECTED);
            case THREE -> sourceLightConditionThreeColor.set(SELECTOR_DESELECTED);
            case FOUR -> sourceLightConditionFourColor.set(SELECTOR_DESELECTED);
            case FIVE -> sourceLightConditionFiveColor.set(SELECTOR_DESELECTED);
        }
    }
    /**
     * Together with handleTargetSelectorSelected, this is one of only two methods that write
     * SELECTOR_SELECTED. Neither changes a selection, and sourceLightConditionClicked sets no
     * colour, so marking a selector and selecting its index are separate calls.
     */
    public void handleSourceSelectorSelected(LightConditionIndex index){
        switch (index){
            case ONE -> sourceLightConditionOneColor.set(SELECTOR_SELECTED);
            case TWO -> sourceLightConditionTwoColor.set(SELECTOR_SELECTED);
            case THREE -> sourceLightConditionThreeColor.set(SELECTOR_SELECTED);
            case FOUR -> sourceLightConditionFourColor.set(SELECTOR_SELECTED);
            case FIVE -> sourceLightConditionFiveColor.set(SELECTOR_SELECTED);
        }
    }

    public void handleTargetSelectorDeselected(LightConditionIndex index){
        switch (index){
            case ONE -> targetLightConditionOneColor.set(SELECTOR_DESELECTED);
            case TWO -> targetLightConditionTwoColor.set(SELECTOR_DESELECTED);
            case THREE -> targetLightConditionThreeColor.set(SELECTOR_DESELECTED);
            case FOUR -> targetLightConditionFourColor.set(SELECTOR_DESELECTED);
            case FIVE -> targetLightConditionFiveColor.set(SELECTOR_DESELECTED);
        }
    }
    public void handleTargetSelectorSelected(LightConditionIndex index){
        switch (index){
            case ONE -> targetLightConditionOneColor.set(SELECTOR_SELECTED);
            case TWO -> targetLightConditionTwoColor.set(SELECTOR_SELECTED);
            case THREE -> targetLightConditionThreeColor.set(SELECTOR_SELECTED);
            case FOUR -> targetLightConditionFourColor.set(SELECTOR_SELECTED);
            case FIVE -> targetLightConditionFiveColor.set(SELECTOR_SELECTED);
        }
    }

    /**
     * Returns the wrapper's own mutable list, which the toggling and propagate work on directly.
     * The read-only view from selectedTargetLightConditionsProperty exposes this same list.
     */
    private ObservableList<LightConditionIndex> getSelectedTargetLightConditions() {
        return selectedTargetLightConditions.get();
    }

    public ReadOnlyListProperty<LightConditionIndex> selectedTargetLightConditionsProperty() {
        return selectedTargetLightConditions.getReadOnlyProperty();
    }

    /**
     * Replaces the source selection, so only one source is held at a time. Clicking the same index
     * again leaves it unchanged, and no method in this class sets it back to NONE or to empty.
     */
    public void sourceLightConditionClicked(LightConditionIndex index){
        selectedSourceLightCondition.setValue(Optional.of(index));
    }

    public Optional<LightConditionIndex> getSelectedSourceLightCondition() {
        return selectedSourceLightCondition.get();
    }

    /**
     * Returns the wrapper instance itself, typed as the read-only interface. The target and colour
     * accessors instead return getReadOnlyProperty() views.
     */
    public ReadOnlyObjectProperty<Optional<LightConditionIndex>> selectedSourceLightConditionProperty() {
        return selectedSourceLightCondition;
    }

    /**
     * These read-only views let the view observe each fill, while only the handlers above change
     * it.
     */
    public ReadOnlyObjectProperty<Paint> sourceLightConditionOneColorProperty() {
        return sourceLightConditionOneColor.getReadOnlyProperty();
    }

    public ReadOnlyObjectProperty<Paint> sourceLightConditionTwoColorProperty() {
        return sourceLightConditionTwoColor.getReadOnlyProperty();
    }

    public ReadOnlyObjectProperty<Paint> sourceLightConditionThreeColorProperty() {
        return sourceLightConditionThreeColor.getReadOnlyProperty();
    }

    public ReadOnlyObjectProperty<Paint> sourceLightConditionFourColorProperty() {
        return sourceLightConditionFourColor.getReadOnlyProperty();
    }

    public ReadOnlyObjectProperty<Paint> sourceLightConditionFiveColorProperty() {
        return sourceLightConditionFiveColor.getReadOnlyProperty();
    }

    public ReadOnlyObjectProperty<Paint> targetLightConditionOneColorProperty() {
        return targetLightConditionOneColor.getReadOnlyProperty();
    }

    public ReadOnlyObjectProperty<Paint> targetLightConditionTwoColorProperty() {
        return targetLightConditionTwoColor.getReadOnlyProperty();
    }

    public ReadOnlyObjectProperty<Paint> targetLightConditionThreeColorProperty() {
        return targetLightConditionThreeColor.getReadOnlyProperty();
    }

    public ReadOnlyObjectProperty<Paint> targetLightConditionFourColorProperty() {
        return targetLightConditionFourColor.getReadOnlyProperty();
    }

    public ReadOnlyObjectProperty<Paint> targetLightConditionFiveColorProperty() {
        return targetLightConditionFiveColor.getReadOnlyProperty();
    }
}
